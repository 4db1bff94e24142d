/*
 * Overlays a full-screen guide image the first time each subclass calls setGuideResId, and
 * remembers per class once it is tapped away.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Base of SingledetailActivity: the first time the screen is shown, a guide picture covers it
 * until it is tapped.
 */
public class GuideSingledetail extends Activity {

	public void setGuideResId(int resId) {
		final SharedPreferences prefs = getSharedPreferences("guide", MODE_PRIVATE);
		// The key is the subclass's name, so each screen's guide is shown and dismissed on its
		// own.
		final String key = getClass().getName();
		if (prefs.getBoolean(key, false)) {
			return;
		}
		final ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		final ImageView guide = new ImageView(this);
		guide.setImageResource(resId);
		guide.setScaleType(ImageView.ScaleType.FIT_XY);
		guide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content.removeView(guide);
				prefs.edit().putBoolean(key, true).commit();
			}
		});
		// Added last to the content frame, so it covers the layout; call it after setContentView.
		content.addView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
