// Stand-in for the ShareSDK sign-in/share service, written from this project's callers; not the real ShareSDK.
package cn.sharesdk.framework;

import android.content.Context;

/** Nothing to set up or release: the platforms work on their own. */
public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
