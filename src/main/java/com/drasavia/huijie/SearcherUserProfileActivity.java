/*
 * Shows another member's profile, looked up by the username passed in the launching intent.
 * onCreate binds the views, registers this activity as their click listener, then starts two
 * background tasks. UserProfile fetches and parses the profile into the shared user field, and on
 * success initUserProfile fills in the text, badges and up to eight photos. LookUserAsync records
 * the visit. Clicks are routed through onClick, and most actions do nothing until user has loaded.
 * Following, reporting and buying a chat each run their own AsyncTask. That task drops one leading
 * non-brace character from the response, parses it as JSON and reports 1 for success and 0
 * otherwise.
 */
package com.drasavia.huijie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.chat.ui.ChatFragment;
import com.drasavia.hunjie.View.ActionSheet;
import com.drasavia.hunjie.bean.User;
import com.drasavia.hunjie.common.CommonsFun;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xunyuan.ui.activity.MyFragmentActivity;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every tappable view. The user field stays null until
 * UserProfile succeeds, which is why most click branches check it first.
 */
public class SearcherUserProfileActivity extends FragmentActivity implements
		View.OnClickListener {

	private LinearLayout ll_red_btn;
	private ImageView iv_auth;
	private ImageView iv_video;
	private ImageView iv_phone;
	private ImageView iv_house;
	private ImageView iv_car;
	private ImageView iv_weibo;
	private ImageView iv_qq;
	private ImageView iv_mail;
	private LinearLayout ll_addfollow;
	private RelativeLayout iv_logo;
	private RelativeLayout rl_yuehui;
	private RelativeLayout rl_singlerec;
	private TextView desc;
	private TextView constellation;
	private TextView follow;
	private TextView username;
	private TextView age;// 年龄
	private TextView height;// 身高
	private TextView address; // 现居
	private TextView marriage_status;// 婚姻状况
	private TextView career;// 职业
	private TextView education;// 学历程度
	private TextView married;// 婚否
	private TextView salary;// 年收入
	private TextView house_situation;// 住房条件
	private TextView birthdayplace;// 出生地
	private TextView tgt_age;// 择偶年龄
	private TextView tgt_height;// 择偶身高
	private TextView tgt_education;// 择偶学历
	private TextView tgt_address;// 择偶地址
	private LinearLayout ll_chat;

	/**
	 * Holds the eight photo views in slot order so initView can size them in one loop.
	 */
	private ImageView iv_image[];
	private ImageView userphoto0;
	private ImageView userphoto1;
	private ImageView userphoto2;
	private ImageView userphoto3;
	private ImageView userphoto4;
	private ImageView userphoto5;
	private ImageView userphoto6;
	private ImageView userphoto7;
	private LinearLayout ll_photo;
	private ImageView sex;
	private RelativeLayout rl_gender;

	private Button btn_lahei;
	/**
	 * Target username taken from the intent extra. The report, view-record and chat tasks read it
	 * directly, so those requests work even before the profile has loaded.
	 */
	private String username_url = null;

	/**
	 * Detail request built in initData and read by UserProfile on its background thread.
	 */
	private String url = null;
	/**
	 * Raw body of the detail response. Only UserProfile writes it, and it is reassigned after the
	 * leading character is stripped.
	 */
	private String message = null;
	/**
	 * Written by UserProfile on a worker thread. UI code reads it only after onPostExecute, or
	 * behind a null check in click handlers.
	 */
	private User user = null;
	/**
	 * Screen width in pixels, used to split the photo rows into four equal columns.
	 */
	private int screenWidth = 0;

	/**
	 * Result codes for UserProfile. The other tasks compare against the literals 0 and 1 instead.
	 */
	private static int ERROR = 0;
	private static int SUCCESS = 1;

	/**
	 * The order matters: initListener attaches to views that initView has just found, and initData
	 * runs last because its tasks' callbacks touch those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		initView();
		initListener();
		initData();
	}

	/**
	 * Every tappable view is routed to onClick. The chat button is wired separately inside
	 * initView.
	 */
	private void initListener() {
		ll_red_btn.setOnClickListener(this);
		ll_addfollow.setOnClickListener(this);
		iv_logo.setOnClickListener(this);
		rl_yuehui.setOnClickListener(this);
		rl_yuehui.setOnClickListener(this);
		desc.setOnClickListener(this);
		userphoto0.setOnClickListener(this);
		userphoto1.setOnClickListener(this);
		userphoto2.setOnClickListener(this);
		userphoto3.setOnClickListener(this);
		userphoto4.setOnClickListener(this);
		userphoto5.setOnClickListener(this);
		userphoto6.setOnClickListener(this);
		userphoto7.setOnClickListener(this);
		rl_singlerec.setOnClickListener(this);
		btn_lahei.setOnClickListener(this);
	}

	/**
	 * Looks up every view by id, fills iv_image, and then resizes the photo cells to a quarter of
	 * the screen width.
	 */
	private void initView() {
		btn_lahei = (Button) findViewById(R.id.btn_lahei); // 举报
		iv_image = new ImageView[8];
		rl_singlerec = (RelativeLayout) findViewById(R.id.singlerec); // 未婚证明认证
		iv_auth = (ImageView) findViewById(R.id.idauth); // 身份证认证
		iv_video = (ImageView) findViewById(R.id.videoauth); // 视频认证
		iv_phone = (ImageView) findViewById(R.id.phauth); // 手机绑定
		iv_house = (ImageView) findViewById(R.id.houseauth); // 房产认证
		iv_car = (ImageView) findViewById(R.id.carauth); // 车产认证
		iv_weibo = (ImageView) findViewById(R.id.sina); // 新浪微博绑定
		iv_qq = (ImageView) findViewById(R.id.qq); // qq绑定
		iv_mail = (ImageView) findViewById(R.id.mail); // 邮箱绑定
		rl_gender = (RelativeLayout) findViewById(R.id.sex_year); // 是男是女
		ll_red_btn = (LinearLayout) findViewById(R.id.red_btn); // 送红豆
		rl_yuehui = (RelativeLayout) findViewById(R.id.yuehui_view); // 约会
		iv_logo = (RelativeLayout) findViewById(R.id.iv_logo); // 返回按钮
		constellation = (TextView) findViewById(R.id.constellation_txt); // 星座
		follow = (TextView) findViewById(R.id.follow_txt); // 关注
		age = (TextView) findViewById(R.id.year_txt); // 年纪
		sex = (ImageView) findViewById(R.id.gendericon); // 性别图标
		ll_addfollow = (LinearLayout) findViewById(R.id.addfollow_btn); // 加关注
		username = (TextView) findViewById(R.id.id_txt); // 名字
		desc = (TextView) findViewById(R.id.introduction_txt); // 自我介绍
		height = (TextView) findViewById(R.id.heightText); // 身高
		address = (TextView) findViewById(R.id.cityText); // 现居
		marriage_status = (TextView) findViewById(R.id.maflagText); // 婚姻状况
		education = (TextView) findViewById(R.id.education); // 学历
		married = (TextView) findViewById(R.id.wedlock); // 婚否
		salary = (TextView) findViewById(R.id.salary); // 年收入
		house_situation = (TextView) findViewById(R.id.house); // 住房条件
		birthdayplace = (TextView) findViewById(R.id.native_province); // 出生地
		career = (TextView) findViewById(R.id.work);
		tgt_age = (TextView) findViewById(R.id.mate_age); // 择偶年龄
		tgt_height = (TextView) findViewById(R.id.mate_height); // 择偶身高
		tgt_address = (TextView) findViewById(R.id.mate_city); // 择偶地址
		tgt_education = (TextView) findViewById(R.id.mate_edu); // 择偶学历
		userphoto0 = (ImageView) findViewById(R.id.photo_0);
		userphoto1 = (ImageView) findViewById(R.id.photo_1);
		userphoto2 = (ImageView) findViewById(R.id.photo_2);
		userphoto3 = (ImageView) findViewById(R.id.photo_3);
		userphoto4 = (ImageView) findViewById(R.id.photo_4);
		userphoto5 = (ImageView) findViewById(R.id.photo_5);
		userphoto6 = (ImageView) findViewById(R.id.photo_6);
		userphoto7 = (ImageView) findViewById(R.id.photo_7);
		ll_photo = (LinearLayout) findViewById(R.id.photo_tr_1);// 多余照片布局
		ll_chat = (LinearLayout) findViewById(R.id.pm_btn);
		ll_chat.setOnClickListener(this);
		iv_image[0] = userphoto0;
		iv_image[1] = userphoto1;
		iv_image[2] = userphoto2;
		iv_image[3] = userphoto3;
		iv_image[4] = userphoto4;
		iv_image[5] = userphoto5;
		iv_image[6] = userphoto6;
		iv_image[7] = userphoto7;
		// 按屏幕宽度四等分设置照片大小
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		// Density converts the 4 dp margin allowance below into pixels.
		float scale = getResources().getDisplayMetrics().density;
		// One LayoutParams object is taken from photo 0, and that same object is assigned to all
		// eight views, so all of them end up with identical dimensions.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userphoto0.getLayoutParams();
		for (int i = 0; i < iv_image.length; i++) {
			
			// Example: a 1080 px screen at density 3 gives width 1080/4 = 270 and height 270 -
			// (int)(12 + 2) = 256.
			params.height = screenWidth / 4 - (int)(4 * scale + 2);
			params.width = screenWidth / 4;
			iv_image[i].setLayoutParams(params);
		}
	}

	/**
	 * Shows the loading dialog that UserProfile's onPostExecute dismisses on both the success and
	 * the failure path.
	 */
	private void initData() {
		new DialogLoding().showRoundProcessDialog(this);

		// If the extra is absent, this is null, and string concatenation puts the text null into
		// the request.
		username_url = getIntent().getStringExtra("username");
		url = "http://app.example:6060/app/localuser/site/api.php?m=user&a=searchDetail"
				+ "&username="
				+ username_url;
		
		
		// Both tasks start back to back. Only UserProfile's result changes the screen; the visit
		// record's outcome is ignored.
		new UserProfile().execute();
		new LookUserAsync().execute();
	}

	/**
	 * 初始化页面
	 */
	private void initUserProfile() {

		// 男女区别
		if ("1".equals(user.sex)) {
			// A sex code of 1 selects the male background and icon. Any other value, including
			// null, falls to the female branch.
			rl_gender.setBackgroundResource(R.drawable.background_sex_year);
			sex.setImageDrawable(getResources().getDrawable(R.drawable.male));
		} else {
			rl_gender.setBackgroundResource(R.drawable.background_sex_year_female);
			sex.setImageDrawable(getResources().getDrawable(R.drawable.female));
		}
		// Keeps the yyyy-MM-dd part of the birthday. The value must have at least ten characters,
		// because this substring is outside any try block.
		String data = user.birthday.substring(0, 10);
		// The all-zero placeholder date is replaced by a fixed default birthday, so age and zodiac
		// still display.
		if ("0000-00-00".equals(data)) {
			try {
				// Age is computed from the birthday, and the second line is shown as zodiac sign
				// and year animal separated by a slash.
				age.setText(CommonsFun.getAgeByBirthday("1991-01-01") + "");
				constellation.setText(CommonsFun.getXingZuo("1991-01-01") + "/"
						+ CommonsFun.getShengXiao("1991-01-01"));
			} catch (ParseException e) {
				// If the date cannot be parsed, fixed fallback text is shown instead of leaving
				// the fields empty.
				age.setText("23");
				constellation.setText("天秤座/羊");
			}
		} else {
			try {
				age.setText(CommonsFun.getAgeByBirthday(data) + "");
				constellation.setText(CommonsFun.getXingZuo(data) + "/"
						+ CommonsFun.getShengXiao(data));
			} catch (ParseException e) {
				age.setText("23");
				constellation.setText("天秤座/羊");
			}
		}

		// 是否关注
		if ("0".equals(user.is_fans)) {
			// An is_fans of 0 means not yet following, so the label offers follow; any other value
			// offers unfollow. GuanZhuAsync keeps this label in step after each successful toggle.
			follow.setText("关注");
		} else {
			follow.setText("取消关注");
		}

		// Empty strings are skipped so the layout's default text remains visible.
		if (!"".equals(user.username)) {
			username.setText(user.username);
		}
		// A height of 0 means unset and leaves the view unchanged.
		if (!"0".equals(user.height)) {
			height.setText(user.height + "cm");
		}
		if (!"".equals(user.address)) {
			address.setText(user.address);
		}
		// Coded fields are stored as numeric strings that index the CommonsFun label arrays. A
		// code of 2 shows the third label, and a bad or out-of-range code leaves the view
		// untouched.
		int index = optionIndex(CommonsFun.marriage_status, user.marriage_status);
		if (index >= 0) {
			marriage_status.setText(CommonsFun.marriage_status[index]);
		}
		index = optionIndex(CommonsFun.married, user.married);
		if (index >= 0) {
			married.setText(CommonsFun.married[index]);
		}
		// Career is shown as received, with no emptiness check.
		career.setText(user.career);
		if (!"".equals(user.desc)) {
			desc.setText(user.desc);
		}
		index = optionIndex(CommonsFun.education, user.education);
		if (index >= 0) {
			education.setText(CommonsFun.education[index]);
		}
		index = optionIndex(CommonsFun.salary, user.salary);
		if (index >= 0) {
			salary.setText(CommonsFun.salary[index]);
		}
		index = optionIndex(CommonsFun.house_situation, user.house_situation);
		if (index >= 0) {
			house_situation.setText(CommonsFun.house_situation[index]);
		}
		if (!"".equals(user.birthplace)) {
			birthdayplace.setText(user.birthplace);
		}
		// The target education code indexes the array directly. A non-numeric or out-of-range code
		// throws, the exception is swallowed, and the view keeps its default.
		try{
		if (!"0".equals(user.tgt_education)) {
			tgt_education.setText(CommonsFun.education[Integer
					.parseInt(user.tgt_education)]);
		}
		}catch(Exception e){}
		if (!"".equals(user.tgt_city)) {
			tgt_address.setText(user.tgt_city);
		}

		// The three conditions are mutually exclusive. Min 160 and max 175 show 160cm~175cm, only
		// a min shows 160cm以上, only a max shows 175cm以下, and both zero leave the view unchanged.
		if (!"0".equals(user.tgt_min_height)
				&& !"0".equals(user.tgt_max_height)) {
			tgt_height.setText(user.tgt_min_height + "cm" + "~"
					+ user.tgt_max_height + "cm");
		}
		if (!"0".equals(user.tgt_min_height) && "0".equals(user.tgt_max_height)) {
			tgt_height.setText(user.tgt_min_height + "cm以上");
		}
		if ("0".equals(user.tgt_min_height) && !"0".equals(user.tgt_max_height)) {
			tgt_height.setText(user.tgt_max_height + "cm以下");
		}

		// The same three-way rule as for height, applied to the age range with 岁 as the unit.
		if (!"0".equals(user.tgt_min_age) && !"0".equals(user.tgt_max_age)) {
			tgt_age.setText(user.tgt_min_age + "岁" + "~" + user.tgt_max_age
					+ "岁");
		}
		if (!"0".equals(user.tgt_min_age) && "0".equals(user.tgt_max_age)) {
			tgt_age.setText(user.tgt_min_age + "岁以上");
		}
		if ("0".equals(user.tgt_min_age) && !"0".equals(user.tgt_max_age)) {
			tgt_age.setText(user.tgt_max_age + "岁以下");
		}

		// Same slot order as iv_image, so photo i goes to slot i.
		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		imageViews.add(userphoto0);
		imageViews.add(userphoto1);
		imageViews.add(userphoto2);
		imageViews.add(userphoto3);
		imageViews.add(userphoto4);
		imageViews.add(userphoto5);
		imageViews.add(userphoto6);
		imageViews.add(userphoto7);

		// Caps the photo count at the eight available slots. Slots past the count keep their
		// layout default image.
		int length = user.pics.size() <= 8 ? user.pics.size() : 8;
		// The first row holds four slots, so the second row is shown only when there are five or
		// more photos.
		if (4 < length) {
			ll_photo.setVisibility(View.VISIBLE);
		}
		// For each verification or binding flag, the value 2 swaps in the highlighted icon. Every
		// other value keeps the layout's default icon.
		if ("2".equals(user.realname_auth)) {
			iv_auth.setImageDrawable(getResources().getDrawable(R.drawable.id1));
		}
		if ("2".equals(user.video_auth)) {
			iv_video.setImageDrawable(getResources().getDrawable(
					R.drawable.video1));
		}
		if ("2".equals(user.phone_bind)) {
			iv_phone.setImageDrawable(getResources().getDrawable(
					R.drawable.ph1));
		}
		if ("2".equals(user.house_auth)) {
			iv_house.setImageDrawable(getResources().getDrawable(
					R.drawable.house1));
		}
		if ("2".equals(user.email_bind)) {
			iv_mail.setImageDrawable(getResources()
					.getDrawable(R.drawable.mail1));
		}
		if ("2".equals(user.qq_bind)) {
			iv_qq.setImageDrawable(getResources().getDrawable(R.drawable.qq1));
		}
		if ("2".equals(user.weibo_bind)) {
			iv_weibo.setImageDrawable(getResources().getDrawable(
					R.drawable.sina1));
		}
		if ("2".equals(user.car_auth)) {
			iv_car.setImageDrawable(getResources().getDrawable(R.drawable.car1));
		}

		// Each pic entry is a relative path prefixed with the site base. Universal Image Loader
		// fetches it asynchronously using the options and listener shared from MainActivity.
		for (int i = 0; i < length; i++) {
			ImageLoader.getInstance().displayImage("http://app.example:6060/app/localuser/site/" + user.pics.get(i).get("pic"),
					imageViews.get(i), MainActivity.options,
					MainActivity.animateFirstListener);
		}

	}

	/**
	 * Dispatches on view id. Every branch except back and report needs the loaded profile.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		case R.id.photo_0:
			// The photo ids map to slot indexes 0 to 7, matching the order the photos were loaded
			// in.
			intoViewPage(0);
			break;
		case R.id.photo_1:
			intoViewPage(1);
			break;
		case R.id.photo_2:
			intoViewPage(2);
			break;
		case R.id.photo_3:
			intoViewPage(3);
			break;
		case R.id.photo_4:
			intoViewPage(4);
			break;
		case R.id.photo_5:
			intoViewPage(5);
			break;
		case R.id.photo_6:
			intoViewPage(6);
			break;
		case R.id.photo_7:
			intoViewPage(7);
			break;
		// Shows the full introduction in a dialog, since the profile field may cut it off. An
		// empty introduction is replaced by a placeholder line.
		case R.id.introduction_txt:
			if (user != null) {
				String text = null;
				if ("".equals(user.desc)) {
					text = "TA什么都没有留下...";
				} else {
					text = user.desc;
				}

				new AlertDialog.Builder(SearcherUserProfileActivity.this)
						.setMessage(text)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
			break;
		// Report needs only the username from the intent, not the loaded profile.
		case R.id.btn_lahei:
			if (username_url != null) {
				// The theme is switched before the sheet is built so the sheet picks up its
				// iOS-style look.
				setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet
						.createBuilder(this, getSupportFragmentManager())
						.setCancelButtonTitle("取消")
						.setOtherButtonTitles("酒托饭托", "色情信息", "个人资料不当", "盗用他人资料",
								"婚恋信息不实")
						.setCancelableOnTouchOutside(true)
						.setListener(new ActionSheet.ActionSheetListener() {

							@Override
							public void onOtherButtonClick(
									ActionSheet actionSheet, int index) {
								String desc = null;
								// The sheet index follows the order of the button titles, and the
								// same label is sent as the report's desc parameter. Cancel and an
								// outside touch send nothing.
								switch (index) {
								case 0:
									desc = "酒托饭托";
									new ReportAsync().execute(desc);
									break;
								case 1:
									desc = "色情信息";
									new ReportAsync().execute(desc);
									break;
								case 2:
									desc = "个人资料不当";
									new ReportAsync().execute(desc);
									break;
								case 3:
									desc = "盗用他人资料";
									new ReportAsync().execute(desc);
									break;
								case 4:
									desc = "婚恋信息不实";
									new ReportAsync().execute(desc);
									break;
								}
							}

							@Override
							public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {
							}
						}).show();
			}
			break;
		case R.id.yuehui_view:
			if (user != null && user.username != null) {
				// Opens the target's dates listing, passing the username.
				Intent yuehuiIntent = new Intent(SearcherUserProfileActivity.this, LookYueHuiActivity.class);
				yuehuiIntent.putExtra("username", user.username);
				startActivity(yuehuiIntent);
			}
			break;
		case R.id.singlerec:
			if (user != null && user.username != null) {
				// The guard checks username, but this screen is passed the profile's id.
				Intent insing = new Intent(SearcherUserProfileActivity.this, SingledetailActivity.class);
				insing.putExtra("id", user.id);
				startActivity(insing);
			}
			break;
			
		case R.id.pm_btn: // 发消息
			// Opens the chat screen directly inside the generic fragment host, with no purchase
			// check on this path.
			if (user != null && user.username != null) {
				Intent intent1 = new Intent();
				intent1.putExtra("username", user.username);
				MyFragmentActivity.start(SearcherUserProfileActivity.this, ChatFragment.class, intent1);
			}
			
			break;
		case R.id.addfollow_btn: // 关注或取消关注
			if (user != null) {
				// Chooses the add or delete request from is_fans at click time. The flag flips
				// only when GuanZhuAsync reports success, so the next tap sends the opposite
				// request.
				if ("0".equals(user.is_fans)) {
					String guanzhu_url = "http://app.example:6060/app/localuser/site/api.php?m=user&a=addInterest"
							+ "&tgt_username=" + user.username;
					new GuanZhuAsync().execute(guanzhu_url);
				} else {
					String guanzhu_url = "http://app.example:6060/app/localuser/site/api.php?m=user&a=delInterest"
							+ "&tgt_username=" + user.username;
					new GuanZhuAsync().execute(guanzhu_url);
				}
			}
			break;
		case R.id.red_btn: // 送红豆
			if (user != null && user.username != null) {
				Intent red_intent = new Intent(SearcherUserProfileActivity.this, RedFemale.class);
				// Passes the first photo path of the logged-in user and of the target when each
				// has one. MainActivity.loginUser must already be set.
				if (MainActivity.loginUser.pics.size() > 0) {
					red_intent.putExtra("login_url", MainActivity.loginUser.pics
							.get(0).get("pic"));
				}
				if (user.pics.size() > 0) {
					red_intent.putExtra("tgt_url", user.pics.get(0).get("pic"));
				}
				red_intent.putExtra("tgt_username", user.username);
				startActivity(red_intent);
			}
			break;

		}

	}
	/**
	 * Opens the photo pager on the full pic list at the tapped slot. The slot number, from 0 to 7,
	 * is not checked against the list size.
	 */
	private void intoViewPage(int num) {
		if (user == null) {// the profile has not loaded
			return;
		}
		Intent intent = new Intent(SearcherUserProfileActivity.this,
				ViewPagerActivity.class);
		intent.putExtra("pics", user.pics);
		intent.putExtra("num", num);
		startActivity(intent);

	}

	/**
	 * Turns a numeric code string into a valid array index, or -1. With a 3-element array, 2
	 * returns 2, while 3, -1, a null value or abc all return -1, because parseInt throws
	 * NumberFormatException on null or non-numeric text.
	 */
	private static int optionIndex(Object[] options, String value) {
		try {
			int i = Integer.parseInt(value);
			return (i >= 0 && i < options.length) ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Makes the view a square whose side is the given length in pixels.
	 */
	private void setParams(ImageView v, int screenWidth) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		params.height = screenWidth;
		params.width = screenWidth;
		v.setLayoutParams(params);

	}

	
	/**
	 * 异步加载用户信息
	 * 
	 */
	private class UserProfile extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Starts as ERROR, so any failure path returns it unchanged.
			Integer result = ERROR;
			try {
				message = UrlInfo.getStringByUrl(url);
				// Only one leading character is dropped when the body does not start with a brace.
				// An empty body makes charAt throw StringIndexOutOfBoundsException, which is
				// caught below as ERROR.
				if ('{' != message.charAt(0)) {
					message = message.substring(1);
				}
				try {
					// user is assigned only when parsing succeeds, so it stays null after a failed
					// load.
					user = ManageInfo.jsonUserInfo(message);
					result = SUCCESS;
				} catch (JSONException e) {
					result = ERROR;
				}
			} catch (ClientProtocolException e) {
				result = ERROR;
			} catch (IOException | StringIndexOutOfBoundsException e) {
				result = ERROR;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On failure a network-error toast is shown and user stays null, so the click handlers
			// stay inert.
			if (result == ERROR) {
				Toast.makeText(SearcherUserProfileActivity.this, "网络异常", Toast.LENGTH_LONG).show();
			} else {
				initUserProfile();
			}
			new DialogLoding().dissmissDialog();
		}

	}

	/**
	 * 使用异步加载关注
	 * 
	 */
	private class GuanZhuAsync extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 unless the server's JSON result field equals 1. Every caught exception falls
			// through with 0.
			Integer result = 0;
			try {
				String message = UrlInfo.getStringByUrl(params[0]);
				if ('{' != message.charAt(0)) {
					message = message.substring(1);
				}
				try {
					JSONObject obj = new JSONObject(message);
					if (1 == obj.getInt("result")) {
						// 请求结果成功
						result = 1;
					}
				} catch (JSONException e) {
				}
			} catch (ClientProtocolException e) {
			} catch (IOException | StringIndexOutOfBoundsException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On success, the local is_fans flag and the label are flipped to match the server. On
			// failure nothing changes, and the toast names the action that was attempted.
			if (1 == result) {
				// 成功
				if ("0".equals(user.is_fans)) {
					user.is_fans = "1";
					Toast toast = Toast.makeText(getApplicationContext(),
							"关注成功", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					follow.setText("取消关注");
				} else {
					user.is_fans = "0";
					Toast toast = Toast.makeText(getApplicationContext(),
							"取消关注成功", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					follow.setText("关注");
				}
			} else {
				// 失败
				if ("0".equals(user.is_fans)) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"关注失败", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"取消关注失败", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}

	}

	private class LookUserAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				UrlInfo.getStringByUrl("http://app.example:6060/app/localuser/site/api.php?m=user&a=addViewedUser"
								+ "&tgt_username=" + username_url);

			} catch (Exception e) {
			}
			return null;
		}

	}

	/**
	 * 举报异步事件
	 * 
	 */
	private class ReportAsync extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = 0;
			try {
				String message = UrlInfo
						.getStringByUrl("http://app.example:6060/app/localuser/site/api.php?m=user&a=report"
								+ "&tgt_username=" + username_url + "&desc="
								+ params[0]);
				// Unlike the other tasks, this one trims whitespace before checking the first
				// character.
				message = message.trim();
				if ('{' != message.charAt(0)) {
					message = message.substring(1);
				}
				JSONObject obj = new JSONObject(message);
				// Only a JSON result field of 1 counts as a successful report. Any exception,
				// including a JSON or parse error, gives 0.
				if (1 == obj.getInt("result")) {
					result = 1;
				}
			} catch (Exception e) {
				result = 0;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (1 == result) {
				Toast.makeText(SearcherUserProfileActivity.this, "举报成功,感谢您对爱我吧的支持!",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SearcherUserProfileActivity.this, "举报失败",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class IsChatAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			try {
				String message = UrlInfo
						.getStringByUrl("http://app.example:6060/app/localuser/site/api.php?m=user&a=isChatBuyed"
								+ "&tgt_username=" + username_url);
				if ('{' != message.charAt(0)) {
					message = message.substring(1);
				}
				JSONObject obj = new JSONObject(message);
				if (1 == obj.getInt("result")) {
					if ("1".equals(obj.getString("buyed"))) {
						result = 1;
					} else {
						result = 0;
					}
				}

			} catch (Exception e) {
				result = 0;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A paid chat opens at once. Otherwise the user is asked to confirm spending one
			// point.
			if (1 == result) {
				Intent intent = new Intent();
				intent.putExtra("username", user.username);
				MyFragmentActivity.start(SearcherUserProfileActivity.this, ChatFragment.class, intent);
			} else {
				new AlertDialog.Builder(SearcherUserProfileActivity.this)
						.setMessage("你需要支付一颗红豆才能与此用户聊天?")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Checks the cached point balance before buying. A balance
										// of 0 or less only shows the recharge toast, and no
										// request is sent.
										int num = Integer
												.parseInt(MainActivity.loginUser.points);
										if (num > 0) {
											new BuyChatAsync().execute();
										} else {
											Toast.makeText(
													SearcherUserProfileActivity.this,
													"余额不足请充值", Toast.LENGTH_SHORT)
													.show();
										}
										dialog.dismiss();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}

		}

	}

	private class BuyChatAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = 0;
			try {
				String message = UrlInfo
						.getStringByUrl("http://app.example:6060/app/localuser/site/api.php?m=user&a=buyChat"
								+ "&tgt_username=" + username_url);
				if ('{' != message.charAt(0)) {
					message = message.substring(1);
				}
				JSONObject obj = new JSONObject(message);
				if (1 == obj.getInt("result")) {
					result = 1;
				}

			} catch (Exception e) {
				result = 0;
			}
			return result;

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (1 == result) {
				// Mirrors the server's charge in the cached balance, so 5 becomes 4, before
				// opening the chat.
				MainActivity.loginUser.points = (Integer.parseInt(MainActivity.loginUser.points) - 1)
						+ "";
				Intent intent = new Intent();
				intent.putExtra("username", user.username);
				MyFragmentActivity.start(SearcherUserProfileActivity.this, ChatFragment.class, intent);
			} else {
				// Every failure, whether network, parsing or refusal, is reported with the same
				// insufficient-balance message.
				Toast.makeText(SearcherUserProfileActivity.this, "余额不足请充值",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

}
