package com.drasavia.hunjie.bean;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginUserTest {
	/** Auto-login reads the saved phone and password; logout clears them. */
	@Test
	public void savedLoginSurvivesUntilCleared() {
		LoginUser user = new LoginUser(RuntimeEnvironment.getApplication());
		user.setPhone("13800000000");
		user.setPassword("secret");
		user.shareCommit();
		assertEquals("secret", RuntimeEnvironment.getApplication()
				.getSharedPreferences("LoginUserInfo", 0).getString("password", null));
		user.shareClear();
		user.shareCommit();
		assertNull(RuntimeEnvironment.getApplication()
				.getSharedPreferences("LoginUserInfo", 0).getString("password", null));
	}
}
