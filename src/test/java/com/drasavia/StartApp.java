package com.drasavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.tools.MyJson;
import com.drasavia.aiwobac.tools.MyUrl;
import com.drasavia.huijie.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The app's start command (README), not a test: in Robolectric, the Android host here, it launches the manifest's
 * launcher activities through the real Application, follows the screens they open, writes a picture of each screen to
 * target/screen-*.png and prints what it shows. Optional: -Daccount=PHONE -Dpassword=PW [-Dcreate=true] to log in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	private int mShots;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String account = System.getProperty("account", ""), password = System.getProperty("password", "");
		if (Boolean.getBoolean("create")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("phone", account);
			map.put("password", password);
			new MyJson().postInfo(MyUrl.register, map);
		}
		if (!account.isEmpty()) {// 已保存的帐号, as after an earlier login
			app.getSharedPreferences("LoginUserInfo", 0).edit().putString("phone", account).putString("password", password).commit();
			MyApp.saveLoginInfo("", account, password);
		}
		// The system's part on a device: it creates the service that MyApp started and hands its binder to MyApp's connection.
		Intent started = shadowOf(app).getNextStartedService();
		Service service = Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
				.create().startCommand(0, 1).get();
		IBinder binder = service.onBind(started);
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(started.getComponent(), binder);
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			Intent intent = new Intent(launcher).setClassName(app, r.activityInfo.name);
			run(open(intent), 4);
		}
	}

	/** Shows the activity, then follows what it starts; a screen started for a result hands its result back. */
	private void run(Activity activity, int depth) throws Exception {
		settle(activity);
		if (!activity.isFinishing()) {
			show(activity);
		}
		IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		if (next == null || depth == 0) {
			return;
		}
		if (MainActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
			wait(() -> MyApp.isLogin(), 10000);// the chat logs in beside the start
		}
		Activity child = open(next.intent);
		run(child, depth - 1);
		if (next.requestCode >= 0 && !activity.isFinishing()) {
			shadowOf(activity).receiveResult(next.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
			run(activity, depth - 1);
		}
	}

	private static Activity open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** Lets the screen's own threads load for a while, as a user would wait. */
	private void settle(Activity activity) {
		wait(activity::isFinishing, 3000);
		View ok = activity.findViewById(com.drasavia.aiwobac.R.id.ppwt_ok);
		if (ok != null && !activity.isFinishing()) {// 起始页: 最后一页的进入按钮
			show(activity);
			ok.performClick();
		}
	}

	private static void wait(BooleanSupplier until, long ms) {
		long end = System.currentTimeMillis() + ms;
		TestSupport.waitFor(() -> until.getAsBoolean() || System.currentTimeMillis() > end);
	}

	private void show(Activity activity) {
		String file = "target/screen-" + (++mShots) + "-" + activity.getClass().getSimpleName() + ".png";
		TestSupport.png(activity, file);
		List<String> texts = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), texts);
		System.out.println("== " + activity.getClass().getName() + " (" + file + "): " + String.join(" | ", texts));
	}

	private static void texts(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
