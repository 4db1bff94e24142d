/*
 * Robolectric tests that drive the messages tab, the "me" tab and the screens "me" opens by
 * clicking views by id, as a user would. Each test seeds the server's tables with TestSupport.sql,
 * registers and logs in a fresh account, takes each opened activity with TestSupport.next, and
 * polls asynchronous results with waitFor before asserting. Results are checked both on screen and
 * in the database, and often in the static MainActivity.loginUser as well. Chat tests use a second
 * XMPP connection from Fixture.peer as the other party. The logout after each test keeps one
 * test's login from reaching the next.
 */
package com.drasavia.huijie;

import static com.drasavia.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.chat.message.TextMessage;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.bean.YueHuiUser;
import com.drasavia.hunjie.newcom.WheelView;
import com.xunyuan.ui.activity.MyFragmentActivity;

import cn.sharesdk.tencent.qq.QQ;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** B17-B29: the messages and "me" tabs and the screens "me" opens. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

	/**
	 * Runs after every test, whether it passed or failed, because login state lives in statics
	 * such as MyApp.mUserInfo and MainActivity.loginUser.
	 */
	@After
	public void logout() {
		TestSupport.logout();
	}

	/** Logs the account in and opens the "me" tab. */
	private static MainActivity me(String phone) {
		// The password matches the "pw1" that every test passes to TestSupport.register.
		MainActivity main = TestSupport.login(phone, "pw1");
		main.findViewById(R.id.rb_wo).performClick();
		return main;
	}

	/**
	 * Tests know an account by the phone that register returns, but follows, views, pics and dates
	 * key on the username, so this maps one to the other.
	 */
	private static String user(String phone) {
		return TestSupport.sql("SELECT username FROM users WHERE phone=?", phone);
	}

	/**
	 * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
	 * activity has no such view.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The list position of the first item of that class, or -1. */
	private static int first(ListView list, Class<?> cls) {
		// Uses isInstance, so subclasses match too; callers wait for a result above 0, which
		// neither -1 nor a match at position 0 satisfies.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (cls.isInstance(list.getAdapter().getItem(i))) return i;
		return -1;
	}

	/** B17: the messages tab is the chat's home, titled 消息, with no contacts and no menu button; a stranger's message is listed and opens the chat. */
	@Test
	public void messagesTab() throws Exception {
		// register returns the new account's phone, which goes straight into login.
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		XMPPConnection peer = Fixture.peer();
		main.findViewById(R.id.rb_xiaoxi).performClick();
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
		// fetches page 3 of the main pager.
		MessageFragment home = (MessageFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpager + ":3");
		assertEquals("消息", home.mTitleText.getText().toString());
		assertEquals(View.GONE, home.mTvTabContact.getVisibility());
		// A left layout with no click listener means the menu button does nothing here.
		assertFalse(home.mLeftLayout.hasOnClickListeners());
		TextMessage t = new TextMessage();
		t.mMessageContent = "你好";
		// Addressed to the logged-in user's JID, username@service, so it reaches the app's own
		// connection.
		Message m = new Message(MyApp.mUserInfo.mUsername + "@" + peer.getServiceName(), Message.Type.chat);
		// The body is the app's encoded TextMessage rather than plain text, so the app can parse
		// it as a chat message.
		m.setBody(t.encodeMessage());
		peer.sendPacket(m);
		ListView chats = (ListView) home.getView().findViewById(R.id.fi_listview);
		// The message arrives asynchronously; one row means one conversation, from the peer.
		waitFor(() -> chats.getAdapter().getCount() == 1);
		shadowOf(chats).performItemClick(0);
		// The chat opens in MyFragmentActivity with the peer's username as the "username" extra.
		assertEquals(Fixture.name(peer), TestSupport.started(main, MyFragmentActivity.class.getName()).intent.getStringExtra("username"));
		peer.disconnect();
	}

	/** B18: "me" counts follows, fans and visitors, refreshes the beans, and leads to its screens. */
	@Test
	public void meTab() throws Exception {
		String phone = TestSupport.register("pw1"), me = user(phone);
		// One follow row each way with sample_user, so both the follow count and the fan count
		// come out as 1.
		TestSupport.sql("INSERT INTO follows VALUES(?,'sample_user',''),('sample_user',?,'')", me, me);
		// Two visit rows from the same visitor, yet the visitor count is expected to read 1.
		TestSupport.sql("INSERT INTO views VALUES('sample_user',?,''),('sample_user',?,'')", me, me);
		MainActivity main = me(phone);
		waitFor(() -> "1".equals(text(main, R.id.num3)));
		// The two counts are joined, so "11" means num1 and num2 each read 1.
		assertEquals("11", text(main, R.id.num1) + text(main, R.id.num2));
		assertEquals("缘分号:" + me, text(main, R.id.uid));
		TestSupport.giveBeans(phone, 5);
		// Beans granted on the server show only after the refresh button fetches them again.
		main.findViewById(R.id.btn_refresh).performClick();
		waitFor(() -> "5颗红豆".equals(text(main, R.id.bean_num)));
		main.findViewById(R.id.seeme).performClick();
		// The visitors entry opens the same list activity as the fans entry does, told apart by
		// the "type" extra of 2.
		assertEquals(2, TestSupport.started(main, LoginUserForActivity.class.getName()).intent.getIntExtra("type", 0));
		// ids and screens are parallel arrays: clicking ids[i] must start screens[i].
		int[] ids = { R.id.baseprofile, R.id.profile3, R.id.profile4, R.id.auth02, R.id.auth03, R.id.view4 };
		Class<?>[] screens = { MyProfileActivity.class, MyConditionActivity.class, MyIntereset.class, MyCaichanAuthActivity.class,
				MyBindAuthActivity.class, Settings.class };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			// Only the check that such an activity started matters; the returned record is
			// dropped.
			TestSupport.started(main, screens[i].getName());
		}
	}

	/** B19, B29: my profile shows what the server holds, and a photo opens the viewer on it, with all my photos to page through. */
	@Test
	public void myProfileAndPhotoViewer() throws Exception {
		String phone = TestSupport.register("pw1"), me = user(phone);
		// Two rows of the same image give the user two photos.
		for (int i = 0; i < 2; i++) TestSupport.sql("INSERT INTO pics(username,pic) VALUES(?,?)", me, Fixture.photo("like"));
		TestSupport.sql("UPDATE users SET nickname='小美',sex='2',height='165' WHERE username=?", me);
		MainActivity main = me(phone);
		main.findViewById(R.id.baseprofile).performClick();
		MyProfileActivity profile = TestSupport.next(main, MyProfileActivity.class);
		assertEquals("小美165", text(profile, R.id.nickname_txt) + text(profile, R.id.heightText));
		// img2 is expected to stay INVISIBLE even though two photos are stored.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.img1).getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.img2).getVisibility());
		profile.findViewById(R.id.img1).performClick();
		ViewPagerActivity viewer = TestSupport.next(profile, ViewPagerActivity.class);
		// The pager has no id, so it is found as the first child of the content view.
		ViewPager pager = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// The adapter is set asynchronously, after the photos load.
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(2, pager.getAdapter().getCount());
		// Two pages for two photos, and the viewer opens at index 1, not 0.
		assertEquals(1, pager.getCurrentItem());
	}

	/** B20: my photos come back to the editor to be sent again (one that fails to download leaves the others; of more than eight, eight), a new one joins them, and the nickname and all four photos reach the server. */
	@Test
	public void editProfileWithPhotos() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String phone = TestSupport.register("pw1");
		// This path has no file behind it, so its download fails and the editor must carry on with
		// the rest.
		TestSupport.sql("INSERT INTO pics(username,pic) VALUES(?,?)", user(phone), "upload/test/gone.png");
		// Three real photos, so four pic rows in all, one of them broken.
		for (String png : new String[] { "like", "start_page_1", "car1" }) TestSupport.sql("INSERT INTO pics(username,pic) VALUES(?,?)", user(phone), Fixture.photo(png));
		MainActivity main = me(phone);
		main.findViewById(R.id.baseprofile).performClick();
		MyProfileActivity profile = TestSupport.next(main, MyProfileActivity.class);
		profile.findViewById(R.id.btn_get).performClick();
		EditProfileActivity edit = TestSupport.next(profile, EditProfileActivity.class);
		// Three photos survive, so photo_3, the fourth slot, is the next one; the picked photo
		// goes there.
		waitFor(() -> edit.findViewById(R.id.photo_3).getVisibility() == View.VISIBLE);
		Fixture.pickPhoto(edit, R.id.photo_3);
		((EditText) edit.findViewById(R.id.nickname_txt)).setText("阿明");
		// On this screen btn_refresh saves the profile.
		edit.findViewById(R.id.btn_refresh).performClick();
		// The editor finishes itself once the save is done.
		waitFor(edit::isFinishing);
		assertEquals("阿明", MainActivity.loginUser.nickname);
		assertEquals("阿明", TestSupport.sql("SELECT nickname FROM users WHERE username=?", MainActivity.loginUser.username));
		Set<String> photos = new HashSet<String>();
		for (HashMap<String, String> pic : MainActivity.loginUser.pics)
			photos.add(new String(Files.readAllBytes(new File(Fixture.DB.getParentFile(), "files/" + pic.get("pic")).toPath()), "ISO-8859-1"));
		// Four distinct contents mean the three kept photos and the new one were all stored, none
		// doubled.
		assertEquals(4, photos.size());
		// Appends copies of the first five, giving nine photos, one more than the editor's eight
		// slots.
		for (int i = 0; i < 5; i++) MainActivity.loginUser.pics.add(MainActivity.loginUser.pics.get(i));
		EditProfileActivity nine = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		// photo_7 is the eighth slot; the editor must fill it from the nine.
		waitFor(() -> nine.findViewById(R.id.photo_7).getVisibility() == View.VISIBLE);
	}

	/** B21: an age range from the wheels and two choices are saved as partner conditions. */
	@Test
	public void partnerConditions() throws Exception {
		MainActivity main = me(TestSupport.register("pw1"));
		main.findViewById(R.id.profile3).performClick();
		MyConditionActivity cond = TestSupport.next(main, MyConditionActivity.class);
		cond.findViewById(R.id.tv_age_lb).performClick();
		// The wheel dialog is the latest one shown.
		Dialog wheels = ShadowDialog.getLatestDialog();
		((WheelView) wheels.findViewById(com.xunyuan.lib.R.id.left)).setCurrentItem(8);
		((WheelView) wheels.findViewById(com.xunyuan.lib.R.id.right)).setCurrentItem(6);
		// Left item 8 and right item 6 give the range "25~35岁", as the next line checks.
		wheels.findViewById(R.id.yes).performClick();
		assertEquals("25~35岁", text(cond, R.id.tv_age));
		cond.findViewById(R.id.tv_education_lb).performClick();
		// The list position is what gets saved: item 3 is stored as '3' and the next choice, item
		// 1, as '1'.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);// 本科
		cond.findViewById(R.id.tv_house_lb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);// 有
		cond.findViewById(R.id.btn_queding).performClick();
		waitFor(cond::isFinishing);
		assertEquals("信息修改成功", ShadowToast.getTextOfLatestToast());
		// The save updates the in-memory user as well as the database.
		assertEquals("25", MainActivity.loginUser.tgt_min_age);
		// SQLite's || joins the four columns with '-', so 25, 35, 3 and 1 read "25-35-3-1".
		assertEquals("25-35-3-1", TestSupport.sql("SELECT tgt_min_age||'-'||tgt_max_age||'-'||tgt_education||'-'||tgt_house FROM users WHERE username=?",
				MainActivity.loginUser.username));
	}

	/** B22: fans are listed with their real-name badge, says-hello goes to them over the chat, and the row opens their profile. */
	@Test
	public void fansAndHello() throws Exception {
		String phone = TestSupport.register("pw1"), real = user(TestSupport.register("pw1"));
		XMPPConnection peer = Fixture.peer();
		// The CASE gives real the value '2', shown as verified, and the peer '1', pending, whose
		// badge is hidden.
		TestSupport.sql("UPDATE users SET realname_auth=CASE username WHEN ? THEN '2' ELSE '1' END WHERE username IN (?,?)", real, real, Fixture.name(peer));
		// Both rows make real and the peer follow me, so both are my fans.
		TestSupport.sql("INSERT INTO follows VALUES(?,?,''),(?,?,'')", real, user(phone), Fixture.name(peer), user(phone));
		// The collector exists before the app starts, so the greeting cannot arrive before
		// anything is listening.
		PacketCollector got = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		MainActivity main = me(phone);
		main.findViewById(R.id.follower).performClick();
		LoginUserForActivity fans = TestSupport.next(main, LoginUserForActivity.class);
		ListView list = (ListView) fans.findViewById(R.id.rlv_listview);
		waitFor(() -> first(list, SearchUser.class) > 0);
		int p = first(list, SearchUser.class);
		// The peer is listed at p, and real just after it at p+1.
		assertEquals(Fixture.name(peer), ((SearchUser) list.getAdapter().getItem(p)).username);
		View shown = list.getAdapter().getView(p + 1, null, list);// the real-name one, verified
		assertEquals(View.VISIBLE, shown.findViewById(R.id.level_icon).getVisibility());
		// The verified row is passed back as convertView, so the adapter must hide the badge on
		// reuse, not only show it.
		assertEquals(View.GONE, list.getAdapter().getView(p, shown, list).findViewById(R.id.level_icon).getVisibility());// pending
		View row = list.getAdapter().getView(p, null, list);
		row.findViewById(R.id.followbtn).performClick();
		assertEquals("打招呼成功", ShadowToast.getTextOfLatestToast());
		// Waits up to 30000 ms for the greeting, then decodes it with the app's own parser.
		TextMessage hello = (TextMessage) ChatMessage.parseMessage((Message) got.nextResult(30000));
		// The greeting text is one of the app's preset says-hello lines.
		assertTrue(MainActivity.strSayHelloList.contains(hello.mMessageContent));
		// The row's position doubles as its id.
		list.performItemClick(row, p, p);
		assertEquals(Fixture.name(peer), TestSupport.started(fans, SearcherUserProfileActivity.class.getName()).intent.getStringExtra("username"));
		peer.disconnect();
	}

	/** B23: the date I applied to is listed. */
	@Test
	public void datesIAppliedTo() throws Exception {
		// A fresh tag as the date's description lets the test find its own date among others.
		String phone = TestSupport.register("pw1"), other = TestSupport.register("pw1"), t = Fixture.tag();
		// Copies the other user's id and username from users into a date whose seventh value, t,
		// is the description and whose theme is 咖啡.
		TestSupport.sql("INSERT INTO dates SELECT id,username,'1','2','咖啡','1',?,datetime('now') FROM users WHERE phone=?", t, other);
		// The signup takes the same users.id that the date row took, so it points at that date.
		TestSupport.sql("INSERT INTO signups SELECT id,?,'' FROM users WHERE phone=?", user(phone), other);
		MainActivity main = me(phone);
		main.findViewById(R.id.profile4).performClick();
		MyIntereset dates = TestSupport.next(main, MyIntereset.class);
		ListView list = (ListView) dates.findViewById(R.id.listview);
		waitFor(() -> first(list, YueHuiUser.class) > 0);
		int p = first(list, YueHuiUser.class);
		assertEquals(t, ((YueHuiUser) list.getAdapter().getItem(p)).desc);
		// The row shows the theme with the prefix 主题:.
		assertEquals("主题:咖啡", ((TextView) list.getAdapter().getView(p, null, list).findViewById(R.id.messagetxt2)).getText().toString());
	}

	/** B24: the version is checked against the server's, the cache is cleared, and logging out goes back to the launcher. */
	@Test
	public void settings() throws Exception {
		MainActivity main = me(TestSupport.register("pw1"));
		main.findViewById(R.id.view4).performClick();
		Settings settings = TestSupport.next(main, Settings.class);
		// The installed version reads 1.0.
		assertEquals("当前版本为:1.0", text(settings, R.id.virsion_view));
		// Each click retries the check; per the inline note, clicks fail with 请求异常 until the
		// server's version has loaded.
		waitFor(() -> {
			settings.findViewById(R.id.update_view).performClick();// 请求异常 until the server's version is in
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && "当前为最新版本!".equals(shadowOf(d).getMessage().toString());
		});
		settings.findViewById(R.id.clearcache_view).performClick();
		// The positive button confirms the clear.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()));
		settings.findViewById(R.id.logout_btn).performClick();
		// Logging out clears the login, finishes the main screen, starts LoadingActivity and
		// blanks the saved password.
		assertFalse(MyApp.isLogin());
		assertTrue(main.isFinishing());
		TestSupport.started(settings, LoadingActivity.class.getName());
		assertEquals("", settings.getSharedPreferences("LoginUserInfo", 0).getString("password", ""));
	}

	/** B26: QQ and Weibo are bound through their sign-in, on the server and on screen. */
	@Test
	public void bindQqAndWeibo() throws Exception {
		MainActivity main = me(TestSupport.register("pw1"));
		main.findViewById(R.id.auth03).performClick();
		MyBindAuthActivity bind = TestSupport.next(main, MyBindAuthActivity.class);
		// On this screen social_view_12 is QQ and social_view_3 is Weibo, going by the toasts.
		bind.findViewById(R.id.social_view_12).performClick();
		waitFor(() -> "QQ绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已绑定", text(bind, R.id.social_view_txt_12));
		// Once bound, the QQ entry stops taking clicks.
		assertFalse(bind.findViewById(R.id.social_view_12).isClickable());
		bind.findViewById(R.id.social_view_3).performClick();
		waitFor(() -> "微博绑定成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已绑定", text(bind, R.id.social_view_txt_3));
		// qq_bind and weibo_bind each read '2', followed by the user id that the QQ sign-in stored
		// in ShareSDK's own db.
		assertEquals("22" + new QQ(bind).getDb().getUserId(), TestSupport.sql("SELECT qq_bind||weibo_bind||qq_token FROM users WHERE username=?",
				MainActivity.loginUser.username));
	}

	/** B27: from identity verification, a recorded video is uploaded and waits for review. */
	@Test
	public void videoAuth() throws Exception {
		File video = File.createTempFile("video", ".mp4");
		// A five-byte file plays the recording.
		Files.write(video.toPath(), "video".getBytes());
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {// the system's media store knows the recording
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				// Built on the caller's projection; the single value in addRow fits only a
				// one-column projection, and more columns would make addRow throw
				// IllegalArgumentException.
				MatrixCursor c = new MatrixCursor(p);
				c.addRow(new Object[] { video.getPath() });
				return c;
			}
			// The remaining methods are required by ContentProvider; the test never writes.
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		MainActivity main = me(TestSupport.register("pw1"));
		main.findViewById(R.id.auth01).performClick();
		MyShenfenAuthActivity auth = TestSupport.next(main, MyShenfenAuthActivity.class);
		// Here social_view_12 leads to video verification.
		auth.findViewById(R.id.social_view_12).performClick();
		ShipinAuthActivity shipin = TestSupport.next(auth, ShipinAuthActivity.class);
		shipin.findViewById(R.id.tv_paishe).performClick();
		// rec is the capture request the app sent to the camera.
		IntentForResult rec = TestSupport.started(shipin, MediaStore.ACTION_VIDEO_CAPTURE);
		// The reply carries a media URI that the provider above resolves to the temp file.
		shadowOf(shipin).receiveResult(rec.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/1")));
		shipin.findViewById(R.id.tv_chakan).performClick();
		// Viewing hands the same URI to the system viewer.
		assertEquals("content://media/external/video/media/1", TestSupport.started(shipin, Intent.ACTION_VIEW).intent.getDataString());
		shipin.findViewById(R.id.tv_shangchuan).performClick();
		waitFor(shipin::isFinishing);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// After upload video_auth is '1' both in memory and on the server.
		assertEquals("1", MainActivity.loginUser.video_auth);
		assertEquals("1", TestSupport.sql("SELECT video_auth FROM users WHERE username=?", MainActivity.loginUser.username));
	}

	/** B28: upgrading to VIP is refused as unpaid, and "me" stays as it was. */
	@Test
	public void vipUnpaid() throws Exception {
		MainActivity main = me(TestSupport.register("pw1"));
		// profile2 opens the membership level screen.
		main.findViewById(R.id.profile2).performClick();
		LevelActivity level = TestSupport.next(main, LevelActivity.class);
		level.findViewById(R.id.btn_vip).performClick();
		// The VIP purchase ends with the 支付未完成 toast.
		waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("未开通", text(level, R.id.vip_status));
		// user_type stays '0', so the account was not upgraded.
		assertEquals("0", TestSupport.sql("SELECT user_type FROM users WHERE username=?", MainActivity.loginUser.username));
	}
}
