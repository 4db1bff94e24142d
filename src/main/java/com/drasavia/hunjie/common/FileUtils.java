package com.drasavia.hunjie.common;

public class FileUtils {

	/** The extension after the last '.', without the dot; "" when there is none. */
	public static String getFileFormat(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
