/*
 * Shows a paged, pull-to-refresh list of users from a search endpoint, ordered by last visit, by
 * registration time or by distance, with a sex parameter mapped from the logged-in user. Each load
 * sets the shared fields url, page and type, then starts a SearchUserAsync task. That task fetches
 * one page in the background, parses it into a copy of userList and returns a status code.
 * onPostExecute then copies the rows back into userList and refreshes the adapter. When
 * coordinates arrive, locationflag picks the next step: report them through a login request, open
 * the condition screen, or run a distance search.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.View.ActionSheet;
import com.drasavia.hunjie.adapter.SearchAdapter;
import com.drasavia.hunjie.bean.AbsListViewBaseFragment;
import com.drasavia.hunjie.bean.SearchUser;
import com.drasavia.hunjie.common.DialogLoding;
import com.drasavia.hunjie.common.ManageInfo;
import com.drasavia.hunjie.common.UrlInfo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own item-click, button-click and location listener, so a single instance receives
 * list taps, button taps and location updates.
 */
public class SearchFragment extends AbsListViewBaseFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, LocationListener {
	// 服务器访问失败
	private static final int INTERNET_FAILURE = -1;
	// 加载数据
	private static final int LOAD_SUCCESS = 1;
	// 加载更多数据
	private static final int LOAD_MORE_SUCCESS = 3;
	// 没有更多数据
	private static final int NO_MORE_INFO=4;
	/**
	 * Status for a pull-down refresh (type 1) that returned rows, which replace the whole list.
	 */
	private static final int LOAD_NEW_INFO = 5;
	private View view = null;
	private PullToRefreshListView searchListView;
	private BaseAdapter searchAdapter = null;
	/**
	 * Public and static, and replaced with a new list on every init. The adapter and onItemClick
	 * both read this same object, so its contents change in place rather than by reassignment.
	 */
	public static ArrayList<SearchUser> userList = null;
	private String url = null;
	private String message = null;
	// 区分 首次加载、刷新 还是加载更多
	private int type = 0;
	/**
	 * One-based page index appended to url as "&page=". Pull-up increments it before fetching, and
	 * a failed fetch decrements it again.
	 */
	private int page = 1;
	/**
	 * Zero in either coordinate is treated throughout as "no fix yet" and triggers getLocation
	 * instead of a search.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private Button sousuo;
	private Button paixu;
	private LocationManager locationManager;
	Location location;
	/**
	 * Appended unencoded straight after "a=search" in later URLs; empty until ConditonUrl sets it.
	 */
	private String condition = "";
	private int total_count = 0;
	private ImageView iv_off_button;
	private RelativeLayout rl_fillinprofile;
	private int sex = 0;
	private int reduceSize = -1;
	private SearchListener searchlistener;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated once here and returned by every onCreateView, so the same view tree outlives
		// repeated view creation.
		view = getActivity().getLayoutInflater().inflate(R.layout.fragment_search, (ViewGroup)getActivity().findViewById(R.id.vpager), false);
	}
	
	/*
	 * 是否重新获取位置,默认是第一次获取为0
	 * 当用户点击搜索按钮重新获取位置1为点击搜索,2为按距离排序
	 */
	private int locationflag=-1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The reused view may still be attached to an earlier parent. Clearing that parent lets it
		// be added again, because Android rejects adding a child that already has a parent.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}
		// init runs on every onCreateView. Each run makes a fresh userList, re-registers listeners
		// and starts a new first load.
		init();
		return view;
	}

	private void init() {
		iv_off_button=(ImageView) view.findViewById(R.id.off_button);
		rl_fillinprofile = (RelativeLayout) view.findViewById(R.id.fillinprofile);
		rl_fillinprofile.setOnClickListener(this);
		iv_off_button.setOnClickListener(this);
		sousuo = (Button) view.findViewById(R.id.btn_sousuo);
		paixu = (Button) view.findViewById(R.id.btn_paixu);
		searchListView = (PullToRefreshListView) view
				.findViewById(R.id.aiba_list);
		userList = new ArrayList<SearchUser>();
		locationManager = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);
		// Flag 0 means the first fix obtained here is reported via UpdataLocation and not used for
		// a search.
		locationflag=0;
		// Both branches call getLocation. When the network provider is disabled, a dialog offering
		// the settings screen appears first.
		if (!isNetWork()) {
			openSecuritySettings();
			getLocation();
		}else {
			getLocation();
		}
		initListener();
		// A sex of "1" sends 2 and "2" sends 1; any other value leaves 0 in the query.
		if (MainActivity.loginUser.sex.equals("1")) {
			sex = 2;
		} else if (MainActivity.loginUser.sex.equals("2")) {
			sex = 1;
		}
		url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search&orderby=last_visit&per_page=20&sex="+sex;
		type = 0;
		new SearchUserAsync().execute();
		// Throws NumberFormatException if num is not an integer. For 12, the prompt shows and num
		// is reset to "0" and saved; for 1 it shows without reset; for 0 or 5 it stays hidden.
		int num = Integer.parseInt(MainActivity.loginUser.num);
		if (num >= 10) {
			rl_fillinprofile.setVisibility(View.VISIBLE);
			MainActivity.loginUser.setNum("0");
			MainActivity.loginUser.shareCommit();
		} else if (1 == num) {
			rl_fillinprofile.setVisibility(View.VISIBLE);
		}
		
	}

	private void initListener() {
		sousuo.setOnClickListener(this);
		paixu.setOnClickListener(this);
		// 刷新监听
		searchListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					/*
					 * 刷新数据
					 */
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Page 1 with type 1 makes the task replace the rows instead of appending
						// them.
						type = 1;
						page = 1;
						new SearchUserAsync().execute();
					}

					/*
					 * 加载更多数据
					 */
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// For example, page 3 becomes 4 before the fetch; if the fetch fails,
						// onPostExecute sets it back to 3 so the next pull-up asks for 4 again.
						type = 2;
						page++;
						new SearchUserAsync().execute();
					};
				});
		searchListView.setOnItemClickListener(this);
	}

	/**
	 * Fetches one page of users for the current url, page and type. The snapshot of userList is
	 * taken on the UI thread when the task is constructed, not when it runs.
	 */
	private class SearchUserAsync extends AsyncTask<Void, Void, Integer> {
		// 后台线程只改这份副本, 显示中的列表在界面线程换上
		private ArrayList<SearchUser> rows = new ArrayList<SearchUser>(userList);

		@Override
		protected Integer doInBackground(Void... params) {
			// Also remains the result when the server answers with a "result" other than 1.
			int flag = INTERNET_FAILURE;
			try {
				message = UrlInfo.getStringByUrl(url + "&page=" + page);
				// Drops exactly one leading character when the body does not start with '{'. One
				// stray prefix character is tolerated; two make the JSON parse fail.
				if (message.length() > 0 && message.charAt(0) != '{') {
					message = message.substring(1);
				}
				JSONObject json;
				try {
					json = new JSONObject(message);
					if (json.getInt("result") == 1) {
						total_count = json.getInt("total_count");
						// A total_count of 0 yields NO_MORE_INFO. Only type 0 empties rows then; a
						// refresh or pull-up keeps what was already shown.
						if (json.getInt("total_count") > 0) {
							// Types 0 and 1 replace the rows with the parsed page. Type 2 appends
							// the parsed page after the existing rows.
							if (type == 0) {
								rows.clear();
								ManageInfo.jsonMessage(message, rows);
								flag = LOAD_SUCCESS;
							} else if(type == 1) {
								rows.clear();
								ManageInfo.jsonMessage(message, rows);
								flag = LOAD_NEW_INFO;
							}else if(type == 2){
								ManageInfo.jsonMessage(message, rows);
								flag = LOAD_MORE_SUCCESS;
							}
						}else {
							if (type == 0) {
								rows.clear();
							}
							flag =NO_MORE_INFO;
						}
					}
				} catch (JSONException e) {
					// A malformed body is reported the same way as a network error.
					flag = INTERNET_FAILURE;
					return flag;
				}
			} catch (ClientProtocolException e) {
				flag = INTERNET_FAILURE;
			} catch (IOException e) {
				flag = INTERNET_FAILURE;
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i("icjexception", "6");
			// Checked before userList is touched, so a result arriving after the fragment has
			// detached is dropped entirely.
			if (getActivity() == null) {// 已离开界面
				return;
			}
			// The copy is written back on the UI thread for every result, including failures,
			// where it still holds the snapshot taken at start.
			userList.clear();
			userList.addAll(rows);
			switch (result) {
			case INTERNET_FAILURE:
				// If the first load failed, no adapter exists yet and nothing is refreshed.
				if (searchAdapter != null) {
					searchListView.onRefreshComplete();
					searchAdapter.notifyDataSetChanged();
					if (type == 2) {// 下次上拉仍取这一页
						page--;
					}
				}
				break;
			case LOAD_SUCCESS:
				// Only a first load (type 0) builds the adapter. Later results reuse it over the
				// same userList object and call notifyDataSetChanged.
				searchAdapter = new SearchAdapter(getActivity(), userList);
				searchListView.setAdapter(searchAdapter);
				break;
			case LOAD_MORE_SUCCESS:
				searchListView.onRefreshComplete();
				searchAdapter.notifyDataSetChanged();
				break;
			case NO_MORE_INFO:
				searchListView.onRefreshComplete();
				// On a pull-up with no rows, userList is unchanged, so only the refresh indicator
				// is stopped.
				if ((type == 0 || 1==type) && searchAdapter != null) {
					searchAdapter.notifyDataSetChanged();
				}
				break;
			case LOAD_NEW_INFO:
				searchListView.onRefreshComplete();
				searchAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			try {
				// Exceptions from dismissing the loading dialog are swallowed, so
				// super.onPostExecute still runs.
				new DialogLoding().dissmissDialog();
			} catch (Exception e) {
			}
			super.onPostExecute(result);
		}

	}

	// 点击操作
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(),
				SearcherUserProfileActivity.class);
		// Subtracts one because the pull-to-refresh list counts its header row as position 0;
		// tapping the first user gives position 1 and index 0.
		intent.putExtra("username", userList.get(position - 1).username);
		startActivity(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// 按钮点击:排序、搜索、完善资料提示
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_paixu:
			// The theme is set before the sheet is built so the sheet picks up this style.
			getActivity().setTheme(R.style.ActionSheetStyleIOS7);
			ActionSheet
					.createBuilder(getActivity(),
							getActivity().getSupportFragmentManager())
					.setCancelButtonTitle("取消")
					.setOtherButtonTitles("最近登录", "最新注册", "最近距离")
					.setCancelableOnTouchOutside(true)
					.setListener(new ActionSheet.ActionSheetListener() {

						@Override
						public void onOtherButtonClick(ActionSheet actionSheet,
								int index) {
							// Index 0 orders by last visit, index 1 by registration time, and
							// index 2 by distance. Each resets to a first load of page 1.
							if (index == 0) {
								new DialogLoding()
										.showRoundProcessDialog(getActivity());
								type = 0;
								page = 1;
								url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search&orderby=last_visit&per_page=20&sex="+sex;
								new SearchUserAsync().execute();
							} else if (1 == index) {
								new DialogLoding()
										.showRoundProcessDialog(getActivity());
								type = 0;
								page = 1;
								url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search&orderby=create_time&per_page=20&sex="+sex;
								new SearchUserAsync().execute();
							} else if (2 == index) {
								// Without a fix, flag 2 makes getLocation or onLocationChanged
								// start the distance search once coordinates exist. With a fix,
								// the search runs here with no condition in the URL.
								locationflag=2;
								if (longitude==0 || latitude==0) {
										if (!isNetWork()) {
											openSecuritySettings();
											getLocation();
										}else {
											getLocation();
										}
								}else {
									new DialogLoding().showRoundProcessDialog(getActivity());
									type = 0;
									page = 1;
									url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search&per_page=20&longitude="+longitude+"&latitude="+latitude+"&sex="+sex;
									new SearchUserAsync().execute();
								}
								
							}
						}

						@Override
						public void onDismiss(ActionSheet actionSheet,
								boolean isCancel) {

						}

					}).show();
			break;
		case R.id.btn_sousuo:
			// The condition screen (request code 77) opens only once a fix exists. Otherwise flag
			// 1 makes the location callbacks open it.
			if (longitude==0 || latitude==0) {
				locationflag = 1;
				if (!isNetWork()) {
					openSecuritySettings();
					getLocation();
				}else {
					getLocation();
				}
			}else {
				Intent intent = new Intent(getActivity(),
						SearcherConditonActivity.class);
				startActivityForResult(intent, 77);
			}
			break;
		case R.id.fillinprofile:
			// searchlistener is set in onAttach, which runs before any click can reach this.
			searchlistener.setCurrentItem();
			break;
		case R.id.off_button:
			rl_fillinprofile.setVisibility(View.GONE);
			break;
		}

	}

	// 条件回调
	public void ConditonUrl(String scondition) {
		// Because condition follows "a=search" directly, it must carry its own '&' separators.
		// This URL sends coordinates but no sex parameter. Without a fix, getLocation acts on
		// whatever locationflag was last set.
		condition = scondition;
		 if (latitude!=0 && longitude!=0) {
			type = 0;
			 page = 1;
			 url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search" + condition+ "&per_page=20&longitude="+longitude+"&latitude="+latitude;
			 new DialogLoding().showRoundProcessDialog(getActivity());
			 new SearchUserAsync().execute();
		}else {
			getLocation();
		}
		
	}

	// 提示进入系统设置开启位置获取功能
	private void openSecuritySettings() {
		// Only offers the system settings screen, opened with request code 0. Cancelling just
		// closes the dialog.
		new AlertDialog.Builder(getActivity())
				.setMessage(
						"检测到你尚未开启wifi获取位功能\n是否进入系统设置打开WIFI位置获取功能")
				.setPositiveButton("进入设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.Settings");
						intent.setComponent(comp);
						intent.setAction("android.intent.action.VIEW");
						
						startActivityForResult(intent, 0);
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();

	}
	// 判断网络定位是否开启
	private boolean isNetWork() {
		// Reports whether the network provider is enabled in settings, not whether a fix or a data
		// connection is available.
		boolean NETWORK_status = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (NETWORK_status) {
			return true;
		}
		return false;
	}

	// 获取位置方法
	public void getLocation() {
		// Reads only the network provider's last known fix and acts on locationflag immediately.
		// Without a fix, it registers this fragment for updates with zero minimum time and
		// distance, preferring network over GPS.
		location = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			if (locationflag==0) {
				new UpdataLocation().execute();
			}else if(1==locationflag){
				Intent intent = new Intent(getActivity(),
						SearcherConditonActivity.class);
				startActivityForResult(intent, 77);
			}else if (2==locationflag) {
				type = 0;
				page = 1;
				url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search" + condition+ "&per_page=20&sex="+sex+"&longitude="+longitude+"&latitude="+latitude;
				new SearchUserAsync().execute();
			}
		} else {
			// getProvider returns null when the device has no such provider; a disabled provider
			// still passes this check.
			if (locationManager
					.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						this);
			} else if (locationManager
					.getProvider(LocationManager.GPS_PROVIDER) != null) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0,
						this);
			} else {
				Toast.makeText(getActivity(), "无法定位,请检查系统设置里是否开启wifi定位功能",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Runs the same locationflag branches as getLocation. It then unregisters, so one
		// registration yields one action; a null location shows a toast and stays registered.
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
			if (locationflag==0) {
				new UpdataLocation().execute();
			}else if(1==locationflag){
				Intent intent = new Intent(getActivity(),
						SearcherConditonActivity.class);
				startActivityForResult(intent, 77);
			}else if(2==locationflag){
				type = 0;
				page = 1;
				url = "http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=search" + condition+ "&per_page=20&sex="+sex+"&longitude="+longitude+"&latitude="+latitude;
				new SearchUserAsync().execute();
			}
			locationManager.removeUpdates(this);
		} else {
			Toast.makeText(getActivity(), "位置获取失败", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast if the host activity does not implement SearchListener, which the
			// fillinprofile click depends on.
			searchlistener=(SearchListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+"must implement OnArticleSelectedListener");
		}
	}
	// 登录接口上报用户位置信息
	private class UpdataLocation extends AsyncTask<Void, Void, Void> {

		/**
		 * Builds login credentials: the qq_token if non-empty, else the weibo_token, else the
		 * phone number with the MD5 of the password. Coordinates are added only when both are
		 * nonzero. The reply is only logged, and any exception is swallowed.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			List<NameValuePair> pairList = new ArrayList<NameValuePair>();
			if (!"".equals(MainActivity.loginUser.qq_token)) {
				NameValuePair name = new BasicNameValuePair("qq_token",MainActivity.loginUser.qq_token);
				pairList.add(name);
			} else if (!"".equals(MainActivity.loginUser.weibo_token)) {
				NameValuePair name = new BasicNameValuePair("weibo_token",MainActivity.loginUser.weibo_token);
				pairList.add(name);
			} else {
				NameValuePair nick = new BasicNameValuePair("login_name",MainActivity.loginUser.phone);
				NameValuePair pwd = new BasicNameValuePair("login_password",UrlInfo.getMD5(MainActivity.loginUser.password));
				pairList.add(nick);
				pairList.add(pwd);
			}
			
			if (!(longitude==0.0 || latitude==0.0)) {
				NameValuePair l = new BasicNameValuePair("longitude",longitude + "");
				NameValuePair la = new BasicNameValuePair("latitude",latitude + "");
				pairList.add(l);
				pairList.add(la);
			}
			try {
				String returnInfo = UrlInfo.getLoginStringByPost("http://api.example:6060/app/localuser/aiwoba/api.php?m=user&a=login",pairList);
				Log.i("tag", returnInfo);
			} catch (Exception e) {
			}
			return null;
		}
	}
	
	/**
	 * Callback to the host activity when the fill-in-profile prompt is tapped.
	 */
	public interface SearchListener{
		void setCurrentItem();
	}

}
