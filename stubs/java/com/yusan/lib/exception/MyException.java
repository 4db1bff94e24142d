// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.exception;

/** A failure whose message can be shown to the user. */
public class MyException extends Exception {

	private static boolean sDebug;
	static String sTag = "MyException";

	public MyException(String msg) {
		super(msg);
	}

	public MyException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/** Debug mode makes MyDebugException.throwWhenDebug throw; the tag names its log lines. The flag is not used. */
	public static void openDebug(String packageName, boolean flag) {
		sDebug = true;
		sTag = packageName;
	}

	public static void closeDebug() {
		sDebug = false;
	}

	public static boolean isDebug() {
		return sDebug;
	}
}
