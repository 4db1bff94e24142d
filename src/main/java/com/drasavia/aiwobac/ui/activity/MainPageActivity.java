/*
 * Hosts the main screen: the menu panel is filled once with MenuFragment and the content area
 * starts with HomeFragment. switchContent swaps the content and hides the menu; the menu key
 * toggles the panel and back closes it while it is open. mContent is where activity results and
 * new intents are forwarded.
 */
package com.drasavia.aiwobac.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.R;
import com.drasavia.aiwobac.chat.ui.IntroduceFragment;
import com.drasavia.aiwobac.data.UserInfo;
import com.drasavia.aiwobac.ui.fragment.HomeFragment;
import com.drasavia.aiwobac.ui.fragment.MenuFragment;
import com.xunyuan.ui.activity.MyFragmentActivity;
import com.yusan.lib.tools.SharedPreferencesHelper;

/**
 * 家长圈主页：内容区（先是HomeFragment）和侧边菜单（MenuFragment），菜单键打开或关闭菜单
 */
public class MainPageActivity extends FragmentActivity {
	private Fragment mContent;
	private View mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_page);
		mMenu = findViewById(R.id.main_page_menu);
		if (MyApp.mUserInfo == null) {
			MyApp.mUserInfo = new UserInfo();
		}
		// The menu fragment is placed once; later content switches leave it in place.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_page_menu, new MenuFragment()).commit();
		switchContent(new HomeFragment());
	}

	public void switchContent(Fragment fragment) {
		mContent = fragment;
		getSupportFragmentManager().beginTransaction().replace(R.id.main_page_content, fragment).commit();
		mMenu.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 注册后先完善个人信息，再看介绍
		if (MyApp.isLogin()) {
			if (SharedPreferencesHelper.getBoolean(this, "complete_personal_info", false)) {
				startActivity(new Intent(this, ParentAndChildInfoActivity.class));
			} else if (SharedPreferencesHelper.getBoolean(this, "showIntroduce", false)) {
				MyFragmentActivity.start(this, IntroduceFragment.class);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean menuShown = mMenu.getVisibility() == View.VISIBLE;
		// Back only closes an open menu; otherwise it falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU || (keyCode == KeyEvent.KEYCODE_BACK && menuShown)) {
			mMenu.setVisibility(menuShown ? View.GONE : View.VISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// FragmentActivity sets the upper 16 bits for requests a fragment started and delivers
		// those itself, so only requests the activity started are passed on to the current
		// content.
		if ((requestCode >> 16) == 0 && mContent != null) {
			mContent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mContent instanceof HomeFragment) {
			((HomeFragment) mContent).onNewIntent(intent);
		}
	}
}
