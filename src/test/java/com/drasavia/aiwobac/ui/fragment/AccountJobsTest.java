/*
 * Runs the account flows end to end against the server and its database: start pages, login,
 * registration, password reset and change, logout, error cases, the parent and child form, the
 * user info editor, the version check and download, and switching between an admin's sub-accounts.
 * Screens are reached the way the app reaches them, by taking each started intent from the
 * Robolectric shadow and building its activity with next or host. Results are handed back with
 * receiveResult before the caller resumes. Outcomes are read back from MyApp's state, from direct
 * MyJson requests and from sql on the tables. Every test logs out afterwards, so no session
 * carries over.
 */
package com.drasavia.aiwobac.ui.fragment;

import static com.drasavia.TestSupport.sql;
import static com.drasavia.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.tools.TService;
import com.drasavia.aiwobac.chat.ui.IntroduceFragment;
import com.drasavia.aiwobac.data.ChildInfo;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.aiwobac.ui.activity.MainActivity;
import com.drasavia.aiwobac.ui.activity.MainPageActivity;
import com.drasavia.aiwobac.ui.activity.ParentAndChildInfoActivity;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.yusan.lib.tools.SharedPreferencesHelper;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Test names carry the numbers of the screens they cover.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@After
	public void clean() {
		TestSupport.logout();
	}

	/** Starts the activity that the last started intent names, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// Consumes the next started intent, and fails if it names another class. It then runs the
		// intent through setup, so the target screen is resumed as the system would leave it.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static Fragment content(MainPageActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.main_page_content);
	}

	/**
	 * Opens the side menu with the menu key when it is hidden, then clicks the row. Idling the
	 * main looper lets any work the click posts, such as a content change, run before the caller
	 * looks.
	 */
	static void menu(MainPageActivity a, int position) {
		View pane = a.findViewById(R.id.main_page_menu);
		if (pane.getVisibility() != View.VISIBLE) {
			a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		}
		ListView list = pane.findViewById(android.R.id.list);
		// position is used as the child index, which holds while the menu list is shown from its
		// first row.
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void a1StartPagesOpenMainPageAndItsSideMenu() {
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		MyFragmentActivity pages = next(launcher, MyFragmentActivity.class);
		StartPagerFragment start = (StartPagerFragment) pages.mFragment;
		assertEquals(View.GONE, start.mOkLayout.getVisibility());
		// Only the last start page, index 2, shows the OK bar.
		start.mViewPager.setCurrentItem(2);
		assertEquals(View.VISIBLE, start.mOkLayout.getVisibility());
		start.mOk.performClick();
		MainPageActivity main = next(pages, MainPageActivity.class);
		assertTrue(content(main) instanceof HomeFragment);

		menu(main, 3); // user info needs a login: nothing happens
		assertTrue(content(main) instanceof HomeFragment);
		// An item that does nothing leaves the menu open, while a working item closes it.
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_page_menu).getVisibility());
		menu(main, 4);
		assertTrue(content(main) instanceof VersionFragment);
		assertEquals(View.GONE, main.findViewById(R.id.main_page_menu).getVisibility());
	}

	@Test
	public void laterLaunchesSkipTheStartPagesUnlessSwiped() {
		// With is_viewed set, MainActivity still shows the start pages, and they move on to the
		// main page within two seconds by themselves unless swiped.
		SharedPreferencesHelper.saveBoolean(MyApp.getInstance(), "is_viewed", true);
		MyFragmentActivity pages = next(Robolectric.buildActivity(MainActivity.class).setup().get(), MyFragmentActivity.class);
		MyFragmentActivity swiped = next(Robolectric.buildActivity(MainActivity.class).setup().get(), MyFragmentActivity.class);
		((StartPagerFragment) swiped.mFragment).mViewPager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainPageActivity.class.getName(), shadowOf(pages).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(swiped).getNextStartedActivity());
	}

	/**
	 * The extra under which MyFragmentActivity finds the name of the fragment class to host.
	 */
	static final String FRAGMENT = "com.xunyuan.fragment_class";

	/** The intent MyFragmentActivity.start builds for a fragment. */
	static Intent hosting(Class<?> fragment) {
		return new Intent().putExtra(FRAGMENT, fragment.getName());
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

	/**
	 * Sends the login request straight to the server and reports false on any exception it throws,
	 * including a refused password.
	 */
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
		// The nickname set in the database is what the home title must show after login.
		sql("UPDATE users SET nickname='王妈妈' WHERE phone=?", phone);
		ActivityController<MainPageActivity> mc = Robolectric.buildActivity(MainPageActivity.class).setup();
		MainPageActivity main = mc.get();
		// The main page asks for a login for a result as soon as it is set up.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		mc.pause(); // under the login form
		MyFragmentActivity login = host(i);
		assertTrue(login.mFragment instanceof LoginFragment);
		type(login, R.id.fl_account, phone);
		type(login, R.id.fl_password, "pw2");
		login.findViewById(R.id.fl_login).performClick();
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(MyApp.isLogin() && MyApp.mXMPPConnectionManager.isConnected());
		// The result is delivered before resume, the order a real return from the form follows.
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
		mc.resume();
		assertFalse(main.isFinishing());
		// The home title shows the nickname the server holds.
		assertEquals("王妈妈", ((HomeFragment) content(main)).mTitleText.getText().toString());
		menu(main, 3);
		assertTrue(content(main) instanceof UserInfoFragment);
	}

	@Test
	public void a3RegisterThenAutoLoginAndCompleteInfo() throws Exception {
		ActivityController<MyFragmentActivity> lc = Robolectric.buildActivity(MyFragmentActivity.class,
				hosting(LoginFragment.class)).setup();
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
		ActivityController<MainPageActivity> mc = Robolectric.buildActivity(MainPageActivity.class).setup();
		next(mc.get(), ParentAndChildInfoActivity.class); // it clears complete_personal_info
		mc.pause().resume();
		// After the info screen, the resumed main page goes on to the introduction.
		assertEquals(IntroduceFragment.class.getName(), shadowOf(mc.get()).getNextStartedActivity().getStringExtra(FRAGMENT));
	}

	@Test
	public void a4ForgottenPasswordWithTheCode() throws Exception {
		String phone = TestSupport.register("old4");
		MyFragmentActivity login = host(hosting(LoginFragment.class));
		login.findViewById(R.id.fl_forget_password).performClick();
		ActivityController<MyFragmentActivity> rc = Robolectric.buildActivity(MyFragmentActivity.class,
				shadowOf(login).getNextStartedActivityForResult().intent).setup();
		MyFragmentActivity reg = rc.get();
		type(reg, R.id.fr_phone_number, phone);
		reg.findViewById(R.id.fr_send_sms).performClick();
		waitFor(() -> reg.findViewById(R.id.fr_sms_code_layout).getVisibility() == View.VISIBLE);
		// The code comes in a toast after the hint prefix, so stripping the prefix leaves only the
		// code.
		String code = ShadowToast.getTextOfLatestToast().replace(reg.getString(R.string.rf_vcode_hint_prefix), "");
		type(reg, R.id.fr_sms_code, code);
		type(reg, R.id.fr_password, "new4");
		type(reg, R.id.fr_password_again, "new4");
		reg.findViewById(R.id.fr_ok).performClick();
		waitFor(reg::isFinishing);
		assertTrue(canLogin(phone, "new4"));
		// The reset sets the new password on the server, and the old one stops working.
		assertFalse(canLogin(phone, "old4"));
		// The screen is destroyed first, so the countdown's remaining ticks run with no screen.
		rc.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the resend countdown runs out after the screen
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
		// The stored password follows the change, and the server accepts the new one.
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
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(main) instanceof HomeFragment);
		// Logout returns the content to the home page and empties the stored password.
		assertEquals("", MyApp.getPassword());
		menu(main, 3); // no longer logged in: nothing happens
		assertTrue(content(main) instanceof HomeFragment);
	}

	@Test
	public void accountErrorsAreShownAndChangeNothing() throws Exception {
		String phone = TestSupport.register("pw8");
		MyFragmentActivity login = host(hosting(LoginFragment.class));
		type(login, R.id.fl_account, phone);
		type(login, R.id.fl_password, "wrong");
		// Counting toasts before the click lets the wait see the new error toast even if its text
		// equals an earlier one.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.fl_login).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// A wrong password leaves the form open and the app logged out.
		assertFalse(login.isFinishing() || MyApp.isLogin());

		assertNotNull(MyApp.login(phone, "pw8"));
		MyFragmentActivity cp = host(hosting(ChangePasswordFragment.class));
		type(cp, R.id.fcp_old_password, "wrong");
		type(cp, R.id.fcp_new_password, "n8");
		type(cp, R.id.fcp_new_password_again, "n9");
		cp.findViewById(R.id.fcp_ok).performClick();
		// A mismatch of the two new passwords is caught on the form, before any request is sent.
		assertEquals(cp.getString(R.string.cpf_password_not_consistency), ShadowToast.getTextOfLatestToast());
		type(cp, R.id.fcp_new_password_again, "n8");
		int shown = ShadowToast.shownToastCount();
		cp.findViewById(R.id.fcp_ok).performClick();
		// A wrong old password is refused by the server. The error shows as a toast, and neither
		// the stored password nor the server's one changes.
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		assertFalse(cp.isFinishing());
		assertEquals("pw8", MyApp.getPassword());
		assertTrue(canLogin(phone, "pw8"));
	}

	/**
	 * Measures and lays the view out at a fixed 480 by 4000 px, so a list builds its child rows;
	 * 4000 is tall enough for every row these tests use.
	 */
	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 4000);
	}

	/** The camera: writes a picture where the app asked, and answers OK. */
	static void takePhoto(Activity a) throws Exception {
		// The photo intent carries the output Uri. An 8 by 8 PNG is written at its path before OK
		// comes back, so the app finds a picture where it asked.
		ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(out.getPath()));
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void a24MyAccountSavesParentAndChildren() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String phone = loggedIn("pw24");
		String me = MyApp.mUserInfo.mUsername;
		// Two children are added on the server, and the form then shows them plus a footer row,
		// which makes three adapter items.
		for (String name : new String[] { "大宝", "二宝" }) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("childname", name);
			new MyJson().postInfo(MyUrl.addChild, m);
		}
		ParentAndChildInfoActivity a = Robolectric.buildActivity(ParentAndChildInfoActivity.class).setup().get();
		ParentAndChildInfoFragment f = (ParentAndChildInfoFragment) a.mFragment;
		waitFor(() -> f.mChildInfoFragment != null && f.mChildInfoFragment.mAdapter.getCount() == 3);
		type(a, R.id.name, "张爸爸");
		a.findViewById(R.id.head_icon).performClick();
		// Item 0 of the icon dialog starts the camera for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		takePhoto(a);

		ListView list = (ListView) f.mChildInfoFragment.mListView;
		layout(list);
		((EditText) list.getChildAt(0).findViewById(R.id.child_name)).setText("大宝贝");
		// Deleting the child in row 1 leaves 大宝 and the footer, so after relayout row 1 is the
		// footer that adds a child.
		list.getChildAt(1).findViewById(R.id.delete).performClick();
		confirm();
		layout(list);
		list.performItemClick(list.getChildAt(1), 1, 1); // the footer adds a child
		layout(list);
		((EditText) list.getChildAt(1).findViewById(R.id.child_name)).setText("小宝");
		((EditText) list.getChildAt(1).findViewById(R.id.school)).setText("实验小学");

		f.findViewByMenuText("完成").performClick();
		confirm();
		waitFor(a::isFinishing);
		Map<String, String> m = new HashMap<String, String>();
		m.put("username", me);
		List<ChildInfo> kids = ((MyJson) new MyJson().postInfo(MyUrl.getAllChildren, m)).getChildInfoList("list");
		// The server holds the renamed first child and the new one, in that order, and the deleted
		// child is gone.
		assertEquals("大宝贝,小宝", kids.get(0).mChildName + "," + kids.get(1).mChildName);
		assertEquals("实验小学", kids.get(1).mSchool);
		m.clear();
		m.put("usernames", me);
		UserInfo u = ((MyJson) new MyJson().postInfo(MyUrl.getUserInfo, m)).getUserInfoList("list").get(0);
		assertEquals("张爸爸", u.mNickname);
		// The photo taken was uploaded, so the user now has a photo URL.
		assertNotNull(u.mPhotoUrl);
		assertEquals("张爸爸", MyApp.mUserInfo.mNickname);
		assertTrue(canLogin(phone, "pw24")); // the phone sent empty stays the account's
	}

	@Test
	public void a25UserInfoEditorSaves() throws Exception {
		String phone = loggedIn("pw25");
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		menu(main, 3);
		type(main, R.id.fui_nickname, "李妈妈");
		type(main, R.id.fui_email, "li@example.com");
		((TextView) main.findViewById(R.id.fui_sex)).setText("女");
		type(main, R.id.fui_birthday, "1985-06-01");
		type(main, R.id.fui_qq, "12345");
		type(main, R.id.fui_area, "北京市");
		UserInfoFragment info = (UserInfoFragment) content(main);
		info.mPhotoPath = info.getActivity().getCacheDir() + "/head.png"; // as the crop saves it
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(info.mPhotoPath));
		main.findViewById(R.id.fui_ok).performClick();
		confirm();
		// The save runs in the background, so the wait ends when the app's own copy has the new
		// nickname.
		waitFor(() -> "李妈妈".equals(MyApp.mUserInfo.mNickname));
		Map<String, String> m = new HashMap<String, String>();
		m.put("usernames", MyApp.mUserInfo.mUsername);
		UserInfo u = ((MyJson) new MyJson().postInfo(MyUrl.getUserInfo, m)).getUserInfoList("list").get(0);
		assertEquals("李妈妈", u.mNickname);
		assertEquals("2,1985-06-01,12345,北京市", sql("SELECT sex||','||birthday||','||qq||','||city FROM users WHERE username=?", u.mUsername));
		assertNotNull(u.mPhotoUrl);
		// The app keeps the same photo URL that the server returned.
		assertEquals(u.mPhotoUrl, MyApp.mUserInfo.mPhotoUrl);
		assertTrue(canLogin(phone, "pw25"));
		assertNotNull(MyApp.login(phone, "pw25")); // the next form shows, and saves back, what the server holds
		assertEquals("1985-06-01,12345,北京市", MyApp.mUserInfo.mBirthday + "," + MyApp.mUserInfo.mQQ + "," + MyApp.mUserInfo.mCity);
	}

	/**
	 * The server offers a 300 kB package as version 1.0, and this app is 0.9; the system reads the given package
	 * name and this app's signature from the download. Returns where the app saves it.
	 */
	static String newerVersionOffered(String archivePackage) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String apk = MyApp.getInstance().getCacheDir() + "/new.apk";
		// The 300000 zero bytes are uploaded, and the path the server returns becomes the
		// version's update link.
		FileHelper.writeFile(apk, new byte[300000]);
		String path = new MyJson().postInfoWithFile(MyUrl.upload, null, "file", apk, null).jsonObj.getString("path");
		sql("UPDATE versions SET updatelink=? WHERE name='aiwoba'", "http://update.example:6060/app/localuser/aiwoba/" + path);
		ShadowPackageManager pm = shadowOf(MyApp.getInstance().getPackageManager());
		PackageInfo installed = pm.getInternalMutablePackageInfo(MyApp.getInstance().getPackageName());
		installed.versionName = "0.9";
		// The installed app and the archive share one signature, so the package name is the only
		// thing that differs between the two callers.
		installed.signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = archivePackage;
		archive.signatures = installed.signatures;
		// The target is the file the app saves version 1.0 under, named after the app.
		// setPackageArchiveInfo makes the package manager report the archive for that path.
		String target = new File(FileHelper.getFilePath("version", MyApp.getInstance().getString(R.string.app_name) + "_V1.0.apk")).getAbsolutePath();
		pm.setPackageArchiveInfo(target, archive);
		return target;
	}

	/** Version info from the side menu, and its check for updates. */
	static MainPageActivity checkUpdate() {
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		menu(main, 4);
		shadowOf(main).clearNextStartedActivities(); // the login the home page asked for
		main.findViewById(R.id.fv_check_update).performClick();
		return main;
	}

	/**
	 * Polls until the latest alert's message equals the text, then returns that dialog.
	 */
	static AlertDialog waitForDialog(String message) {
		waitFor(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the work the button posts start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void a27VersionCheckDownloadsTheNewerVersion() throws Exception {
		String target = newerVersionOffered(MyApp.getInstance().getPackageName());
		try {
			MainPageActivity main = checkUpdate();
			ok(waitForDialog("确认下载并更新版本？"));
			// The install intent starts only once the download has finished.
			waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			Intent install = shadowOf(main).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(target, install.getData().getPath());
			// The whole 300000-byte package was saved at the target.
			assertEquals(300000, new File(target).length());
			// The progress bar and the hint both end at 100 percent.
			assertEquals(100, ((ProgressBar) main.findViewById(R.id.fv_update_progressbar)).getProgress());
			assertEquals("正在更新 (100%)", ((TextView) main.findViewById(R.id.fv_update_hint)).getText().toString());
		} finally {
			// The finally empties the update link, so no later test is offered a download.
			sql("UPDATE versions SET updatelink='' WHERE name='aiwoba'");
		}
	}

	@Test
	public void versionOffersOnlyANewerPackageOfThisApp() throws Exception {
		MainPageActivity main = checkUpdate(); // 1.0 here and on the server
		waitForDialog("您当前安装的已经是最新版本");
		String target = newerVersionOffered("com.example.other");
		try {
			sql("UPDATE versions SET ver='1.9' WHERE name='aiwoba'");
			// The check treats 1.10 as newer than 1.9 by comparing the parts 10 and 9. Compared as
			// text or as a decimal number, 1.10 would come below 1.9.
			shadowOf(MyApp.getInstance().getPackageManager()).getInternalMutablePackageInfo(MyApp.getInstance().getPackageName()).versionName = "1.10";
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			main.findViewById(R.id.fv_check_update).performClick(); // 1.10 here, 1.9 there
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown // past the check's own progress dialog
					&& !"正在检查更新".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			assertEquals("您当前安装的已经是最新版本", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			sql("UPDATE versions SET ver='1.0' WHERE name='aiwoba'");
			shadowOf(MyApp.getInstance().getPackageManager()).getInternalMutablePackageInfo(MyApp.getInstance().getPackageName()).versionName = "0.9";
			main.findViewById(R.id.fv_check_update).performClick();
			ok(waitForDialog("确认下载并更新版本？"));
			// The archive names another package, so the download is rejected: a failure toast is
			// shown, no file is kept and no install starts.
			waitFor(() -> "更新失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(target).exists());
			assertNull(shadowOf(main).getNextStartedActivity());
		} finally {
			// Restores both the link and the server's version, whatever the test did.
			sql("UPDATE versions SET updatelink='', ver='1.0' WHERE name='aiwoba'");
		}
	}

	/** Taps the grid cell of the account, and waits for the chat home that the switch opens. */
	static Intent switchTo(MyFragmentActivity grid, String username) {
		GridView g = (GridView) ((UserGridFragment) grid.mFragment).mListView;
		layout(g);
		// Clicks every position whose user matches. getChildAt(p) uses p as the child index, which
		// holds because the grid is laid out from its first cell.
		for (int p = 0; p < g.getCount(); p++) {
			if (username.equals(((UserInfo) g.getItemAtPosition(p)).mUsername)) {
				g.performItemClick(g.getChildAt(p), p, p);
			}
		}
		// The chat home starts in the background after the switch, so the intent is waited for.
		waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
		return shadowOf(grid).getNextStartedActivity();
	}

	@Test
	public void a29AdminSwitchesBetweenItsAccounts() throws Exception {
		String admin = TestSupport.register("pw29");
		String[] subs = { TestSupport.register("a29"), TestSupport.register("b29") };
		for (String sub : subs) {
			// Each sub-account points to the admin through admin_username, and both are expected
			// in the grid.
			sql("UPDATE users SET admin_username=(SELECT username FROM users WHERE phone=?) WHERE phone=?", admin, sub);
		}
		TService service = Robolectric.buildService(TService.class).create().startCommand(0, 0).get();
		MyApp.mService = service; // as the app's binding hands it over
		try {
			ActivityController<MyFragmentActivity> gc = Robolectric.buildActivity(MyFragmentActivity.class,
					hosting(UserGridFragment.class)).setup();
			MyFragmentActivity grid = gc.get();
			// The grid asks for a login for a result when it opens.
			Intent i = shadowOf(grid).getNextStartedActivityForResult().intent;
			gc.pause();
			MyFragmentActivity login = host(i);
			type(login, R.id.fl_account, admin);
			type(login, R.id.fl_password, "pw29");
			login.findViewById(R.id.fl_login).performClick();
			waitFor(login::isFinishing);
			shadowOf(grid).receiveResult(i, Activity.RESULT_OK, null);
			gc.resume();
			UserGridFragment f = (UserGridFragment) grid.mFragment;
			// The grid lists the two sub-accounts.
			waitFor(() -> f.mAdapter.getCount() == 2);
			shadowOf(grid).clearNextStartedActivities();
			List<String> names = new ArrayList<String>();
			// Names are taken from the service's user list, which holds the same users the grid
			// shows.
			for (UserInfo u : service.mUserList) {
				names.add(u.mUsername);
			}
			for (String name : names) {
				Intent home = switchTo(grid, name);
				assertEquals(HomeFragment.class.getName(), home.getStringExtra(FRAGMENT));
				assertEquals(name, ((UserInfo) home.getSerializableExtra("mUserInfo")).mUsername);
				// After each switch, the chat connection belongs to the chosen account, while the
				// admin login stays.
				assertEquals(name, StringUtils.parseName(MyApp.mXMPPConnectionManager.mConnection.getUser()));
				assertTrue(MyApp.isAdminLogin());
			}
			UserInfo first = service.mUserList.get(0); // switched away from: the grid closes while it switches back
			GridView g = (GridView) f.mListView;
			g.performItemClick(g.getChildAt(0), 0, 0);
			gc.pause().stop().destroy();
			// The switch back is complete once the first user is logged in and no longer logging
			// in; the sleep then gives the switch's last posted step time to be queued.
			waitFor(() -> first.isLogin() && !first.mIsLoging);
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle(); // the switch's last step finds no screen
			// A destroyed grid starts no home screen.
			assertNull(shadowOf(grid).getNextStartedActivity());
		} finally {
			// Clears the service's runnable and the static handle, so no later test reaches this
			// service.
			service.mRunnable = null;
			MyApp.mService = null;
		}
	}
}
