package com.garvirel.android.ke.util;

import java.io.File;

public class FileUtils {
	/**
	 * False only for a null path or a failed mkdirs. An existing path returns true even when it is
	 * a regular file.
	 */
	public static boolean ensureDirectory(String path) {
		if(path == null) {
			return false;
		} else {
			File directory = new File(path);
			return directory.exists() ? true : directory.mkdirs();
		}
	}

	/**
	 * Deletes the file at path if it exists; true if it is gone afterwards.
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}
}
