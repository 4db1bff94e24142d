/*
 * Robolectric test of uploading a house photo: it registers and logs in a new account, walks from
 * the main screen through the property screen to the photo screen, returns a small file as the
 * album pick and uploads it. It then checks the house_auth flag twice, on the logged-in user held
 * in MainActivity and in the user detail fetched from the server.
 */
package com.drasavia.huijie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.drasavia.TestSupport;
import com.drasavia.aiwoba.R;
import com.drasavia.hunjie.common.UrlInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AuthPhotoActivityTest {

	/**
	 * Logs out after each test so the account in MainActivity.loginUser does not carry into the
	 * next one.
	 */
	@After
	public void logout() {
		TestSupport.logout();
	}

	/** From the property screen: a house photo from the album is uploaded and the house waits for review. */
	@Test
	public void uploadsHousePhoto() throws Exception {
		MainActivity main = TestSupport.login(TestSupport.register("pw1"), "pw1");
		main.findViewById(R.id.auth02).performClick();
		MyCaichanAuthActivity caichan = TestSupport.next(main, MyCaichanAuthActivity.class);
		caichan.findViewById(R.id.social_view_0).performClick();
		AuthPhotoActivity auth = TestSupport.next(caichan, AuthPhotoActivity.class);
		auth.findViewById(R.id.tv_xiangce).performClick();
		// The album button must start an ACTION_GET_CONTENT request; its intent is used to deliver
		// the picked file.
		IntentForResult pick = TestSupport.started(auth, Intent.ACTION_GET_CONTENT);
		// The file only needs to exist with some bytes; its content is not an image.
		File photo = File.createTempFile("house", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			out.write("house".getBytes());
		}
		shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		auth.findViewById(R.id.tv_shangchuan).performClick();
		// The upload runs asynchronously, and the screen finishing marks its end.
		TestSupport.waitFor(auth::isFinishing);
		assertEquals("1", MainActivity.loginUser.house_auth);
		String detail = UrlInfo.getStringByUrl("http://dating.example:6060/app/localuser/site/api.php?m=user&a=searchDetail&username="
				+ MainActivity.loginUser.username);
		// The server's copy must match: searchDetail for this username reports house_auth "1" in
		// its data object.
		assertEquals("1", new JSONObject(detail).getJSONObject("data").getString("house_auth"));
	}
}
