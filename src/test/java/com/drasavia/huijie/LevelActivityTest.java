package com.drasavia.huijie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Gives a new account 7 beans before login, then opens the level screen from the main screen and
 * checks the balance and VIP labels. An unpaid purchase must leave the balance at 7. The level
 * screen is built from the exact intent the main screen started, and its result is delivered back
 * by hand with receiveResult, because Robolectric does not pass results between activities by
 * itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelActivityTest {

	@After
	public void logout() {
		TestSupport.logout();
	}

	/** From "me": the balance shows, buying beans is refused as unpaid, and "me" hears result 55 with the balance as it was. */
	@Test
	public void showsBalanceAndRefusesUnpaidPurchase() throws Exception {
		String phone = TestSupport.register("pw1");
		TestSupport.giveBeans(phone, 7);
		MainActivity main = TestSupport.login(phone, "pw1");
		main.findViewById(R.id.profile1).performClick();
		IntentForResult started = TestSupport.started(main, LevelActivity.class.getName());
		// The mask keeps only the low 16 bits, dropping anything a support-library fragment adds
		// above them, so 55 matches either way.
		assertEquals(55, started.requestCode & 0xffff);
		LevelActivity level = Robolectric.buildActivity(LevelActivity.class, started.intent).setup().get();
		assertEquals("7颗红豆", ((TextView) level.findViewById(R.id.bean_num)).getText().toString());
		assertEquals("未开通", ((TextView) level.findViewById(R.id.vip_status)).getText().toString());

		level.findViewById(R.id.btn_buy).performClick();
		// The refusal arrives as a toast, which is polled for because it can come after the click
		// returns.
		TestSupport.waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("7", MainActivity.loginUser.points);
		level.findViewById(R.id.iv_logo).performClick();
		assertEquals(55, shadowOf(level).getResultCode());
		assertNotNull(shadowOf(level).getResultIntent());
		// Handing result 55 back lets the main screen refresh from it, and its label must still
		// read 7 beans.
		shadowOf(main).receiveResult(started.intent, 55, shadowOf(level).getResultIntent());
		assertEquals("7颗红豆", ((TextView) main.findViewById(R.id.bean_num)).getText().toString());
	}
}
