/*
 * Shows the login user's bean count and VIP state, and runs a purchase request for beans or a VIP
 * upgrade on a background task. A successful reply overwrites points, user type and expiry on the
 * login user, saves it and mirrors the points into MyApp.mUserInfo; either way the view is then
 * redrawn from the login user.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.hunjie.bean.Constant;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.UrlInfo;

import org.json.JSONObject;

/**
 * 红豆与会员: shows the bean balance and the VIP state; buying beans and upgrading are the backend's
 * purchases. MainActivity refreshes the "me" page on result 55.
 */
public class LevelActivity extends Activity {

	private TextView tv_bean_num, tv_vip_status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_level);
		tv_bean_num = (TextView) findViewById(R.id.bean_num);
		tv_vip_status = (TextView) findViewById(R.id.vip_status);
		// Set up front, so every way of leaving, back included, reports 55.
		setResult(55, new Intent());// 返回时「我」页面刷新红豆和会员状态
		initData();
	}

	private void initData() {
		tv_bean_num.setText(MainActivity.loginUser.points + "颗红豆");
		if ("1".equals(MainActivity.loginUser.user_type)) {
			tv_vip_status.setText("已开通，到期时间:" + MainActivity.loginUser.vip_expire_date);
		} else {
			tv_vip_status.setText("未开通");
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.btn_buy:
			new DialogLoding().showRoundProcessDialog(this);
			// Both buttons share one task; its single argument is the URL to call.
			new BuyAsync().execute(Constant.buyPoints);
			break;
		case R.id.btn_vip:
			new DialogLoding().showRoundProcessDialog(this);
			new BuyAsync().execute(Constant.upgradeVip);
			break;
		default:
			break;
		}
	}

	private class BuyAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				String result = UrlInfo.getStringByUrl(params[0]).trim();
				if ('{' != result.charAt(0)) {
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				// A result other than 1 returns the server's own message text for the toast.
				if (1 != json.getInt("result")) {
					return json.getString("result_text");
				}
				JSONObject data = json.getJSONObject("data");
				MainActivity.loginUser.setPoints(data.getString("points"));
				MainActivity.loginUser.setUser_type(data.getString("user_type"));
				MainActivity.loginUser.setVip_expire_date(data.getString("vip_expire_date"));
				MainActivity.loginUser.shareCommit();
				if (MyApp.mUserInfo != null) {
					// Points are also kept as an int on the chat-side user, but only when that
					// user exists.
					MyApp.mUserInfo.mPoints = data.getInt("points");
				}
				return "购买成功";
			} catch (Exception e) {
				// Any network or parse error, including an empty reply at charAt(0), ends in this
				// toast text.
				return "网络异常";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			new DialogLoding().dissmissDialog();
			Toast.makeText(LevelActivity.this, result, Toast.LENGTH_SHORT).show();
			// Re-reads the login user, so the screen shows the new balance after success and the
			// unchanged one after failure.
			initData();
		}
	}
}
