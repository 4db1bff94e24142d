/*
 * Registers an account, changes its password through the Settings screens, then starts the
 * launcher again with nothing but what was saved. The check is that the saved login now holds the
 * new password. TestSupport.logout runs after each test through the @After hook.
 */
package com.drasavia.huijie;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

	@After
	public void logout() {
		TestSupport.logout();
	}

	/** From Settings: the password changes, and on the next start the saved account logs in with the new one. */
	@Test
	public void newPasswordLogsIn() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.register("old1"), "old1");
		// view4 is the main screen's way into Settings, and password_view is the way from there
		// into the change form.
		main.findViewById(R.id.view4).performClick();
		Settings settings = TestSupport.next(main, Settings.class);
		settings.findViewById(R.id.password_view).performClick();
		ChangePasswordActivity change = TestSupport.next(settings, ChangePasswordActivity.class);
		((EditText) change.findViewById(R.id.fcp_old_password)).setText("old1");
		((EditText) change.findViewById(R.id.fcp_new_password)).setText("new2");
		((EditText) change.findViewById(R.id.fcp_new_password_again)).setText("new2");
		change.findViewById(R.id.fcp_ok).performClick();
		// The test polls until the form finishes instead of checking at once, because the finish
		// can come after the click returns.
		TestSupport.waitFor(change::isFinishing);

		// A launcher built with no intent logs in from the saved account, so the password read
		// back from loginUser is the one that was stored.
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		TestSupport.waitFor(loading::isFinishing);
		TestSupport.next(loading, MainActivity.class);
		assertEquals("new2", MainActivity.loginUser.password);
	}
}
