// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** An on/off switch: a tap toggles it and tells the listener; setCheck does not. */
public class SlipButton extends View {
	public interface OnChangedListener {
		void OnChanged(boolean CheckState);
	}

	private boolean mChecked;
	private OnChangedListener mOnChangedListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setCheck(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener listener) {
		mOnChangedListener = listener;
	}

	@Override
	public boolean performClick() {
		mChecked = !mChecked;
		invalidate();
		if (mOnChangedListener != null) {
			mOnChangedListener.OnChanged(mChecked);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		mPaint.setColor(mChecked ? 0xff43a047 : 0xffbdbdbd);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), h), h / 2, h / 2, mPaint);
		mPaint.setColor(0xffffffff);
		canvas.drawCircle(mChecked ? getWidth() - h / 2 : h / 2, h / 2, h / 2 - 3, mPaint);
	}
}
