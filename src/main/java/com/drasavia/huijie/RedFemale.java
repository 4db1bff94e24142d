/*
 * Shows two profile images side by side and lets the user buy a paid matchmaking service for a
 * target user, opening a chat once it is bought. onCreate calls initView to find the image views,
 * then initData reads image paths and the target username from the intent, loads the images and
 * starts IsBuyRedAsync to ask the server whether the service is already bought. The click handler
 * and both background tasks share isBuy: a bought state opens the chat directly, otherwise the
 * user confirms a 20-point purchase through ApplyAsync or is sent to LevelActivity to top up.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.chat.ui.ChatFragment;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xunyuan.ui.activity.MyFragmentActivity;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RedFemale extends Activity {

	private Intent intent = null;

	private ImageView left_image = null;
	private ImageView right_image = null;

	private String left_url = null;
	private String right_url = null;
	private String tgt_username = null;

	/**
	 * 1 once the server reports the service bought, 0 otherwise; the apply button checks it to
	 * skip the purchase.
	 */
	private int isBuy = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_red);
		initView();
		initData();
	}

	private void initData() {

		// The loading dialog opened here is meant to close in IsBuyRedAsync.onPostExecute once the
		// server answers.
		new DialogLoding().showRoundProcessDialog(this);// 开启对话框
		intent = getIntent();

		right_url = intent.getStringExtra("tgt_url");
		left_url = intent.getStringExtra("login_url");
		tgt_username = intent.getStringExtra("tgt_username");

		// Both paths are relative and appended to the same server base path; a missing extra is
		// appended as the text "null".
		ImageLoader.getInstance().displayImage(
				"http://media.example:6060/app/localuser/site/" + left_url, left_image,
				MainActivity.options, MainActivity.animateFirstListener);
		ImageLoader.getInstance().displayImage(
				"http://media.example:6060/app/localuser/site/" + right_url, right_image,
				MainActivity.options, MainActivity.animateFirstListener);

		 // The username is URL-encoded so characters such as spaces or '&' cannot break the query
		 // string.
		 new IsBuyRedAsync().execute("http://media.example:6060/app/localuser/site/api.php?m=user&a=isMatchBuyed&tgt_username="
				 + encodeParam(tgt_username));
	}

	/**
	 * String.valueOf turns a null username into "null" before encoding; the catch returns an empty
	 * string only if UTF-8 encoding were unavailable.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Must run before initData, which hands these views to the image loader.
	 */
	private void initView() {
		left_image = (ImageView) findViewById(R.id.left_image);
		right_image = (ImageView) findViewById(R.id.right_image);
	}

	/**
	 * Handles the logo and the apply button by view id; any other id is ignored.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.apply_btn:
			// With isBuy 1 the chat opens at once; otherwise the points balance is parsed from its
			// string form, and 20 or more offers the purchase while 19 or less offers a top-up.
			if (1 == isBuy) {
				Intent intent = new Intent();
				intent.putExtra("username", "sample_user");
				MyFragmentActivity.start(this, ChatFragment.class, intent);
			} else {
				// 购买需要20颗红豆
				if (Integer.parseInt(MainActivity.loginUser.points) >= 20) {
					new AlertDialog.Builder(this)
							.setMessage("购买红娘服务需要支付20颗红豆,是否购买?")
							.setPositiveButton("前往购买",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											new ApplyAsync()
													.execute("http://media.example:6060/app/localuser/site/api.php?m=user&a=buyMatch&tgt_username="
															+ encodeParam(tgt_username));
											dialog.dismiss();
										}
									})
							.setNegativeButton("稍后购买",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();

										}
									}).show();
				} else {
					new AlertDialog.Builder(this)
							.setMessage("余额不足请充值")
							.setPositiveButton("前往充值",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											// Topping up also finishes this screen, so it must be
											// opened again afterwards.
											startActivity(new Intent(
													RedFemale.this,
													LevelActivity.class));
											dialog.dismiss();
											RedFemale.this.finish();
										}
									})
							.setNegativeButton("稍后充值",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();

										}
									}).show();
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 申请红娘
	 * 
	 */
	private class ApplyAsync extends AsyncTask<String, Void, Integer> {

		/**
		 * Returns 1 only when the response parses as JSON with result 1; a network error, an empty
		 * body or a parse error all end in 0.
		 */
		@Override
		protected Integer doInBackground(String... urls) {
			try {
				String s = UrlInfo.getStringByUrl(urls[0]);
				// When the first character is not '{', exactly one leading character is dropped
				// before parsing.
				if ('{' != s.charAt(0)) {
					s = s.substring(1);
				}
				JSONObject jo = new JSONObject(s);
				if (1 == jo.getInt("result")) {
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
			// A failed purchase gives no message and leaves isBuy unchanged.
			if (1 == result) {
				isBuy = 1;
				Toast.makeText(RedFemale.this, "红娘购买成功", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent();
				intent.putExtra("username", "sample_user");
				MyFragmentActivity.start(RedFemale.this, ChatFragment.class,
						intent);

			}
		}
	}

	/**
	 * 判断是否购买
	 * 
	 */
	private class IsBuyRedAsync extends AsyncTask<String, Void, Integer> {

		/**
		 * Works like ApplyAsync, but success also needs "buyed" to equal the string "1"; any other
		 * value or error yields 0.
		 */
		@Override
		protected Integer doInBackground(String... urls) {
			try {
				String s = UrlInfo.getStringByUrl(urls[0]);
				if ('{' != s.charAt(0)) {
					s = s.substring(1);
				}
				JSONObject jo = new JSONObject(s);
				if (1 == jo.getInt("result")) {
					if ("1".equals(jo.getString("buyed"))) {
						return 1;
					} else {
						return 0;
					}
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
			// The dismiss call comes before the branch, so it runs for both results; a bought
			// state then opens the chat straight away, without a tap.
			DialogLoding dialog = new DialogLoding();
			dialog.dissmissDialog();
			if (1 == result) {
				isBuy = 1;
				Intent intent = new Intent();
				intent.putExtra("username", "sample_user");
				MyFragmentActivity.start(RedFemale.this, ChatFragment.class,
						intent);
			} else {
				isBuy = 0;
			}
		}
	}
}
