// Replacement for com.polites.android.GestureImageView (not served), written from its callers; not the original library.
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView declared from layout XML; the project calls only ImageView's members on it. */
public class GestureImageView extends ImageView {
	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
