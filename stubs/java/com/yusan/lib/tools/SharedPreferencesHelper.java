// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

import android.content.Context;
import android.content.SharedPreferences;

/** Values in the app's private preferences file. */
public class SharedPreferencesHelper {

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
	}

	public static void saveBoolean(Context c, String key, boolean value) {
		prefs(c).edit().putBoolean(key, value).commit();
	}

	public static boolean getBoolean(Context c, String key, boolean def) {
		return prefs(c).getBoolean(key, def);
	}

	public static void saveInt(Context c, String key, int value) {
		prefs(c).edit().putInt(key, value).commit();
	}

	public static int getInt(Context c, String key, int def) {
		return prefs(c).getInt(key, def);
	}

	public static void saveString(Context c, String key, String value) {
		prefs(c).edit().putString(key, value).commit();
	}

	public static String getString(Context c, String key, String def) {
		return prefs(c).getString(key, def);
	}
}
