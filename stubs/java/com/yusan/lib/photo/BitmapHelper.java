// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.photo;

import com.yusan.lib.tools.file.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/** Bitmap tools; each gives null for a null or undecodable input. The int type (the project's 1003) is not used. */
public class BitmapHelper {

	public static Bitmap toRoundCorner(Bitmap src, int radiusPx) {
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radiusPx, radiusPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}

	/** Scales to exactly width x height. */
	public static Bitmap sacleBitmap(Bitmap src, int width, int height) {
		return src == null ? null : Bitmap.createScaledBitmap(src, width, height, true);
	}

	/** Writes the bitmap to path (folders created, file replaced); false on failure. */
	public static boolean saveBitmapToFile(Bitmap bmp, Bitmap.CompressFormat format, int quality, String path) {
		if (bmp == null || path == null) {
			return false;
		}
		try {
			new File(path).getAbsoluteFile().getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(path);
			try {
				return bmp.compress(format, quality, out);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * A JPEG copy of the picture that fits inside width x height, in the app's "picture" folder; the picture's own
	 * path when it cannot be made.
	 */
	public static String compressPhoto(String srcPath, int width, int height, int type) {
		Bitmap bitmap = decodeSampledBitmapFromPath(srcPath, width, height, type);
		if (bitmap == null) {
			return srcPath;
		}
		float scale = Math.min(1f, Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight()));
		if (scale < 1f) {
			bitmap = sacleBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)));
		}
		String path = FileHelper.createFilePath("picture", System.currentTimeMillis() + ".jpg");
		return saveBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, 85, path) ? path : srcPath;
	}

	/** Decodes the file, sampled down by powers of two while it stays at least width x height. */
	public static Bitmap decodeSampledBitmapFromPath(String path, int width, int height, int type) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
