/*
 * Chooses how to sign in at launch: first the saved phone and password, then a saved QQ token,
 * then a saved Weibo token, and otherwise it shows the login form. Every path goes through login,
 * which stores the kind and the token in fields that LoginAsync reads on its worker thread. A
 * reply with result 1 starts the chat login on a plain thread and opens MainActivity with the
 * reply text. When the activity was started for a result, ChatLoginAsync instead waits for any
 * chat login already running, retries if needed and answers RESULT_OK or RESULT_CANCELED.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.UrlInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 启动页: logs in with the saved account, else with the form or a QQ / Weibo sign-in, opens MainActivity
 * and logs the chat in. Started for a result (MessageFragment), it only logs the chat in and answers.
 */
public class LoadingActivity extends Activity implements PlatformActionListener {

	private View ll_login;
	private EditText et_phone, et_password;
	/**
	 * Set only by login; LoginAsync picks the request fields from it, so it must be assigned
	 * before execute.
	 */
	private int type = 2;// 0 QQ, 1 微博, 2 手机号
	private String phone = "";
	private String password = "";
	private String token = "";
	private String chatUser, chatPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);
		ll_login = findViewById(R.id.ll_login);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		// getCallingActivity is non-null only under startActivityForResult; then saved credentials
		// and the form are never used.
		if (getCallingActivity() != null) {// 消息页: 只登录聊天
			new ChatLoginAsync().execute();
			return;
		}
		SharedPreferences sharedP = getSharedPreferences("LoginUserInfo", 0);
		phone = sharedP.getString("phone", "");
		password = sharedP.getString("password", "");
		String qq_token = sharedP.getString("qq_token", "");
		String weibo_token = sharedP.getString("weibo_token", "");
		if (!"".equals(phone) && !"".equals(password)) {
			login(2, "");
		} else if (!"".equals(qq_token)) {
			login(0, qq_token);
		} else if (!"".equals(weibo_token)) {
			login(1, weibo_token);
		} else {
			ll_login.setVisibility(View.VISIBLE);
		}
	}

	public void click(View v) {
		Platform plat = null;
		switch (v.getId()) {
		case R.id.btn_login:
			phone = et_phone.getText().toString().trim();
			password = et_password.getText().toString();
			if ("".equals(phone) || "".equals(password)) {
				Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
			} else {
				login(2, "");
			}
			return;
		case R.id.login_qq:
			plat = new QQ(this);
			break;
		case R.id.login_weibo:
			plat = new SinaWeibo(this);
			break;
		default:
			return;
		}
		// Only QQ or Weibo reach here, because every other id returns above, so plat is non-null;
		// the outcome comes back in onComplete, onError or onCancel.
		plat.setPlatformActionListener(this);
		plat.authorize();
	}

	private void login(int type, String token) {
		this.type = type;
		this.token = token;
		// Third-party logins send no password, so MainActivity receives an empty password extra
		// for them.
		if (type != 2) {
			password = "";
		}
		ll_login.setVisibility(View.GONE);
		new DialogLoding().showRoundProcessDialog(this);
		new LoginAsync().execute();
	}

	@Override
	public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
		// login changes views and starts an AsyncTask, so the platform callback is moved to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The platform's user id is sent as the qq_token or weibo_token value.
				login(platform instanceof QQ ? 0 : 1, platform.getDb().getUserId());
			}
		});
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LoadingActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCancel(Platform platform, int action) {
	}

	private class LoginAsync extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> pairList = new ArrayList<NameValuePair>();
			if (type == 0) {
				pairList.add(new BasicNameValuePair("qq_token", token));
			} else if (type == 1) {
				pairList.add(new BasicNameValuePair("weibo_token", token));
			} else {
				pairList.add(new BasicNameValuePair("login_name", phone));
				pairList.add(new BasicNameValuePair("login_password", UrlInfo.getMD5(password)));
			}
			try {
				String result = UrlInfo.getLoginStringByPost(
						"http://backend.example:6060/app/localuser/aiwoba/api.php?m=user&a=login", pairList).trim();
				// Only one leading character is dropped. A reply with more text before the brace
				// fails in JSONObject, and an empty reply throws in charAt; both end as a failed
				// login.
				if ('{' != result.charAt(0)) {
					result = result.substring(1);
				}
				JSONObject json = new JSONObject(result);
				// Any other result value, a parse error or a network error falls through to null,
				// which onPostExecute treats as failure and answers by showing the form again.
				if (1 == json.getInt("result")) {
					// 聊天用同一账号; 第三方登录时密码取自回复
					chatUser = json.getJSONObject("data").getString("username");
					chatPassword = json.getJSONObject("data").getString("real_password");
					return result;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			new DialogLoding().dissmissDialog();
			if (result == null) {
				Toast.makeText(LoadingActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				ll_login.setVisibility(View.VISIBLE);
				return;
			}
			// The chat login is not awaited: MainActivity opens at once, and a chat failure is
			// only printed.
			new Thread() {
				@Override
				public void run() {
					try {
						MyApp.login(chatUser, chatPassword);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
			intent.putExtra("UserInfo", result);
			intent.putExtra("password", password);
			startActivity(intent);
			finish();
		}
	}

	private class ChatLoginAsync extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// MyApp.mIsLoging is polled every 100 ms; an interrupt ends the wait early and
				// goes on to the check.
				while (MyApp.mIsLoging) {// 启动时的登录还在进行
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
			}
			if (!MyApp.isLogin()) {
				MyApp.login();
			}
			return MyApp.isLogin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setResult(result ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}
}
