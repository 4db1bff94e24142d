// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;

public class ToolsUtil {

	public static int convertDip2Pixel(Context c, int dip) {
		return (int) (dip * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Parses the server's local time "yyyy-MM-dd HH:mm:ss". */
	public static Date getDateFromLocal(String time) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
	}
}
