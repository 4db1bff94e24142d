// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.xunyuan.lib.R;

/** A ConfirmDialog with a text field: text is its starting content, editHint its hint. */
public abstract class HintEditDialog extends ConfirmDialog {
	private EditText mEditText;

	public HintEditDialog(Context context, String title, String hint, String text, String editHint) {
		super(context, title, hint);
		mEditText = (EditText) findViewById(R.id.xy_dialog_edit);
		mEditText.setVisibility(View.VISIBLE);
		mEditText.setText(text);
		mEditText.setHint(editHint);
	}

	@Override
	public boolean onOK() {
		return onOK(mEditText);
	}

	public abstract boolean onOK(EditText editText);
}
