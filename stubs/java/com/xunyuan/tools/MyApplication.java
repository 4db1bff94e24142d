// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.yusan.lib.network.UrlConstruct;
import com.yusan.lib.photo.ImageCache;
import com.yusan.lib.tools.MyHandler;

/** Base Application: the shared instance, URL builder, image cache, a UI-thread handler, and the saved login. */
public class MyApplication extends Application {
	public static MyApplication instance;
	public static UrlConstruct mUrlConstruct;
	public static ImageCache mImageCache;
	public static MyHandler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mHandler = new MyHandler();
	}

	private static SharedPreferences prefs() {
		return instance.getSharedPreferences("login_info", Context.MODE_PRIVATE);
	}

	public static String getAccount() {
		return prefs().getString("account", "");
	}

	public static String getPassword() {
		return prefs().getString("password", "");
	}

	public static void saveLoginInfo(String id, String account, String password) {
		prefs().edit().putString("id", id).putString("account", account).putString("password", password).commit();
	}

	/** Forgets the id and password; the account stays to fill in the login form. */
	public static void clearLoginInfo() {
		prefs().edit().remove("id").remove("password").commit();
	}
}
