// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.fragment;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.yusan.lib.network.UrlConstruct;
import com.yusan.lib.photo.ImageCache;

/** Holds the image cache and URL builder with which the photo screens load remote photos. */
public class PhotoFragment extends Fragment {
	public static ImageCache sImageCache;
	public static UrlConstruct sUrlConstruct;

	public static void init(ImageCache cache, UrlConstruct urlConstruct) {
		sImageCache = cache;
		sUrlConstruct = urlConstruct;
	}

	/** Loads the photo at a URL relative to the server into the view. */
	public static void showPhoto(ImageView view, String url) {
		if (sImageCache != null) {
			sImageCache.getImageLoader(sUrlConstruct.getFullUrl(url), null).showImage(view, 1003);
		}
	}
}
