/*
 * Hosts CreateGroupFragment in a MySingleTaskActivity, supplying both its class name and a fresh
 * instance when one is needed.
 */
package com.drasavia.aiwobac.chat.ui;

import android.support.v4.app.Fragment;

import com.xunyuan.ui.activity.MySingleTaskActivity;

/*
 * 创建群Activity
 */
public class CreateGroupActivity extends MySingleTaskActivity {

	@Override
	public String getFragmentClassName() {
		return CreateGroupFragment.class.getName();
	}

	@Override
	public Fragment getNewFragment() {
		return new CreateGroupFragment();
	}
}
