// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;

import com.xunyuan.ui.fragment.TitleFragment;

/**
 * One activity that hosts the fragment named in its intent and hands that fragment the intent,
 * the results of what the activity started, key presses and new intents. start/startForResult
 * open it for a fragment class, or open an activity class directly.
 */
public class MyFragmentActivity extends FragmentActivity {
	private static final String EXTRA_FRAGMENT = "com.xunyuan.fragment_class";

	public Fragment mFragment;

	public static void start(Context context, Class<?> cls) {
		start(context, cls, new Intent());
	}

	public static void start(Context context, Class<?> cls, Intent intent) {
		Intent i = makeIntent(context, cls, intent);
		if (!(context instanceof Activity)) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
	}

	public static void startForResult(Activity activity, Class<?> cls, int requestCode) {
		startForResult(activity, cls, new Intent(), requestCode);
	}

	public static void startForResult(Activity activity, Class<?> cls, Intent intent, int requestCode) {
		activity.startActivityForResult(makeIntent(activity, cls, intent), requestCode);
	}

	private static Intent makeIntent(Context context, Class<?> cls, Intent intent) {
		Intent i = new Intent(intent);
		if (Activity.class.isAssignableFrom(cls)) {
			return i.setClass(context, cls);
		}
		return i.setClass(context, MyFragmentActivity.class).putExtra(EXTRA_FRAGMENT, cls.getName());
	}

	/** The tag of the hosted fragment: the class name from the intent. */
	public String getFragmentClassName() {
		return getIntent().getStringExtra(EXTRA_FRAGMENT);
	}

	public Fragment getNewFragment() {
		try {
			return (Fragment) Class.forName(getFragmentClassName()).newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mFragment = getSupportFragmentManager().findFragmentByTag(getFragmentClassName());
		if (mFragment == null) {
			mFragment = getNewFragment();
			if (mFragment instanceof TitleFragment) {
				((TitleFragment) mFragment).setIntent(getIntent());
			}
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment, getFragmentClassName()).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes above 16 bits belong to requests a fragment started itself: the base class routes those.
		if ((requestCode >> 16) == 0 && mFragment != null) {
			mFragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mFragment instanceof TitleFragment && ((TitleFragment) mFragment).onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (mFragment instanceof TitleFragment) {
			((TitleFragment) mFragment).setIntent(intent);
			((TitleFragment) mFragment).onNewIntent(intent);
		}
	}
}
