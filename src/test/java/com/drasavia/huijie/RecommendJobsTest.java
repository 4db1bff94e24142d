/*
 * Exercises the singles recommendations against the server: the tab's list with its filters and
 * likes, a recommendation's page with likes, sharing, contact and replies, and the form for
 * publishing one. Every test first calls main() to register and log in a new member. It then makes
 * its own records through Fixture, using a fresh nickname prefix from Fixture.tag, and checks
 * results both on screen and in the server's tables through Fixture.count and TestSupport.sql.
 * Screens the app only requests are built by hand from the requested intent, and their results go
 * back through receiveResult, so each hop is checked in order.
 */
package com.drasavia.huijie;

import static com.drasavia.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.bean.DanShenUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** B12-B16: the singles recommendations tab, a recommendation's page and replies, publishing one. */
@RunWith(RobolectricTestRunner.class)
public class RecommendJobsTest {

	/**
	 * Every test here logs in through main(), so TestSupport.logout runs after each one.
	 */
	@After
	public void logout() {
		TestSupport.logout();
	}

	/**
	 * Registers and logs in a new member, then switches to the singles tab so danshen_list gets
	 * filled. Tests that build their screens directly still call it, because they read
	 * MainActivity.loginUser.
	 */
	private static MainActivity main() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		main.findViewById(R.id.rb_danshen).performClick();
		return main;
	}

	/**
	 * The pull-to-refresh widget wraps the real ListView, and the adapter lookups and item clicks
	 * go through that inner view.
	 */
	private static ListView list(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.danshen_list)).getRefreshableView();
	}

	/** The list position of the recommendation with that nickname, or -1. */
	private static int row(ListView list, String nickname) {
		// The adapter is rechecked on every pass, so before any adapter is set the loop ends at
		// once and -1 comes back. Items that are not DanShenUser are skipped.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof DanShenUser && nickname.equals(((DanShenUser) o).nickname)) return i;
		}
		return -1;
	}

	/** B12: all sexes at first, then only women; a like counts at once and on the server; a row opens its page; "recommend myself" opens the form. */
	@Test
	public void listFiltersLikesAndOpens() throws Exception {
		// The third argument to Fixture.rec is the sex code: "2" is the one the women-only filter
		// keeps and "1" the one it drops. The returned id is kept in her for the server checks and
		// the page intent.
		String t = Fixture.tag(), her = Fixture.rec("", t + "f", "2", "1");
		Fixture.rec("", t + "m", "1", "1");
		MainActivity main = main();
		ListView list = list(main);
		// Both rows must be listed before filtering, so the man's row vanishing afterwards proves
		// the filter worked and not that the list was still loading.
		waitFor(() -> row(list, t + "f") > 0 && row(list, t + "m") > 0);
		main.findViewById(R.id.btn_shaixuan).performClick();
		Fixture.sheet(main, 2);// 只看女
		waitFor(() -> row(list, t + "f") > 0 && row(list, t + "m") < 0);

		int p = row(list, t + "f");
		// With a null convertView, getView builds a fresh row view. Its like button updates that
		// view's count text at once, while the server's like count is polled because it lands
		// later.
		View v = list.getAdapter().getView(p, null, list);
		v.findViewById(R.id.likeview).performClick();
		// The recommendation was just made with no likes, so one click reads "1".
		assertEquals("1", ((TextView) v.findViewById(R.id.likebtn)).getText().toString());
		waitFor(() -> Fixture.count("rec_likes WHERE recommend_id=?", her) == 1);
		// The row click must start the detail page with this recommendation's id as the "id"
		// extra.
		list.performItemClick(v, p, p);
		assertEquals(her, TestSupport.started(main, SingledetailActivity.class.getName()).intent.getStringExtra("id"));

		// Choosing "recommend myself" must start the form with type "1" and the member's own id.
		// The publish test uses type "0" for a friend.
		main.findViewById(R.id.btn_tuijian).performClick();
		Fixture.sheet(main, 1);// 推荐自己
		Intent i = TestSupport.started(main, RecommendActivity.class.getName()).intent;
		assertEquals("1", i.getStringExtra("type"));
		assertEquals(MainActivity.loginUser.id, i.getStringExtra("id"));
	}

	/** B13: the custom filter hands back sex and source, and the list shows only what matches. */
	@Test
	public void customFilter() throws Exception {
		// Three records: a is female from source "1", b is female from source "2", and c is male
		// from source "1". Choosing female plus tv_geren should leave only a.
		String t = Fixture.tag();
		Fixture.rec("", t + "a", "2", "1");
		Fixture.rec("", t + "b", "2", "2");
		Fixture.rec("", t + "c", "1", "1");
		MainActivity main = main();
		ListView list = list(main);
		// c is created last, so once it is listed the whole set is loaded and the filter has
		// something to remove.
		waitFor(() -> row(list, t + "c") > 0);
		main.findViewById(R.id.btn_shaixuan).performClick();
		Fixture.sheet(main, 3);// 自定义
		// Robolectric only records the started intent, so the search screen is built from that
		// intent and its result is fed back to main by hand.
		IntentForResult req = TestSupport.started(main, SingleSearchActivity.class.getName());
		SingleSearchActivity search = Robolectric.buildActivity(SingleSearchActivity.class, req.intent).setup().get();
		search.findViewById(R.id.tv_female).performClick();
		search.findViewById(R.id.tv_geren).performClick();
		search.findViewById(R.id.btn_refresh).performClick();
		// The search screen finishes with result code 300, and the same code and result intent are
		// passed on to main's receiveResult.
		assertEquals(300, shadowOf(search).getResultCode());
		shadowOf(main).receiveResult(req.intent, 300, shadowOf(search).getResultIntent());
		waitFor(() -> row(list, t + "a") > 0 && row(list, t + "b") < 0 && row(list, t + "c") < 0);
	}

	/** B14: the page shows photos, tags and details; a like counts; the share gets the first photo; contact and matchmaker open their screens. */
	@Test
	public void detailLikeShareContactMatchmaker() throws Exception {
		String t = Fixture.tag(), id = Fixture.rec("", t, "2", "1");
		TestSupport.sql("UPDATE recs SET label='1,2,3,4,5' WHERE id=?", id);// more labels than the page's four
		// Called only to log in; the main screen itself is not used here.
		main();
		SingledetailActivity detail = Robolectric.buildActivity(SingledetailActivity.class, new Intent().putExtra("id", id)).setup().get();
		// The page fills in once the record loads, and tag_1 turning visible marks that point, so
		// the checks after it see loaded data.
		waitFor(() -> detail.findViewById(R.id.tag_1).getVisibility() == View.VISIBLE);
		assertEquals("成熟稳重", text(detail, R.id.tag_1));
		assertEquals("北京市", text(detail, R.id.areaText));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.photo_0).getVisibility());
		detail.findViewById(R.id.like_btn).performClick();
		assertEquals("1", text(detail, R.id.like_txt));
		waitFor(() -> Fixture.count("rec_likes WHERE recommend_id=?", id) == 1);
		detail.findViewById(R.id.btn_get).performClick();
		// The share's imageUrl is compared by suffix, so only its end has to equal the pic value
		// stored for this recommendation.
		assertTrue(((String) OnekeyShare.shown.get("imageUrl")).endsWith(TestSupport.sql("SELECT pic FROM rec_pics WHERE recommend_id=?", id)));

		detail.findViewById(R.id.contact_info).performClick();
		LookUserLianxiActivity contact = TestSupport.next(detail, LookUserLianxiActivity.class);
		assertEquals(View.VISIBLE, contact.findViewById(R.id.rl_phone).getVisibility());
		assertNotEquals("13900000000", text(contact, cn.smssdk.R.id.tv_phone));// for VIPs only
		detail.findViewById(R.id.redbtn).performClick();
		TestSupport.started(detail, RedFemale.class.getName());
		// Tapping the matchmaker button starts RedFemale and also finishes the detail page.
		assertTrue(detail.isFinishing());
	}

	/** B15: a reply is sent and listed; tapping it makes its author the one the next reply answers. */
	@Test
	public void replies() throws Exception {
		String id = Fixture.rec("", Fixture.tag(), "2", "1");
		main();
		SingledetailActivity detail = Robolectric.buildActivity(SingledetailActivity.class, new Intent().putExtra("id", id)).setup().get();
		TextView input = (TextView) detail.findViewById(R.id.input_txt);
		ListView replies = (ListView) detail.findViewById(R.id.tipslistView);
		// The input gets focus before sending, the same way mistakes() sets it up for the
		// empty-reply case.
		shadowOf(detail).setCurrentFocus(input);
		input.setText("你好");
		detail.findViewById(R.id.send_btn).performClick();
		waitFor(() -> replies.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, replies.getVisibility());
		// The first reply was written by the logged-in member. Tapping it sets the hint to name
		// them, and the next reply is then addressed to that username, as the query at the end
		// confirms.
		replies.performItemClick(null, 0, 0);
		assertEquals("回复  " + MainActivity.loginUser.username, input.getHint().toString());
		input.setText("再见");
		detail.findViewById(R.id.send_btn).performClick();
		waitFor(() -> replies.getAdapter().getCount() == 2);
		// desc is an SQL keyword, so the column name is quoted.
		assertEquals(MainActivity.loginUser.username, TestSupport.sql("SELECT tgt_username FROM replies WHERE recommend_id=? AND \"desc\"='再见'", id));
	}

	/** B16: a friend is recommended with a photo, a name, a sex, tags, a contact and details, and the server has it all. */
	@Test
	public void publish() throws Exception {
		// Storage is reported as mounted before the form is built and a photo is picked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main();
		String t = Fixture.tag();
		// Type "0" is a friend's recommendation. The empty nickname leaves the name to be set
		// through the name dialog.
		Intent start = new Intent().putExtra("type", "0").putExtra("id", MainActivity.loginUser.id).putExtra("nickname", "");
		RecommendActivity rec = Robolectric.buildActivity(RecommendActivity.class, start).setup().get();
		Fixture.pickPhoto(rec, R.id.photo_0);

		rec.findViewById(R.id.profile_view_0).performClick();
		// The name dialog's custom view is itself the text field the name is typed into.
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(name).getView()).setText(t);
		name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rec.findViewById(R.id.profile_view_1).performClick();
		// Dialog item 1 is saved as sex '2', which the final query requires.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);// 女

		rec.findViewById(R.id.txt).performClick();
		IntentForResult req = TestSupport.started(rec, RecommendTagActivity.class.getName());
		// The tag list is filled into the same list object the request intent already holds, so
		// polling that intent shows when the tags have arrived.
		waitFor(() -> ((ArrayList<?>) req.intent.getSerializableExtra("taglist")).size() > 2);
		RecommendTagActivity tags = Robolectric.buildActivity(RecommendTagActivity.class, req.intent).setup().get();
		ViewGroup all = (ViewGroup) tags.findViewById(R.id.tags);
		// Tapping children 0 and 2 is stored as label '1,3,': each code is the index plus one, and
		// every code is followed by a comma.
		all.getChildAt(0).performClick();
		all.getChildAt(2).performClick();
		((TextView) tags.findViewById(R.id.input)).setText("爱笑");
		tags.findViewById(R.id.btn_get).performClick();
		// Result codes 99, 102 and 111 are handed back to the form together with each screen's
		// result intent.
		shadowOf(rec).receiveResult(req.intent, 99, shadowOf(tags).getResultIntent());

		rec.findViewById(R.id.profile_view_2).performClick();
		IntentForResult lx = TestSupport.started(rec, LianXiActivity.class.getName());
		// The contact screen is not built; its result is made by hand, with empty strings for the
		// three unused contact kinds.
		shadowOf(rec).receiveResult(lx.intent, 102, new Intent().putExtra("phone", "13700000000").putExtra("qq", "").putExtra("weibo", "").putExtra("weixin", ""));
		rec.findViewById(R.id.profile_view_3).performClick();
		IntentForResult xx = TestSupport.started(rec, XiangxiActivity.class.getName());
		XiangxiActivity details = Robolectric.buildActivity(XiangxiActivity.class, xx.intent).setup().get();
		details.findViewById(R.id.tv_height_lb).performClick();
		// This item is stored as height '170' in the final query.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(20);// 170cm
		details.findViewById(R.id.btn_get).performClick();
		shadowOf(rec).receiveResult(xx.intent, 111, shadowOf(details).getResultIntent());

		rec.findViewById(R.id.btn_get).performClick();
		// A successful upload finishes the form, and the toast is checked only after that.
		waitFor(rec::isFinishing);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		// A single query matching every chosen field proves each choice reached the server. The id
		// it returns is then checked for exactly one stored photo.
		String id = TestSupport.sql("SELECT id FROM recs WHERE nickname=? AND sex='2' AND label='1,3,' AND \"desc\"='爱笑' AND phone='13700000000' AND height='170' AND from_username=?",
				t, MainActivity.loginUser.username);
		assertEquals(1, Fixture.count("rec_pics WHERE recommend_id=?", id));
	}

	/** Each screen's check of a harmless mistake: an unknown recommendation, an empty reply, no photo (a cancelled crop adds none), a fifth tag (three chosen before, one with no colour). */
	@Test
	public void mistakes() throws Exception {
		main();
		// No recommendation has id "0", so the page must report that nobody has published one.
		SingledetailActivity detail = Robolectric.buildActivity(SingledetailActivity.class, new Intent().putExtra("id", "0")).setup().get();
		waitFor(() -> "该用户尚未发布单身推荐".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(detail).setCurrentFocus(detail.findViewById(R.id.input_txt));
		// Sending with the input left empty must be refused with a toast.
		detail.findViewById(R.id.send_btn).performClick();
		assertEquals("不能输入为空", ShadowToast.getTextOfLatestToast());

		Intent start = new Intent().putExtra("type", "0").putExtra("id", MainActivity.loginUser.id).putExtra("nickname", "");
		RecommendActivity rec = Robolectric.buildActivity(RecommendActivity.class, start).setup().get();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rec.findViewById(R.id.photo_0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// 相册
		// The gallery pick returns a file Uri, which leads to a crop request. Cancelling that crop
		// adds no photo, so submitting must warn that a photo is needed.
		shadowOf(rec).receiveResult(TestSupport.started(rec, Intent.ACTION_CHOOSER).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Fixture.PNG)));
		shadowOf(rec).receiveResult(TestSupport.started(rec, "com.android.camera.action.CROP").intent, Activity.RESULT_CANCELED, null);
		rec.findViewById(R.id.btn_get).performClick();
		assertEquals("请上传照片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		rec.findViewById(R.id.txt).performClick();
		IntentForResult req = TestSupport.started(rec, RecommendTagActivity.class.getName());
		waitFor(() -> ((ArrayList<?>) req.intent.getSerializableExtra("taglist")).size() == 5);
		((ArrayList<HashMap<String, String>>) req.intent.getSerializableExtra("taglist")).get(0).put("color", "");
		req.intent.putExtra("lab1", 0).putExtra("lab2", 1).putExtra("lab3", 2);
		ViewGroup tags = (ViewGroup) Robolectric.buildActivity(RecommendTagActivity.class, req.intent).setup().get().findViewById(R.id.tags);
		for (int i = 3; i < 5; i++) tags.getChildAt(i).performClick();
		assertEquals("最多只有四个标签哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, tags.getChildAt(4).getVisibility());

		// A profile edit saved with no photo must ask for at least one picture.
		EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
		edit.findViewById(R.id.btn_refresh).performClick();
		assertEquals("至少上传一张照片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Reads the text shown by the TextView with that id in the activity.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
