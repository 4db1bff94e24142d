/*
 * Checks the entered address only for an "@", then calls the bind endpoint on a background task.
 * On result 1 the address is stored on the login user with email_auth "2" and saved, and the
 * screen closes; any other outcome shows a failure toast.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.UrlInfo;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 绑定邮箱: binds the address the user enters through the backend's addBind.
 */
public class EmailActivity extends Activity {

	private EditText et_email;
	/**
	 * Set on the UI thread before the task starts, then read by both the request and
	 * onPostExecute.
	 */
	private String email = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_email);
		et_email = (EditText) findViewById(R.id.et_email);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.btn_bind:
			email = et_email.getText().toString().trim();
			if (!email.contains("@")) {
				Toast.makeText(this, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
			} else {
				new DialogLoding().showRoundProcessDialog(this);
				new BindAsync().execute();
			}
			break;
		default:
			break;
		}
	}

	private class BindAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The address is URL-encoded so characters such as "+" survive in the query.
				String result = UrlInfo.getStringByUrl("http://dating.example:6060/app/localuser/site/api.php?m=user&a=addBind"
						+ "&type=email&account=" + URLEncoder.encode(email, "UTF-8"));
				// Strips one leading character when the reply does not open with a brace; an empty
				// reply throws and counts as failure.
				if (result.charAt(0) != '{') {
					result = result.substring(1);
				}
				return new JSONObject(result).getInt("result");
			} catch (Exception e) {
				// Returning 0 routes every error to the failure toast.
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			new DialogLoding().dissmissDialog();
			if (1 == result) {
				Toast.makeText(EmailActivity.this, "邮箱绑定成功", Toast.LENGTH_SHORT).show();
				MainActivity.loginUser.setEmail(email);
				MainActivity.loginUser.setEmail_auth("2");
				MainActivity.loginUser.shareCommit();
				finish();
			} else {
				Toast.makeText(EmailActivity.this, "邮箱绑定失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
