package com.drasavia.huijie;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opens the free-beans screen from the main screen for a new account. Both task labels must show
 * the unclaimed text. Then each of four task rows is tapped in turn, and the test checks which
 * activity it starts, with the same screen staying open throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class FreepaymentActivityTest {

	@After
	public void logout() {
		TestSupport.logout();
	}

	/** From "me": no bean earned yet, and each task leads to the screen that earns it. */
	@Test
	public void tasksLeadToTheirScreens() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		main.findViewById(R.id.view6).performClick();
		FreepaymentActivity free = TestSupport.next(main, FreepaymentActivity.class);
		assertEquals("未领取", ((TextView) free.findViewById(R.id.tv_complete)).getText().toString());
		assertEquals("未领取", ((TextView) free.findViewById(R.id.tv_auth)).getText().toString());
		// Each tap is checked with next before the following tap, so each expected class belongs
		// to its own tap.
		free.findViewById(R.id.rl_complete).performClick();
		TestSupport.next(free, EditProfileActivity.class);
		free.findViewById(R.id.auth01).performClick();
		TestSupport.next(free, MyShenfenAuthActivity.class);
		free.findViewById(R.id.auth02).performClick();
		TestSupport.next(free, MyCaichanAuthActivity.class);
		free.findViewById(R.id.auth03).performClick();
		TestSupport.next(free, MyBindAuthActivity.class);
	}
}
