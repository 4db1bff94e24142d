package com.drasavia.huijie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;

import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Builds Settings directly, with no login, and opens help from it. The web view must have loaded
 * the help page shipped in the raw resources, and reading that raw resource confirms it is the
 * help document by its title.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpHtmlActivtiyTest {

	/** From Settings: the help page that ships with the app is shown. */
	@Test
	public void showsTheHelpPage() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.userhelp_view).performClick();
		HelpHtmlActivtiy help = TestSupport.next(settings, HelpHtmlActivtiy.class);
		assertEquals("file:///android_res/raw/help.html", shadowOf((WebView) help.findViewById(R.id.wv_help)).getLastLoadedUrl());
		// The delimiter \A matches only at the start of input, so one call to next returns the
		// whole resource as a single string.
		assertTrue(new Scanner(help.getResources().openRawResource(R.raw.help), "UTF-8").useDelimiter("\\A").next().contains("<title>使用帮助</title>"));
	}
}
