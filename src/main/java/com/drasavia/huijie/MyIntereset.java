/*
 * Lists users returned by the interest endpoint in a pull list. initData binds an empty list to
 * the adapter and then starts MyInterestAsync. The task parses the response into its own list in
 * the background, then on the main thread appends those users to the shared list and refreshes the
 * adapter. The fetch happens once, in onCreate.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.View.RTPullListView;
import com.drasavia.hunjie.adapter.MyInterestAdapter;
import com.drasavia.hunjie.bean.YueHuiUser;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class MyIntereset extends Activity {
	
	private MyInterestAdapter adapter;
	private RTPullListView listView;
	private ArrayList<YueHuiUser> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_myinterset);
		initView();
		initData();
		
		
	}

	private void initData() {
		// The list and adapter must exist before the task starts, because onPostExecute appends to
		// this list.
		list = new ArrayList<YueHuiUser>();
		adapter = new MyInterestAdapter(this, list);
		listView.setAdapter(adapter);
		
		new MyInterestAsync().execute("http://app.example:6060/app/localuser/aiwoba/api.php?m=user&a=getInterestDates");
	}

	private void initView() {
		listView = (RTPullListView) findViewById(R.id.listview);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_logo:
			this.finish();
			break;
		}
	}
	
	private class MyInterestAsync extends AsyncTask<String, Void, Integer> {
		/**
		 * This list is filled off the main thread and is only merged into the adapter's list in
		 * onPostExecute, on the main thread.
		 */
		private ArrayList<YueHuiUser> got = new ArrayList<YueHuiUser>();

		@Override
		protected Integer doInBackground(String... url) {
			int result = 0;
			try {
				String str = UrlInfo.getStringByUrl(url[0]);
				// One leading character is dropped when the response does not start with '{'. The
				// broad catch turns an empty response, bad JSON or a network error into result 0.
				if (str.charAt(0) != '{') {
					str = str.substring(1);
				}
				JSONObject json = new JSONObject(str);
				if (1 == json.getInt("result")) {
					ManageInfo.jsonYuehui(str, got);
					
					result = 1;
				}
			} catch (Exception e) {
				result = 0;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// On failure the list stays as it was and the user gets no message.
			if (1 == result) {
				list.addAll(got);
				adapter.notifyDataSetChanged();
			}
		}

	}
}
