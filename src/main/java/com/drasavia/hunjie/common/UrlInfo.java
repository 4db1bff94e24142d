package com.drasavia.hunjie.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drasavia.hunjie.bean.Constant;

/**
 * HTTP calls of the matchmaking screens. The cookies the server sets are kept in Constant.mCookies
 * and sent with every later call, whatever its host, so the login session holds for all of them.
 * Bodies are returned as sent; the screens parse them.
 */
public class UrlInfo {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static HttpResponse execute(HttpUriRequest request) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 8000);
		synchronized (UrlInfo.class) {
			if (Constant.mCookies != null) {
				StringBuilder sb = new StringBuilder();
				for (Cookie c : Constant.mCookies.getCookies()) {
					sb.append(sb.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
				}
				request.addHeader("Cookie", sb.toString());
			}
		}
		HttpResponse response = new DefaultHttpClient(params).execute(request);
		synchronized (UrlInfo.class) {
			for (Header h : response.getHeaders("Set-Cookie")) {
				String[] kv = h.getValue().split(";")[0].split("=", 2);
				if (Constant.mCookies == null) {
					Constant.mCookies = new BasicCookieStore();
				}
				Constant.mCookies.addCookie(new BasicClientCookie(kv[0].trim(), kv.length > 1 ? kv[1].trim() : ""));
			}
		}
		return response;
	}

	/** The body of a 200 answer; any other status throws. */
	private static String body(HttpResponse response) throws IOException {
		String text = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new IOException("HTTP " + response.getStatusLine());
		}
		return text;
	}

	public static String getStringByUrl(String url) throws ClientProtocolException, IOException {
		return body(execute(new HttpGet(escape(url))));
	}

	/** The URL with what may not stand in one (spaces, Chinese) percent-encoded as UTF-8; escapes already there stay. */
	private static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes(UTF8)) {
			if (b <= ' ' || b == 127 || "\"<>\\^`{|}".indexOf(b) >= 0) {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/** Form POST; the login's session cookie is kept for the calls after it. */
	public static String getLoginStringByPost(String url, List<NameValuePair> params)
			throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return body(execute(post));
	}

	/** Multipart POST of the fields and the files that exist, as parts pic0, pic1, ... */
	public static String post(Map<String, String> params, String url, List<String> filePaths)
			throws ClientProtocolException, IOException {
		MultipartEntity entity = new MultipartEntity();
		for (Map.Entry<String, String> e : params.entrySet()) {
			entity.addPart(e.getKey(), new StringBody(e.getValue(), UTF8));
		}
		for (int i = 0; i < filePaths.size(); i++) {
			File file = new File(filePaths.get(i));
			if (file.exists()) {
				entity.addPart("pic" + i, new FileBody(file));
			}
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return body(execute(post));
	}

	public static String postVideo(Map<String, String> params, String url, List<String> filePaths)
			throws IOException {
		return post(params, url, filePaths);
	}

	/** 32 lowercase hex digits of the MD5 of the UTF-8 text. */
	public static String getMD5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The picture at url, or null when it cannot be had. */
	public static Bitmap getBitmap(String url) {
		try {
			HttpResponse response = execute(new HttpGet(escape(url)));
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			InputStream in = response.getEntity().getContent();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
