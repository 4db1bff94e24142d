/*
 * Shows which contact channels another user has, read from the four string extras phone, weibo, qq
 * and weixin. initView binds the rows and text views, then initData decides what to show. When the
 * logged-in user's user_type is "1", each channel whose value is not "" has its row made visible
 * and its value filled in. For other users, those rows are only made visible and the values are
 * not written.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasavia.aiwoba.R;

public class LookUserLianxiActivity extends Activity {
	
	private RelativeLayout rl_phone;
	private RelativeLayout rl_weibo;
	private RelativeLayout rl_weixin;
	private RelativeLayout rl_qq;
	
	private TextView tv_phone;
	private TextView tv_weixin;
	private TextView tv_weibo;
	private TextView tv_qq;
	
	
	
	
	private String phone;
	private String weibo;
	private String qq;
	private String weixin;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookuserlianxi);
		
		initView();
		
		initData();
	}

	private void initData() {
		Intent intent=getIntent();
		phone=intent.getStringExtra("phone");
		weibo=intent.getStringExtra("weibo");
		qq=intent.getStringExtra("qq");
		weixin=intent.getStringExtra("weixin");
		
		
		// MainActivity.loginUser must already be loaded, or this line throws.
		if("1".equals(MainActivity.loginUser.user_type)){
			// A missing extra arrives as null, which is not equal to "", so that row is still made
			// visible.
			if(!"".equals(phone)){
				rl_phone.setVisibility(View.VISIBLE);
				tv_phone.setText(phone);
			}
			if(!"".equals(qq)){
				rl_qq.setVisibility(View.VISIBLE);
				tv_qq.setText(qq);
			}
			if(!"".equals(weibo)){
				rl_weibo.setVisibility(View.VISIBLE);
				tv_weibo.setText(weibo);
			}
			if(!"".equals(weixin)){
				rl_weixin.setVisibility(View.VISIBLE);
				tv_weixin.setText(weixin);
			}
		}else{
			if(!"".equals(phone)){
				rl_phone.setVisibility(View.VISIBLE);
			}
			if(!"".equals(qq)){
				rl_qq.setVisibility(View.VISIBLE);
			}
			if(!"".equals(weibo)){
				rl_weibo.setVisibility(View.VISIBLE);
			}
			if(!"".equals(weixin)){
				rl_weixin.setVisibility(View.VISIBLE);
			}
		}
		
		
	}

	private void initView() {
		rl_phone=(RelativeLayout) findViewById(R.id.rl_phone);
		rl_weibo=(RelativeLayout) findViewById(R.id.rl_weibo);
		rl_weixin=(RelativeLayout) findViewById(R.id.rl_weixin);
		rl_qq=(RelativeLayout) findViewById(R.id.rl_qq);
		tv_phone=(TextView) findViewById(cn.smssdk.R.id.tv_phone);
		tv_weixin=(TextView) findViewById(R.id.tv_weixin);
		tv_weibo=(TextView) findViewById(R.id.tv_weibo);
		tv_qq=(TextView) findViewById(R.id.tv_qq);
		
		
		
	}
	
	
	
	/**
	 * Click handler matched by view id; only iv_logo acts, and it finishes the activity.
	 */
	public void click(View v){
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;

		default:
			break;
		}
		
		
	}	

}
