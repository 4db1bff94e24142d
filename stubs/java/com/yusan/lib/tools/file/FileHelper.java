// Replacement for com.yusan.lib, written from the project's callers; not the original library.
package com.yusan.lib.tools.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import android.os.Environment;

/** Files under external storage / APP_DIR. Path makers create the folders, and give null without storage. */
public class FileHelper {

	public static String APP_DIR = "app";

	/** root/folder/fileName. */
	public static String getFilePath(String folder, String fileName) {
		return createFilePath(folder, fileName);
	}

	/** Creates root/folder and gives its path. */
	public static String createFolderPath(String folder) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(new File(Environment.getExternalStorageDirectory(), APP_DIR), folder);
		dir.mkdirs();
		return dir.getPath();
	}

	public static String createFilePath(String folder, String fileName) {
		String dir = createFolderPath(folder);
		return dir == null ? null : dir + "/" + fileName;
	}

	/** A new picture file of the user. */
	public static String createPictureFilePath(String username) {
		return createFilePath(username + "/picture", System.currentTimeMillis() + ".jpg");
	}

	/** A new voice recording file of the user. */
	public static String createVoiceFilePath(String username) {
		return createFilePath(username + "/voice", System.currentTimeMillis() + ".amr");
	}

	/** The user's head picture, the same file each time. */
	public static String createHeadImageFilePath(String username) {
		return createFilePath("head", username + ".png");
	}

	/** A file named after the url's last part, in folder ("download" if null), with ".ext" added if ext is given. */
	public static String createFilePathByUrl(String folder, String url, String ext) {
		String name = url.replaceAll("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			name = Integer.toHexString(url.hashCode());
		}
		return createFilePath(folder == null ? "download" : folder, ext == null ? name : name + "." + ext);
	}

	public static boolean fileIsExist(String path) {
		return path != null && new File(path).exists();
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean deleteDirectory(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	public static boolean writeFile(String path, byte[] data) {
		try {
			new File(path).getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(path);
			try {
				out.write(data);
			}
			finally {
				out.close();
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/** The size in bytes; 0 for a null or missing path. */
	public static long getFileSize(String path) {
		return path == null ? 0 : new File(path).length();
	}

	/** The whole file, or null. */
	public static byte[] readAll(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				byte[] data = new byte[(int) file.length()];
				file.readFully(data);
				return data;
			}
			finally {
				file.close();
			}
		}
		catch (Exception e) {
			return null;
		}
	}
}
