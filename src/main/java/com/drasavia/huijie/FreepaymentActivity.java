/*
 * Shows whether the profile and authentication bean rewards were claimed, and opens the screen
 * that earns each one.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drasavia.aiwoba.R;

/**
 * 免费领红豆: the beans for completing the profile and for the authentications, and the screens that earn them.
 */
public class FreepaymentActivity extends Activity {

	private TextView tv_complete, tv_auth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_freepayment);
		tv_complete = (TextView) findViewById(R.id.tv_complete);
		tv_auth = (TextView) findViewById(R.id.tv_auth);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume, so the state is current after returning from those screens.
		tv_complete.setText(state(MainActivity.loginUser.complete_points));
		tv_auth.setText(state(MainActivity.loginUser.auth_points));
	}

	private String state(String points) {
		// "0" means unclaimed; "20" shows 已领取20颗红豆.
		return "0".equals(points) ? "未领取" : "已领取" + points + "颗红豆";
	}

	public void click(View v) {
		Class<?> cls;
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			// Return, not break: the back button starts no activity.
			return;
		case R.id.rl_complete:
			cls = EditProfileActivity.class;
			break;
		case R.id.auth01:
			cls = MyShenfenAuthActivity.class;
			break;
		case R.id.auth02:
			cls = MyCaichanAuthActivity.class;
			break;
		case R.id.auth03:
			cls = MyBindAuthActivity.class;
			break;
		default:
			return;
		}
		// All four rows end here with a plain Intent to their screen.
		startActivity(new Intent(this, cls));
	}
}
