package com.drasavia.huijie;

import android.support.v4.app.Fragment;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.ui.fragment.ChangePasswordFragment;
import com.xunyuan.ui.activity.MySingleTaskActivity;

/**
 * 修改密码 of Settings: hosts the community's ChangePasswordFragment, which changes the password and saves
 * it for the chat login; the matchmaking login keeps its own copy, so it takes the new one too.
 */
public class ChangePasswordActivity extends MySingleTaskActivity {

	@Override
	public String getFragmentClassName() {
		return ChangePasswordFragment.class.getName();
	}

	@Override
	public Fragment getNewFragment() {
		return new ChangePasswordFragment();
	}

	@Override
	public void finish() {
		String password = MyApp.getPassword();
		if (!"".equals(password) && !"".equals(MainActivity.loginUser.password)) {// 第三方登录不存密码
			MainActivity.loginUser.setPassword(password);
			MainActivity.loginUser.shareCommit();
		}
		super.finish();
	}
}
