/*
 * Shows four editable contact fields filled from the starting intent's extras. On save it returns
 * their trimmed texts under the same extra keys with result code 102, and the logo closes the
 * screen without setting a result.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.drasavia.aiwoba.R;

/**
 * 联系方式: edits the phone, QQ, Weibo and WeChat of a recommendation and hands them back with result 102.
 */
public class LianXiActivity extends Activity {

	/**
	 * KEYS and the id array in onCreate share one order, so index i ties a key to its field both
	 * when filling and when returning.
	 */
	private static final String[] KEYS = { "phone", "qq", "weibo", "weixin" };
	private EditText[] et = new EditText[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lianxi);
		int[] ids = { R.id.et_phone, R.id.et_qq, R.id.et_weibo, R.id.et_weixin };
		for (int i = 0; i < 4; i++) {
			et[i] = (EditText) findViewById(ids[i]);
			et[i].setText(getIntent().getStringExtra(KEYS[i]));
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.btn_save:
			Intent intent = new Intent();
			for (int i = 0; i < 4; i++) {
				intent.putExtra(KEYS[i], et[i].getText().toString().trim());
			}
			// Callers must test for 102, not RESULT_OK, to read the extras; every key is always
			// present, possibly as an empty string.
			setResult(102, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
