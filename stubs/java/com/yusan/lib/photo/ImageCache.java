// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Pictures by URL or local path: a memory cache of decoded bitmaps (memoryMb) and a disk cache of downloaded files
 * (at most maxFiles) in the app's cache folder cacheName.
 */
public class ImageCache {

	private final File mDir;
	private final int mMaxFiles;
	private final LruCache<String, Bitmap> mMemory;

	public ImageCache(Context ctx, String cacheName, int maxFiles, int memoryMb) {
		mDir = new File(ctx.getCacheDir(), cacheName);
		mMaxFiles = maxFiles;
		mMemory = new LruCache<String, Bitmap>(memoryMb * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024 + 1;
			}
		};
	}

	/** A loader for the remote url, or else the local file; with neither it shows nothing. */
	public ImageLoader getImageLoader(String url, String localPath) {
		return new ImageLoader(this, url, localPath);
	}

	/** Forgets the picture, so that the next load fetches it again. */
	public void remove(String url, String localPath) {
		String source = url != null ? url : localPath;
		if (source == null) {
			return;
		}
		for (String key : mMemory.snapshot().keySet()) {
			if (key.startsWith(source + "@")) {
				mMemory.remove(key);
			}
		}
		if (url != null) {
			diskFile(url).delete();
		}
	}

	Bitmap getMemory(String key) {
		return mMemory.get(key);
	}

	/** Decodes the picture at most width x height (downloading it first), and keeps it under key. Null on failure. */
	Bitmap load(String url, String localPath, String key, int width, int height) {
		String path = localPath;
		if (url != null) {
			File file = diskFile(url);
			if (!file.exists() && !download(url, file)) {
				return null;
			}
			file.setLastModified(System.currentTimeMillis());
			path = file.getPath();
		}
		Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromPath(path, width, height, 0);
		if (bitmap != null) {
			mMemory.put(key, bitmap);
		}
		return bitmap;
	}

	private File diskFile(String url) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			return new File(mDir, new BigInteger(1, md5).toString(16));
		}
		catch (Exception e) {
			return new File(mDir, Integer.toHexString(url.hashCode()));
		}
	}

	private synchronized boolean download(String url, File file) {
		File temp = new File(file.getPath() + ".part");
		if (file.exists()) {
			return true;
		}
		try {
			mDir.mkdirs();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(8000);
			try {
				if (conn.getResponseCode() != 200) {
					return false;
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(temp);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			finally {
				conn.disconnect();
			}
			if (!temp.renameTo(file)) {
				return false;
			}
		}
		catch (IOException e) {
			temp.delete();
			return false;
		}
		// Keeps the newest maxFiles files.
		File[] files = mDir.listFiles();
		if (files != null && files.length > mMaxFiles) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.compare(b.lastModified(), a.lastModified());
				}
			});
			for (int i = mMaxFiles; i < files.length; i++) {
				files[i].delete();
			}
		}
		return true;
	}
}
