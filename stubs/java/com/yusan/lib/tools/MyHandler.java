// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

import com.yusan.lib.listener.OnBackAndPostListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A Handler of the UI thread that runs a listener's doinBackground on a worker thread and
 * then its postExecute on this handler's thread, with the result or the exception thrown.
 */
public class MyHandler extends Handler {

	private static final ExecutorService sPool = Executors.newCachedThreadPool();

	public MyHandler() {
		super(Looper.getMainLooper());
	}

	/** Shows a progress dialog with the message while the work runs. */
	public void excuteByThread(Context ctx, String message, OnBackAndPostListener l) {
		final ProgressDialog dialog = ProgressDialog.show(ctx, null, message, true, false);
		run(null, l, new Runnable() {
			public void run() {
				dialog.dismiss();
			}
		});
	}

	/** Shows progressView (if any) while the work runs, then sets it to endVisibility; data goes to doinBackground. */
	public void excuteByThread(final View progressView, Object data, final int endVisibility, OnBackAndPostListener l) {
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
		run(data, l, new Runnable() {
			public void run() {
				if (progressView != null) {
					progressView.setVisibility(endVisibility);
				}
			}
		});
	}

	private void run(final Object data, final OnBackAndPostListener l, final Runnable end) {
		sPool.execute(new Runnable() {
			public void run() {
				Object result = null;
				Exception error = null;
				try {
					result = l.doinBackground(data);
				}
				catch (Exception e) {
					error = e;
				}
				final Object r = result;
				final Exception e = error;
				post(new Runnable() {
					public void run() {
						end.run();
						l.postExecute(r, e);
					}
				});
			}
		});
	}
}
