/*
 * Maps a URL to a file inside a directory chosen by a subclass, and ensures that directory exists
 * when the store is built.
 */
package com.garvirel.android.ke.file;

import android.content.Context;
import android.util.Log;

import com.garvirel.android.ke.util.FileUtils;

import java.io.File;

public abstract class FileStore {

	/**
	 * This runs before any constructor body, so a subclass's getDirPath runs before that
	 * subclass's own fields are set.
	 */
	private String dirPath = getDirPath();

	public FileStore(Context context) {
		Log.e("", "FileHelper.createDirectory:" + dirPath + ", ret = " + FileUtils.ensureDirectory(dirPath));
	}

	public File getFile(String url) {
		return new File(buildPath(url));
	}

	public abstract String getDirPath();

	public abstract String buildPath(String url);
}
