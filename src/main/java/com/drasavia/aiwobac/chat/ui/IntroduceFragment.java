package com.drasavia.aiwobac.chat.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.drasavia.aiwobac.R;
import com.xunyuan.tools.TitleMenuItem;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.yusan.lib.tools.SharedPreferencesHelper;

/**
 * An introduction screen that reuses TopicListFragment with its own layout and title. When its
 * view is built it clears the "showIntroduce" preference. The skip button closes the screen, and
 * the 逛逛 menu item opens StrollFragment and closes this one.
 */
public class IntroduceFragment extends TopicListFragment{
	public Button mBtnSkip;
	
	@Override
	public View inflateView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_introduce, null);
	}
	
	@Override
	public String getTitleText() {
		return "您想APP做什么";
	}
	
	@Override
	public void initView(LayoutInflater inflater, View view) {
		super.initView(inflater, view);
		mBtnSkip=(Button) view.findViewById(R.id.skip);
		mBtnSkip.setOnClickListener(this);
		
		// The flag is written as soon as the view is built, so it is cleared even if the user
		// leaves without tapping anything.
		SharedPreferencesHelper.saveBoolean(getActivity(), "showIntroduce", false);
	}
	
	@Override
	public void initData() {
		super.initData();
		
		addMenu("逛逛", R.drawable.ic_menu, true, false);
	}
	
	@Override
	public void onMenuItemClicked(TitleMenuItem item) {
		if(item.mName.equals("逛逛")) {
			MyFragmentActivity.start(getActivity(), StrollFragment.class);
			getActivity().finish();
		} else {
			super.onMenuItemClicked(item);
		}
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId()==R.id.skip) {
			getActivity().finish();
		}
		
		// super.onClick still runs for the skip button, after finish has been requested.
		super.onClick(view);
	}
}
