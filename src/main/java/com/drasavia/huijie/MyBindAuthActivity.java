/*
 * Lets the user bind an email, QQ or Weibo account to their profile. On each resume, the rows are
 * labelled from loginUser's bind flags. A QQ or Weibo click records type and starts ShareSDK
 * authorization. onComplete then posts a message with arg1 10, and handleMessage takes the
 * platform user id into token and starts BindAsync. BindAsync sends type, token and username to
 * the server. On success it sets the matching flag to "2", repaints the rows and calls
 * shareCommit. type and token are the only link between the click, the callback and the task, so
 * both must be set before BindAsync runs.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.UrlInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class MyBindAuthActivity extends Activity implements Handler.Callback, PlatformActionListener{

	private TextView tv_email,tv_qq,tv_weibo;
	
	private RelativeLayout rl_email,rl_qq,rl_weibo;
	
	private Platform plat;
	/**
	 * The platform user id from the finished authorization. It is set in handleMessage just before
	 * BindAsync starts and is sent as the token parameter.
	 */
	private String token = "";
	/**
	 * handleMessage dispatches on arg1, not on the message what, and acts only on the value 10
	 * that onComplete sets.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	/**
	 * -1 until a row is clicked, then 0 for QQ and 1 for Weibo. BindAsync treats any value other
	 * than 0 as Weibo.
	 */
	private int type = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is set up here, before any platform object is created in click, and stopped in
		// onDestroy.
		ShareSDK.initSDK(this);
		requestWindowFeature(getWindow().FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bindauth);
		init();
	}
	
	private void initData(){
		
		// A flag of exactly "2" marks the account as bound: the label reads "已绑定" (bound) in red
		// and the row is made non-clickable. Other values leave the layout's defaults.
		if("2".equals(MainActivity.loginUser.qq_bind)){
			tv_qq.setText("已绑定");
			rl_qq.setClickable(false);
			tv_qq.setTextColor(this.getResources().getColor(com.xunyuan.lib.R.color.red));
		}
		
		if("2".equals(MainActivity.loginUser.email_bind)){
			tv_email.setText("已绑定");
			rl_email.setClickable(false);
			tv_email.setTextColor(this.getResources().getColor(com.xunyuan.lib.R.color.red));
		}
		
		if("2".equals(MainActivity.loginUser.weibo_bind)){
			tv_weibo.setText("已绑定");
			rl_weibo.setClickable(false);
			tv_weibo.setTextColor(this.getResources().getColor(com.xunyuan.lib.R.color.red));
		}
	}
	
	private void init() {
		
		tv_email = (TextView) findViewById(R.id.social_view_txt_0);
		tv_qq = (TextView) findViewById(R.id.social_view_txt_12);
		tv_weibo = (TextView) findViewById(R.id.social_view_txt_3);
		
		rl_email = (RelativeLayout) findViewById(R.id.social_view_0);
		rl_qq = (RelativeLayout) findViewById(R.id.social_view_12);
		rl_weibo = (RelativeLayout) findViewById(R.id.social_view_3);
	}
	
	 @Override
	 protected void onResume() {
	     super.onResume();
	     // Runs on every resume, so a flag changed while another screen was in front is shown when
	     // the user returns.
	     initData();
	 }

	
	public void click(View view) {
		switch (view.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.social_view_0:
			Intent intent_email = new Intent(this,EmailActivity.class);
			startActivity(intent_email);
			break;
		case R.id.social_view_12:
			// type is set before authorize so the later BindAsync picks the QQ request; the Weibo
			// case sets 1 the same way.
			type = 0;
			plat = new QQ(this);
			plat.setPlatformActionListener(this);
			plat.authorize();
			break;
		case R.id.social_view_3:
			type = 1;
			plat = new SinaWeibo(this);
			plat.setPlatformActionListener(this);
			plat.authorize();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1) {
			// authorization finished, bind the account
			case 10: {
				new DialogLoding().showRoundProcessDialog(this);
				// This is the plat field that onComplete placed in msg.obj; its stored user id
				// becomes the token to bind.
				Platform plat = (Platform) msg.obj;
				token = plat.getDb().getUserId();
				
				new BindAsync().execute();
			}
			break;
			default:
			break;
		}
		return false;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == 8) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
      }
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// Forwards the result to the UI through UIHandler with arg1 10, so the dialog and the task
		// start from handleMessage. It passes the plat field, not the platform argument.
		Message msg = new Message();
		msg.arg1 = 10;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == 8) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		t.printStackTrace();
	}
	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}
	
	private class BindAsync extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {

            try {
					String result = "";
					// The two branches differ only in the type parameter ("qq" or "weibo"). Both
					// drop one leading character when the reply does not start with '{'.
					if(type == 0){
						String url = "http://dating.example:6060/app/localuser/site/api.php?m=user&a=addBind"+"&type=qq"+"&token="+token+"&account="+MainActivity.loginUser.username;
						result = UrlInfo.getStringByUrl(url);
						if(result.charAt(0)!='{'){
			                 result = result.substring(1);
			             }
					}else{
						String url = "http://dating.example:6060/app/localuser/site/api.php?m=user&a=addBind"+"&type=weibo"+"&token="+token+"&account="+MainActivity.loginUser.username;
						result = UrlInfo.getStringByUrl(url);
						if(result.charAt(0)!='{'){
			                 result = result.substring(1);
			             }
					}
					
					
					JSONObject json = new JSONObject(result);
					if(1==json.getInt("result")){//请求成功
						return 1;
					}else{
						return 0;
					}
					
			} catch (Exception e) {
			}
			// Reached after any exception, such as an empty reply or bad JSON, so every failure
			// reports 0.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The dialog is closed and a success or failure toast is shown for the platform in
			// type. Only on success is the matching flag set to "2", which lets initData repaint
			// that row as bound. shareCommit runs after either outcome.
			new DialogLoding().dissmissDialog();
			if (type == 0) {
				if (1 == result) {
					Toast.makeText(MyBindAuthActivity.this, "QQ绑定成功", Toast.LENGTH_SHORT).show();
					MainActivity.loginUser.qq_bind = "2";
				} else {
					Toast.makeText(MyBindAuthActivity.this, "QQ绑定失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (1 == result) {
					Toast.makeText(MyBindAuthActivity.this, "微博绑定成功", Toast.LENGTH_SHORT).show();
					MainActivity.loginUser.weibo_bind = "2";
				} else {
					Toast.makeText(MyBindAuthActivity.this, "微博绑定失败", Toast.LENGTH_SHORT).show();
				}
			}
			
			initData();
			MainActivity.loginUser.shareCommit();
		}

	}
	
	
}
