/*
 * Shows the real-name, video and phone verification states of MainActivity.loginUser. They are
 * read in onResume, so the labels are refreshed each time the screen returns to the front.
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

/**
 * 身份认证: the real-name, video and phone states; the video row leads to ShipinAuthActivity.
 */
public class MyShenfenAuthActivity extends Activity {

	private TextView tv_realname_auth, tv_video_auth, tv_phone_auth;
	private RelativeLayout rl_video_auth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shenfenauth);
		tv_realname_auth = (TextView) findViewById(R.id.social_view_txt_0);
		tv_video_auth = (TextView) findViewById(R.id.social_view_txt_12);
		tv_phone_auth = (TextView) findViewById(R.id.social_view_txt_3);
		rl_video_auth = (RelativeLayout) findViewById(R.id.social_view_12);
	}

	@Override
	protected void onResume() {
		super.onResume();
		show(tv_realname_auth, MainActivity.loginUser.realname_auth);
		// The video row is clickable only while show returns false, so a done or pending video
		// check cannot be started again from here.
		rl_video_auth.setClickable(!show(tv_video_auth, MainActivity.loginUser.video_auth));
		show(tv_phone_auth, MainActivity.loginUser.phone_bind);
	}

	/** "2" 已认证, "1" 待审核, else 未认证; true when done or pending. */
	private boolean show(TextView tv, String auth) {
		// null and unknown codes both land here and keep the layout's text colour.
		if (!"2".equals(auth) && !"1".equals(auth)) {
			tv.setText("未认证");
			return false;
		}
		tv.setTextColor(getResources().getColor(com.xunyuan.lib.R.color.red));
		tv.setText("2".equals(auth) ? "已认证" : "待审核");
		return true;
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.social_view_12:
			startActivity(new Intent(this, ShipinAuthActivity.class));
			break;
		default:
			break;
		}
	}
}
