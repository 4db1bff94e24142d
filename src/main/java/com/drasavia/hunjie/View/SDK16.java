/*
 * Wraps View.postOnAnimation, an API 16 call, in a static helper.
 */
package com.drasavia.hunjie.View;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16 {

	public static void postOnAnimation(View v, Runnable runnable) {
		v.postOnAnimation(runnable);
	}

}
