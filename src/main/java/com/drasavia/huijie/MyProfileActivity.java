/*
 * Shows the logged-in user's own profile, taking every value from the shared
 * MainActivity.loginUser. onCreate calls initView, which binds the views, wires the clicks and
 * sizes the eight photo thumbnails. onResume calls initData, which fills the photos and fields, so
 * the screen is refreshed each time it returns to the foreground. Numeric code fields are turned
 * into text by indexing arrays in CommonsFun. Clicks either close the screen, open the profile
 * editor, or open ViewPagerActivity at the tapped photo.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.CommonsFun;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;

public class MyProfileActivity extends Activity implements
		View.OnClickListener {

	private Button editprofiButton = null;
	/**
	 * Display width in pixels, read once in initView and used only to size the thumbnails.
	 */
	private int screenWidth = 0;

	private TextView addressTV, nameTV, idTV, birthdaytTV, descTV, ageTV,
			marriedTV;

	private TextView salaryTV, constellationTV, raceTV, graduated_fromTV,
			house_situationTV;

	private TextView heightTV, educationTV, careerTV, blood_typeTV,
			birthplaceTV, marriage_statusTV;

	private RelativeLayout rl_sex, rl_logo;

	private ImageView sexIV;
	private LinearLayout ll_photo;
	/**
	 * Eight thumbnail slots; slot i is bound to the img, img1 … img7 view ids, and onClick maps
	 * those same ids back to index i for the pager.
	 */
	private ImageView iv_photo[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		// Only binds views here; the data is filled in onResume, so changes made in
		// EditProfileActivity show up on return.
		initView();
	}

	private void initData() {

		// Hides every slot first, because initData runs on each resume and the number of photos
		// may have dropped since the last run.
		for (int i = 0; i < iv_photo.length; i++) {
			iv_photo[i].setVisibility(View.INVISIBLE);
		}

		int size = MainActivity.loginUser.pics.size();
		// Caps the count at the eight slots so that iv_photo[i] below stays in bounds.
		if (size > 8) {
			size = 8;
		}
		for (int i = 0; i < size; i++) {
			iv_photo[i].setVisibility(View.VISIBLE);
			// The fifth photo (index 4) and later ones sit in the second row, so that row is shown
			// only when there are more than four pictures.
			if (i > 3) {
				ll_photo.setVisibility(View.VISIBLE);
			}

			// Each pic entry's "pic" value is appended to the server base path, and the image
			// loads asynchronously with MainActivity's shared display options and listener.
			String picUrl = "http://api.example:6060/app/localuser/app/"
					+ MainActivity.loginUser.pics.get(i).get("pic");
			ImageLoader.getInstance().displayImage(picUrl, iv_photo[i],
					MainActivity.options, MainActivity.animateFirstListener);
		}

		// Requires birthday to have at least ten characters; "0000-00-00" marks an unset date, in
		// which case age and constellation keep their layout text.
		String birthday = MainActivity.loginUser.birthday.substring(0, 10);
		if (!("0000-00-00".equals(MainActivity.loginUser.birthday.substring(0,
				10)))) {
			try {
				int year = CommonsFun.getAgeByBirthday(birthday);
				String shengxiao = CommonsFun.getShengXiao(birthday);
				String xingzuo = CommonsFun.getXingZuo(birthday);
				ageTV.setText(year + "");
				// Shows the zodiac animal and the star sign joined by a slash; if CommonsFun
				// cannot parse the date, both fields are cleared instead.
				constellationTV.setText(shengxiao + "/" + xingzuo);
			} catch (ParseException e) {

				ageTV.setText("");
				constellationTV.setText("");

			}
		}

		// sex must be a numeric string: 1 selects the male background and icon, 2 the female ones,
		// and any other number leaves the layout defaults.
		int sexnum = Integer.parseInt(MainActivity.loginUser.sex);
		if (sexnum == 1) {
			rl_sex.setBackgroundResource(R.drawable.background_sex_year);
			sexIV.setImageDrawable(getResources()
					.getDrawable(R.drawable.male));
		} else if (sexnum == 2) {
			rl_sex.setBackgroundResource(R.drawable.background_sex_year_female);
			sexIV.setImageDrawable(getResources().getDrawable(
					R.drawable.female));
		}

		if ("".equals(MainActivity.loginUser.desc)) {
			descTV.setText("内心独白：未填写");
		} else {
			descTV.setText("内心独白：" + MainActivity.loginUser.desc);
		}
		idTV.setText(MainActivity.loginUser.username);

		if ("".equals(MainActivity.loginUser.nickname)) {
			nameTV.setText("未填写");
		} else {
			nameTV.setText(MainActivity.loginUser.nickname);
		}

		// The whole birthday string is shown, not just its first ten characters.
		if ("0000-00-00".equals(MainActivity.loginUser.birthday.substring(0, 10))) {
			birthdaytTV.setText("未填写");
		} else {
			birthdaytTV.setText(MainActivity.loginUser.birthday);
		}

		// A height of "0" means it was never entered.
		if ("0".equals(MainActivity.loginUser.height)) {
			heightTV.setText("未填写");
		} else {
			heightTV.setText(MainActivity.loginUser.height);
		}

		// The address is shown if any part is non-empty, and missing parts leave gaps between the
		// spaces; when all three are empty, the text is left unchanged.
		if (!("".equals(MainActivity.loginUser.province))
				|| !("".equals(MainActivity.loginUser.city))
				|| !("".equals(MainActivity.loginUser.district))) {
			addressTV
					.setText(MainActivity.loginUser.province
							+ " "
							+ MainActivity.loginUser.city
							+ " "
							+ MainActivity.loginUser.district);
		}

		// Career code "0" means unset; any other value indexes CommonsFun.career, and a parse or
		// index failure is swallowed, leaving the previous text.
		if ("0".equals(MainActivity.loginUser.career)) {
			careerTV.setText("未填写");
		} else {
			try {
				int career = Integer.parseInt(MainActivity.loginUser.career);
				careerTV.setText(CommonsFun.career[career]);
			} catch (Exception e) {

			}
		}

		if ("".equals(MainActivity.loginUser.race)) {
			raceTV.setText("未填写");
		} else {

			raceTV.setText(MainActivity.loginUser.race);
		}

		if ("".equals(MainActivity.loginUser.graduated_from)) {
			graduated_fromTV.setText("未填写");
		} else {

			graduated_fromTV.setText(MainActivity.loginUser.graduated_from);
		}

		// These code fields index CommonsFun arrays directly, so a non-numeric or out-of-range
		// value throws out of onResume.
		house_situationTV
				.setText(CommonsFun.house_situation[Integer
						.parseInt(MainActivity.loginUser.house_situation)]);

		marriedTV.setText(CommonsFun.married[Integer
				.parseInt(MainActivity.loginUser.married)]);

		educationTV.setText(CommonsFun.education[Integer
				.parseInt(MainActivity.loginUser.education)]);

		salaryTV.setText(CommonsFun.salary[Integer
				.parseInt(MainActivity.loginUser.salary)]);

		if ("".equals(MainActivity.loginUser.birthplace)) {
			birthplaceTV.setText("未填写");
		} else {

			birthplaceTV.setText(MainActivity.loginUser.birthplace);
		}

		blood_typeTV.setText(CommonsFun.blood_type[Integer
				.parseInt(MainActivity.loginUser.blood_type)]);

		marriage_statusTV.setText(CommonsFun.marriage_status[Integer
				.parseInt(MainActivity.loginUser.marriage_status)]);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_logo:
			// The top-left logo area acts as a back button.
			finish();
			break;

		case R.id.btn_get:
			startActivity(new Intent(this, EditProfileActivity.class));
			break;
		case R.id.img:
			// Each thumbnail opens the pager at its own slot index, which matches the photo's
			// position in loginUser.pics.
			intoViewPage(0);
			break;
		case R.id.img1:
			intoViewPage(1);
			break;
		case R.id.img2:
			intoViewPage(2);
			break;
		case R.id.img3:
			intoViewPage(3);
			break;
		case R.id.img4:
			intoViewPage(4);
			break;
		case R.id.img5:
			intoViewPage(5);
			break;
		case R.id.img6:
			intoViewPage(6);
			break;
		case R.id.img7:
			intoViewPage(7);
			break;

		default:
			break;
		}

	}

	private void initView() {
		rl_sex = (RelativeLayout) findViewById(R.id.sex_year);
		ll_photo = (LinearLayout) findViewById(R.id.photo_tr_1);

		iv_photo = new ImageView[8];

		iv_photo[0] = (ImageView) findViewById(R.id.img);
		iv_photo[1] = (ImageView) findViewById(R.id.img1);
		iv_photo[2] = (ImageView) findViewById(R.id.img2);
		iv_photo[3] = (ImageView) findViewById(R.id.img3);
		iv_photo[4] = (ImageView) findViewById(R.id.img4);
		iv_photo[5] = (ImageView) findViewById(R.id.img5);
		iv_photo[6] = (ImageView) findViewById(R.id.img6);
		iv_photo[7] = (ImageView) findViewById(R.id.img7);

		rl_logo = (RelativeLayout) findViewById(R.id.iv_logo);
		rl_logo.setOnClickListener(this);

		editprofiButton = (Button) findViewById(R.id.btn_get);
		editprofiButton.setOnClickListener(this);

		sexIV = (ImageView) findViewById(R.id.gendericon);
		ageTV = (TextView) findViewById(R.id.year_txt);
		idTV = (TextView) findViewById(R.id.id_txt);
		nameTV = (TextView) findViewById(R.id.nickname_txt);
		birthdaytTV = (TextView) findViewById(R.id.birthday_txt);
		heightTV = (TextView) findViewById(R.id.heightText);
		addressTV = (TextView) findViewById(R.id.cityText);
		constellationTV = (TextView) findViewById(R.id.constellation_txt);
		descTV = (TextView) findViewById(R.id.introduction_txt);
		careerTV = (TextView) findViewById(R.id.specialty);
		raceTV = (TextView) findViewById(R.id.nation);
		graduated_fromTV = (TextView) findViewById(R.id.school);
		house_situationTV = (TextView) findViewById(R.id.house);
		marriedTV = (TextView) findViewById(R.id.wedlock);
		educationTV = (TextView) findViewById(R.id.education);
		salaryTV = (TextView) findViewById(R.id.salary);
		birthplaceTV = (TextView) findViewById(R.id.native_province);
		blood_typeTV = (TextView) findViewById(R.id.blood);
		marriage_statusTV = (TextView) findViewById(R.id.maflagText);
		for (int i = 0; i < 8; i++) {
			iv_photo[i].setOnClickListener(this);
		}

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		// A single LayoutParams object, taken from the first thumbnail, is reused for all eight,
		// so they all end up the same size.
		FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) iv_photo[0]
				.getLayoutParams();

		float scale = getResources().getDisplayMetrics().density;

		// four thumbnails per row, height reduced by the margins
		for (int i = 0; i < iv_photo.length; i++) {
			// Four per row; for example, with width 1080 and density 3, the height is 270 -
			// (int)(12 + 2) = 256 and the width is 270.
			linearParams.height = (screenWidth / 4) - (int) (4.0f * scale + 2);
			linearParams.width = screenWidth / 4;
			iv_photo[i].setLayoutParams(linearParams);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads all fields on every resume, after initView has run in onCreate.
		initData();
	}

	private void intoViewPage(int num) {
		// Passes the full picture list with the start index under the keys "pics" and "num".
		Intent intent = new Intent(this, ViewPagerActivity.class);
		intent.putExtra("pics", MainActivity.loginUser.pics);
		intent.putExtra("num", num);
		startActivity(intent);
	}
}
