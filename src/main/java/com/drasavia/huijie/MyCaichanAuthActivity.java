/*
 * Shows the logged-in user's house and car verification status on two rows and opens the photo
 * upload screen for the chosen asset. onCreate binds the views once, and onResume rereads the
 * status from MainActivity.loginUser each time the screen returns to the foreground. click routes
 * taps by view id: back closes the screen, and each row starts AuthPhotoActivity with a type
 * extra.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.aiwoba.R;

public class MyCaichanAuthActivity extends Activity {

	private TextView tv_house_auth, tv_car_auth;
	private RelativeLayout rl_house_auth, rl_car_auth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_caichanauth);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here rather than in onCreate means that returning from AuthPhotoActivity
		// shows whatever status loginUser holds by then.
		initData();
	}

	/**
	 * Status "2" shows 已认证 and "1" shows 待审核; both turn the text red and make the row unclickable.
	 * Any other value, including null, shows 未认证, because the literal is on the left of equals.
	 */
	private void initData() {
		// 房产
		if ("2".equals(MainActivity.loginUser.house_auth)) {
			tv_house_auth.setTextColor(getResources().getColor(
					com.xunyuan.lib.R.color.red));
			rl_house_auth.setClickable(false);
			tv_house_auth.setText("已认证");
		} else if ("1".equals(MainActivity.loginUser.house_auth)) {
			tv_house_auth.setTextColor(getResources().getColor(
					com.xunyuan.lib.R.color.red));
			rl_house_auth.setClickable(false);
			tv_house_auth.setText("待审核");
		} else {
			tv_house_auth.setClickable(true);
			tv_house_auth.setText("未认证");
		}
		// 车产
		if ("2".equals(MainActivity.loginUser.car_auth)) {
			tv_car_auth.setTextColor(getResources().getColor(
					com.xunyuan.lib.R.color.red));
			rl_car_auth.setClickable(false);
			tv_car_auth.setText("已认证");
		} else if ("1".equals(MainActivity.loginUser.car_auth)) {
			tv_car_auth.setTextColor(getResources().getColor(
					com.xunyuan.lib.R.color.red));
			rl_car_auth.setClickable(false);
			tv_car_auth.setText("待审核");
		} else {
			tv_car_auth.setClickable(true);
			tv_car_auth.setText("未认证");
		}

	}

	private void initView() {
		tv_house_auth = (TextView) findViewById(R.id.social_view_txt_0);
		tv_car_auth = (TextView) findViewById(R.id.social_view_txt_12);
		rl_house_auth = (RelativeLayout) findViewById(R.id.social_view_0);
		rl_car_auth = (RelativeLayout) findViewById(R.id.social_view_12);
	}

	/**
	 * The "type" extra is 1 for the house row and 2 for the car row.
	 */
	public void click(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		// 房产
		case R.id.social_view_0:
			it = new Intent(this, AuthPhotoActivity.class);
			// 1房产2车产
			it.putExtra("type", 1);
			startActivity(it);
			break;
		// 车产
		case R.id.social_view_12:
			it = new Intent(this, AuthPhotoActivity.class);
			// 1房产2车产
			it.putExtra("type", 2);
			startActivity(it);
			break;
		}

	}

}
