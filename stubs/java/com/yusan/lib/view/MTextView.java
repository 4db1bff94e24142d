// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView for a comment's body. */
public class MTextView extends TextView {

	public MTextView(Context context) {
		super(context);
	}

	public MTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMText(CharSequence text) {
		setText(text == null ? "" : text);
	}
}
