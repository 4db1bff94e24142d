package com.drasavia.hunjie.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public class ImageUtils {

	/** A file Uri under /sdcard or /mnt/sdcard as a path on external storage; else null. */
	public static String getAbsolutePathFromNoStandardUri(Uri uri) {
		String s = Uri.decode(uri.toString());
		for (String prefix : new String[] { "file:///sdcard/", "file:///mnt/sdcard/" }) {
			if (s.startsWith(prefix)) {
				return Environment.getExternalStorageDirectory().getPath() + File.separator
						+ s.substring(prefix.length());
			}
		}
		return null;
	}

	/** The file path behind a file or media Uri, or "" when it cannot be found. */
	public static String getAbsoluteImagePath(Activity ctx, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = ctx.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null) {
			return "";
		}
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/** The picture scaled down and cut to w x h, or null if it cannot be read. */
	public static Bitmap loadImgThumbnail(String filePath, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / w, opts.outHeight / h));
		opts.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(filePath, opts);
		return bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, w, h);
	}

	/** Writes the bitmap as a JPEG file, making its folders. */
	public static void saveImageToSD(Context ctx, String filePath, Bitmap bitmap, int quality)
			throws IOException {
		if (bitmap == null) {
			throw new IOException("no picture for " + filePath);
		}
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}
}
