package com.drasavia;

import static org.junit.Assert.fail;

import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
}
