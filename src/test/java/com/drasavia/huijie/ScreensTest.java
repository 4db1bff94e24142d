/*
 * Seeds the server over HTTP with two members: both profiles, dates, interest, a recommendation
 * and a reply. It then logs the app in as one member, walks through every matchmaking screen
 * waiting for key views, and saves screenshots of the tabs and profiles under target. The static
 * helpers share one HTTP session kept in UrlInfo's cookies, so each login switches which member
 * the next get and post calls act for, and the call order decides who owns each record. Screens
 * are reached either by clicking from their caller and taking the next started activity, or by
 * building them directly with string extras.
 */
package com.drasavia.huijie;

import static com.drasavia.TestSupport.dialog;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Each matchmaking screen opens from its caller and shows its layout and rows; target/mm_*.png show the tabs and profiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
	/**
	 * The action name goes right after "a=", and callers append further query parameters with "&".
	 */
	static final String API = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=";

	static String get(String a) throws Exception {
		return UrlInfo.getStringByUrl(API + a);
	}

	/** Logs the phone in over the app's HTTP session. */
	static void login(String phone) throws Exception {
		// The password pw1 matches what TestSupport.register was given. As UrlInfoTest shows, the
		// session cookie from this login goes with every later call.
		UrlInfo.getLoginStringByPost(API + "login", Arrays.asList(new BasicNameValuePair("login_name", phone),
				new BasicNameValuePair("login_password", "pw1")));
	}

	/** Posts the fields, and the photo as the only picture, to the action; returns the reply. */
	static JSONObject post(String action, File photo, String... kv) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		// kv is read as name, value pairs, so an odd count throws on the missing value. pic_num is
		// put last, so it always ends up "1".
		for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
		p.put("pic_num", "1");
		return new JSONObject(UrlInfo.post(p, API + action, Arrays.asList(photo.getPath())));
	}

	/** Fills the logged-in profile; returns it. */
	static JSONObject profile(String nickname, String sex, File photo) throws Exception {
		// Returns the reply's data object; its id and username are read later to link the dates,
		// the recommendation and the profile.
		return post("edit", photo, "nickname", nickname, "sex", sex, "birthday", "1990-05-01", "height", "168", "province", "北京市",
				"city", "北京市", "district", "朝阳区", "education", "3", "salary", "3", "desc", "喜欢旅行和电影").getJSONObject("data");
	}

	static <T extends Activity> T open(Class<T> cls, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Extras are taken as name, value string pairs, the same way post reads its fields.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Waits until each view shows in the activity. */
	static <T extends Activity> T shows(T a, int... ids) {
		for (int id : ids) {
			try {
				// Each view is waited for on its own. An AssertionError from waitFor becomes a
				// failure naming the view's resource entry and the activity.
				TestSupport.waitFor(() -> a.findViewById(id) != null && a.findViewById(id).isShown());
			} catch (AssertionError e) {
				fail(a.getResources().getResourceEntryName(id) + " not shown in " + a);
			}
		}
		return a;
	}

	static <T extends Activity> T click(Activity a, int id, Class<T> next) {
		a.findViewById(id).performClick();
		return TestSupport.next(a, next);
	}

	static void shot(Activity a, String name) {
		// Runs two seconds of queued main-looper work before the screenshot is written, so posted
		// updates show in the image.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		TestSupport.png(a, "target/" + name + ".png");
	}

	@Test
	public void everyMatchmakingScreenInflates() throws Exception {
		String her = TestSupport.register("pw1"), me = TestSupport.register("pw1");
		File photo = new File("target/mm_photo.jpg");
		// A solid 120 by 160 image saved as a JPEG serves as the one photo for every upload.
		Bitmap bm = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(120, 160, 220));
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Order matters here. As me: a male profile and a date. As her: a female profile, a date,
		// interest in his, and a recommendation. Then as me again: interest, a follow and a reply,
		// so both sides have data to show.
		login(me);
		JSONObject he = profile("小明", "1", photo);
		get("addDate&purpose=2&time=1&way=散步逛街&who_pay=1&desc=一起散步");
		login(her);
		JSONObject she = profile("小红", "2", photo);
		get("addDate&purpose=1&time=2&way=看电影&who_pay=0&desc=周末一起看电影");
		get("addInterestDate&date_id=" + he.getString("id"));
		post("addRecommend", photo, "sex", "2", "nickname", "小红", "desc", "性格开朗", "phone", "13800000000");
		// The recommendation's own id is looked up by her profile id so the detail page can be
		// opened with it.
		String recId = new JSONObject(get("getRecommendDetail&id=" + she.getString("id"))).getJSONObject("data").getString("id");
		login(me);
		get("addInterestDate&date_id=" + she.getString("id"));
		get("addInterest&tgt_username=" + she.getString("username"));
		get("addRecommendReply&recommend_id=" + recId + "&desc=你好");

		// The app's screens log in as me, the member who follows her and replied to her
		// recommendation.
		MainActivity main = TestSupport.login(me, "pw1");
		try {
			// Each tab is shot only after a view that needs loaded data is showing.
			shows(main, R.id.note);
			shot(main, "mm_tab0");
			main.findViewById(R.id.rb_tongcheng).performClick();
			shows(main, R.id.re_content2, R.id.titletxt);
			shot(main, "mm_tab1");
			main.findViewById(R.id.rb_danshen).performClick();
			shows(main, R.id.likebtn);
			shot(main, "mm_tab2");
			main.findViewById(R.id.rb_xiaoxi).performClick();
			shot(main, "mm_tab3");
			main.findViewById(R.id.rb_wo).performClick();
			shot(main, "mm_tab4");

			// the other member's profile, and where it leads
			SearcherUserProfileActivity profile = open(SearcherUserProfileActivity.class, "username", she.getString("username"));
			// Her profile counts as loaded once id_txt has any text.
			TestSupport.waitFor(() -> ((TextView) profile.findViewById(R.id.id_txt)).getText().length() > 0);
			shot(profile, "mm_profile");
			click(profile, R.id.photo_0, ViewPagerActivity.class);
			shows(click(profile, R.id.yuehui_view, LookYueHuiActivity.class), R.id.message_view);
			SingledetailActivity detail = shows(open(SingledetailActivity.class, "id", recId), R.id.datetxt, R.id.contact_info);
			shows(click(detail, R.id.contact_info, LookUserLianxiActivity.class), R.id.tv_phone);
			shows(click(profile, R.id.red_btn, RedFemale.class), R.id.left_image, R.id.apply_btn);

			// dates
			shows(click(main, R.id.re_content2, MyYueHuiActivity.class), R.id.txt_purpose, R.id.note);
			shows(click(main, R.id.btn_xiugai, PublishYuehuiActivity.class), R.id.btn_publish);
			shows(open(LookMyYueHuiActivity.class), R.id.note);

			// recommendations
			shows(open(SingleSearchActivity.class), R.id.btn_refresh);
			RecommendActivity recommend = shows(open(RecommendActivity.class, "type", "1", "id", he.getString("id"), "nickname", "小明"), R.id.btn_get);
			shows(click(recommend, R.id.txt, RecommendTagActivity.class), R.id.btn_get);
			shows(click(recommend, R.id.profile_view_2, LianXiActivity.class), R.id.btn_save);
			shows(click(recommend, R.id.profile_view_3, XiangxiActivity.class), R.id.btn_get);

			// me
			MyProfileActivity my = shows(click(main, R.id.baseprofile, MyProfileActivity.class), R.id.btn_get);
			shot(my, "mm_myprofile");
			EditProfileActivity edit = shows(click(my, R.id.btn_get, EditProfileActivity.class), R.id.btn_refresh);
			edit.findViewById(R.id.rl_edit_birthday).performClick();
			dialog(R.id.date_picker);
			// The followee list must show its footer view as well as the follow button.
			assertNotNull(shows(click(main, R.id.followee, LoginUserForActivity.class), R.id.followbtn).findViewById(R.id.list_footview));
			shows(click(main, R.id.profile1, LevelActivity.class), R.id.btn_buy);
			MyConditionActivity condition = shows(click(main, R.id.profile3, MyConditionActivity.class), R.id.btn_queding);
			condition.findViewById(R.id.tv_age_lb).performClick();
			dialog(R.id.left);
			condition.findViewById(R.id.tv_address_lb).performClick();
			dialog(R.id.place_province);
			shows(click(main, R.id.profile4, MyIntereset.class), R.id.titletxt);
			shows(click(click(main, R.id.auth01, MyShenfenAuthActivity.class), R.id.social_view_12, ShipinAuthActivity.class), R.id.tv_paishe);
			shows(click(click(main, R.id.auth02, MyCaichanAuthActivity.class), R.id.social_view_0, AuthPhotoActivity.class), R.id.iv_photo);
			shows(click(click(main, R.id.auth03, MyBindAuthActivity.class), R.id.social_view_0, EmailActivity.class), R.id.btn_bind);
			Settings settings = shows(click(main, R.id.view4, Settings.class), R.id.logout_btn);
			shows(click(settings, R.id.password_view, ChangePasswordActivity.class), R.id.fcp_ok);
			shows(click(settings, R.id.userhelp_view, HelpHtmlActivtiy.class), R.id.wv_help);
			shows(click(main, R.id.view6, FreepaymentActivity.class), R.id.rl_complete);
			shows(open(SearcherConditonActivity.class), R.id.btn_queding);
			// the shared loading dialog showed its spinner
			assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(android.R.id.content) != null
					&& ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0) instanceof ProgressBar));
		} finally {
			// Logout and the YuehuiFragment static fields are reset in finally, so they are
			// cleared even when a check fails.
			TestSupport.logout();
			YuehuiFragment.myYueHui = null;
			YuehuiFragment.publishresult = 0;
		}
	}
}
