/*
 * Uploads a chat message's local file as a multipart POST. When the reply is JSON with a result of
 * 1, it stores the returned server path as the message link and sends the message over the XMPP
 * connection. The constructor registers the message's file as the "file" part and sets the fixed
 * upload endpoint; addFile can add more parts before execution. doInBackground reports progress
 * from the multipart entity's byte counter, uses MyJson's cookie store when one is set, and fills
 * mResult and mResponse. onPostExecute marks the message as failed when the upload did not
 * succeed, then passes both values to an optional OnUploadFinishListener.
 */
package com.drasavia.aiwobac.chat.tools;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.drasavia.aiwobac.MyApp;
import com.drasavia.aiwobac.chat.connection.XMPPConnectionManager;
import com.drasavia.aiwobac.chat.data.MyMsgHandler;
import com.drasavia.aiwobac.chat.message.ChatMessage;
import com.drasavia.aiwobac.tools.MyJson;
import com.yusan.lib.network.CustomMultiPartEntity;
import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpUploadTask extends AsyncTask<String, Integer, String> {

	public ChatMessage mChatMessage;

	public WeakReference<ProgressBar> mProgressBar;
	public String mUrl;
	/**
	 * Maps part name to body; a second file under the same name replaces the first, and HashMap
	 * leaves the part order unspecified.
	 */
	public Map<String, ContentBody> mParas = new HashMap<String, ContentBody>();

	long mTotalSize;

	/**
	 * True only after a 200 reply whose JSON "result" is 1; mResponse then holds that reply text.
	 */
	public boolean mResult = false;
	public String mResponse = null;

	public HttpUploadTask(ChatMessage chatMessage) {
		mChatMessage = chatMessage;
		if (mChatMessage != null) {
			// If the file does not exist nothing is added, and doInBackground later returns null
			// because mParas is empty.
			addFile("file", chatMessage.mPath);

			mUrl = "http://files.example:6060/app/localuser/aiwoba/" + "api.php?m=user&a=upload";
		}
	}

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

	/**
	 * Returns false and adds nothing for a null path or a file that does not exist.
	 */
	public boolean addFile(String param, String filePath) {
		if (filePath == null || !FileHelper.fileIsExist(filePath)) {
			return false;
		}

		File file = new File(filePath);
		mParas.put(param, new FileBody(file));
		return true;
	}

	@Override
	protected String doInBackground(String... paras) {
		// With no endpoint or no parts nothing is sent; mResult stays false, so onPostExecute
		// marks the message as failed.
		if (mUrl == null || mParas.size() == 0) {
			return null;
		}

		CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
				// num is the number of bytes written so far; e.g. 512 of 2048 gives 25. mTotalSize
				// is set before the request, so it is positive here.
				HttpUploadTask.this.publishProgress((int) ((num / (float) mTotalSize) * 100));
			}
		});

		for (String key : mParas.keySet()) {
			multipartContent.addPart(key, mParas.get(key));
		}

		// Must be set before the request because the progress listener divides by it; a
		// non-positive length aborts before connecting.
		mTotalSize = multipartContent.getContentLength();
		if (mTotalSize <= 0) {
			return null;
		}

		HttpPost httpPost = new HttpPost(mUrl);
		httpPost.setEntity(multipartContent);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, ChatJson.HTTP_CONNECTION_TIMEOUT);// 设定连接超时
		HttpConnectionParams.setSoTimeout(httpParameters, ChatJson.SOCKET_TIMEOUT);// 设定socket超时
		mHttpclient = new DefaultHttpClient(httpParameters);

		// Reuses the cookie store held in MyJson.mCookies, so the upload carries those cookies.
		if (MyJson.mCookies != null) {
			((AbstractHttpClient) mHttpclient).setCookieStore(MyJson.mCookies);
		}

		String strResult = null;
		try {
			HttpResponse response = mHttpclient.execute(httpPost);

			int statusCode = response.getStatusLine().getStatusCode();
			// Any other status leaves strResult null, which is handled the same way as an empty
			// body.
			if (statusCode == 200) {
				strResult = EntityUtils.toString(response.getEntity(), "utf-8");
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mHttpclient.getConnectionManager().shutdown();
		}

		if (strResult == null || strResult.equals("")) {
			return null;
		}
		// A reply that does not start with '{' has its first character dropped, so one leading
		// character before the JSON object is tolerated.
		if (strResult.charAt(0) != '{')
			strResult = strResult.substring(1);

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(strResult);
			// A missing "result" field or any value other than 1 returns null with mResult still
			// false.
			int iResult = jsonObj.getInt("result");
			if (iResult != 1) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Success is recorded before "path" is read, so a reply without a path still counts as
		// uploaded, but the message is not sent and null is returned.
		mResult = true;
		mResponse = strResult;
		String sUrl = null;
		try {
			sUrl = jsonObj.getString("path");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// ChatMessage contains task, when complete send this msg
		if (mChatMessage != null) {
			// An empty path is treated the same as a missing one.
			if( sUrl != null && !sUrl.equals("") ){
				mChatMessage.mLink = sUrl;
				if (mChatMessage.mSaved) {
					mChatMessage.updateLink();
				}
				XMPPConnectionManager xcm = MyApp.getXMPPConnectionManager();
				if (xcm != null) {
					// Sent on the background thread; on failure the message is marked sentfail and
					// that state is persisted before the handler is notified.
					boolean bResult = xcm.sendMessage(mChatMessage);
					int iWhat = bResult ? MyMsgHandler.SEND_MESSAGE_SUCCESS : MyMsgHandler.SEND_MESSAGE_FAIL;
					if (!bResult) {
						mChatMessage.mSent = ChatMessage.MsgSentState.sentfail;
						mChatMessage.updateSentState();
					}
					MyApp.sendMsgByHandler(iWhat, mChatMessage);
				}
			} else {
				sUrl = null;
			}
		}
		return sUrl;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// Shutting down the client interrupts a request still in progress; the finish listener is
		// not called on cancellation because onPostExecute does not run.
		if (mHttpclient != null) {
			mHttpclient.getConnectionManager().shutdown();
			mHttpclient = null;
		}
		if (mChatMessage != null) {
			mChatMessage.mUploadTask = null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		if (mChatMessage != null) {
			mChatMessage.mUploadTask = null;
			// Any unsuccessful upload ends with the message marked sentfail and persisted.
			if (!mResult) {
				mChatMessage.mSent = ChatMessage.MsgSentState.sentfail;
				mChatMessage.updateSentState();
			}
		}

		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			mProgressBar = null;
		}
		if (mOnUploadFinishListener != null) {
			// Receives the raw reply text on success and null otherwise.
			mOnUploadFinishListener.OnUploadFinish(mResult, mResponse);
		}
	}

	/**
	 * Created anew in each doInBackground run; onCancelled uses it to abort the request.
	 */
	public HttpClient mHttpclient;

	public interface OnUploadFinishListener {
		void OnUploadFinish(boolean result, String response);
	}

	private OnUploadFinishListener mOnUploadFinishListener = null;

	public void setOnUploadFinishListener(OnUploadFinishListener onUploadFinishListener) {
		mOnUploadFinishListener = onUploadFinishListener;
	}

	// 由publishProgress触发，完成的进度通过参数传递过来。操作UI线程
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			// values[0] is the percent computed in the multipart progress listener.
			progressBar.setProgress(values[0]);
		}
	}
}
