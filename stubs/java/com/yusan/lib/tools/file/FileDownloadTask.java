// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

/** Downloads baseUrl + url to filePath with progress; cancel(true) stops it. */
public class FileDownloadTask extends AsyncTask<String, Integer, Boolean> {

	private final String mUrl;
	private final String mFilePath;
	private FileDownloadCallback mCallback;

	public FileDownloadTask(String baseUrl, String url, String filePath, FileDownloadCallback callback) {
		mUrl = baseUrl == null ? url : baseUrl + url;
		mFilePath = filePath;
		mCallback = callback;
	}

	/** The callback may be replaced while the task runs. */
	public void setCallback(FileDownloadCallback callback) {
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(8000);
			try {
				if (conn.getResponseCode() != 200) {
					return false;
				}
				long total = conn.getContentLength();
				new File(mFilePath).getAbsoluteFile().getParentFile().mkdirs();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(mFilePath);
				try {
					byte[] buffer = new byte[8192];
					long done = 0;
					int percent = -1;
					for (int n; !isCancelled() && (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						done += n;
						if (total > 0 && done * 100 / total != percent) {
							percent = (int) (done * 100 / total);
							publishProgress(percent);
						}
					}
				}
				finally {
					out.close();
					in.close();
				}
				return !isCancelled();
			}
			finally {
				conn.disconnect();
			}
		}
		catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mCallback != null) {
			mCallback.onProgressUpdate(values);
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (mCallback != null) {
			mCallback.postExecute(mUrl, success, mFilePath);
		}
	}

	@Override
	protected void onCancelled() {
		if (mCallback != null) {
			mCallback.onCancelled();
		}
	}
}
