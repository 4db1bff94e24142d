/*
 * Downloads a chat message's linked file with an HTTP GET into a local path, shows percent
 * progress on an optional progress bar, and posts success or failure through the app's message
 * handler. The constructor takes the link and the target path from the message. doInBackground
 * fills in a missing path from the link and streams the body in 1024-byte chunks. On success it
 * stores the path back on the message and persists it if the message is already saved.
 * onPostExecute and onCancelled both clear the message's mDownloadTask reference.
 */
package com.drasavia.aiwobac.chat.tools;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpDownloadTask extends AsyncTask<String, Integer, String> {

	public ChatMessage mChatMessage;

	/**
	 * Held weakly so the task does not keep the view alive; getProgressBar returns null once the
	 * view is collected, and the UI callbacks then skip their updates.
	 */
	public WeakReference<ProgressBar> mProgressBar;

	private String mUrl;
	private String mFilePath;

	private Bitmap mImage;

	long mTotalSize;

	private boolean mResult = false;

	HttpClient mHttpclient;

	/**
	 * A null message leaves mUrl null, so doInBackground returns null at once without a request or
	 * any handler message.
	 */
	public HttpDownloadTask(ChatMessage chatMessage) {
		mChatMessage = chatMessage;
		if (mChatMessage != null) {
			mUrl = mChatMessage.mLink;
			mFilePath = mChatMessage.getFilePath();
		}
	}

	/**
	 * Null detaches the bar; passing the bar already held keeps the existing reference instead of
	 * wrapping it again.
	 */
	public void setProgressBar(ProgressBar view) {
		if (view == null) {
			mProgressBar = null;
		} else {
			if (getProgressBar() != view) {
				mProgressBar = new WeakReference<ProgressBar>(view);
			}
		}
	}

	public ProgressBar getProgressBar() {
		if (mProgressBar == null) {
			return null;
		} else {
			return mProgressBar.get();
		}
	}

	// 后台执行，比较耗时的操作都可以放在这里。注意这里不能直接操作UI。此方法在后台线程执行，完成任务的主要工作，通常需要较长的时间。
	@Override
	protected String doInBackground(String... params) {
		if (mUrl == null) {
			return null;
		}

		// With no stored path, a local path is derived from the link through FileHelper.
		if (mFilePath == null) {
			mFilePath = FileHelper.createFilePathByUrl(null, mUrl, null);
		}

		boolean bResult = false;

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, ChatJson.HTTP_CONNECTION_TIMEOUT);// 设定连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, ChatJson.SOCKET_TIMEOUT);// 设定socket超时
		mHttpclient = new DefaultHttpClient(httpParameters);

		// The message link is appended to a fixed server base, so mLink is treated as a path
		// relative to that server.
		HttpGet httpGet = new HttpGet("http://files.example:6060/app/localuser/aiwoba/" + mUrl);

		try {
			// Set true before the request so that only a non-200 status, an exception,
			// cancellation or a short read turns it false.
			bResult = true;
			HttpResponse response = mHttpclient.execute(httpGet);
			// A non-200 status is thrown so it lands in the catch below, which records failure.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			HttpEntity entity = response.getEntity();
			long lFileSize = entity.getContentLength();
			InputStream in = entity.getContent();
			FileOutputStream out = new FileOutputStream(new File(mFilePath));
			byte[] b = new byte[1024];
			long lReadedSize = 0;
			for (int n; (n = in.read(b)) != -1;) {
				out.write(b, 0, n);
				lReadedSize += n;
				// Example: 3072 of 4096 bytes gives 3072*100/4096 = 75; the long division
				// truncates before the round.
				int progress = Math.round(lReadedSize * 100 / lFileSize);
				publishProgress(progress);
				// Cancellation is checked after each chunk; breaking out leaves a partial file at
				// mFilePath and reports failure.
				if (isCancelled()) {
					bResult = false;
					break;
				}
			}
			in.close();
			out.close();
			// Fewer bytes than the announced length counts as failure even when no exception was
			// thrown.
			if (lReadedSize < lFileSize) {
				bResult = false;
				Log.w("com.drasavia.parentsmeeting",
						"HttpDownloadTask.doInBackground: lReadedSize < lFileSize! lReadedSize = " + lReadedSize
								+ ", lFileSize = " + lFileSize);
			}

		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		} finally {
			// Shutting down the connection manager releases the connection on every path,
			// including errors.
			mHttpclient.getConnectionManager().shutdown();
		}

		mResult = bResult;

		// The message path is updated before the handler message is posted, so receivers see the
		// new path.
		if (bResult) {
			if (mChatMessage != null) {
				mChatMessage.mPath = mFilePath;
				if (mChatMessage.mSaved) {
					mChatMessage.updatePath();
				}
			}
			MyApp.sendMsgByHandler(MyMsgHandler.DOWNLOAD_FILE_SUCCESS, mChatMessage);
		} else {
			MyApp.sendMsgByHandler(MyMsgHandler.DOWNLOAD_FILE_FAIL, mChatMessage);
		}

		// The path is returned even when the download failed.
		return mFilePath;
	}

	@Override
	protected void onCancelled() {
		// When cancelled, this runs instead of onPostExecute; shutting down the client aborts a
		// transfer still in progress.
		super.onCancelled();
		if (mHttpclient != null) {
			mHttpclient.getConnectionManager().shutdown();
			mHttpclient = null;
		}
		if (mChatMessage != null) {
			mChatMessage.mDownloadTask = null;
		}
	}

	// doInBackground方法执行完，返回结果，会传到这个方法里来。通常会操作UI，切换到主界面去，就是在这个方法里。操作UI线程
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Detaches the finished task from its message.
		if (mChatMessage != null) {
			mChatMessage.mDownloadTask = null;
		}

		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		mProgressBar = null;

		mImage = null;
	}

	// 由publishProgress触发，完成的进度通过参数传递过来。操作UI线程
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			// values[0] is the 0–100 percent published by doInBackground.
			progressBar.setProgress(values[0]);
		}
	}

}
