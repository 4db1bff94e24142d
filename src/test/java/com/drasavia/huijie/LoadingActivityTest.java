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
		assertEquals(View.VISIBLE, loading.findViewById(R.id.ll_login).getVisibility());
		((EditText) loading.findViewById(R.id.et_phone)).setText(phone);
		((EditText) loading.findViewById(R.id.et_password)).setText("pw1");
		loading.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(loading::isFinishing);
		MainActivity main = TestSupport.next(loading, MainActivity.class);
		assertEquals(phone, MainActivity.loginUser.phone);
		main.findViewById(R.id.rb_wo).performClick();
		assertEquals(4, ((ViewPager) main.findViewById(R.id.vpager)).getCurrentItem());
		TestSupport.waitFor(MyApp::isLogin);

		loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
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
		TestSupport.waitFor(MyApp::isLogin);
		MyApp.mUserInfo.mIsLogin = false;// the chat connection dropped
		MainActivity main = TestSupport.next(loading, MainActivity.class);
		IntentForResult request;
		do {
			request = shadowOf(main).getNextStartedActivityForResult();
		} while (!request.intent.getComponent().getClassName().equals(LoadingActivity.class.getName()));
		assertEquals(1001, request.requestCode);
		shadowOf(main).clearNextStartedActivities();

		ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, request.intent);
		shadowOf(controller.get()).setCallingActivity(new ComponentName(main, MainActivity.class));
		loading = controller.setup().get();
		TestSupport.waitFor(loading::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
		assertTrue(MyApp.isLogin());
		assertNull(shadowOf(loading).getNextStartedActivity());
	}
}
