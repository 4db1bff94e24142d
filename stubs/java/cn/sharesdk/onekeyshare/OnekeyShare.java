// Stand-in for the ShareSDK sign-in/share service, written from this project's callers; not the real ShareSDK.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;

/** Collects what to share; show() records it in {@link #shown} instead of opening the platforms' share screen. */
public class OnekeyShare {
	/** What the last show() would have shared, by setter name. */
	public static HashMap<String, Object> shown;

	private final HashMap<String, Object> params = new HashMap<String, Object>();

	public void setNotification(int icon, String title) {
		params.put("notificationIcon", icon);
		params.put("notificationTitle", title);
	}

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		params.put("siteUrl", siteUrl);
	}

	public void show(Context context) {
		shown = new HashMap<String, Object>(params);
	}
}
