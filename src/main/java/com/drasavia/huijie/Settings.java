/*
 * Shows the installed version, offers account, help, cache and update actions, and asks the server
 * for the current app release. onCreate calls initView before initData because initData writes the
 * version label and then starts GetAppStatusAsyn. That task fills map on a background thread, and
 * the update button reads map on the UI thread. Until the request succeeds, "ver" is absent and
 * the update button only shows a retry toast.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.hunjie.common.UrlInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Settings extends Activity {

	private TextView tv_virsion=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		initListener();
		initData();
	}

	/**
	 * Filled from the first appinfo entry by GetAppStatusAsyn. It stays empty when the request
	 * fails or the result is not 1.
	 */
	private HashMap<String, String> map;

	private void initData() {
		map = new HashMap<String, String>();
		// map is created before the task starts because doInBackground writes into it.
		tv_virsion.setText("当前版本为:" + getVersionName());
		new GetAppStatusAsyn()
		.execute("http://www.appserver.example/app/localuser/appkeys/api.php?m=version&a=getappstatus&name=aiwoba");
	}

	private void initListener() {
	}

	private void initView() {
		tv_virsion = (TextView) findViewById(R.id.virsion_view);
	}

	public void click(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.iv_logo:
			finish();
			break;
		case R.id.logout_btn://退出登录
			// Clears app state and the stored login, closes the main screen and restarts at
			// LoadingActivity.
			MyApp.logout();
			MainActivity.loginUser.shareClear();//清除登录信息
			MainActivity.loginUser.shareCommit();
			MainActivity.mainActivity.finish();
			startActivity(new Intent(this, LoadingActivity.class));
			this.finish();
			break;
		case R.id.blacklist_view:
			// Opens a fixed external web page in whichever app handles ACTION_VIEW for the URI.
			Uri uri = Uri
					.parse("http://openbox.mobilem.360.cn/channel/getUrl?src=cp&app=360box");
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.notice_view:
			new AlertDialog.Builder(this).setMessage("功能尚在完善中，敬请期待!").setPositiveButton("确定", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
			break;
		case R.id.password_view:
			Intent password = new Intent(this, ChangePasswordActivity.class);
			startActivity(password);
			break;
		case R.id.userhelp_view:
		    Intent helpIntent = new Intent(this,HelpHtmlActivtiy.class);
		    startActivity(helpIntent);
			break;
		case R.id.update_view:
			// ver is only present after GetAppStatusAsyn has stored android_ver, so a missing
			// value means the check has not finished or has failed.
			String value = map.get("ver");
			if(null==value){
			    Toast toast = Toast.makeText(this, "请求异常，请稍后重试", Toast.LENGTH_SHORT);
			    toast.show();
			}else{
				updateVersion();
			}
			break;
		case R.id.clearcache_view:
			// The shared ImageLoader's memory and disk caches are cleared only after the user
			// confirms.
			new AlertDialog.Builder(this).setMessage("清理缓存会使程序首次加载慢，确定清理?").setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ImageLoader.getInstance().clearMemoryCache();
					ImageLoader.getInstance().clearDiskCache();
					Toast.makeText(Settings.this, "清除成功", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			
			break;
		default:
			break;
		}
	}

	private String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = packInfo.versionName;
		return version;
	}

	// 升级版本
	private void updateVersion() {
		// Compares the installed version name with the server's android_ver as plain strings. Any
		// difference at all, in either direction, shows the update prompt.
		if (getVersionName().equals(map.get("ver"))) {
			new AlertDialog.Builder(this).setMessage("当前为最新版本!").setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					return;
				}
			}).show();
		} else {
			new AlertDialog.Builder(Settings.this)
					.setMessage("检测到新版本,是否更新?").setPositiveButton("现在更新", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The page to open comes from the updatelink value stored alongside
							// ver.
							Uri uri = Uri.parse(map.get("updatelink"));
							Intent rompadata = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(rompadata);
						} 
					}).setNegativeButton("稍后更新", new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					}).show();

		}
	}
	
	private class GetAppStatusAsyn extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... arg0) {
			try {
				// url
				String url = arg0[0];// 请求
				String j = UrlInfo.getStringByUrl(url);
				// 去掉返回内容开头多余的字符
				if ('{' != j.charAt(0)) {
					j = j.substring(1);
				}
				JSONObject jsonObjectval = new JSONObject(j);
				// result
				int value = jsonObjectval.getInt("result");
				// A result of 1 returns 1 even when appinfo is null, which leaves map without ver.
				// Any other result, or any exception, returns 0.
				if (1 == value) {
					// appinfo
					if (!jsonObjectval.isNull("appinfo")) {
						JSONArray jsonarray = jsonObjectval
								.getJSONArray("appinfo");
						// Only the first appinfo element is read. A missing key makes getString
						// throw, so the entries put before it stay in map while the task returns
						// 0.
						map.put("id", jsonarray.getJSONObject(0).getString("id"));
						map.put("name", jsonarray.getJSONObject(0).getString(
								"name"));
						map.put("key", jsonarray.getJSONObject(0).getString(
								"key"));
						map.put("validdate", jsonarray.getJSONObject(0)
								.getString("validdate"));
						map.put("action", jsonarray.getJSONObject(0).getString(
								"action"));
						map.put("updatelink",
								jsonarray.getJSONObject(0).getString(
										"updatelink"));
						map.put("licensenum", jsonarray.getJSONObject(0)
								.getString("licensenum"));
						map.put("ver", jsonarray.getJSONObject(0).getString("android_ver"));
					}
					return 1;
				}
			} catch (Exception e) {
				return 0;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The returned status is not used, so whether the check worked is known only through
			// map.
			super.onPostExecute(result);
		}

	}

}
