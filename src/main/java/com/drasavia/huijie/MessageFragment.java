/*
 * Reuses HomeFragment as the message tab. It hides the contact tab, shows the logo and the title
 * "消息" (messages), and leaves the left header unclickable when MainActivity hosts it. On every
 * resume, a user who is not logged in is sent to LoadingActivity (request code 1001). A logged-in
 * user has this fragment's handler registered with MyApp, and the new-message count is then
 * refreshed.
 */
package com.drasavia.huijie;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.drasavia.aiwoba.R;
import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.ui.fragment.HomeFragment;
import com.xunyuan.ui.activity.MyFragmentActivity;

public class MessageFragment extends HomeFragment {
	@Override
	protected boolean isInHomeActivity() {
		// True only when the host activity is MainActivity; initView uses it to drop the left
		// header's click listener.
		return ((getActivity()) instanceof MainActivity);
	}

	@Override
	public void initView(LayoutInflater inflater, View view) {
		super.initView(inflater, view);
		mTvTabContact.setVisibility(View.GONE);
		mLeftIcon.setImageResource(R.drawable.logotitle);
		if (isInHomeActivity()) {
			mLeftLayout.setOnClickListener(null);
		}
	}

	@Override
	public String getTitleText() {
		return "消息";
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!MyApp.isLogin()) {
			MyFragmentActivity.startForResult(getActivity(),
					LoadingActivity.class, 1001);
		} else {
			MyApp.setHandler(mHandler);
			refreshNewMsg();
		}
	}

	@Override
	public void refreshNewMsg() {
		super.refreshNewMsg();
		// The count from the friend manager is only written to the log here; the view update is
		// left to the superclass call above.
		int num = MyApp.getInstance().mFriendManager.getNewMsg();
		Log.i("aiwoba", num + "");
	}
}
