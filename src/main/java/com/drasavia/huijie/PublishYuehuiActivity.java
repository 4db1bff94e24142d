/*
 * Lets the user publish a new date posting or edit their existing one, by picking one option in
 * each of four single-choice groups (purpose, activity, time, who pays) and typing an optional
 * description. initData pre-selects options from the shared YuehuiFragment.myYueHui, or from fixed
 * defaults when that is null, and onClick keeps each group's selection and its label field in
 * step. Publishing builds a GET query from those labels, and PublishYuehuiAsync sends it through
 * UrlInfo.getStringByUrl and reads the JSON "result". On success it writes the choices back into
 * YuehuiFragment.myYueHui, creating it from MainActivity.loginUser if needed, sets
 * YuehuiFragment.publishresult to 2 and closes the screen.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.bean.YueHuiUser;
import com.drasavia.hunjie.common.CommonsFun;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishYuehuiActivity extends Activity implements View.OnClickListener {

	/**
	 * The publish button and the back area (rl_iv_image) share this activity's single onClick
	 * handler with the option views.
	 */
	private Button btn_publish;
	private RelativeLayout rl_iv_image = null;
	/**
	 * Option views in four groups: zhenhun/jiaoyou/all for purpose, tiyu through qita for
	 * activity, suishi/xiaban/zhoumo for time, and aa/nansheng/nvsheng for payment; onClick keeps
	 * one view selected per group.
	 */
	private TextView zhenhun, jiaoyou, all, tiyu, sanbu, lvyou, changge,
			cafei, jiucan, dianying, qita, suishi, xiaban, zhoumo, aa, nansheng,
			nvsheng;

	/**
	 * Free-text description; it is sent, encoded, as the desc parameter only when it is not empty.
	 */
	private EditText desc;
	// 约会目的
	private String mudi = null;
	// 约会内容
	private String neirong = null;
	// 约会时间
	private String shijian = null;
	// 约会付款
	private String fukuan = null;

	// 发布的约会内容
	private String publishyuehui = null;

	/**
	 * initView must run first, because initData and initListener dereference the view fields it
	 * assigns and would throw NullPointerException before it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_publishyuen);
		initView();
		initData();
		initListener();
	}

	// 初始化选中项：已有约会时按约会数据，否则用默认项
	private void initData() {
		// A non-null shared posting means the user is editing, so every group is restored from its
		// stored values instead of the defaults.
		if (YuehuiFragment.myYueHui != null) {// 用户更新约会

			// 用户描述
			if (!"".equals(YuehuiFragment.myYueHui.desc)) {
				// An empty stored description leaves the field blank rather than setting it to an
				// empty string.
				desc.setText(YuehuiFragment.myYueHui.desc);
			}
			// 约会目的
			if ("0".equals(YuehuiFragment.myYueHui.purpose)) {
				// Purpose, time and who_pay are stored as code strings, and any value other than
				// "0" or "1" falls through to the third option; for example a purpose of "1"
				// selects jiaoyou and sets mudi to that view's label.
				zhenhun.setSelected(true);
				mudi = zhenhun.getText().toString();
			} else if ("1".equals(YuehuiFragment.myYueHui.purpose)) {
				jiaoyou.setSelected(true);
				mudi = jiaoyou.getText().toString();
			} else {
				all.setSelected(true);
				mudi = all.getText().toString();
			}
			// 约会内容
			if ("体育活动".equals(YuehuiFragment.myYueHui.way)) {
				tiyu.setSelected(true);
				neirong = tiyu.getText().toString();
			} else if ("散步逛街".equals(YuehuiFragment.myYueHui.way)) {
				sanbu.setSelected(true);
				neirong = sanbu.getText().toString();
			} else if ("结伴旅游".equals(YuehuiFragment.myYueHui.way)) {
				lvyou.setSelected(true);
				neirong = lvyou.getText().toString();
			} else if ("去唱歌".equals(YuehuiFragment.myYueHui.way)) {
				changge.setSelected(true);
				neirong = changge.getText().toString();
			} else if ("咖啡".equals(YuehuiFragment.myYueHui.way)) {
				cafei.setSelected(true);
				neirong = cafei.getText().toString();

			} else if ("就餐".equals(YuehuiFragment.myYueHui.way)) {
				jiucan.setSelected(true);
				neirong = jiucan.getText().toString();

			} else if ("电影".equals(YuehuiFragment.myYueHui.way)) {
				dianying.setSelected(true);
				neirong = dianying.getText().toString();
			} else {
				qita.setSelected(true);
				neirong = qita.getText().toString();
			}
			// 约会时间
			if ("0".equals(YuehuiFragment.myYueHui.time)) {
				suishi.setSelected(true);
				shijian = suishi.getText().toString();
			} else if ("1".equals(YuehuiFragment.myYueHui.time)) {
				xiaban.setSelected(true);
				shijian = xiaban.getText().toString();
			} else {
				zhoumo.setSelected(true);
				shijian = zhoumo.getText().toString();
			}
			if ("0".equals(YuehuiFragment.myYueHui.who_pay)) {
				aa.setSelected(true);
				fukuan = aa.getText().toString();
			} else if ("1".equals(YuehuiFragment.myYueHui.who_pay)) {
				nansheng.setSelected(true);
				fukuan = nansheng.getText().toString();
			} else {
				nvsheng.setSelected(true);
				fukuan = nvsheng.getText().toString();
			}
		} else {
			// With no existing posting, the first option of each group is selected so all four
			// label fields are non-null before publishing.
			zhenhun.setSelected(true);
			mudi = zhenhun.getText().toString();
			tiyu.setSelected(true);
			neirong = tiyu.getText().toString();
			suishi.setSelected(true);
			shijian = suishi.getText().toString();
			aa.setSelected(true);
			fukuan = aa.getText().toString();
		}
	}

	/**
	 * The return path must be the view with id iv_logo, because onClick's back case tests for that
	 * id.
	 */
	private void initView() {
		rl_iv_image = (RelativeLayout) findViewById(R.id.iv_logo);
		desc = (EditText) findViewById(R.id.memo);
		btn_publish = (Button) findViewById(R.id.btn_publish);
		zhenhun = (TextView) this.findViewById(R.id.profile_view_0);
		jiaoyou = (TextView) this.findViewById(R.id.profile_view_1);
		all = (TextView) this.findViewById(R.id.profile_view_2);

		tiyu = (TextView) this.findViewById(R.id.profile_view_14);
		sanbu = (TextView) this.findViewById(R.id.profile_view_15);
		lvyou = (TextView) this.findViewById(R.id.profile_view_16);
		changge = (TextView) this.findViewById(R.id.profile_view_17);

		cafei = (TextView) this.findViewById(R.id.profile_view_3);
		jiucan = (TextView) this.findViewById(R.id.profile_view_4);
		dianying = (TextView) this.findViewById(R.id.profile_view_5);
		qita = (TextView) this.findViewById(R.id.profile_view_6);

		suishi = (TextView) this.findViewById(R.id.profile_view_7);
		xiaban = (TextView) this.findViewById(R.id.profile_view_8);
		zhoumo = (TextView) this.findViewById(R.id.profile_view_9);

		aa = (TextView) this.findViewById(R.id.profile_view_11);
		nansheng = (TextView) this.findViewById(R.id.profile_view_12);
		nvsheng = (TextView) this.findViewById(R.id.profile_view_13);

	};

	/**
	 * Each group case sets its chosen view selected and every other view in the group unselected,
	 * then stores the chosen view's label in the group's field; the publish case reads only those
	 * fields.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break; // 返回按钮
		case R.id.btn_publish: {// 发布约会
			String uri = null;
			// Both branches send the same four parameters; only the non-empty branch adds desc, so
			// an empty description is left out of the query.
			if ("".equals(desc.getText().toString())) {
				uri = "http://dates.service.example:6060/app/localuser/aiwoba/api.php?m=user&a=addDate&purpose="
						+ CommonsFun.getItem(mudi, CommonsFun.purpose)
						+ "&time="
						+ CommonsFun.getItem(shijian, CommonsFun.time)
						+ "&way="
						+ neirong
						+ "&who_pay="
						+ CommonsFun.getItem(fukuan, CommonsFun.who_pay);
			} else {
				String descText = desc.getText().toString();
				try {
					// Encoding keeps spaces, ampersands and other reserved characters in the
					// description from breaking the query string.
					descText = URLEncoder.encode(descText, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 总是可用，失败时保留原文
				}
				// Purpose, time and who_pay are turned into codes through CommonsFun.getItem with
				// their tables, while way carries the raw label, matching what initData later
				// compares against.
				uri = "http://dates.service.example:6060/app/localuser/aiwoba/api.php?m=user&a=addDate&purpose="
						+ CommonsFun.getItem(mudi, CommonsFun.purpose)
						+ "&time="
						+ CommonsFun.getItem(shijian, CommonsFun.time)
						+ "&way="
						+ neirong
						+ "&who_pay="
						+ CommonsFun.getItem(fukuan, CommonsFun.who_pay)
						+ "&desc=" + descText;
			}
			// The request runs off the main thread; the activity stays open until onPostExecute
			// learns the outcome.
			new PublishYuehuiAsync().execute(uri);
		}
			break;
		// 约会目的
		case R.id.profile_view_0:
			zhenhun.setSelected(true);
			jiaoyou.setSelected(false);
			all.setSelected(false);
			mudi = zhenhun.getText().toString();
			break;
		case R.id.profile_view_1:
			zhenhun.setSelected(false);
			jiaoyou.setSelected(true);
			all.setSelected(false);
			mudi = jiaoyou.getText().toString();
			break;
		case R.id.profile_view_2:
			zhenhun.setSelected(false);
			jiaoyou.setSelected(false);
			all.setSelected(true);
			mudi = all.getText().toString();
			break;
		// 约会内容
		case R.id.profile_view_14:// 运动

			tiyu.setSelected(true);
			sanbu.setSelected(false);
			lvyou.setSelected(false);
			changge.setSelected(false);
			cafei.setSelected(false);
			jiucan.setSelected(false);
			dianying.setSelected(false);
			qita.setSelected(false);
			// The activity cases all follow this pattern across eight views, so adding an option
			// means updating every case here, initView, initListener and initData together.
			neirong = tiyu.getText().toString();
			break;
		case R.id.profile_view_15:// 散步
			tiyu.setSelected(false);
			sanbu.setSelected(true);
			lvyou.setSelected(false);
			changge.setSelected(false);
			cafei.setSelected(false);
			jiucan.setSelected(false);
			dianying.setSelected(false);
			qita.setSelected(false);
			neirong = sanbu.getText().toString();
			break;
		case R.id.profile_view_16:// 结伴旅游
			tiyu.setSelected(false);
			sanbu.setSelected(false);
			lvyou.setSelected(true);
			changge.setSelected(false);
			cafei.setSelected(false);
			jiucan.setSelected(false);
			dianying.setSelected(false);
			qita.setSelected(false);
			neirong = lvyou.getText().toString();
			break;
		case R.id.profile_view_17:// 去唱歌
			tiyu.setSelected(false);
			sanbu.setSelected(false);
			lvyou.setSelected(false);
			changge.setSelected(true);
			cafei.setSelected(false);
			jiucan.setSelected(false);
			dianying.setSelected(false);
			qita.setSelected(false);
			neirong = changge.getText().toString();
			break;
		case R.id.profile_view_3:// 咖啡
			tiyu.setSelected(false);
			sanbu.setSelected(false);
			lvyou.setSelected(false);
			changge.setSelected(false);
			cafei.setSelected(true);
			jiucan.setSelected(false);
			dianying.setSelected(false);
			qita.setSelected(false);
			neirong = cafei.getText().toString();
			break;
		case R.id.profile_view_4:// 就餐
			tiyu.setSelected(false);
			sanbu.setSelected(false);
			lvyou.setSelected(false);
			changge.setSelected(false);
			cafei.setSelected(false);
			jiucan.setSelected(true);
			dianying.setSelected(false);
			qita.setSelected(false);
			neirong = jiucan.getText().toString();
			break;
		case R.id.profile_view_5:// 电影
			tiyu.setSelected(false);
			sanbu.setSelected(false);
			lvyou.setSelected(false);
			changge.setSelected(false);
			cafei.setSelected(false);
			jiucan.setSelected(false);
			dianying.setSelected(true);
			qita.setSelected(false);
			neirong = dianying.getText().toString();
			break;
		case R.id.profile_view_6:// 其他
			tiyu.setSelected(false);
			sanbu.setSelected(false);
			lvyou.setSelected(false);
			changge.setSelected(false);
			cafei.setSelected(false);
			jiucan.setSelected(false);
			dianying.setSelected(false);
			qita.setSelected(true);
			neirong = qita.getText().toString();
			break;
		// 约会时间
		case R.id.profile_view_7:
			suishi.setSelected(true);
			xiaban.setSelected(false);
			zhoumo.setSelected(false);
			shijian = suishi.getText().toString();
			break;
		case R.id.profile_view_8:
			suishi.setSelected(false);
			xiaban.setSelected(true);
			zhoumo.setSelected(false);
			shijian = xiaban.getText().toString();
			break;
		case R.id.profile_view_9:
			suishi.setSelected(false);
			xiaban.setSelected(false);
			zhoumo.setSelected(true);
			shijian = zhoumo.getText().toString();
			break;
		// 约会付款
		case R.id.profile_view_11:
			aa.setSelected(true);
			nansheng.setSelected(false);
			nvsheng.setSelected(false);
			fukuan = aa.getText().toString();
			break;
		case R.id.profile_view_12:
			aa.setSelected(false);
			nansheng.setSelected(true);
			nvsheng.setSelected(false);
			fukuan = nansheng.getText().toString();
			break;
		case R.id.profile_view_13:
			aa.setSelected(false);
			nansheng.setSelected(false);
			nvsheng.setSelected(true);
			fukuan = nvsheng.getText().toString();
			break;
		}
	}

	/**
	 * Registers this activity as the click listener for every view that onClick handles; a view
	 * left out here would never reach its case.
	 */
	private void initListener() {

		rl_iv_image.setOnClickListener(this);
		btn_publish.setOnClickListener(this);
		// 约会目的
		zhenhun.setOnClickListener(this);
		jiaoyou.setOnClickListener(this);
		all.setOnClickListener(this);
		// 约会内容
		tiyu.setOnClickListener(this);
		sanbu.setOnClickListener(this);
		lvyou.setOnClickListener(this);
		changge.setOnClickListener(this);
		cafei.setOnClickListener(this);
		jiucan.setOnClickListener(this);
		dianying.setOnClickListener(this);
		qita.setOnClickListener(this);
		// 约会时间
		suishi.setOnClickListener(this);
		xiaban.setOnClickListener(this);
		zhoumo.setOnClickListener(this);
		// 约会付款
		aa.setOnClickListener(this);
		nansheng.setOnClickListener(this);
		nvsheng.setOnClickListener(this);
	}

	/**
	 * Sends the query URL given as params[0] and turns the reply into 1 for success or 0 for any
	 * failure.
	 */
	private class PublishYuehuiAsync extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 unless the parsed JSON contains result equal to 1, so every error path
			// reports failure.
			Integer code = 0;
			try {
				String responseJson = UrlInfo.getStringByUrl(params[0]);
				// A reply such as x{"result":1} loses its first character and then parses; an
				// empty reply makes charAt throw StringIndexOutOfBoundsException, which the outer
				// catch turns into 0.
				if ('{' != responseJson.charAt(0)) {// 响应不以 { 开头时去掉首字符
					responseJson = responseJson.substring(1);
				}
				try {
					JSONObject jo = new JSONObject(responseJson);
					// getInt throws JSONException when result is missing or not numeric, which
					// also leaves code at 0.
					int result = jo.getInt("result");
					if (1 == result) {
						code = 1;
					}
				} catch (JSONException e) {
					// 解析失败视为发布失败
				}
			} catch (ClientProtocolException e) {
				// 请求失败视为发布失败
			} catch (IOException | StringIndexOutOfBoundsException e) {
				// 请求失败视为发布失败
			}
			return code;
		}

		/**
		 * Runs on the main thread, so it may read the description field and update the shared
		 * posting directly.
		 */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				// The description is read again here, so the stored text is whatever the field
				// holds when the reply arrives.
				if (!"".equals(desc.getText().toString())) {
					publishyuehui = desc.getText().toString();
				} else {
					publishyuehui = "";
				}

				// The existing posting object is updated in place, so other holders of the same
				// reference see the new values.
				if (YuehuiFragment.myYueHui != null) {
					YuehuiFragment.myYueHui.desc = publishyuehui;
					// Appending an empty string stores the getItem result as text, the form
					// initData compares against "0" and "1".
					YuehuiFragment.myYueHui.purpose = CommonsFun.getItem(mudi,
							CommonsFun.purpose)
							+ "";
					YuehuiFragment.myYueHui.way = neirong;
					YuehuiFragment.myYueHui.time = CommonsFun.getItem(shijian,
							CommonsFun.time)
							+ "";
					YuehuiFragment.myYueHui.who_pay = CommonsFun.getItem(
							fukuan, CommonsFun.who_pay)
							+ "";
				} else {
					// For a first posting, identity, nickname, creation time and pictures are
					// copied from MainActivity.loginUser, which must already be set or this
					// throws.
					YuehuiFragment.myYueHui = new YueHuiUser();
					YuehuiFragment.myYueHui.id = MainActivity.loginUser.id;
					YuehuiFragment.myYueHui.username = MainActivity.loginUser.username;
					YuehuiFragment.myYueHui.desc = publishyuehui;
					YuehuiFragment.myYueHui.purpose = CommonsFun.getItem(mudi,
							CommonsFun.purpose)
							+ "";
					YuehuiFragment.myYueHui.way = neirong;
					YuehuiFragment.myYueHui.time = CommonsFun.getItem(shijian,
							CommonsFun.time)
							+ "";
					YuehuiFragment.myYueHui.who_pay = CommonsFun.getItem(
							fukuan, CommonsFun.who_pay)
							+ "";
					YuehuiFragment.myYueHui.create_time = MainActivity.loginUser.create_time;
					YuehuiFragment.myYueHui.nickname = MainActivity.loginUser.nickname;
					// A new posting starts with interested set to "0".
					YuehuiFragment.myYueHui.interested = "0";
					YuehuiFragment.myYueHui.pics = MainActivity.loginUser.pics;
				}
				// Sets the shared flag to 2 after a successful publish.
				YuehuiFragment.publishresult = 2;
				Toast.makeText(PublishYuehuiActivity.this, "约会发布成功", Toast.LENGTH_LONG).show();
				// Closing only on success keeps the user's choices on screen after a failure so
				// they can retry.
				PublishYuehuiActivity.this.finish();
			} else {
				// Any failure, whether network, parsing or a result other than 1, shows this same
				// message.
				Toast.makeText(PublishYuehuiActivity.this, "约会发布失败", Toast.LENGTH_LONG).show();
			}
		}
	}

}
