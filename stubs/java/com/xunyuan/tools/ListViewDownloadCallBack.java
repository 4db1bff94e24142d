// Replacement for com.xunyuan, written from the project's callers; not the original library.
package com.xunyuan.tools;

import com.yusan.lib.exception.MyException;

import java.util.List;

/** Fetches one page of a list, off the UI thread: the items from startIndex to endIndex, both included. */
public interface ListViewDownloadCallBack {
	List<Object> download(int startIndex, int endIndex) throws MyException;
}
