// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class SystemUtil {

	/** Puts the text on the clipboard. */
	public static void copy(String text, Context ctx) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
