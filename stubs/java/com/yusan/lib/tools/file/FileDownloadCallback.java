// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools.file;

/** What a FileDownloadTask reports, on the UI thread. */
public interface FileDownloadCallback {

	void postExecute(String url, boolean success, String filepath);

	/** percentage[0] is 0..100. */
	void onProgressUpdate(Integer... percentage);

	void onCancelled();
}
