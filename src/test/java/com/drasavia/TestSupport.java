package com.drasavia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.huijie.LoadingActivity;
import com.drasavia.huijie.MainActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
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
	public static void giveBeans(String username, int points) {
		sql("UPDATE users SET points=? WHERE username=? OR phone=?", "" + points, username, username);
	}

	/** Runs one statement on the backend's database (test data only a test may set); returns the first column of the first row, if any. */
	public static String sql(String sql, String... args) {
		try {
			List<String> cmd = new ArrayList<String>(Arrays.asList("python3", "-c", "import sqlite3,sys;c=sqlite3.connect(sys.argv[1]);"
					+ "r=c.execute(sys.argv[2],sys.argv[3:]).fetchall();c.commit();print(r[0][0] if r else '')",
					System.getProperty("backend.db", "target/backend/backend.db"), sql));
			cmd.addAll(Arrays.asList(args));
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			String out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8")).readLine();
			if (p.waitFor() != 0) throw new IllegalStateException(out);
			return out;
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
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

	/** Draws the activity's window into a PNG file. */
	public static void png(Activity activity, String file) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The dialog shown last holds the view; it is closed. */
	public static void dialog(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d.findViewById(id));
		d.dismiss();
	}

	/** Ends the chat session a test began, once its login is done. */
	public static void logout() {
		waitFor(() -> !MyApp.mIsLoging);
		MyApp.logout();
	}
}
