package com.drasavia.hunjie.common;

public class StringUtils {

	/** True for null, "" or only whitespace. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
