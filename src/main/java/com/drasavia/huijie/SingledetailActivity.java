/*
 * Shows one recommended person's profile and its comment thread, and lets the viewer like, share,
 * view contact details and post replies. onCreate binds and sizes the views, then initData starts
 * two independent background fetches: the profile, which jsonDanshen parses and fillView renders,
 * and the first comment page, which jsonComments parses into a copy that is swapped into the
 * adapter's list on the UI thread. The field user stays null until the profile fetch succeeds, so
 * most click branches check it first. The fields page and type decide which comment page is
 * requested and whether its rows replace or extend the shown ones. Tapping a comment row sets the
 * reply target used by the next send.
 */
package com.drasavia.huijie;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.adapter.CommentAdapter;
import com.drasavia.hunjie.bean.Comments;
import com.drasavia.hunjie.bean.DanshenDetail;
import com.drasavia.hunjie.common.CommonsFun;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself in initView as the comment list's item-click listener.
 */
public class SingledetailActivity extends GuideSingledetail implements
		AdapterView.OnItemClickListener {
	private Intent intent = null;
	private String id = null;
	/**
	 * Assigned from the detail task's background thread and read only on the UI thread after that
	 * task finishes. The photo branches of click read it without a null check; fillView makes a
	 * thumbnail visible only for an index that has a picture.
	 */
	private DanshenDetail user = null;
	private ImageView iv_userphoto = null;
	/**
	 * Thumbnail slots; fillView fills at most these four, even when the profile has more pictures.
	 */
	private ImageView[] iv_photo = new ImageView[4];
	private LinearLayout ll_gender = null;
	private LinearLayout ll_like = null;
	private LinearLayout ll_myphoto_listview = null;
	private LinearLayout ll_tagview = null;
	private LinearLayout ll_tab_recommend = null;
	private ImageView iv_gender = null;
	private ImageView iv_like = null;
	private TextView tv_age = null;
	private TextView tv_height = null;
	private TextView tv_like_txt = null;
	private TextView tv_description = null;

	private RelativeLayout rl_area = null;
	private RelativeLayout rl_salary = null;
	private RelativeLayout rl_work = null;
	private RelativeLayout rl_house = null;
	private RelativeLayout rl_blood = null;
	private RelativeLayout rl_constellation = null;
	private RelativeLayout rl_education = null;
	private RelativeLayout rl_car = null;
	private RelativeLayout rl_native_area = null;

	private TextView tv_area = null;
	private TextView tv_salary = null;
	private TextView tv_work = null;
	private TextView tv_house = null;
	private TextView tv_blood = null;
	private TextView tv_constellation = null;
	private TextView tv_education = null;
	private TextView tv_car = null;
	private TextView tv_native_area = null;

	private TextView tv_contact_info = null;
	/**
	 * Label chips; fillView shows at most four labels, one per slot, in server order.
	 */
	private TextView[] tv_tag = new TextView[4];

	private ListView listView = null;
	private int screenWidth = 0;
	/**
	 * One-based comment page number, appended as the page parameter when CommentAsync runs. The
	 * next-page button increments it, and a successful post resets it to 1.
	 */
	private int page = 1;

	private CommentAdapter adapter = null;
	private ArrayList<Comments> list = null;

	private LinearLayout ll_add_comment;
	private LinearLayout ll_comment_content;
	private EditText et_input_txt = null;
	/**
	 * Reply target set by onItemClick. An empty value makes send post a top-level comment. It is
	 * not cleared after a send, so later comments keep replying to the same person until another
	 * row is tapped.
	 */
	private String username = "";
	/**
	 * 0 makes jsonComments clear the rows before adding a page; 1 makes it append. The next-page
	 * button sets 1, and a successful post sets 0.
	 */
	private int type = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singlerecdetail);
		setGuideResId(R.drawable.guidersingdetail);

		// initView must come first, because initData hands the adapter to listView, which initView
		// looks up.
		initView();
		initData();
	}

	private void initData() {

		// This dialog is dismissed in GetRecommendDetailAsync.onPostExecute on both success and
		// failure.
		new DialogLoding().showRoundProcessDialog(this);

		// The list must exist before any CommentAsync is constructed, because that task copies it
		// in its field initializer.
		list = new ArrayList<Comments>();
		adapter = new CommentAdapter(this, list);
		listView.setAdapter(adapter);

		intent = getIntent();
		id = intent.getStringExtra("id");

		// The two requests run independently and may finish in either order. Comments can
		// therefore appear before the profile is filled in.
		new GetRecommendDetailAsync().execute("http://app-host.example:6060/app/localuser/site/api.php?m=user&a=getRecommendDetail&id="
				+ id);

		new CommentAsync().execute("http://app-host.example:6060/app/localuser/site/api.php?m=user&a=getRecommendReplies&recommend_id="
				+ id + "&per_page=20");
	}

	private void initView() {

		ll_add_comment = (LinearLayout) findViewById(R.id.add_comment);
		ll_comment_content = (LinearLayout) findViewById(R.id.comment_content);

		ll_tab_recommend = (LinearLayout) findViewById(R.id.tab_recommend);
		et_input_txt = (EditText) ll_tab_recommend.findViewById(R.id.input_txt);

		tv_contact_info = (TextView) findViewById(R.id.contact_info);
		listView = (ListView) findViewById(R.id.tipslistView);
		listView.setOnItemClickListener(this);

		rl_area = (RelativeLayout) findViewById(R.id.area);
		rl_salary = (RelativeLayout) findViewById(R.id.salary);
		rl_work = (RelativeLayout) findViewById(R.id.work);
		rl_house = (RelativeLayout) findViewById(R.id.house);
		rl_blood = (RelativeLayout) findViewById(R.id.blood);
		rl_constellation = (RelativeLayout) findViewById(R.id.constellation);
		rl_education = (RelativeLayout) findViewById(R.id.education);
		rl_car = (RelativeLayout) findViewById(R.id.car);
		rl_native_area = (RelativeLayout) findViewById(R.id.native_area);

		tv_area = (TextView) findViewById(R.id.areaText);
		tv_salary = (TextView) findViewById(R.id.salaryText);
		tv_work = (TextView) findViewById(R.id.workText);
		tv_house = (TextView) findViewById(R.id.houseText);
		tv_blood = (TextView) findViewById(R.id.bloodText);
		tv_constellation = (TextView) findViewById(R.id.constellationText);
		tv_education = (TextView) findViewById(R.id.educationText);
		tv_car = (TextView) findViewById(R.id.carText);
		tv_native_area = (TextView) findViewById(R.id.native_areaText);

		ll_tagview = (LinearLayout) findViewById(R.id.tagview);
		ll_myphoto_listview = (LinearLayout) findViewById(R.id.myphoto_listview);
		tv_description = (TextView) findViewById(R.id.description);
		iv_userphoto = (ImageView) findViewById(R.id.myphoto_view);
		ll_gender = (LinearLayout) findViewById(R.id.gender_age);
		iv_gender = (ImageView) findViewById(R.id.gender);
		tv_age = (TextView) findViewById(R.id.age);
		tv_height = (TextView) findViewById(R.id.height);
		iv_like = (ImageView) findViewById(R.id.like_icon);
		tv_like_txt = (TextView) findViewById(R.id.like_txt);
		ll_like = (LinearLayout) findViewById(R.id.like_btn);

		iv_photo[0] = (ImageView) findViewById(R.id.photo_0);
		iv_photo[1] = (ImageView) findViewById(R.id.photo_1);
		iv_photo[2] = (ImageView) findViewById(R.id.photo_2);
		iv_photo[3] = (ImageView) findViewById(R.id.photo_3);

		tv_tag[0] = (TextView) findViewById(R.id.tag_0);
		tv_tag[1] = (TextView) findViewById(R.id.tag_1);
		tv_tag[2] = (TextView) findViewById(R.id.tag_2);
		tv_tag[3] = (TextView) findViewById(R.id.tag_3);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixel width of the screen, used to size the main photo and the thumbnails.
		screenWidth = dm.widthPixels;

		// The cast assumes the main photo sits in a RelativeLayout. Giving it the screen width as
		// both sides makes it a full-width square.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_userphoto
				.getLayoutParams();
		float scale = getResources().getDisplayMetrics().density;
		params.height = screenWidth;
		params.width = screenWidth;
		iv_userphoto.setLayoutParams(params);

		// Each thumbnail gets a quarter of the screen width; for example, 1080 px gives 270 px
		// cells.
		setParams(iv_photo[0], screenWidth / 4, scale);
		setParams(iv_photo[1], screenWidth / 4, scale);
		setParams(iv_photo[2], screenWidth / 4, scale);
		setParams(iv_photo[3], screenWidth / 4, scale);
	}

	/**
	 * Dispatches by view id for every clickable control in the layout. Branches that need the
	 * profile do nothing, or show a toast, while user is still null.
	 */
	public void click(View v) {
		Intent redIntent;
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;

		// Shows the picture at this index in the large photo view. The index must exist in
		// user.pics.
		case R.id.photo_0:
			ImageLoader.getInstance().displayImage(
					"http://app-host.example:6060/app/localuser/site/"
							+ user.pics.get(0).get("pic"),
					iv_userphoto, MainActivity.options,
					MainActivity.animateFirstListener);
			break;
		case R.id.photo_1:
			ImageLoader.getInstance().displayImage(
					"http://app-host.example:6060/app/localuser/site/"
							+ user.pics.get(1).get("pic"),
					iv_userphoto, MainActivity.options,
					MainActivity.animateFirstListener);
			break;
		case R.id.photo_2:
			ImageLoader.getInstance().displayImage(
					"http://app-host.example:6060/app/localuser/site/"
							+ user.pics.get(2).get("pic"),
					iv_userphoto, MainActivity.options,
					MainActivity.animateFirstListener);
			break;
		case R.id.photo_3:
			ImageLoader.getInstance().displayImage(
					"http://app-host.example:6060/app/localuser/site/"
							+ user.pics.get(3).get("pic"),
					iv_userphoto, MainActivity.options,
					MainActivity.animateFirstListener);
			break;

		case R.id.btn_get:// 分享
			// Sharing uses the first picture as the share image, so it is allowed only once the
			// profile has loaded and has at least one picture.
			if (null != user) {
				if (user.pics.size() != 0) {
					showShare();
				}
			}
			break;
		// Optimistic like. The filled icon and the count plus one are shown before the request is
		// sent; for example, interesters "5" displays 6. The button is then made unclickable so
		// the count cannot be raised twice, and the server's reply is not checked.
		case R.id.like_btn:
			if (user != null) {
				iv_like.setImageDrawable(this.getResources().getDrawable(
						R.drawable.add1_s));
				int num = Integer.parseInt(user.interesters) + 1;
				tv_like_txt.setText(num + "");
				ll_like.setClickable(false);

				new HaoGanAsync().execute("http://app-host.example:6060/app/localuser/site/api.php?m=user&a=addInterestRecommend&recommend_id="
						+ user.id);
			}
			break;
		// Opens RedFemale with the first picture path of both the logged-in user and this profile,
		// using a single space when either has none. This screen is then finished.
		case R.id.redbtn:
			if (user != null) {
				redIntent = new Intent(SingledetailActivity.this,
						RedFemale.class);
				if (MainActivity.loginUser.pics.size() > 0) {
					redIntent.putExtra("login_url",
							MainActivity.loginUser.pics.get(0).get("pic"));
				} else {
					redIntent.putExtra("login_url", " ");
				}

				if (user.pics.size() > 0) {
					redIntent.putExtra("tgt_url", user.pics.get(0).get("pic"));
				} else {
					redIntent.putExtra("tgt_url", " ");
				}

				redIntent.putExtra("tgt_username", user.username);
				startActivity(redIntent);
				finish();
			}
			break;
		case R.id.contact_info:
			if (user != null) {
				// 查看联系方式
				Intent contact = new Intent(SingledetailActivity.this,
						LookUserLianxiActivity.class);

				contact.putExtra("phone", user.phone);
				contact.putExtra("weibo", user.weibo);
				contact.putExtra("qq", user.qq);
				contact.putExtra("weixin", user.weixin);
				startActivity(contact);
			} else {
				Toast.makeText(this, "该用户尚未发布单身推荐", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.comment_next:// 查看下一页评论

			// Sets append mode and advances the page before the request. For example, after the
			// first load the fetch asks for page 2 and its rows are added after the existing 20.
			type = 1;
			page++;
			new CommentAsync().execute("http://app-host.example:6060/app/localuser/site/api.php?m=user&a=getRecommendReplies&recommend_id="
					+ id + "&per_page=20");

			break;
		case R.id.send_btn:
			// Hides the keyboard before anything else, so it closes even when the text turns out
			// to be empty.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			String desc = et_input_txt.getText().toString();

			// Only an exactly empty string is rejected; text made only of spaces is still sent.
			if ("".equals(desc)) {
				Toast.makeText(this, "不能输入为空", Toast.LENGTH_SHORT).show();
			} else {
				// query parameters are URL-encoded so user text cannot alter the request
				String encodedDesc;
				String encodedName;
				try {
					encodedDesc = URLEncoder.encode(desc, "UTF-8");
					encodedName = URLEncoder.encode(username, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this fallback to the
					// raw text is not expected to run.
					encodedDesc = desc;
					encodedName = username;
				}

				// With no reply target, the reply_to parameter is left out entirely, so the server
				// receives a top-level comment.
				if ("".equals(username)) {
					new AddRecommendReplyAsync().execute("http://app-host.example:6060/app/localuser/site/api.php?m=user&a=addRecommendReply&recommend_id="
							+ id + "&desc=" + encodedDesc);

				} else {
					new AddRecommendReplyAsync().execute("http://app-host.example:6060/app/localuser/site/api.php?m=user&a=addRecommendReply&recommend_id="
							+ id + "&reply_to=" + encodedName + "&desc=" + encodedDesc);
				}

				// The input is cleared at once, before the server answers, so on failure the typed
				// text is lost.
				et_input_txt.setText("");
			}
			break;
		}
	}

	/**
	 * Runs on the UI thread after a successful profile fetch, and only reveals rows that have
	 * data. Coded fields use "0" for unset; any other value is an index into a CommonsFun table,
	 * so salary "3" shows CommonsFun.salary[3]. Free-text fields use an empty string for unset.
	 */
	private void fillView() {

		// An age or height of "0" is shown as a fixed default, 22 or 160cm, rather than hidden.
		if ("0".equals(user.age)) {
			tv_age.setText("22");
		} else {
			tv_age.setText(user.age);
		}

		if ("1".equals(user.sex)) {

			ll_gender
					.setBackgroundResource(R.drawable.background_sex_year);
			iv_gender.setImageDrawable(this.getResources().getDrawable(
					R.drawable.male));
		} else {
			ll_gender
					.setBackgroundResource(R.drawable.background_sex_year_female);
			iv_gender.setImageDrawable(this.getResources().getDrawable(
					R.drawable.female));
		}

		if ("0".equals(user.height)) {
			tv_height.setText("160cm");
		} else {
			tv_height.setText(user.height + "cm");
		}

		// When the viewer has already liked this profile, the like button is disabled and shows
		// the filled icon with the stored count, not the count plus one.
		if ("1".equals(user.interested)) {
			ll_like.setClickable(false);
			iv_like.setImageDrawable(this.getResources().getDrawable(
					R.drawable.add1_s));
			tv_like_txt.setText(Integer.parseInt(user.interesters) + "");
		}

		// Limits the thumbnails to min(size, 4): six pictures fill all four slots, and two fill
		// only photo_0 and photo_1. The large view always starts with the first picture.
		if (user.pics.size() > 0) {
			int len = 4;
			if (user.pics.size() <= 4) {
				len = user.pics.size();
			}
			ImageLoader.getInstance().displayImage(
					"http://app-host.example:6060/app/localuser/site/"
							+ user.pics.get(0).get("pic"),
					iv_userphoto, MainActivity.options,
					MainActivity.animateFirstListener);

			for (int i = 0; i < len; i++) {
				iv_photo[i].setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						"http://app-host.example:6060/app/localuser/site/"
								+ user.pics.get(i).get("pic"),
						iv_photo[i], MainActivity.options,
						MainActivity.animateFirstListener);
			}

		}

		if (!"".equals(user.desc)) {
			ll_myphoto_listview.setVisibility(View.VISIBLE);
			tv_description.setVisibility(View.VISIBLE);
			tv_description.setText(user.desc);
		}

		if (user.labels.size() > 0) {
			ll_tagview.setVisibility(View.VISIBLE);
			for (int i = 0; i < user.labels.size() && i < tv_tag.length; i++) {
				tv_tag[i].setVisibility(View.VISIBLE);
				// The label colour arrives without a leading '#', so one is prepended; for
				// example, "ff8800" becomes "#ff8800" for Color.parseColor.
				tv_tag[i].setBackgroundColor(Color.parseColor("#"
						+ user.labels.get(i).get("color")));
				tv_tag[i].setText(user.labels.get(i).get("desc"));
			}
		}

		if (!"".equals(user.city)) {
			rl_area.setVisibility(View.VISIBLE);
			tv_area.setText(user.city);
		}

		if (!"0".equals(user.salary)) {
			rl_salary.setVisibility(View.VISIBLE);
			tv_salary.setText(CommonsFun.salary[Integer.parseInt(user.salary)]);
		}

		if (!"0".equals(user.career)) {
			rl_work.setVisibility(View.VISIBLE);
			tv_work.setText(CommonsFun.career[Integer.parseInt(user.career)]);
		}

		if (!"0".equals(user.house_situation)) {
			rl_house.setVisibility(View.VISIBLE);
			tv_house.setText(CommonsFun.house_situation[Integer
					.parseInt(user.house_situation)]);
		}

		if (!"0".equals(user.blood_type)) {
			rl_blood.setVisibility(View.VISIBLE);
			tv_blood.setText(CommonsFun.blood_type[Integer
					.parseInt(user.blood_type)]);
		}

		if (!"".equals(user.constellation)) {
			rl_constellation.setVisibility(View.VISIBLE);
			tv_constellation.setText(user.constellation);
		}

		if (!"0".equals(user.education)) {
			rl_education.setVisibility(View.VISIBLE);
			tv_education.setText(CommonsFun.education[Integer
					.parseInt(user.education)]);
		}

		if (!"0".equals(user.car_situation)) {
			rl_car.setVisibility(View.VISIBLE);
			tv_car.setText(CommonsFun.car_situation[Integer
					.parseInt(user.car_situation)]);
		}

		if (!"".equals(user.birthplace)) {
			rl_native_area.setVisibility(View.VISIBLE);
			tv_native_area.setText(user.birthplace);
		}

		// The contact entry is hidden only when phone, QQ, Weibo and WeChat are all empty. A
		// single non-empty field keeps it.
		if ("".equals(user.phone) && "".equals(user.qq)
				&& "".equals(user.weibo) && "".equals(user.weixin)) {
			tv_contact_info.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a DanshenDetail from the profile's data object. Every scalar uses getString, which
	 * throws JSONException when a key is missing, so one absent field fails the whole parse and
	 * the caller returns 0. The labels and pics arrays are optional, because isNull is true for
	 * both a missing key and a JSON null. The local user shadows the field; only the caller
	 * assigns the field.
	 */
	private DanshenDetail jsonDanshen(JSONObject message) throws Exception {
		DanshenDetail user = new DanshenDetail();
		user.id = message.getString("id");
		user.username = message.getString("username");
		user.nickname = message.getString("nickname");
		user.sex = message.getString("sex");
		user.age = message.getString("age");
		user.constellation = message.getString("constellation");
		user.birthplace = message.getString("birthplace");
		user.race = message.getString("race");
		user.blood_type = message.getString("blood_type");
		user.height = message.getString("height");
		user.married = message.getString("married");
		user.desc = message.getString("desc");
		user.education = message.getString("education");
		user.graduated_from = message.getString("graduated_from");
		user.career = message.getString("career");
		user.salary = message.getString("salary");
		user.country = message.getString("country");
		user.city = message.getString("city");
		user.district = message.getString("district");
		user.address = message.getString("address");
		user.house_situation = message.getString("house_situation");
		user.car_situation = message.getString("car_situation");
		user.phone = message.getString("phone");
		user.email = message.getString("email");
		user.qq = message.getString("qq");
		user.weibo = message.getString("weibo");
		user.weixin = message.getString("weixin");
		user.from_username = message.getString("from_username");
		user.from_type = message.getString("from_type");
		user.label = message.getString("label");
		user.animal_sign = message.getString("animal_sign");
		user.create_time = message.getString("create_time");
		user.interesters = message.getString("interesters");
		user.interested = message.getString("interested");
		JSONArray array;
		if (!message.isNull("labels")) {
			array = message.getJSONArray("labels");
			for (int i = 0; i < array.length(); i++) {
				JSONObject label_json = array.getJSONObject(i);
				HashMap<String, String> label_map = new HashMap<String, String>();
				label_map.put("id", label_json.getString("id"));
				label_map.put("desc", label_json.getString("desc"));
				label_map.put("color", label_json.getString("color"));
				user.labels.add(label_map);
			}
		}

		if (!message.isNull("pics")) {
			array = message.getJSONArray("pics");
			for (int i = 0; i < array.length(); i++) {
				JSONObject pic_json = array.getJSONObject(i);
				HashMap<String, String> pic_map = new HashMap<String, String>();
				pic_map.put("id", pic_json.getString("id"));
				pic_map.put("recommend_id", pic_json.getString("recommend_id"));
				pic_map.put("pic", pic_json.getString("pic"));
				pic_map.put("create_time", pic_json.getString("create_time"));
				user.pics.add(pic_map);
			}
		}

		return user;
	}

	/**
	 * The parameter named screenWidth here is the cell width. The height is that width minus 4dp
	 * plus 2 px; for example, at density 3.0 a 270 px cell gets 270 - (int)(12 + 2) = 256 px.
	 */
	private void setParams(ImageView v, int screenWidth, float scale) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		params.height = screenWidth - (int) (4 * scale + 2.0f);
		params.width = screenWidth;
		v.setLayoutParams(params);
	}

	/**
	 * Sizes the ListView to the full height of its rows, so it shows every comment without
	 * scrolling itself. Each row is inflated through the adapter and measured unconstrained with
	 * measure(0, 0). Dividers are added between rows: three 100 px rows with 2 px dividers give
	 * 304 px. It is called only when there is at least one row.
	 */
	private void setListViewHeight() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Fetches one comment page and publishes it on the UI thread. The copy in the rows field is
	 * taken when the task is constructed, which happens on the UI thread.
	 */
	public class CommentAsync extends AsyncTask<String, Void, Integer> {
		// 后台线程只改这份副本, 显示中的列表在界面线程换上
		private ArrayList<Comments> rows = new ArrayList<Comments>(list);

		@Override
		protected Integer doInBackground(String... params) {
			String messageString;
			try {
				// page is read when the background work runs, not when the task is created.
				messageString = UrlInfo.getStringByUrl(params[0] + "&page="
						+ page);

				messageString = messageString.trim();

				// Drops a single leading character when the body does not start with '{'. Only one
				// character is removed.
				if ('{' != messageString.charAt(0)) {
					messageString = messageString.substring(1);
				}

				JSONObject message = new JSONObject(messageString);
				if (1 == message.getInt("result")) {
					// jsonComments swallows its own errors, so a malformed entry stops parsing
					// there and the rows read so far are still published with result 1.
					jsonComments(message, rows);
					return 1;
				} else {
					return 0;
				}

			} catch (Exception e) {
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The shown list is always replaced by rows. After a failed fetch rows is still the
			// copy taken at construction, so the display keeps its earlier contents.
			list.clear();
			list.addAll(rows);

			if (null != list) {
				final int size = list.size();
				// An empty result leaves the list and the add-comment placeholder as they were.
				// Any rows hide the placeholder and resize the list.
				if (size > 0) {
					listView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
					setListViewHeight();
					ll_add_comment.setVisibility(View.GONE);
					// Twenty rows is a full page at per_page=20, so the next-page control appears.
					// size counts every row held, not just this page, so after appending it stays
					// visible.
					if (size > 19) {
						ll_comment_content.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Loads the profile and stores the parsed result in the user field from the background thread.
	 * The network call, the prefix stripping and the parse all count as failure if they throw.
	 */
	private class GetRecommendDetailAsync extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			String messageString;
			try {
				messageString = UrlInfo.getStringByUrl(params[0]);

				if ('{' != messageString.charAt(0)) {
					messageString = messageString.substring(1);
				}

				JSONObject message = new JSONObject(messageString);
				if (1 == message.getInt("result")) {
					user = jsonDanshen(message.getJSONObject("data"));
					return 1;
				} else {
					return 0;
				}
			} catch (Exception e) {
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			new DialogLoding().dissmissDialog();

			// On failure user stays null, so the null-guarded click branches do nothing, and the
			// contact button shows the same toast.
			if (1 == result) {
				fillView();
			} else {
				Toast.makeText(SingledetailActivity.this, "该用户尚未发布单身推荐",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Fire-and-forget like request. The response and any network error are ignored, and there is
	 * no onPostExecute, so the optimistic count from click remains.
	 */
	private class HaoGanAsync extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {

			try {
				UrlInfo.getStringByUrl(params[0]);
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return null;
		}
	}

	/**
	 * Appends comments from the response's list array to rows. When type is 0, rows is cleared
	 * first, but only if the list key is present and non-null; a response without a list leaves
	 * the previous rows in place. Each comment's pics array is optional, and each picture is
	 * stored as a map of its id, username, create_time and pic.
	 */
	private void jsonComments(JSONObject message, ArrayList<Comments> rows) {
		try {

			if (!message.isNull("list")) {
				if (type == 0) {
					rows.clear();
				}
				JSONArray listArr = message.getJSONArray("list");
				for (int i = 0; i < listArr.length(); i++) {
					JSONObject json = listArr.getJSONObject(i);
					Comments comment = new Comments();
					comment.id = json.getString("id");
					comment.recommend_id = json.getString("recommend_id");
					comment.username = json.getString("username");
					comment.nickname = json.getString("nickname");
					comment.tgt_username = json.getString("tgt_username");
					comment.desc = json.getString("desc");
					comment.create_time = json.getString("create_time");

					if (!json.isNull("pics")) {
						JSONArray arr = json.getJSONArray("pics");
						for (int j = 0; j < arr.length(); j++) {
							JSONObject js = arr.getJSONObject(j);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", js.getString("id"));
							map.put("username", js.getString("username"));
							map.put("create_time", js
									.getString("create_time"));
							map.put("pic", js.getString("pic"));
							comment.pics.add(map);
						}
					}

					rows.add(comment);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Posts a comment and reports the outcome. Success requires a parsed body whose result field
	 * is 1.
	 */
	public class AddRecommendReplyAsync extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String message = UrlInfo.getStringByUrl(params[0]);

				if ('{' != message.charAt(0)) {
					message = message.substring(1);
				}

				JSONObject addComment = new JSONObject(message);
				if (1 == addComment.getInt("result")) {
					return 1;
				} else {
					return 0;
				}

			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (1 == result) {
				Toast.makeText(SingledetailActivity.this, "发送评论成功",
						Toast.LENGTH_SHORT).show();
				// After a successful post, paging resets to page 1 in replace mode and the first
				// page is reloaded, so the new comment shows and any appended pages are dropped.
				type = 0;
				page = 1;
				new CommentAsync().execute("http://app-host.example:6060/app/localuser/site/api.php?m=user&a=getRecommendReplies&recommend_id="
						+ id + "&per_page=20");
			} else {
				Toast.makeText(SingledetailActivity.this, "发送评论失败",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Makes the tapped comment's author the reply target. The hint shows their nickname, or their
	 * username when the nickname is empty. The id parameter shadows the field, and this method
	 * uses neither.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		username = list.get(position).username;

		String name = "";
		if ("".equals(list.get(position).nickname)) {
			name = list.get(position).username;
		} else {
			name = list.get(position).nickname;
		}
		et_input_txt.setHint("回复  " + name);
	}

	/**
	 * Configures the one-key share dialog with fixed title, text and links, using the profile's
	 * first picture as the image. The btn_get branch calls it only when at least one picture
	 * exists.
	 */
	private void showShare() {
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(com.xunyuan.lib.R.drawable.ic_launcher,
				getString(R.string.app_name));
		oks.setTitle("爱我吧-华人第一相亲平台");
		oks.setTitleUrl("http://share-site.example/site/share.html");
		oks.setText("恋爱从约会开始！我正在使用#爱我吧#！华人第一相亲交友平台~http://share-site.example/site/share.html 大家快来使用吧！");
		oks.setImageUrl("http://app-host.example:6060/app/localuser/site/"
				+ user.pics.get(0).get("pic"));
		oks.setUrl("http://share-site.example/site/share.html");
		oks.setComment("快来使用吧~");
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://share-site.example/site/share.html");

		// 启动分享GUI
		oks.show(this);
	}
}
