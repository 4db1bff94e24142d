/*
 * Runs each matchmaking job in Robolectric. Test data is set up straight through the backend's
 * HTTP API or its database, then the test logs in through the app and drives the screens. call
 * posts one API action, with an optional session cookie and uploads. member registers a user and
 * logs it in over the API to get that cookie. names reads user names out of whatever list the app
 * fills in the background, so tests poll it with waitFor. After each test, logout runs and
 * YuehuiFragment's static date state is reset.
 */
package com.drasavia.huijie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.chat.data.ChatInfo;
import com.drasavia.aiwobac.chat.ui.ChatFragment;
import com.drasavia.hunjie.bean.SearchUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Matchmaking jobs B1-B11 (jobs.md), each from where the app starts it, against the backend and Prosody. */
@RunWith(RobolectricTestRunner.class)
public class MatchJobsTest {
	/**
	 * Every call appends its action to this prefix, with arguments joined by & inside the action
	 * string itself, so values containing spaces or CJK text must go through enc first.
	 */
	private static final String API = "http://backend.example:6060/app/localuser/aiwoba/api.php?m=user&a=";

	@After
	public void logout() {
		TestSupport.logout();
		YuehuiFragment.myYueHui = null;// kept by the app for the process; the next test is another user
		// publishresult is also static, and 0 is the value mistakesAreTold waits for.
		YuehuiFragment.publishresult = 0;
	}

