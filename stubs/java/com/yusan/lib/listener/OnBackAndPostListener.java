// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.listener;

import com.yusan.lib.exception.MyException;

/** Work for MyHandler.excuteByThread: doinBackground on a worker thread, postExecute on the UI thread. */
public interface OnBackAndPostListener {

	Object doinBackground(Object input) throws MyException;

	/** result is doinBackground's return value, or null with e set to what it threw. */
	void postExecute(Object result, Exception e);
}
