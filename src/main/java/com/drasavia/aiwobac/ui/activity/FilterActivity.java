/*
 * Single-task activity whose only content is a FilterFragment, named and created through the two
 * overrides.
 */
package com.drasavia.aiwobac.ui.activity;

import android.support.v4.app.Fragment;

import com.drasavia.aiwobac.ui.fragment.FilterFragment;
import com.xunyuan.ui.activity.MySingleTaskActivity;

public class FilterActivity extends MySingleTaskActivity{

	@Override
	public String getFragmentClassName()
	{
		return FilterFragment.class.getName();
	}

	@Override
	public Fragment getNewFragment() {
		return new FilterFragment();
	}

}
