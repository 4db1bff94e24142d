/*
 * Shows a pull-to-refresh list of recommended single users, fetched page by page from a web API
 * and filtered by sex or by a custom search, and opens a detail screen when a row is tapped. Each
 * load sets the shared type, page and url fields and then starts a DanshenAsync task. That task
 * reads those fields on its background thread, parses the reply into its own copy of the rows and
 * returns a status code. onPostExecute copies those rows into userList, which the adapter shows,
 * and updates the list view according to that code. The filter and recommend buttons open action
 * sheets that either reload with a new url or start other activities.
 */
package com.drasavia.huijie;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.View.ActionSheet;
import com.drasavia.hunjie.adapter.DanShenAdapter;
import com.drasavia.hunjie.bean.DanShenUser;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class DanshenFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private View view = null;
	private ArrayList<DanShenUser> userList = null;// 单身列表数据
	private PullToRefreshListView danshenListView = null;// 下拉listview
	private BaseAdapter danshenAdapter;

	/**
	 * Set before each execute, then read again in doInBackground and onPostExecute to choose how
	 * rows are merged and whether a failed pull-up steps the page back.
	 */
	private int type = 0;// 判断是加载数据还是刷新数据
	// 0：加载数据 ；1:下拉刷新数据 ； 2:上拉加载更多数据

	private int page = 1;// 加载数据时获取的页数
	/**
	 * Base query without the page number; doInBackground appends "&page=" and the current page. A
	 * filter replaces it, and later refreshes and pull-ups reuse whichever url was set last.
	 */
	private String url = null;// 接口

	// 接口返回的数据
	private String message = null;
	private int total_count = 0;// 返回的数据的条数

	/**
	 * Status codes that doInBackground returns and onPostExecute switches on; the values only need
	 * to differ from each other.
	 */
	private final static int LOAD_NEW_INFO = 5;// 刷新数据
	private final static int LOAD_SUCCESS = 1;// 加载数据成功
	private final static int LOAD_MORE_SUCCESS = 3;// 获得更多数据
	private final static int INTERNET_FAILURE = -1;// 网络异常
	private final static int NO_MORE_INFO = 4;// 数据已经获取完全了

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated once per fragment instance and not attached to the pager, so the same view
		// object can be returned each time onCreateView runs.
		view = getActivity().getLayoutInflater().inflate(R.layout.danshen_fragment,
			(ViewGroup) getActivity().findViewById(R.id.vpager), false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so if this view still sits in a parent from an earlier
		// onCreateView, that parent's children are all cleared before the view is returned again.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}
		// initView starts a page 1 load, so every onCreateView call also rebuilds the list and
		// requests page 1 again.
		initView();
		initListener();
		return view;
	}

	private Button btn_shaixuan;// 筛选按钮
	private Button btn_tuijian;// 推荐按钮

	private void initView() {
		btn_shaixuan = (Button) view.findViewById(R.id.btn_shaixuan);
		btn_tuijian = (Button) view.findViewById(R.id.btn_tuijian);
		danshenListView = (PullToRefreshListView) view.findViewById(R.id.danshen_list);
		userList = new ArrayList<DanShenUser>();
		// The adapter wraps userList itself, so onPostExecute refills that same list in place
		// instead of replacing it.
		danshenAdapter = new DanShenAdapter(getActivity(), userList);
		danshenListView.setAdapter(danshenAdapter);

		// Queries the opposite sex of the logged-in user: "1" gives 2, "2" gives 1, and any other
		// value, or an exception such as a missing login user, leaves 0.
		int sex = 0;// 查询异性，0 表示不限
		try {
			if (MainActivity.loginUser.sex.equals("1")) {
				sex = 2;// 返回的是女性
			} else if (MainActivity.loginUser.sex.equals("2")) {
				sex = 1;
			}
		} catch (Exception e) {
			sex = 0;
		}
		type = 0;
		page = 1;
		url = "http://api.example:6060/app/localuser/demo/api.php?m=user&a=getRecommends&per_page=20&sex=" + sex;
		// The task ignores its argument and reads the url and page fields directly, so execute()
		// and execute(url) behave the same.
		new DanshenAsync().execute(url);

	}

	private void initListener() {
		btn_shaixuan.setOnClickListener(this);
		btn_tuijian.setOnClickListener(this);
		// 下拉刷新
		danshenListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				type = 1;
				// Resets to page 1; the task then replaces the shown rows with the fresh page
				// instead of appending.
				page = 1;
				new DanshenAsync().execute(url);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// 上拉加载更多
				type = 2;
				// Advanced before the request; a failed load steps it back in onPostExecute.
				page = page + 1;
				new DanshenAsync().execute(url);
			}
		});

		danshenListView.setOnItemClickListener(this);
	}

	/**
	 * One instance per request; its row copy is taken when it is constructed, which every caller
	 * here does on the UI thread.
	 */
	private class DanshenAsync extends AsyncTask<String, Void, Integer> {
		// The background thread changes only this copy; onPostExecute puts it into the shown list.
		private ArrayList<DanShenUser> rows = new ArrayList<DanShenUser>(userList);

		@Override
		protected Integer doInBackground(String... params) {
			// JSON and I/O errors end here and reach the INTERNET_FAILURE branch of onPostExecute.
			int result = INTERNET_FAILURE;
			try {
				// Reads the shared url and page when it runs; for page 2 the request ends with
				// "&page=2".
				message = UrlInfo.getStringByUrl(url + "&page=" + page);
				// A reply that does not start with '{' loses exactly one leading character before
				// parsing.
				if (message.length() > 0 && message.charAt(0) != '{') {
					message = message.substring(1);
				}

				try {
					JSONObject jsonListObject = new JSONObject(message);
					// A result other than 1 is reported as INTERNET_FAILURE, just like a network
					// error, so the shown rows stay as they were.
					if (jsonListObject.getInt("result") == 1) {
						total_count = jsonListObject.getInt("total_count");// 获得数据总条数
						if (jsonListObject.getInt("total_count") > 0) {
							if (type == 0) {// 加载数据
								// Initial or filter load: the copied rows are dropped so that only
								// this page is shown.
								rows.clear();
								ManageInfo.jsonDanShen(message, rows);
								return LOAD_SUCCESS;
							}
							else if (type == 1) {// 刷新数据
								// Refresh: remember how many old rows there are, append the new
								// page, then remove that many rows from the front. With 40 rows
								// shown and 20 returned, the copy grows to 60 and reduceList cuts
								// it back to the 20 new rows.
								reduceSize = rows.size();
								ManageInfo.jsonDanShen(message, rows);
								reduceList(rows);
								return LOAD_NEW_INFO;
							}
							else if (type == 2) {// 获得更多数据;
								// Pull-up appends the next page after the rows already shown.
								ManageInfo.jsonDanShen(message, rows);
								return LOAD_MORE_SUCCESS;
							}
						}
						else {// 没有更多数据
							// A total of zero or less ends any load type with a toast and leaves
							// the rows unchanged.
							return NO_MORE_INFO;
						}
					}
					else {
						return INTERNET_FAILURE;
					}
				} catch (JSONException e) {
					Log.i("Jsonerror", e.getMessage());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Reached after a caught exception, or when type is not 0, 1 or 2.
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (getActivity() == null) {// the screen was left meanwhile
				return;
			}
			// Runs for every result, failures included; rows began as a copy of userList, so a
			// failure before parsing leaves the list showing its old content.
			userList.clear();
			userList.addAll(rows);
			switch (result) {
			case LOAD_SUCCESS:// 加载数据
				danshenAdapter = new DanShenAdapter(getActivity(), userList);
				danshenListView.setAdapter(danshenAdapter);
				break;

			case LOAD_NEW_INFO:
				// onRefreshComplete hides the pull indicator. Every branch except LOAD_SUCCESS
				// calls it, because the first load is not started by a pull.
				danshenListView.onRefreshComplete();
				danshenAdapter.notifyDataSetChanged();
				break;
			case LOAD_MORE_SUCCESS:// 获得更多数据
				danshenAdapter.notifyDataSetChanged();
				danshenListView.onRefreshComplete();
				break;

			case INTERNET_FAILURE:// 网络异常
				danshenListView.onRefreshComplete();
				if (type == 2) {// the next pull up asks for the same page again
					page = page - 1;
				}
				if (danshenAdapter != null) {
					danshenAdapter.notifyDataSetChanged();
				}
				break;

			case NO_MORE_INFO:

				Toast.makeText(getActivity(), "数据已加载全部", Toast.LENGTH_LONG).show();
				danshenListView.onRefreshComplete();
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), SingledetailActivity.class);
		// The pull-to-refresh list counts its header row as position 0, so list position 1 maps to
		// userList index 0.
		intent.putExtra("id", userList.get(position - 1).id);
		getActivity().startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_shaixuan:// 筛选按钮
			// The activity theme is set before the sheet is built, so the sheet takes its style
			// from it.
			getActivity().setTheme(R.style.ActionSheetStyleIOS7);
			ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
				.setCancelButtonTitle("取消").setOtherButtonTitles("全部", "只看男", "只看女", "自定义")
				.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {

						// Each filter choice restarts as a full load at page 1, and its url stays
						// in effect for later refreshes and pull-ups.
						type = 0;
						page = 1;
						// 点击筛选的选项得到的值加在url后
						if (index == 0) {// 全部
							url = "http://api.example:6060/app/localuser/demo/api.php?m=user&a=getRecommends&per_page=20";
							new DanshenAsync().execute();
						}
						else if (1 == index) {// 选择男
							url = "http://api.example:6060/app/localuser/demo/api.php?m=user&a=getRecommends&sex=1&per_page=20";
							new DanshenAsync().execute();
						}
						else if (2 == index) {// 选择女
							url = "http://api.example:6060/app/localuser/demo/api.php?m=user&a=getRecommends&sex=2&per_page=20";
							new DanshenAsync().execute();
						}
						else if (3 == index) {// 自定义
							Intent intent = new Intent(getActivity(), SingleSearchActivity.class);
							// The result comes back through onActivityResult, which checks only
							// the result code.
							startActivityForResult(intent, 302);
						}
					}

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
					}
				}).show();
			break;

		case R.id.btn_tuijian:// 推荐按钮
			getActivity().setTheme(R.style.ActionSheetStyleIOS7);
			ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
				.setCancelButtonTitle("取消").setOtherButtonTitles("推荐好友", "推荐自己").setCancelableOnTouchOutside(true)
				.setListener(new ActionSheet.ActionSheetListener() {
					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						Intent intent = new Intent(getActivity(), RecommendActivity.class);
						intent.putExtra("id", MainActivity.loginUser.id);
						// Both choices pass the logged-in user's id and nickname. Only the type
						// extra differs: "0" for index 0 and "1" for any other index.
						if (index == 0) {// 推荐好友
							intent.putExtra("type", "0");
							intent.putExtra("id", MainActivity.loginUser.id);
							intent.putExtra("nickname", MainActivity.loginUser.nickname);
						}
						else {// 推荐自己
							intent.putExtra("type", "1");
							intent.putExtra("id", MainActivity.loginUser.id);
							intent.putExtra("nickname", MainActivity.loginUser.nickname);
						}
						startActivity(intent);
					}
					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
					}
				}).show();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 300 carries a "userinfo" extra that is inserted right after getRecommends,
		// so it has to begin with its own "&" separator.
		if (300 == resultCode) {
			type = 0;
			page = 1;
			url = "http://api.example:6060/app/localuser/demo/api.php?m=user&a=getRecommends"
				+ data.getStringExtra("userinfo") + "&per_page=20";
			new DanshenAsync().execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Row count from before a refresh appends its page. doInBackground writes it just before
	 * reduceList reads it.
	 */
	private int reduceSize = 0;

	/**
	 * Removes reduceSize rows from the front of the list. If the list is shorter, remove throws,
	 * the exception is logged, and any rows already removed stay removed.
	 */
	private void reduceList(ArrayList<DanShenUser> list) {
		try {
			for (int i = 0; i < reduceSize; i++) {
				list.remove(0);
			}
		} catch (Exception e) {
			Log.i("searchfragment", "danshenfragment");
		}
	}
}
