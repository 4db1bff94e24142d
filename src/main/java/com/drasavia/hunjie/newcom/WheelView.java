/*
 * Draws the adapter's items in a column centred on a tinted band, with pos as the scroll offset in
 * pixels. Drags move pos directly through the GestureDetector. A fling or a release gives the
 * Scroller a target, and the step runnable replays it every 16 ms. When it ends, step snaps to the
 * nearest item through setCurrentItem, which alone notifies listeners. The width comes from the
 * longest item and the height from five item heights.
 */
package com.drasavia.hunjie.newcom;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * A vertical wheel picker: shows five items around the chosen one in a band, scrolls and flings
 * with the finger, settles on an item and then tells its listeners.
 */
public class WheelView extends View {

	private static final int VISIBLE = 5;
	private WheelAdapter adapter;
	private int current;
	/** Scroll position in pixels; item i is chosen at i * itemHeight. */
	private float pos;
	/**
	 * Set by a fling so that the release in onTouchEvent does not start a second snap; cleared on
	 * each new touch.
	 */
	private boolean flung;
	private final int itemHeight;
	/** The theme's text colour, for the chosen item; others and the band are paler. */
	private final int color;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private final Scroller scroller;
	private final GestureDetector detector;
	/**
	 * Re-posts itself while the Scroller runs. At the end setCurrentItem rounds pos to an item,
	 * for example pos 100 with itemHeight 80 gives item 1.
	 */
	private final Runnable step = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				pos = scroller.getCurrY();
				invalidate();
				postDelayed(this, 16);
			} else {
				setCurrentItem(Math.round(pos / itemHeight));
			}
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (40 * density);
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// Only the RGB bits are kept so the drawing code can OR in its own alpha: 0xFF for the
		// chosen item, 0x88 for the others and 0x22 for the band.
		color = a.getColor(0, 0xFF000000) & 0xFFFFFF;
		a.recycle();
		scroller = new Scroller(context);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is positive when the finger moves up, so pos grows and later items come to
				// the centre. The result is clamped to 0..maxPos.
				pos = Math.max(0, Math.min(maxPos(), pos + dy));
				invalidate();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// vy is negated because an upward fling has negative velocity but must raise pos.
				// The end point is then rounded to a whole item so the final snap does not jump.
				scroller.fling(0, (int) pos, 0, (int) -vy, 0, 0, 0, maxPos());
				scroller.setFinalY(Math.round((float) scroller.getFinalY() / itemHeight) * itemHeight);
				flung = true;
				post(step);
				return true;
			}
		});
	}

	private int maxPos() {
		// The offset of the last item; 0 with no adapter or with an empty one.
		return adapter == null ? 0 : Math.max(0, adapter.getItemsCount() - 1) * itemHeight;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	public int getCurrentItem() {
		return current;
	}

	/** Moves to the item (kept within the items) and tells the listeners if it changed. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		// With no items, count - 1 is -1 and the outer max turns it into 0, so pos becomes 0.
		index = Math.max(0, Math.min(count - 1, index));
		pos = index * itemHeight;
		invalidate();
		if (index != current) {
			int old = current;
			current = index;
			// Iterating over a copy lets a listener add listeners while it is being notified.
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(listeners)) {
				l.onChanged(this, old, index);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch stops any running fling or snap, so the finger takes over from the
			// current pos.
			scroller.forceFinished(true);
			removeCallbacks(step);
			flung = false;
		}
		detector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
			// Snaps to the nearest item in 200 ms; for example, pos 130 with itemHeight 80 rounds
			// 1.625 to 2, giving a target of 160.
			int target = Math.round(pos / itemHeight) * itemHeight;
			scroller.startScroll(0, (int) pos, 0, target - (int) pos, 200);
			post(step);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int chars = adapter == null ? 0 : adapter.getMaximumLength();
		// Counts each character as wide as the text size; resolveSize then limits the width to the
		// parent's spec.
		int width = (int) (chars * paint.getTextSize()) + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthSpec),
				resolveSize(VISIBLE * itemHeight, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getHeight() / 2;
		paint.setColor(0x22000000 | color);
		canvas.drawRect(0, center - itemHeight / 2, getWidth(), center + itemHeight / 2, paint);
		int count = adapter == null ? 0 : adapter.getItemsCount();
		// The offset from a row's centre to the baseline that centres the text vertically.
		float baseline = -(paint.ascent() + paint.descent()) / 2;
		for (int i = 0; i < count; i++) {
			// Item i sits i item heights below the centre, moved up by pos; only rows within one
			// item height of the view are drawn.
			float y = center + i * itemHeight - pos;
			if (y > -itemHeight && y < getHeight() + itemHeight) {
				paint.setColor((Math.abs(y - center) < itemHeight / 2 ? 0xFF000000 : 0x88000000) | color);
				String text = adapter.getItem(i);
				// Squeezes text that is wider than the view, and the +1 keeps empty text from
				// dividing by zero. The scale is reset afterwards for the next row.
				paint.setTextScaleX(Math.min(1f, getWidth() / (paint.measureText(text) + 1)));
				canvas.drawText(text, getWidth() / 2f, y + baseline, paint);
				paint.setTextScaleX(1f);
			}
		}
	}
}
