// Stand-in for the ShareSDK sign-in/share service, written from this project's callers; not the real ShareSDK.
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public SinaWeibo(Context context) {
		super(context, "SinaWeibo");
	}
}
