package com.drasavia.huijie;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.UrlInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Follows the path from the main screen through the binding screen to the e-mail form and submits
 * an address. It then checks the result twice: once in the app's logged-in user and once in the
 * backend's own record. The backend record comes straight from the server's searchDetail action,
 * looked up by user name, so it does not depend on what the app keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailActivityTest {

	@After
	public void logout() {
		TestSupport.logout();
	}

	/** From the binding screen: the address entered is bound on the server, and the e-mail counts as bound. */
	@Test
	public void bindsTheAddress() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		main.findViewById(R.id.auth03).performClick();
		MyBindAuthActivity bind = TestSupport.next(main, MyBindAuthActivity.class);
		bind.findViewById(R.id.social_view_0).performClick();
		EmailActivity email = TestSupport.next(bind, EmailActivity.class);
		((EditText) email.findViewById(R.id.et_email)).setText("me@example.com");
		email.findViewById(R.id.btn_bind).performClick();
		// The bind flag is read only after the form has finished.
		TestSupport.waitFor(email::isFinishing);
		assertEquals("2", MainActivity.loginUser.email_bind);
		// The server wraps the account in data. weibo_bind still at "0" shows that binding the
		// e-mail set no other binding.
		JSONObject data = new JSONObject(UrlInfo.getStringByUrl("http://dating.example:6060/app/localuser/site/api.php?m=user&a=searchDetail&username="
				+ MainActivity.loginUser.username)).getJSONObject("data");
		assertEquals("me@example.com", data.getString("email"));
		assertEquals("2", data.getString("email_bind"));
		assertEquals("0", data.getString("weibo_bind"));
	}
}