	/** B1: each tab's button shows its page; the notification's action re-enters MainActivity on the messages tab, running or closed (then it logs in again). */
	@Test
	public void notificationOpensTheMessagesTab() throws Exception {
		String me = TestSupport.register("pw1");
		MainActivity main = TestSupport.login(me, "pw1");
		int[] tabs = {R.id.rb_aiba, R.id.rb_tongcheng, R.id.rb_danshen, R.id.rb_xiaoxi, R.id.rb_wo};
		// The tabs are clicked from last to first so that each click moves the pager away from
		// where it was. Position i in the array is pager page i.
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(i, ((ViewPager) main.findViewById(R.id.vpager)).getCurrentItem());
		}
		// The notification's intent is built from the action alone, plus the extras from=Service
		// and a user name.
		Intent n = new Intent("com.drasavia.aiwoba.action.MainActivity").putExtra("from", "Service").putExtra("username", "sample_user");
		// Resolving the action through the package manager checks that the manifest routes it to
		// MainActivity.
		assertEquals(MainActivity.class.getName(), main.getPackageManager().resolveActivity(n, 0).activityInfo.name);
		// Running case: a new intent on the open screen switches it to the messages tab.
		main.onNewIntent(n);
		assertTrue(((RadioButton) main.findViewById(R.id.rb_xiaoxi)).isChecked());
		// Closed case: a fresh MainActivity built from the same intent logs in again from the
		// saved account, then shows the messages tab.
		MainActivity cold = Robolectric.buildActivity(MainActivity.class, n).setup().get();
		TestSupport.waitFor(() -> ((RadioButton) cold.findViewById(R.id.rb_xiaoxi)).isChecked());
		assertEquals(me, MainActivity.loginUser.phone);
		// With a wrong saved password, the cold start cannot log in, so it finishes and starts the
		// launcher.
		main.getSharedPreferences("LoginUserInfo", 0).edit().putString("password", "wrong").commit();
		MainActivity failed = Robolectric.buildActivity(MainActivity.class, n).setup().get();
		TestSupport.waitFor(failed::isFinishing);
		TestSupport.started(failed, LoadingActivity.class.getName());
	}

	/** B2: members by last login, after a pull down, by registration, by distance from the phone, and a pull up's next page. */
	@Test
	public void browseMembers() throws Exception {
		// Registers members until the search total is at least 22, so a pull up has a further page
		// to load.
		for (int n = call(null, "search", 0).getInt("total_count"); n < 22; n++) {
			TestSupport.register("pw1");
		}
		// Longitude is random between 100 and 120 and latitude between 20 and 40. This makes it
		// unlikely that members left from other runs sit nearer to the phone than near does.
		double lo = 100 + Math.random() * 20, la = 20 + Math.random() * 20;
		String[] near = member();
		Thread.sleep(1000);// the server's times are in seconds
		String[] fresh = member();
		// An empty birthday for fresh checks that such a row can still be drawn, which is what the
		// getView call below does.
		TestSupport.sql("UPDATE users SET birthday='' WHERE username=?", fresh[1]);
		Thread.sleep(1000);
		// near logs in again at 0.02 degrees of longitude east of the phone. That makes it the
		// closest member by distance, and also gives it a later last login than fresh.
		call(null, "login&login_name=" + near[0] + "&login_password=pw1&longitude=" + (lo + 0.02) + "&latitude=" + la, 0);
		// The fix is set before login so the app reports this position, and the server keeps it as
		// last_longitude.
		locate(lo, la);
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		assertEquals(lo, Double.parseDouble(detail(MainActivity.loginUser.username).getString("last_longitude")), 1e-6);
		PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.aiba_list);
		ListView list = ptr.getRefreshableView();
		TestSupport.waitFor(() -> names(list).contains(fresh[1]));
		// Row 0 is a header. By last login, near's second login ranks it above fresh. The sleeps
		// keep these times in different seconds, so the order is certain.
		assertTrue(names(list).indexOf(near[1]) > 0 && names(list).indexOf(near[1]) < names(list).indexOf(fresh[1]));
		assertNotNull(list.getAdapter().getView(names(list).indexOf(fresh[1]), null, list));

		String[] newer = member();
		// A pull down of 300 pixels refreshes the list, which must then show the member made after
		// the first load.
		drag(ptr, 300);
		TestSupport.waitFor(() -> names(list).contains(newer[1]));

		main.findViewById(R.id.btn_paixu).performClick();
		tap(main, "最新注册");
		// By registration, fresh was made after near, so fresh comes first.
		TestSupport.waitFor(() -> names(list).indexOf(fresh[1]) >= 0 && names(list).indexOf(fresh[1]) < names(list).indexOf(near[1]));

		main.findViewById(R.id.btn_paixu).performClick();
		tap(main, "最近距离");
		// Position 1 is the first row after the header. near, only 0.02 degrees away, must be
		// there, and its status shows a distance in km.
		TestSupport.waitFor(() -> names(list).indexOf(near[1]) == 1);
		View row = list.getAdapter().getView(1, null, list);
		assertTrue(((TextView) row.findViewById(R.id.statustxt)).getText().toString().endsWith("km"));

		// The count is taken before scrolling, so a longer list after the pull up shows that the
		// next page arrived.
		int count = list.getCount();
		while (list.canScrollList(1)) {// the finger takes the list to its end
			list.scrollListBy(100);
		}
		drag(ptr, -300);
		TestSupport.waitFor(() -> list.getCount() > count);
	}

	/** B3: the conditions screen's choices come back to the list; a name replaces them. */
	@Test
	public void searchByConditions() throws Exception {
		String[] she = member();
		// She becomes a woman with education 5 and one picture, so she passes every filter chosen
		// below.
		call(she[2], "edit&sex=2&education=5&pic_num=1", 1);
		locate(116, 40);
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.aiba_list)).getRefreshableView();
		SearcherConditonActivity c = conditions(main);
		c.findViewById(R.id.profile1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		c.findViewById(R.id.tv_education_lb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		c.findViewById(R.id.tv_shenfen_lb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// 有
		c.findViewById(R.id.btn_queding).performClick();
		// The identity choice at item 0 shows in the returned query string as tgt_identity=1.
		assertTrue(shadowOf(c).getResultIntent().getStringExtra("searchinfo").contains("&tgt_identity=1"));
		// The screen's own intent and code 100 are handed to the main screen by hand, so its
		// result handling runs.
		shadowOf(main).receiveResult(c.getIntent(), 100, shadowOf(c).getResultIntent());
		TestSupport.waitFor(() -> names(list).contains(she[1]) && women(list));// the filtered page, not the first one
		// The header is the first row and the footer the last, so only rows 1 to count-2 are
		// members.
		for (int i = 1; i < list.getCount() - 1; i++) {
			assertEquals("2", ((SearchUser) list.getItemAtPosition(i)).sex);
		}

		c = conditions(main);
		((EditText) c.findViewById(R.id.searchid)).setText(she[1]);
		c.findViewById(R.id.btn_get).performClick();
		shadowOf(main).receiveResult(c.getIntent(), 100, shadowOf(c).getResultIntent());
		// A name search yields one member: the header, her at position 1, and the footer, which
		// makes 3 rows.
		TestSupport.waitFor(() -> list.getCount() == 3 && names(list).indexOf(she[1]) == 1);
	}

	/** B3: a birthplace from the wheels, words with spaces in the URL, keeps only the members born there. */
	@Test
	public void searchByBirthplace() throws Exception {
		String[] she = member();
		locate(116, 40);
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		// The first three words of the first region row are the place the dialog returns when yes
		// is pressed without turning a wheel.
		String[] region = main.getResources().getStringArray(R.array.hunjie_regions)[0].split(" ");
		String place = region[0] + " " + region[1] + " " + region[2];
		// URLEncoder turns the spaces between the words into +, so the place survives inside the
		// URL.
		call(she[2], "edit&sex=2&pic_num=1&birthplace=" + enc(place), 1);
		// Every member born there, read from the database. This includes members from other runs,
		// so the list may show any of them but no one else.
		List<String> born = Arrays.asList(TestSupport.sql("SELECT group_concat(username) FROM users WHERE birthplace=?", place).split(","));
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.aiba_list)).getRefreshableView();
		SearcherConditonActivity c = conditions(main);
		c.findViewById(R.id.tv_birthdayplace_lb).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		c.findViewById(R.id.btn_queding).performClick();
		shadowOf(main).receiveResult(c.getIntent(), 100, shadowOf(c).getResultIntent());
		// subList(1, count - 1) leaves out the header and the footer.
		TestSupport.waitFor(() -> names(list).contains(she[1]) && born.containsAll(names(list).subList(1, list.getCount() - 1)));
	}

	/**
	 * Returns true when every row between the header and the footer is a woman. A list holding
	 * only the header and footer also gives true, which is why callers first check that a name is
	 * present.
	 */
	private static boolean women(ListView list) {
		for (int i = 1; i < list.getCount() - 1; i++) {
			if (!"2".equals(((SearchUser) list.getItemAtPosition(i)).sex)) return false;
		}
		return true;
	}

	/** B4: a member's profile from the list: the photos, the lit verification icons, and the visit counted. */
	@Test
	public void memberProfile() throws Exception {
		String[] he = member();
		// Two pictures and a home place, which the profile shows as the three words joined by
		// spaces.
		call(he[2], "edit&pic_num=2&province=" + enc("北京市") + "&city=" + enc("北京市") + "&district=" + enc("东城区"), 2);
		// Binding an e-mail lights the mail icon. Nothing binds an ID, so idauth must not show
		// id1.
		call(he[2], "addBind&type=email&account=" + he[0] + "@mail.example", 0);
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.aiba_list)).getRefreshableView();
		TestSupport.waitFor(() -> names(list).contains(he[1]));
		// The index from names is the list position counting the header, which is what
		// performItemClick takes.
		list.performItemClick(null, names(list).indexOf(he[1]), 0);
		SearcherUserProfileActivity p = TestSupport.next(main, SearcherUserProfileActivity.class);
		TestSupport.waitFor(() -> he[1].equals(text(p, R.id.id_txt)));
		assertEquals(R.drawable.ph1, drawn(p, R.id.phauth));
		assertEquals(R.drawable.mail1, drawn(p, R.id.mail));
		assertNotEquals(R.drawable.id1, drawn(p, R.id.idauth));
		assertEquals("北京市 北京市 东城区", text(p, R.id.cityText));// 现居
		p.findViewById(R.id.photo_1).performClick();
		Intent photos = shadowOf(p).getNextStartedActivity();
		// Tapping the second photo opens the viewer at index 1 with both pictures.
		assertEquals(1, photos.getIntExtra("num", 0));
		assertEquals(2, ((List<?>) photos.getSerializableExtra("pics")).size());
		// The visit is counted on the server after the profile opens, so the test polls until
		// viewers reaches 1.
		TestSupport.waitFor(() -> "1".equals(detail(he[1]).optString("viewers")));
	}

	/** B5: follow and unfollow, a message and a report, from a member's profile. */
	@Test
	public void actOnAProfile() throws Exception {
		String[] he = member();
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		SearcherUserProfileActivity p = profile(main, he[1]);
		p.findViewById(R.id.addfollow_btn).performClick();
		// The label flips with each tap, and the server's fans count follows: 1 after following, 0
		// after unfollowing.
		TestSupport.waitFor(() -> "取消关注".equals(text(p, R.id.follow_txt)));
		assertEquals("1", detail(he[1]).getString("fans"));
		p.findViewById(R.id.addfollow_btn).performClick();
		TestSupport.waitFor(() -> "关注".equals(text(p, R.id.follow_txt)));
		assertEquals("0", detail(he[1]).getString("fans"));

		p.findViewById(R.id.pm_btn).performClick();
		Intent chat = shadowOf(p).getNextStartedActivity();
		// The chat starts as a host activity given the fragment class by name and the other user's
		// name.
		assertEquals(ChatFragment.class.getName(), chat.getStringExtra("com.xunyuan.fragment_class"));
		assertEquals(he[1], chat.getStringExtra("username"));

		p.findViewById(R.id.btn_lahei).performClick();
		tap(p, "色情信息");
		TestSupport.waitFor(() -> "举报成功,感谢您对爱我吧的支持!".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** B6: the matchmaker: without beans the app sends the user to buy some; with 20 (set by the test) the purchase opens the chat with the matchmaker. */
	@Test
	public void buyTheMatchmaker() throws Exception {
		String[] she = member();
		String me = TestSupport.register("pw1");
		MainActivity main = TestSupport.login(me, "pw1");
		SearcherUserProfileActivity p = profile(main, she[1]);
		// The intent the matchmaker button started is kept and reused for all three RedFemale
		// screens below.
		p.findViewById(R.id.red_btn).performClick();
		Intent red = shadowOf(p).getNextStartedActivity();
		RedFemale r = Robolectric.buildActivity(RedFemale.class, red).setup().get();
		r.findViewById(R.id.apply_btn).performClick();
		// With no beans, confirming the alert closes the screen and starts LevelActivity.
		ok("余额不足请充值");
		assertTrue(r.isFinishing());
		assertEquals(LevelActivity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());

		// The beans are given between a logout and a new login, so the login loads the balance of
		// 20.
		TestSupport.logout();
		TestSupport.giveBeans(me, 20);
		TestSupport.login(me, "pw1");
		RedFemale r2 = Robolectric.buildActivity(RedFemale.class, red).setup().get();
		r2.findViewById(R.id.apply_btn).performClick();
		// Confirming the price of 20 buys the matchmaker. The chat opens with the matchmaker's
		// account, and the server balance drops from 20 to 0.
		ok("需要支付20颗红豆");
		TestSupport.waitFor(() -> "红娘购买成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("sample_user", shadowOf(r2).getNextStartedActivity().getStringExtra("username"));
		assertEquals("0", detail(MainActivity.loginUser.username).getString("points"));
		RedFemale r3 = Robolectric.buildActivity(RedFemale.class, red).setup().get();// bought: straight to the chat
		TestSupport.waitFor(() -> shadowOf(r3).peekNextStartedActivity() != null);
		assertEquals("sample_user", shadowOf(r3).getNextStartedActivity().getStringExtra("username"));
	}

	/** B7: the dates tab lists the other sex's dates under my own with its sign-ups, page by page, also once the tab is built again; a row opens that date. */
	@Test
	public void datesList() throws Exception {
		String[] she = member(), me = member();
		String t = Fixture.tag();
		TestSupport.sql("UPDATE users SET sex=CASE username WHEN ? THEN '2' ELSE '1' END WHERE username IN (?,?)", she[1], she[1], me[1]);
		// The recursive query counts i from 1 to 21, adding 21 women named after the tag followed
		// by the number.
		TestSupport.sql("INSERT INTO users(username,sex) WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<21) SELECT ?||i,'2' FROM n", t);
		// Each of those women gets a date, so together with hers there are more dates than one
		// page holds.
		TestSupport.sql("INSERT INTO dates SELECT id,username,'1','2','x','0','','2000-01-01 00:00:00' FROM users WHERE username LIKE ? ORDER BY id", t + "%");
		call(she[2], "addDate&purpose=1&time=2&who_pay=0&way=" + enc("电影"), 0);
		call(me[2], "addDate&purpose=0&time=1&who_pay=1&way=" + enc("咖啡"), 0);
		// She signs up for my date, which the header then shows as one sign-up.
		call(she[2], "addInterestDate&date_id=" + me[3], 0);
		MainActivity main = TestSupport.login(me[0], "pw1");
		main.findViewById(R.id.rb_tongcheng).performClick();
		ListView list = (ListView) main.findViewById(R.id.yuehui_list);
		TestSupport.waitFor(() -> names(list).contains(she[1]) && "已有1人报名".equals(text(main, R.id.messagetxt4)));
		assertEquals("约会目的：征婚", text(main, R.id.messagetxt1));
		assertEquals("主题: 咖啡", text(main, R.id.messagetxt2));
		// FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, so this
		// finds the dates tab.
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpager + ":1");
		// Detaching and attaching rebuilds the tab's view. The list must still have exactly one
		// header and must load again.
		main.getSupportFragmentManager().beginTransaction().detach(tab).attach(tab).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		assertEquals(1, list.getHeaderViewsCount());
		TestSupport.waitFor(() -> names(list).contains(she[1]) && list.getCount() > 20);
		int n = list.getCount();
		// Clicking the last row, the footer, must add rows.
		list.getAdapter().getView(n - 1, null, list).performClick();// 加载更多
		TestSupport.waitFor(() -> list.getCount() > n);
		List<String> rows = names(list);
		// Headers and footers read as null and are dropped, so that no member may appear twice
		// across the pages.
		rows.removeAll(Arrays.asList((String) null));
		assertEquals(rows.size(), new HashSet<String>(rows).size());
		list.performItemClick(null, names(list).indexOf(she[1]), 0);
		Intent look = shadowOf(main).getNextStartedActivity();
		assertEquals(LookYueHuiActivity.class.getName(), look.getComponent().getClassName());
		assertEquals(she[1], look.getStringExtra("username"));
	}

	/** B8: publishing a date and then changing it: the choices and the note reach the server, the header shows them. */
	@Test
	public void publishAndModifyMyDate() throws Exception {
		String[] me = member();
		// A home place and a picture. Without a picture, publishing is refused, as mistakesAreTold
		// shows.
		call(me[2], "edit&province=" + enc("北京市") + "&city=" + enc("北京市") + "&pic_num=1", 1);
		MainActivity main = TestSupport.login(me[0], "pw1");
		main.findViewById(R.id.rb_tongcheng).performClick();
		main.findViewById(R.id.pulishbutton).performClick();
		PublishYuehuiActivity p = TestSupport.next(main, PublishYuehuiActivity.class);
		// These four views pick the date's options. The check below reads them back from the
		// server in the order purpose, way, time, who pays, note.
		for (int id : new int[] {R.id.profile_view_1, R.id.profile_view_3, R.id.profile_view_9, R.id.profile_view_12}) {
			p.findViewById(id).performClick();
		}
		((EditText) p.findViewById(R.id.memo)).setText("周末 喝咖啡&看书");
		p.findViewById(R.id.btn_publish).performClick();
		TestSupport.waitFor(p::isFinishing);
		assertEquals("约会发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1 咖啡 2 1 周末 喝咖啡&看书", date(me[1]));
		// Makes the main screen resume, as it does when the publish screen closes, so the header
		// shows the new date.
		back(main);
		assertEquals("主题: 咖啡", text(main, R.id.messagetxt2));

		main.findViewById(R.id.btn_xiugai).performClick();
		PublishYuehuiActivity p2 = TestSupport.next(main, PublishYuehuiActivity.class);
		// The edit form opens with the earlier choice selected. profile_view_5 changes only the
		// way, turning 咖啡 into 电影.
		assertTrue(p2.findViewById(R.id.profile_view_12).isSelected());
		p2.findViewById(R.id.profile_view_5).performClick();
		p2.findViewById(R.id.btn_publish).performClick();
		TestSupport.waitFor(p2::isFinishing);
		assertEquals("1 电影 2 1 周末 喝咖啡&看书", date(me[1]));
	}

	/** B9: my date with who applied, then ending it. */
	@Test
	public void myDateAndItsEnd() throws Exception {
		String[] she = member(), me = member();
		call(me[2], "addDate&purpose=2&time=0&who_pay=2&way=" + enc("就餐"), 0);
		call(she[2], "addInterestDate&date_id=" + me[3], 0);
		MainActivity main = TestSupport.login(me[0], "pw1");
		main.findViewById(R.id.rb_tongcheng).performClick();
		// re_content2 appears once my date has loaded. re_content, checked at the end, is the view
		// for having no date.
		TestSupport.waitFor(() -> main.findViewById(R.id.re_content2).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.re_content2).performClick();
		MyYueHuiActivity m = TestSupport.next(main, MyYueHuiActivity.class);
		ListView list = (ListView) m.findViewById(R.id.lv_yuehui);
		TestSupport.waitFor(() -> names(list).contains(she[1]));
		assertEquals("就餐", text(m, R.id.txt_1));
		list.performItemClick(null, names(list).indexOf(she[1]), 0);
		assertEquals(she[1], shadowOf(m).getNextStartedActivity().getStringExtra("username"));

		m.findViewById(R.id.btn_xiugai).performClick();
		// Item 0 ends the date. The server then answers result 0 for my dates, and the tab falls
		// back to re_content.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.waitFor(m::isFinishing);
		assertEquals(0, call(null, "getDates&username=" + me[1], 0).getInt("result"));
		back(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.re_content).getVisibility());
	}

	/** B10: someone's date, and signing up for it. */
	@Test
	public void viewADateAndApply() throws Exception {
		String[] she = member();
		// Her date is shown below as 交友, 周末 and AA for purpose 1, time 2 and who_pay 0.
		call(she[2], "addDate&purpose=1&time=2&who_pay=0&way=" + enc("电影") + "&desc=" + enc("一起看电影"), 0);
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		LookYueHuiActivity l = Robolectric.buildActivity(LookYueHuiActivity.class,
				new Intent(main, LookYueHuiActivity.class).putExtra("username", she[1])).setup().get();
		TestSupport.waitFor(() -> "电影".equals(text(l, R.id.txt_1)));
		assertEquals("交友 周末 AA 一起看电影", text(l, R.id.txt_0) + " " + text(l, R.id.txt_3) + " " + text(l, R.id.txt_4) + " " + text(l, R.id.introduction_txt));
		l.findViewById(R.id.interest_btn).performClick();
		// After signing up, the button hides and the message view shows. The server then lists me
		// as the first sign-up.
		TestSupport.waitFor(() -> l.findViewById(R.id.message_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, l.findViewById(R.id.interest_btn).getVisibility());
		assertEquals(MainActivity.loginUser.username, call(null, "getDateInteresters&date_id=" + she[3], 0)
				.getJSONArray("list").getJSONObject(0).getString("username"));
	}

	/** B11: a sign-up reaches me as a system message, which opens the list of who applied. */
	@Test
	public void whoAppliedFromTheSystemMessage() throws Exception {
		String[] she = member(), me = member();
		call(me[2], "addDate&purpose=0&time=0&who_pay=0&way=" + enc("咖啡"), 0);
		MainActivity main = TestSupport.login(me[0], "pw1");
		// Her sign-up is made only once the app has loaded my date.
		TestSupport.waitFor(() -> YuehuiFragment.myYueHui != null);
		call(she[2], "addInterestDate&date_id=" + me[3], 0);
		main.findViewById(R.id.rb_xiaoxi).performClick();
		main.findViewById(R.id.tab_find).performClick();
		// date_notice is the name on the system message row. row taps it once it is listed.
		TestSupport.waitFor(() -> row(main.getWindow().getDecorView(), "date_notice"));
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(LookMyYueHuiActivity.class.getName(), main.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		LookMyYueHuiActivity l = Robolectric.buildActivity(LookMyYueHuiActivity.class, i).setup().get();
		ListView list = (ListView) l.findViewById(R.id.lv_yuehui);
		TestSupport.waitFor(() -> names(list).contains(she[1]));
	}

	/** The harmless mistakes the screens tell of: a wrong password, no network location, a date without a photo or never published, a member without a date, one who is not there. */
	@Test
	public void mistakesAreTold() throws Exception {
		String me = TestSupport.register("pw1");
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		((EditText) loading.findViewById(R.id.et_phone)).setText(me);
		((EditText) loading.findViewById(R.id.et_password)).setText("pw2");
		loading.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, loading.findViewById(R.id.ll_login).getVisibility());

		LocationManager m = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off, logging in shows the location warning.
		shadowOf(m).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity main = TestSupport.login(me, "pw1");
		dialog("检测到你尚未开启wifi获取位功能");
		main.findViewById(R.id.rb_tongcheng).performClick();
		main.findViewById(R.id.pulishbutton).performClick();
		// Publishing without a photo is refused. The tab then shows the no-date view once
		// publishresult is back at 0.
		dialog("请先上传真实头像");
		TestSupport.waitFor(() -> YuehuiFragment.publishresult == 0 && main.findViewById(R.id.re_content).isShown());
		main.findViewById(R.id.btn_xiugai).performClick();
		dialog("你尚未发布约会");
		// My own user has no date, which the date screen reports as a toast.
		Robolectric.buildActivity(LookYueHuiActivity.class, new Intent().putExtra("username", MainActivity.loginUser.username)).setup();
		TestSupport.waitFor(() -> "该用户未发布约会".equals(ShadowToast.getTextOfLatestToast()));
		SearcherUserProfileActivity nobody = Robolectric.buildActivity(SearcherUserProfileActivity.class, new Intent().putExtra("username", "nobody")).setup().get();
		TestSupport.waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		nobody.findViewById(R.id.photo_0).performClick();// no profile, no photos to show (and no crash)
	}

	/** The conditions screen, as the search button starts it. */
	private static SearcherConditonActivity conditions(MainActivity main) {
		// Reads the activity the search button started for a result and builds it from that
		// intent, so the intent later handed to receiveResult matches the request.
		main.findViewById(R.id.btn_sousuo).performClick();
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SearcherConditonActivity.class, i).setup().get();
	}

	/** A member's profile as the list opens it, once loaded. */
	private static SearcherUserProfileActivity profile(Activity from, String username) {
		SearcherUserProfileActivity p = Robolectric.buildActivity(SearcherUserProfileActivity.class,
				new Intent(from, SearcherUserProfileActivity.class).putExtra("username", username)).setup().get();
		TestSupport.waitFor(() -> username.equals(text(p, R.id.id_txt)));
		return p;
	}

	/** A new member, logged in with its own session: {phone, username, cookie, id}. */
	private static String[] member() throws Exception {
		// Logs in over the API, not through the app. The cookie comes from this response's
		// Set-Cookie, so the session is separate from the app's.
		String phone = TestSupport.register("pw1");
		JSONObject r = call(null, "login&login_name=" + phone + "&login_password=pw1", 0);
		JSONObject d = r.getJSONObject("data");
		return new String[] {phone, d.getString("username"), r.getString("cookie"), d.getString("id")};
	}

	/** The backend as a member with that session cookie calls it, apart from the app's cookies; pics upload that many pictures. */
	private static JSONObject call(String cookie, String action, int pics) {
		// With pics above 0, the post carries a multipart body of one-byte temporary files named
		// pic0, pic1 and so on. The first Set-Cookie, cut at its first ";", is added to the JSON
		// as cookie: "sid=abc; path=/" gives "sid=abc". Any failure becomes a RuntimeException, so
		// callers need no try block.
		try {
			HttpPost post = new HttpPost(API + action);
			if (pics > 0) {
				MultipartEntity e = new MultipartEntity();
				for (int i = 0; i < pics; i++) {
					File f = File.createTempFile("pic", ".jpg");
					Files.write(f.toPath(), new byte[] {(byte) i});
					e.addPart("pic" + i, new FileBody(f));
				}
				post.setEntity(e);
			}
			if (cookie != null) {
				post.addHeader("Cookie", cookie);
			}
			HttpResponse r = new DefaultHttpClient().execute(post);
			JSONObject json = new JSONObject(EntityUtils.toString(r.getEntity(), "UTF-8"));
			Header h = r.getFirstHeader("Set-Cookie");
			return h == null ? json : json.put("cookie", h.getValue().split(";")[0]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONObject detail(String username) {
		// optJSONObject gives null when there is no data object.
		return call(null, "searchDetail&username=" + username, 0).optJSONObject("data");
	}

	/** A member's date as the server keeps it: purpose, way, time, who pays and the note. */
	private static String date(String username) throws Exception {
		// Takes the first date in the list, and throws if the user has none.
		JSONObject d = call(null, "getDates&username=" + username, 0).getJSONArray("list").getJSONObject(0);
		return d.getString("purpose") + " " + d.getString("way") + " " + d.getString("time") + " " + d.getString("who_pay") + " " + d.getString("desc");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Where the phone is: its network provider's fix. */
	private static void locate(double lo, double la) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLongitude(lo);
		l.setLatitude(la);
		LocationManager m = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The provider is switched on each time, since mistakesAreTold switches it off.
		shadowOf(m).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(m).simulateLocation(l);
	}

	/** The member each row shows, by position; null for headers and footers. The lists fill in the background: a list that changes meanwhile reads as empty. */
	private static List<String> names(AdapterView<?> list) {
		List<String> r = new ArrayList<String>();
		try {
			for (int i = 0; i < list.getCount(); i++) {
				Object o = list.getItemAtPosition(i);
				// The user name is read by reflection from a public field named username, so any
				// row type with that field works. An error clears the whole list, and waitFor then
				// simply tries again.
				r.add(o == null ? null : (String) o.getClass().getField("username").get(o));
			}
		} catch (Exception e) {
			r.clear();
		}
		return r;
	}

	/** Taps the chat row of that user in any list under v; false if there is none yet. */
	private static boolean row(View v, String username) {
		// Searches the view tree depth first. The first matching ChatInfo row is clicked, and true
		// is returned whatever performItemClick reports.
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				Object o = list.getItemAtPosition(i);
				if (o instanceof ChatInfo && username.equals(((ChatInfo) o).mName)) {
					return list.performItemClick(null, i, 0) || true;
				}
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (row(((ViewGroup) v).getChildAt(i), username)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the view showing that text, such as an action sheet's button. */
	private static void tap(Activity a, String text) {
		// Idling first lets a sheet that has just opened lay itself out. If no view shows the
		// text, find returns null and the click throws.
		ShadowLooper.idleMainLooper();
		find(a.getWindow().getDecorView(), text).performClick();
	}

	private static View find(View v, String text) {
		// The text must match exactly. The search is depth first and returns the first hit.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The alert on screen whose message holds text. */
	private static AlertDialog dialog(String text) {
		// Only dialogs still showing are considered, so a closed alert with the same text is
		// passed over. fail ends the test when none matches.
		ShadowLooper.idleMainLooper();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
				return (AlertDialog) d;
			}
		}
		fail("no dialog: " + text);
		return null;
	}

	/** Taps OK on that alert. */
	private static void ok(String text) {
		dialog(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A finger pulling the view down (dy > 0) or up. */
	private static void drag(View v, int dy) {
		// Sends eleven events 20 ms apart: a down at the centre, nine moves, then an up. The
		// offset grows by dy/9 per step and stays at dy for the last two events, so with dy 300
		// the moves run 33.3, 66.7 and so on up to 300 pixels below the centre, and the up lands
		// at 300 too.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y + dy * Math.min(i, 9) / 9f, 0));
		}
	}

	/** Back on that screen, as when the one on top of it closes: it pauses and resumes. */
	private static void back(Activity a) {
		// Pausing and resuming through the instrumentation runs the activity's own callbacks, and
		// idling then lets any refresh they post run.
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
		ShadowLooper.idleMainLooper();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int drawn(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		// Gives the resource id the image was created from, or 0 when none is set, so the result
		// compares directly with R.drawable ids.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}
}
