/*
 * Shows the bundled help page in a WebView, loaded from the app's raw resources through the
 * android_res file URL.
 */
package com.drasavia.huijie;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.drasavia.aiwoba.R;

/**
 * 使用帮助: shows the help page that ships with the app (res/raw/help.html).
 */
public class HelpHtmlActivtiy extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_help);
		((WebView) findViewById(R.id.wv_help)).loadUrl("file:///android_res/raw/help.html");
	}

	public void click(View v) {
		// Only the title-bar logo is handled; it closes the screen.
		if (v.getId() == R.id.iv_logo) {
			finish();
		}
	}
}
