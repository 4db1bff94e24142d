// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.network;

import com.yusan.lib.exception.MyException;
import com.yusan.lib.exception.MyMessageException;
import com.yusan.lib.photo.BitmapHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a form (or a multipart form with files) and parses the JSON reply into jsonObj. A reply whose "result" is not 1
 * throws MyMessageException(result_text); network and parse failures throw MyException. Session cookies are shared by
 * all calls through mCookies.
 */
public class JsonHelper {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static CookieStore mCookies;

	public JSONObject jsonObj;

	public JsonHelper postInfo(String url, Map<String, String> params) throws MyException {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? "" : e.getValue()));
			}
		}
		try {
			return post(url, new UrlEncodedFormEntity(pairs, "UTF-8"));
		}
		catch (IOException e) {
			throw new MyException("数据编码错误", e);
		}
	}

	/** Multipart post of params plus one file under fileKey. */
	public JsonHelper postInfoWithFile(String url, Map<String, String> params, String fileKey, String filePath,
			CustomMultiPartEntity.ProgressListener listener) throws MyException {
		Map<String, String> files = new LinkedHashMap<String, String>();
		files.put(fileKey, filePath);
		return postMultipart(url, params, files, listener);
	}

	/**
	 * Multipart post of params plus each file of filePaths (may be null), named by fileKeys or else fileKeyPrefix +
	 * (startIndex + i); compress first shrinks pictures to 1024x1024 at most.
	 */
	public JsonHelper postInfoWithFileList(String url, Map<String, String> params, String fileKeyPrefix, int startIndex,
			List<String> fileKeys, List<String> filePaths, boolean compress, CustomMultiPartEntity.ProgressListener listener)
			throws MyException {
		Map<String, String> files = new LinkedHashMap<String, String>();
		for (int i = 0; filePaths != null && i < filePaths.size(); i++) {
			String path = compress ? BitmapHelper.compressPhoto(filePaths.get(i), 1024, 1024, 0) : filePaths.get(i);
			files.put(fileKeys != null ? fileKeys.get(i) : fileKeyPrefix + (startIndex + i), path);
		}
		return postMultipart(url, params, files, listener);
	}

	private JsonHelper postMultipart(String url, Map<String, String> params, Map<String, String> files,
			CustomMultiPartEntity.ProgressListener listener) throws MyException {
		CustomMultiPartEntity entity = new CustomMultiPartEntity(listener);
		try {
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					entity.addPart(e.getKey(), new StringBody(e.getValue() == null ? "" : e.getValue(), UTF_8));
				}
			}
		}
		catch (IOException e) {
			throw new MyException("数据编码错误", e);
		}
		for (Map.Entry<String, String> e : files.entrySet()) {
			File file = e.getValue() == null ? null : new File(e.getValue());
			if (file == null || !file.isFile()) {
				throw new MyException("文件不存在: " + e.getValue());
			}
			entity.addPart(e.getKey(), new FileBody(file));
		}
		return post(url, entity);
	}

	private JsonHelper post(String url, HttpEntity entity) throws MyException {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 8000);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		if (mCookies != null) {
			client.setCookieStore(mCookies);
		}
		int status;
		String body;
		try {
			HttpPost request = new HttpPost(url);
			request.setEntity(entity);
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			body = EntityUtils.toString(response.getEntity(), "utf-8");
			mCookies = client.getCookieStore();
		}
		catch (Exception e) {
			throw new MyException("网络连接失败", e);
		}
		finally {
			client.getConnectionManager().shutdown();
		}
		if (status != 200) {
			throw new MyException("服务器错误 (" + status + ")");
		}
		int result;
		try {
			// A BOM or other bytes may come before the JSON.
			jsonObj = new JSONObject(body.substring(body.indexOf('{')));
			result = jsonObj.getInt("result");
		}
		catch (Exception e) {
			throw new MyException("数据解析错误", e);
		}
		if (result != 1) {
			throw new MyMessageException(jsonObj.optString("result_text", "操作失败"));
		}
		return this;
	}

	/** The value of key in obj, or null when it is missing or JSON null. */
	public String getString(JSONObject obj, String key) {
		return obj == null || obj.isNull(key) ? null : obj.optString(key);
	}

	/** The value of key in jsonObj's object node, or null. */
	public String getString(String node, String key) {
		return getString(jsonObj == null ? null : jsonObj.optJSONObject(node), key);
	}

	/** The field of each object in jsonObj's array node; an empty list when the node is no array. */
	public List<String> getStringList(String arrayNode, String field) {
		List<String> list = new ArrayList<String>();
		JSONArray array = jsonObj == null ? null : jsonObj.optJSONArray(arrayNode);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(getString(array.optJSONObject(i), field));
		}
		return list;
	}
}
