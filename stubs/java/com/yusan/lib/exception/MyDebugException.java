// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.exception;

import org.json.JSONObject;

import android.util.Log;

/** Wraps a data (parse) error: mandatory fields always throw, optional ones only in debug mode. */
public class MyDebugException extends MyException {

	public MyDebugException(Exception e) {
		super("数据解析错误", e);
	}

	public void throwAlways() throws MyException {
		Log.w(sTag, getMessage(), getCause());
		throw this;
	}

	public void throwWhenDebug() throws MyException {
		if (isDebug()) {
			throwAlways();
		}
		Log.w(sTag, getMessage(), getCause());
	}

	/** As throwWhenDebug(), except when json's node holds one of okValues (the server's "" or "null" for an empty list). */
	public void throwWhenDebug(JSONObject json, String node, String[] okValues) throws MyException {
		String value = json == null ? null : json.optString(node, null);
		for (String ok : okValues) {
			if (ok.equals(value)) {
				return;
			}
		}
		throwWhenDebug();
	}
}
