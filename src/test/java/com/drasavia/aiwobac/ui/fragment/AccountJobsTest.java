package com.drasavia.aiwobac.ui.fragment;

import static com.drasavia.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.TestSupport;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.aiwobac.ui.activity.MainActivity;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.drasavia.aiwobac.ui.activity.ParentAndChildInfoActivity;
import com.xunyuan.ui.activity.MyFragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@After
	public void clean() {
		MyApp.logout();
		MyApp.mAdminUserInfo = null;
	}

	/** Starts the activity that the last started intent names, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static Fragment content(MainPageActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.main_page_content);
	}

	static void menu(MainPageActivity a, int position) {
		View pane = a.findViewById(R.id.main_page_menu);
		if (pane.getVisibility() != View.VISIBLE) {
			a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		ListView list = pane.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void a1StartPagesOpenMainPageAndItsSideMenu() {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		MyFragmentActivity pages = next(launcher, MyFragmentActivity.class);
		StartPagerFragment start = (StartPagerFragment) pages.mFragment;
		assertEquals(View.GONE, start.mOkLayout.getVisibility());
		start.mViewPager.setCurrentItem(2);
		assertEquals(View.VISIBLE, start.mOkLayout.getVisibility());
		start.mOk.performClick();
		MainPageActivity main = next(pages, MainPageActivity.class);
		assertTrue(content(main) instanceof HomeFragment);

		menu(main, 3); // user info needs a login: nothing happens
		assertTrue(content(main) instanceof HomeFragment);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_page_menu).getVisibility());
		menu(main, 4);
		assertTrue(content(main) instanceof VersionFragment);
		assertEquals(View.GONE, main.findViewById(R.id.main_page_menu).getVisibility());
	}

	static MyFragmentActivity host(Intent i) {
		return Robolectric.buildActivity(MyFragmentActivity.class, i).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(com.xunyuan.lib.R.id.dialog_confirm_ok).performClick();
	}

	/** A new account, logged in by the app's own call. */
	static String loggedIn(String password) throws Exception {
		String phone = TestSupport.register(password);
		assertNotNull(MyApp.login(phone, password));
		return phone;
	}

	static boolean canLogin(String phone, String password) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("login_name", phone);
		m.put("login_password", password);
		try {
			new MyJson().postInfo(MyUrl.login, m);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void a2LoginFromHomeOpensTheAccountItems() throws Exception {
		String phone = TestSupport.register("pw2");
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		MyFragmentActivity login = host(i);
		assertTrue(login.mFragment instanceof LoginFragment);
		type(login, R.id.fl_account, phone);
		type(login, R.id.fl_password, "pw2");
		login.findViewById(R.id.fl_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(MyApp.isLogin() && MyApp.mXMPPConnectionManager.isConnected());
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
		assertFalse(main.isFinishing());
		menu(main, 3);
		assertTrue(content(main) instanceof UserInfoFragment);
	}

	@Test
	public void a3RegisterThenAutoLoginAndCompleteInfo() throws Exception {
		ActivityController<MyFragmentActivity> lc = Robolectric.buildActivity(MyFragmentActivity.class,
				new Intent().putExtra("com.xunyuan.fragment_class", LoginFragment.class.getName())).setup();
		MyFragmentActivity login = lc.get();
		login.findViewById(R.id.fl_register).performClick();
		Intent i = shadowOf(login).getNextStartedActivityForResult().intent;
		lc.pause();
		MyFragmentActivity reg = host(i);
		String phone = TestSupport.newPhone();
		type(reg, R.id.fr_phone_number, phone);
		type(reg, R.id.fr_password, "pw3");
		type(reg, R.id.fr_password_again, "pw3");
		reg.findViewById(R.id.fr_ok).performClick();
		waitFor(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		lc.resume(); // the saved account logs in by itself
		waitFor(login::isFinishing);
		assertTrue(MyApp.isLogin() && phone.equals(MyApp.getAccount()));
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		assertEquals(ParentAndChildInfoActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void a4ForgottenPasswordWithTheCode() throws Exception {
		String phone = TestSupport.register("old4");
		MyFragmentActivity login = host(new Intent().putExtra("com.xunyuan.fragment_class", LoginFragment.class.getName()));
		login.findViewById(R.id.fl_forget_password).performClick();
		MyFragmentActivity reg = host(shadowOf(login).getNextStartedActivityForResult().intent);
		type(reg, R.id.fr_phone_number, phone);
		reg.findViewById(R.id.fr_send_sms).performClick();
		waitFor(() -> reg.findViewById(R.id.fr_sms_code_layout).getVisibility() == View.VISIBLE);
		String code = ShadowToast.getTextOfLatestToast().replace(reg.getString(R.string.rf_vcode_hint_prefix), "");
		type(reg, R.id.fr_sms_code, code);
		type(reg, R.id.fr_password, "new4");
		type(reg, R.id.fr_password_again, "new4");
		reg.findViewById(R.id.fr_ok).performClick();
		waitFor(reg::isFinishing);
		assertTrue(canLogin(phone, "new4"));
		assertFalse(canLogin(phone, "old4"));
	}

	@Test
	public void a5ChangePasswordFromUserInfo() throws Exception {
		String phone = loggedIn("old5");
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		menu(main, 3);
		main.findViewById(R.id.fui_change_password).performClick();
		MyFragmentActivity cp = next(main, MyFragmentActivity.class);
		type(cp, R.id.fcp_old_password, "old5");
		type(cp, R.id.fcp_new_password, "new5");
		type(cp, R.id.fcp_new_password_again, "new5");
		cp.findViewById(R.id.fcp_ok).performClick();
		waitFor(cp::isFinishing);
		assertEquals("new5", MyApp.getPassword());
		assertTrue(canLogin(phone, "new5"));
	}

	@Test
	public void a6LogoutFromUserInfo() throws Exception {
		loggedIn("pw6");
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		menu(main, 3);
		UserInfoFragment info = (UserInfoFragment) content(main);
		info.findViewByMenuText(main.getString(R.string.logout)).performClick();
		confirm();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(content(main) instanceof HomeFragment);
		assertEquals("", MyApp.getPassword());
		menu(main, 3); // no longer logged in: nothing happens
		assertTrue(content(main) instanceof HomeFragment);
	}
}
