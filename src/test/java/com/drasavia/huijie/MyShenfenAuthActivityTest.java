/*
 * Drives the app as a fresh member. It registers and logs in with password pw1, then taps the
 * identity-verification row on the main screen and reads the status text of three rows. It then
 * follows the video row to its screen. Each screen comes from TestSupport.next called on the one
 * before it, and TestSupport.logout runs after the test.
 */
package com.drasavia.huijie;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyShenfenAuthActivityTest {

	@After
	public void logout() {
		TestSupport.logout();
	}

	/** From "me": the registered phone counts as verified, the others not, and the video row opens the video screen. */
	@Test
	public void showsStatesAndLeadsToVideo() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		main.findViewById(R.id.auth01).performClick();
		MyShenfenAuthActivity auth = TestSupport.next(main, MyShenfenAuthActivity.class);
		assertEquals("未认证", ((TextView) auth.findViewById(R.id.social_view_txt_0)).getText().toString());
		assertEquals("未认证", ((TextView) auth.findViewById(R.id.social_view_txt_12)).getText().toString());
		assertEquals("已认证", ((TextView) auth.findViewById(R.id.social_view_txt_3)).getText().toString());
		auth.findViewById(R.id.social_view_12).performClick();
		TestSupport.next(auth, ShipinAuthActivity.class);
	}
}
