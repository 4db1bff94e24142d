/*
 * Checks ConfirmPictureActivity under Robolectric through each extra it reads. A send path shows
 * the button bar and answers OK. An add path relabels the send button as 确认, and its cancel
 * answers CANCELED. A view path hides the bar, and an intent with no extras finishes the screen at
 * once. A photo list checks that the pager adapter pads the photos with one copy at each end, and
 * that it maps those copies back to the real pages.
 */
package com.drasavia.aiwobac.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.drasavia.aiwobac.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A30 the full-screen picture preview: send, add and view modes, and paging with wrap-around. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmPictureActivityTest {
	/**
	 * setup() runs create, start and resume with the given intent, so each mode's views are in
	 * place before the asserts read them.
	 */
	static ConfirmPictureActivity open(Intent extras) {
		return Robolectric.buildActivity(ConfirmPictureActivity.class, extras).setup().get();
	}

	@Test
	public void sendAddAndViewModes() {
		ConfirmPictureActivity send = open(new Intent().putExtra("SendFilePath", "/sdcard/a.jpg"));
		assertEquals(View.VISIBLE, send.findViewById(R.id.cpicture_buttons).getVisibility());
		send.findViewById(R.id.cpicture_send).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		assertTrue(send.isFinishing());

		ConfirmPictureActivity add = open(new Intent().putExtra("AddPhotoPath", "/sdcard/a.jpg"));
		assertEquals("确认", ((Button) add.findViewById(R.id.cpicture_send)).getText().toString());
		add.findViewById(R.id.cpicture_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());

		ConfirmPictureActivity view = open(new Intent().putExtra("ViewFilePath", "/sdcard/a.jpg"));
		assertEquals(View.GONE, view.findViewById(R.id.cpicture_buttons).getVisibility());
		// With none of the three path extras and no photo list, the activity finishes during
		// setup.
		assertTrue(open(new Intent()).isFinishing());
	}

	@Test
	public void pagesWrapAround() {
		ArrayList<String> photos = new ArrayList<String>(Arrays.asList("p/1.jpg", "p/2.jpg", "p/3.jpg"));
		ConfirmPictureActivity a = open(new Intent().putStringArrayListExtra("photoList", photos).putExtra("position", 2));
		ViewPager pager = (ViewPager) a.findViewById(R.id.cpicture_pager);
		ConfirmPictureActivity.ViewPagerAdapter adapter = (ConfirmPictureActivity.ViewPagerAdapter) pager.getAdapter();
		// Three photos give five pages: page 0 copies the last photo and page 4 copies the first,
		// so swiping can run past either end.
		assertEquals(5, adapter.getCount());
		// Position 2 lands on page 3, one page later, because page 0 holds the copy.
		assertEquals(3, pager.getCurrentItem());
		// Moving onto the trailing copy at once records page 1, the real first photo, in mIndex,
		// but the pager stays on page 4 until the scroll state turns idle.
		pager.setCurrentItem(4, false);
		assertEquals(1, adapter.mIndex);
		adapter.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		assertEquals(1, pager.getCurrentItem());
		// The leading copy maps the same way, to page 3, the real last photo.
		pager.setCurrentItem(0, false);
		assertEquals(3, adapter.mIndex);
	}
}
