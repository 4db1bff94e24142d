/*
 * Single-task activity whose only content is a ParentAndChildInfoFragment, supplied by class name
 * and by a new instance.
 */
package com.drasavia.aiwobac.ui.activity;

import android.support.v4.app.Fragment;

import com.drasavia.aiwobac.ui.fragment.ParentAndChildInfoFragment;
import com.xunyuan.ui.activity.MySingleTaskActivity;

public class ParentAndChildInfoActivity extends MySingleTaskActivity{

	@Override
	public String getFragmentClassName()
	{
		return ParentAndChildInfoFragment.class.getName();
	}

	@Override
	public Fragment getNewFragment() {
		return new ParentAndChildInfoFragment();
	}

}
