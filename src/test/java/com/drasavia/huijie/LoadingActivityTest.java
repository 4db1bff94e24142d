package com.drasavia.huijie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.MyApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * Exercises the launcher in three situations. First, a login through the form, followed by a
 * second launch that logs in from the saved account. Second, a request from the main screen to
 * restore a dropped chat login. Third, a QQ sign-in after logging out in Settings. Each test
 * registers its own account. Logins finish after the calls that start them, so the tests poll with
 * TestSupport.waitFor. TestSupport.logout runs after each test, and the first test shows why that
 * matters: a saved account makes the launcher skip the form.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	@After
	public void logout() {
		TestSupport.logout();
	}

	/** The launcher logs in with the form, then with the account that saved; each time MainActivity opens with its tabs. */
	@Test
	public void formThenSavedAccountOpenTheTabs() throws Exception {
		String phone = TestSupport.register("pw1");
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// With no account saved, the launcher shows the login form.
		assertEquals(View.VISIBLE, loading.findViewById(R.id.ll_login).getVisibility());
		((EditText) loading.findViewById(R.id.et_phone)).setText(phone);
		((EditText) loading.findViewById(R.id.et_password)).setText("pw1");
		loading.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(loading::isFinishing);
		MainActivity main = TestSupport.next(loading, MainActivity.class);
		assertEquals(phone, MainActivity.loginUser.phone);
		main.findViewById(R.id.rb_wo).performClick();
		// rb_wo is the fifth tab, so the pager must be on index 4.
		assertEquals(4, ((ViewPager) main.findViewById(R.id.vpager)).getCurrentItem());
		// The chat login must also be complete before the launcher is started again.
		TestSupport.waitFor(MyApp::isLogin);

		loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// This time the form stays hidden and the launcher logs in from what the first login
		// saved, which is why the password must read pw1.
		assertEquals(View.GONE, loading.findViewById(R.id.ll_login).getVisibility());
		TestSupport.waitFor(loading::isFinishing);
		TestSupport.next(loading, MainActivity.class);
		assertEquals("pw1", MainActivity.loginUser.password);
	}

	/** When the chat is out, MessageFragment has the launcher log it in again: it answers OK and opens no second MainActivity. */
	@Test
	public void messagesGetTheChatBackWithoutASecondMain() throws Exception {
		String phone = TestSupport.register("pw1");
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		((EditText) loading.findViewById(R.id.et_phone)).setText(phone);
		((EditText) loading.findViewById(R.id.et_password)).setText("pw1");
		loading.findViewById(R.id.btn_login).performClick();
		// Waiting for the login first makes sure the flag below is cleared after the login has set
		// it, not before.
		TestSupport.waitFor(MyApp::isLogin);
		MyApp.mUserInfo.mIsLogin = false;// the chat connection dropped
		MainActivity main = TestSupport.next(loading, MainActivity.class);
		// With the flag off, the main screen starts the launcher for a result with request code
		// 1001.
		IntentForResult request = TestSupport.started(main, LoadingActivity.class.getName());
		assertEquals(1001, request.requestCode);
		shadowOf(main).clearNextStartedActivities();

		ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, request.intent);
		// The calling activity has to be set before setup, so that while the launcher is created
		// it already knows it was started for a result by MainActivity.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(main, MainActivity.class));
		loading = controller.setup().get();
		TestSupport.waitFor(loading::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
		assertTrue(MyApp.isLogin());
		// No started activity means the launcher answered with its result and did not open a
		// second MainActivity.
		assertNull(shadowOf(loading).getNextStartedActivity());
	}

	/** After logout from Settings the launcher shows the form, and a QQ sign-in with a bound QQ logs in, the chat too. */
	@Test
	public void qqSignInAfterLogout() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		String username = MainActivity.loginUser.username;
		main.findViewById(R.id.auth03).performClick();
		// social_view_12 binds QQ to this account, and the toast confirms the bind went through.
		TestSupport.next(main, MyBindAuthActivity.class).findViewById(R.id.social_view_12).performClick();
		TestSupport.waitFor(() -> "QQ绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		main.findViewById(R.id.view4).performClick();
		TestSupport.next(main, Settings.class).findViewById(R.id.logout_btn).performClick();
		// Logging out in Settings clears the login at once, and the main screen then starts the
		// launcher.
		assertFalse(MyApp.isLogin());

		LoadingActivity loading = TestSupport.next(main, LoadingActivity.class);
		assertEquals(View.VISIBLE, loading.findViewById(R.id.ll_login).getVisibility());
		loading.findViewById(R.id.login_qq).performClick();
		TestSupport.waitFor(loading::isFinishing);
		TestSupport.next(loading, MainActivity.class);
		assertEquals(username, MainActivity.loginUser.username);
		// A QQ login leaves the password empty, while the user name is that of the account the QQ
		// was bound to.
		assertEquals("", MainActivity.loginUser.password);
		TestSupport.waitFor(MyApp::isLogin);
	}
}
