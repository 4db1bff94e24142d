// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.xunyuan.lib.R;

/** A dialog with a title, a hint, and OK / cancel; OK closes it when onOK returns true. */
public abstract class ConfirmDialog extends Dialog {
	public Context mContext;

	public ConfirmDialog(Context context, String title, String hint) {
		super(context, R.style.xy_dialog);
		mContext = context;
		setContentView(R.layout.xy_dialog_confirm);
		((TextView) findViewById(R.id.dialog_confirm_title)).setText(title);
		((TextView) findViewById(R.id.dialog_confirm_hint)).setText(hint);
		findViewById(R.id.dialog_confirm_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onOK()) {
					dismiss();
				}
			}
		});
		findViewById(R.id.dialog_confirm_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public abstract boolean onOK();
}
