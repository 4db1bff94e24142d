// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

import android.content.Context;

public class VersionManager {

	private final Context mContext;

	public VersionManager(Context ctx) {
		mContext = ctx;
	}

	/** The installed versionName, or null. */
	public String getVersionName() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
			return null;
		}
	}
}
