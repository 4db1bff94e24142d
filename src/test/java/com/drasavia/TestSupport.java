package com.drasavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.huijie.LoadingActivity;
import com.drasavia.huijie.MainActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the job tests: they run against the servers stubs/start-servers.sh starts. */
public final class TestSupport {
	private static final AtomicInteger sCount = new AtomicInteger();

	/** Runs the main looper until the condition holds, while the app's own threads do their network work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	/** A phone number no test used before. */
	public static String newPhone() {
		return "13" + String.format("%09d", (System.currentTimeMillis() * 100 + sCount.incrementAndGet()) % 1000000000L);
	}

	/** Registers an account with the app's own request (the backend also makes its XMPP account); returns its phone. */
	public static String register(String password) throws Exception {
		String phone = newPhone();
		Map<String, String> map = new HashMap<String, String>();
		map.put("phone", phone);
		map.put("password", password);
		new MyJson().postInfo(MyUrl.register, map);
		return phone;
	}

	/** Gives a user beans, as only a test may: a direct update of the backend's database. */
	public static void giveBeans(String username, int points) throws Exception {
		Process p = new ProcessBuilder("python3", "-c", "import sqlite3,sys;c=sqlite3.connect(sys.argv[1]);"
				+ "c.execute('UPDATE users SET points=? WHERE username=? OR phone=?',(sys.argv[2],sys.argv[3],sys.argv[3]));c.commit()",
				System.getProperty("backend.db", "target/backend/backend.db"), "" + points, username).inheritIO().start();
		if (p.waitFor() != 0) fail("could not give beans");
	}

	/** Logs in through the launcher with a saved account, as on a later start; returns the MainActivity it opens, once the chat is in. */
	public static MainActivity login(String phone, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginUserInfo", 0).edit()
				.putString("phone", phone).putString("password", password).commit();
		LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor(loading::isFinishing);
		waitFor(MyApp::isLogin);
		return next(loading, MainActivity.class);
	}

	/** Sets up the next cls started. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, started(from, cls.getName()).intent).setup().get();
	}

	/** The next start of the class, or of the action of an implicit intent; the queue is the app's, so other starts before it are passed over. */
	public static IntentForResult started(Activity from, String name) {
		for (IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null;) {
			ComponentName c = i.intent.getComponent();
			if (name.equals(c != null ? c.getClassName() : i.intent.getAction())) {
				return i;
			}
		}
		fail(name + " not started");
		return null;
	}

	/** Ends the chat session a test began, once its login is done. */
	public static void logout() {
		waitFor(() -> !MyApp.mIsLoging);
		MyApp.logout();
	}
}
