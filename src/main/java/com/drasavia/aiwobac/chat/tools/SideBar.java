/*
 * Draws the 27 index entries top to bottom in equal slots and maps the vertical position of a
 * touch to one slot. While the finger moves, each change of slot updates mChoose, the highlight,
 * the dialog text and the listener; lifting or cancelling hides the dialog and clears the
 * highlight.
 */
package com.drasavia.aiwobac.chat.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * The A-Z index beside a contact list. Touching a letter shows it in the dialog TextView and tells
 * the listener, in lower case like the pinyin sort text it is compared with; "#" stands for the rest.
 */
public class SideBar extends View
{
	public interface OnTouchingLetterChangedListener
	{
		void onTouchingLetterChanged(String s);
	}

	/**
	 * 26 letters plus "#", so each slot is a 27th of the view's height; this order is the order on
	 * screen.
	 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextView;
	/**
	 * Index of the highlighted letter, or -1 while nothing is touched.
	 */
	private int mChoose = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context)
	{
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView textView)
	{
		mTextView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener)
	{
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float height = (float) getHeight() / LETTERS.length;
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Text fits the smaller of slot height and view width: a 40-pixel slot in a 30-pixel-wide
		// bar gives size 24.
		mPaint.setTextSize(Math.min(height, getWidth()) * 0.8f);
		for (int i = 0; i < LETTERS.length; i++)
		{
			mPaint.setColor(i == mChoose ? 0xff1e88e5 : 0xff666666);
			canvas.drawText(LETTERS[i], getWidth() / 2f, height * (i + 0.8f), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			mChoose = -1;
			if (mTextView != null)
				mTextView.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Slot under the finger, clamped to 0..26 so touches above or below the bar still pick
			// A or #; at height 540, y = 105 gives 105/540*27 = 5.25, so F.
			int i = Math.max(0, Math.min(LETTERS.length - 1, (int) (event.getY() / getHeight() * LETTERS.length)));
			// The dialog and listener react only when the slot changes, not on every move.
			if (i != mChoose)
			{
				mChoose = i;
				if (mTextView != null)
				{
					mTextView.setText(LETTERS[i]);
					mTextView.setVisibility(View.VISIBLE);
				}
				if (mListener != null)
					mListener.onTouchingLetterChanged(LETTERS[i].toLowerCase(Locale.ROOT));
			}
		}
		invalidate();
		return true;
	}
}
