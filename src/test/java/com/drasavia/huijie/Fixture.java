package com.drasavia.huijie;

import static com.drasavia.TestSupport.sql;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.drasavia.TestSupport;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the matchmaking job tests put straight into the backend, a chat peer, and the user's part in pickers outside the app. */
final class Fixture {
	static final File DB = new File(System.getProperty("backend.db", "target/backend/backend.db"));
	static final File PNG = new File("src/main/res/drawable/like.png");

	/** A word no other test used, to find what a test made among all the backend holds. */
	static String tag() {
		return "t" + TestSupport.newPhone().substring(4);
	}

	/** One of the app's pictures, stored as the backend stores uploads; returns its path. */
	static String photo(String drawable) throws Exception {
		String rel = "upload/test/" + tag() + ".png";
		File f = new File(DB.getParentFile(), "files/" + rel);
		f.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/drawable/" + drawable + ".png").toPath(), f.toPath());
		return rel;
	}

	/** A photo from the album, cropped, into the slot given, as the screens ask the system's gallery and crop screens for it. */
	static void pickPhoto(Activity a, int slot) throws Exception {
		a.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// 相册
		IntentForResult pick = TestSupport.started(a, Intent.ACTION_CHOOSER);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PNG)));
		IntentForResult crop = TestSupport.started(a, "com.android.camera.action.CROP");
		Files.copy(PNG.toPath(), new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).toPath());
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
	}

	/** Another new account, on its own chat client. */
	static XMPPConnection peer() throws Exception {
		String name = sql("SELECT username FROM users WHERE phone=?", TestSupport.register("pw1"));
		ConnectionConfiguration config = new ConnectionConfiguration(XMPPConnectionManager.mServiceName, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		c.login(name, "pw1", "peer");
		return c;
	}

	static String name(XMPPConnection c) {
		return c.getUser().split("@")[0];
	}

	/** A recommendation with a photo, by the user given; returns its id. */
	static String rec(String from, String nickname, String sex, String fromType) throws Exception {
		String id = sql("INSERT INTO recs(from_username,nickname,sex,from_type,label,phone,city,create_time)"
				+ " VALUES(?,?,?,?,'1,2','13900000000','北京市',datetime('now')) RETURNING id", from, nickname, sex, fromType);
		sql("INSERT INTO rec_pics(recommend_id,pic,create_time) VALUES(?,?,datetime('now'))", id, photo("like"));
		return id;
	}

	static int count(String from, String... args) {
		return Integer.parseInt(sql("SELECT COUNT(*) FROM " + from, args));
	}

	/** Taps the button of the open action sheet at the index given. */
	static void sheet(Activity a, int index) {
		ShadowLooper.idleMainLooper();
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		((ViewGroup) root.getChildAt(0)).getChildAt(index).performClick();
		ShadowLooper.idleMainLooper();
	}
}
