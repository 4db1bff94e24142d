// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.ui.activity;

import android.support.v4.app.Fragment;

/** A host for one fixed fragment: the subclass names it and makes it (its launch mode comes from the manifest). */
public abstract class MySingleTaskActivity extends MyFragmentActivity {

	@Override
	public abstract String getFragmentClassName();

	@Override
	public abstract Fragment getNewFragment();
}
