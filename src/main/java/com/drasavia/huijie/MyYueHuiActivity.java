/*
 * Shows the current user's own published date, taken from YuehuiFragment.myYueHui, in a list
 * header, with the users interested in it listed below. initView inflates the header, wires item
 * clicks, shows a loading dialog and starts InterestAsync. InterestAsync fills userlist on a
 * background thread and attaches the adapter on the UI thread, and then initData fills the header
 * text. The menu button can end the date through DelYueHuiAsync, which finishes with result code
 * 77, or open PublishYuehuiActivity to edit it.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.adapter.SearchAdapter;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.common.CommonsFun;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyYueHuiActivity extends Activity {

	private TextView tv_desc, tv_mudi, tv_didian, tv_shijian, tv_neirong,
			tv_fangshi;

	private ListView listview = null;
	/**
	 * Filled by InterestAsync before the adapter is built; list positions are offset by one
	 * because of the header row.
	 */
	private ArrayList<SearchUser> userlist = null;
	private SearchAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myyuenhui);

		initView();
		initData();
	}

	private void initData() {

		tv_desc.setText(YuehuiFragment.myYueHui.desc);
		// purpose, time and who_pay are numeric code strings that index CommonsFun arrays, so a
		// non-numeric or out-of-range code throws during onCreate; the place is always fixed text.
		tv_mudi.setText(CommonsFun.purpose[Integer
				.parseInt(YuehuiFragment.myYueHui.purpose)]);
		tv_neirong.setText(YuehuiFragment.myYueHui.way);
		tv_didian.setText("双方商量后决定");
		tv_shijian.setText(CommonsFun.time[Integer
				.parseInt(YuehuiFragment.myYueHui.time)]);
		tv_fangshi.setText(CommonsFun.who_pay[Integer
				.parseInt(YuehuiFragment.myYueHui.who_pay)]);
	}

	private void initView() {

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerview = mInflater.inflate(R.layout.headerview_myyuehui, null);
		listview = (ListView) findViewById(R.id.lv_yuehui);
		// The header is added before any adapter is set, which older ListView versions require.
		listview.addHeaderView(headerview);

		tv_desc = (TextView) headerview.findViewById(R.id.txt_memo);
		tv_mudi = (TextView) headerview.findViewById(R.id.txt_purpose);
		tv_neirong = (TextView) headerview.findViewById(R.id.txt_1);
		tv_didian = (TextView) headerview.findViewById(R.id.txt_2);
		tv_shijian = (TextView) headerview.findViewById(R.id.txt_3);
		tv_fangshi = (TextView) headerview.findViewById(R.id.txt_4);

		userlist = new ArrayList<SearchUser>();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// position 0 is the header view
				if (position != 0) {
					Intent intent = new Intent(MyYueHuiActivity.this,
							SearcherUserProfileActivity.class);
					// Subtracts one so that list position 1 maps to userlist index 0.
					intent.putExtra("username",
							userlist.get(position - 1).username);
					startActivity(intent);
				}
			}
		});
		// The loading dialog is closed in InterestAsync.onPostExecute; the request selects the
		// interested users by the date's id.
		new DialogLoding().showRoundProcessDialog(this);
		new InterestAsync()
				.execute("http://api.example:6060/app/localuser/app/api.php?m=user&a=getDateInteresters&date_id="
						+ YuehuiFragment.myYueHui.id);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;

		case R.id.btn_xiugai:
			// The three items map to which = 0 (end the date), 1 (edit it) and 2 (just close the
			// menu).
			new AlertDialog.Builder(MyYueHuiActivity.this)
					.setItems(new String[] { "结束约会", "修改约会", "取消"},
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									if (which == 0) {
										new DelYueHuiAsync()
												.execute("http://api.example:6060/app/localuser/app/api.php?m=user&a=delDate");
									} else if (1 == which) {
										startActivity(new Intent(
												MyYueHuiActivity.this,
												PublishYuehuiActivity.class));
									} else if (2 == which) {
										dialog.dismiss();
									}
								}
							}).show();
			break;
		default:
			break;
		}
	}

	private class DelYueHuiAsync extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String json = UrlInfo.getStringByUrl(params[0]);
				json = json.trim();
				// If the trimmed response does not start with '{', exactly one leading character
				// is dropped before parsing; an empty response throws here and ends up returning
				// 0.
				if ('{' != json.charAt(0)) {
					json = json.substring(1);
				}
				JSONObject jsonObject = new JSONObject(json);
				// Only a "result" of 1 counts as success; a network, parse or missing-key failure
				// also gives 0.
				if (1 == jsonObject.getInt("result")) {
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

			if (1 == result) {
				// Returns result code 77 to the caller and resets YuehuiFragment.publishresult to
				// 0 before closing.
				setResult(77);
				YuehuiFragment.publishresult = 0;
				Toast.makeText(MyYueHuiActivity.this, "结束约会", Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				Toast.makeText(MyYueHuiActivity.this, "结束约会失败",
						Toast.LENGTH_SHORT).show();
			}
			new DialogLoding().dissmissDialog();
		}

	}

	private class InterestAsync extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String json = UrlInfo.getStringByUrl(params[0]);
				json = json.trim();
				if ('{' != json.charAt(0)) {
					json = json.substring(1);
				}
				JSONObject jsonObject = new JSONObject(json);
				if (1 == jsonObject.getInt("result")) {
					// Parses the response into userlist on the background thread; the adapter that
					// reads the list is created only afterwards in onPostExecute.
					ManageInfo.jsonMessage(json, userlist);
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
			if (1 == result) {
				// The adapter is set only on success; on failure the list shows just the header.
				adapter = new SearchAdapter(MyYueHuiActivity.this, userlist);
				listview.setAdapter(adapter);
			}
			new DialogLoding().dissmissDialog();
		}

	}

}
