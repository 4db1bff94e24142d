/*
 * Builds a ListTitleFragment bound to a given intent through newInstance, and hides its title bar
 * once the base class has finished its initial view refresh.
 */
package com.drasavia.aiwobac.chat.ui;

import android.content.Intent;
import android.view.View;

import com.xunyuan.ui.fragment.ListTitleFragment;

public class ContactListTitleFragment extends ListTitleFragment {
	public static ContactListTitleFragment newInstance(Intent intent) {
		ContactListTitleFragment f = new ContactListTitleFragment();
		f.setIntent(intent);
		return f;
	}

	@Override
	public void refreshViewWhenInit() {
		super.refreshViewWhenInit();
		setTitleVisiblity(View.GONE);
	}
}
