// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short toasts, from any thread. */
public class MyToast {

	public static void show(Context ctx, CharSequence text) {
		toast(ctx, text);
	}

	/** A failure message; a missing one reads "操作失败". */
	public static void showFailure(Context ctx, CharSequence msg) {
		toast(ctx, msg == null || msg.length() == 0 ? "操作失败" : msg);
	}

	private static void toast(final Context ctx, final CharSequence text) {
		if (ctx == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
