// Stand-in for the ShareSDK sign-in/share service, written from this project's callers; not the real ShareSDK.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

/** A sign-in platform. Its account is held here, in the app's preferences, instead of at the platform. */
public abstract class Platform {
	private final Context context;
	private final String name;
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** Signs in with the held account (made on the first sign-in) and reports it as action 8, the action the callers check. */
	public void authorize() {
		if (getDb().getUserId().length() == 0)
			context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE).edit().putString(name, UUID.randomUUID().toString()).commit();
		if (listener != null)
			listener.onComplete(this, 8, new HashMap<String, Object>());
	}

	public Db getDb() {
		return new Db();
	}

	public class Db {
		public String getUserId() {
			return context.getSharedPreferences("sharesdk", Context.MODE_PRIVATE).getString(name, "");
		}
	}
}
