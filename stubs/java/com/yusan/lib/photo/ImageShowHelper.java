// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.photo;

import com.yusan.lib.listener.OnImageClickListener;
import com.yusan.lib.network.UrlConstruct;
import com.yusan.lib.tools.ToolsUtil;

import java.util.List;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ImageShowHelper {

	/** Adds a square thumbnail (sizeDp) per relative URL to the container; a tap hands relUrls and the index to l. */
	public static void showImageHorizontal(ImageCache cache, UrlConstruct urls, LinearLayout container,
			final List<String> relUrls, int sizeDp, final OnImageClickListener l) {
		if (relUrls == null) {
			return;
		}
		int size = ToolsUtil.convertDip2Pixel(container.getContext(), sizeDp);
		for (int i = 0; i < relUrls.size(); i++) {
			ImageView iv = new ImageView(container.getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.rightMargin = size / 16;
			container.addView(iv, params);
			cache.getImageLoader(urls.getFullUrl(relUrls.get(i)), null).showImage(iv, null, size, size, 1003, null);
			final int index = i;
			if (l != null) {
				iv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						l.OnImageClick(relUrls, index);
					}
				});
			}
		}
	}
}
