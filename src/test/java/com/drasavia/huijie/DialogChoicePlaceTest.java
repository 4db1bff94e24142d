package com.drasavia.huijie;

import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.newcom.WheelView;

/**
 * Shows the place picker dialog inside a bare Activity, drags the province and district wheels
 * past their ends, and presses the confirm button. The listener writes province/city/district into
 * the field chosen. The test then compares that value with the last row of the region array and
 * checks that the dialog closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the widget needs nothing of MyApp's start
public class DialogChoicePlaceTest {

	/**
	 * Set only by the listener, so it stays null if the confirm button never calls back.
	 */
	private String chosen;

	/** Dragged wheels settle on a place; a new province brings its own cities and districts. */
	@Test
	public void draggedWheelsHandBackThePlace() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogChoicePlace dialog = new DialogChoicePlace(activity, new DialogChoicePlace.OnCustomDialogListener() {
			public void back(String province, String city, String district) {
				chosen = province + "/" + city + "/" + district;
			}
		});
		dialog.show();
		// The city wheel is left alone. The expected city is therefore the second word of the last
		// row, and the expected district is its last word.
		drag((WheelView) dialog.findViewById(R.id.place_province));
		drag((WheelView) dialog.findViewById(R.id.place_district));
		dialog.findViewById(R.id.yes).performClick();

		// Each row of the region array is one space-separated line. Both dragged wheels end on
		// their last item, so the expected value is built from the last row.
		String[] rows = activity.getResources().getStringArray(R.array.hunjie_regions);
		String[] last = rows[rows.length - 1].split(" ");
		assertEquals(last[0] + "/" + last[1] + "/" + last[last.length - 1], chosen);
		assertFalse(dialog.isShowing());
	}

	/** Drags the wheel far up, past its last item, and lets it settle. */
	private static void drag(WheelView wheel) {
		// A down at y 100000 and a move to y 0 make a swipe far longer than any wheel, so the
		// wheel goes past its last item whatever the item height. Idling the main looper for up to
		// 10 seconds lets the fling and the settling run out before the next step.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100000, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 0, 0));
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
	}
}
