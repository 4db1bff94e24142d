// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xunyuan.lib.R;

/** A search field with a search button; the button or the keyboard's search key calls the listener. */
public class SearchView extends LinearLayout {
	public interface OnSearchListener {
		boolean OnSearch(String text, String hint);
	}

	private EditText mEditText;
	private OnSearchListener mOnSearchListener;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(android.view.Gravity.CENTER_VERTICAL);
		mEditText = new EditText(context);
		mEditText.setSingleLine(true);
		mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				return true;
			}
		});
		addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(context);
		button.setText(R.string.xy_search);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		addView(button);
	}

	private void search() {
		if (mOnSearchListener != null) {
			CharSequence hint = mEditText.getHint();
			mOnSearchListener.OnSearch(getText(), hint == null ? null : hint.toString());
		}
	}

	public void setOnSearchListener(OnSearchListener listener) {
		mOnSearchListener = listener;
	}

	public void setHint(String hint) {
		mEditText.setHint(hint);
	}

	public void setText(String text) {
		mEditText.setText(text);
	}

	public String getText() {
		return mEditText.getText().toString();
	}
}
