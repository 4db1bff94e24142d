// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.exception;

/** The server refused a request; the message is its result_text. */
public class MyMessageException extends MyException {

	public MyMessageException(String msg) {
		super(msg);
	}
}
