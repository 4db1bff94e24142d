// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.photo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Shows one picture of an ImageCache in an ImageView: decoded off the UI thread, set on it. The view's tag marks the
 * picture it waits for, so a recycled row (whose tag was reset) is not overwritten; the adapter, if given, is then
 * told to redraw. The view keeps its current drawable while loading and on failure. The type (the project's 1003)
 * always means: fit inside the size given.
 */
public class ImageLoader {

	private static final ExecutorService sPool = Executors.newFixedThreadPool(3);

	private final ImageCache mCache;
	private final String mUrl;
	private final String mPath;

	ImageLoader(ImageCache cache, String url, String path) {
		mCache = cache;
		mUrl = url;
		mPath = url != null ? null : path;
	}

	public void showImage(ImageView iv, int type) {
		showImage(iv, false, null, 0, 0, type, null);
	}

	public void showImage(ImageView iv, int type, BaseAdapter adapter) {
		showImage(iv, false, adapter, 0, 0, type, null);
	}

	public void showImage(ImageView iv, BaseAdapter adapter, int width, int height, int type, View progress) {
		showImage(iv, false, adapter, width, height, type, progress);
	}

	/**
	 * Shows the picture at most width x height (0: the screen's size); fitView makes the view take the picture's
	 * proportions within that size; progress, if given, is shown while loading.
	 */
	public void showImage(final ImageView iv, boolean fitView, final BaseAdapter adapter, int width, int height, int type,
			final View progress) {
		final String source = mUrl != null ? mUrl : mPath;
		if (iv == null || source == null) {
			return;
		}
		int screen = Math.max(iv.getResources().getDisplayMetrics().widthPixels, 1);
		final int w = width > 0 ? width : screen;
		final int h = height > 0 ? height : screen;
		if (fitView) {
			iv.setAdjustViewBounds(true);
			iv.setMaxWidth(w);
			iv.setMaxHeight(h);
		}
		final String key = source + "@" + w + "x" + h;
		iv.setTag(key);
		Bitmap bitmap = mCache.getMemory(key);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		final Handler main = new Handler(Looper.getMainLooper());
		sPool.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = mCache.load(mUrl, mPath, key, w, h);
				main.post(new Runnable() {
					public void run() {
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
						if (loaded == null) {
							return;
						}
						if (key.equals(iv.getTag())) {
							iv.setImageBitmap(loaded);
						}
						else if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		});
	}
}
