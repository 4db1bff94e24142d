/*
 * Shows an ActionSheet on a bare FragmentActivity with a plain Application and checks its
 * listener. A button click reports its index and then a non-cancel dismissal, and Back dismisses
 * the sheet as cancelled. After each dismissal the activity's content holds no views.
 */
package com.drasavia.hunjie.View;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.drasavia.aiwoba.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the widget needs nothing of MyApp's start
public class ActionSheetTest {

	/** A button reports its index and closes the sheet; Back closes it as cancelled. */
	@Test
	public void buttonGivesIndexAndBackCancels() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.setTheme(R.style.ActionSheetStyleIOS7);
		final StringBuilder log = new StringBuilder();
		ActionSheet.Builder builder = ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
				.setCancelButtonTitle("取消").setOtherButtonTitles("最近登录", "最新注册")
				.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
					public void onOtherButtonClick(ActionSheet sheet, int index) {
						log.append("click" + index + " ");
					}

					public void onDismiss(ActionSheet sheet, boolean isCancel) {
						log.append("cancel=" + isCancel + " ");
					}
				});
		builder.show();
		// Idling the looper lets the sheet's views get added before they are looked up.
		ShadowLooper.idleMainLooper();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The content's first child is the sheet's root, and that root's first child is the button
		// panel; panel child 1 is the button the listener reports as index 1.
		ViewGroup panel = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		panel.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		// Dismissal removes the sheet's views, so the content view is empty again and the sheet
		// can be shown once more.
		assertEquals(0, content.getChildCount());

		builder.show();
		ShadowLooper.idleMainLooper();
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Both dismissals are logged: the one after the click is not a cancel, and the one from
		// Back is.
		assertEquals("click1 cancel=false cancel=true ", log.toString());
		assertEquals(0, content.getChildCount());
	}
}
