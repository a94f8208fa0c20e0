/*
 * Names cached files with Universal Image Loader's MD5 name generator and places them in the
 * directory given by ImagePaths.
 */
package com.garvirel.android.ke.file;

import android.content.Context;

import com.garvirel.android.ke.util.ImagePaths;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class Md5FileStore extends FileStore {

	private Md5FileNameGenerator nameGenerator;

	public Md5FileStore(Context context) {
		super(context);
		nameGenerator = new Md5FileNameGenerator();
	}

	@Override
	public String getDirPath() {
		return ImagePaths.getImageDir();
	}

	@Override
	public String buildPath(String url) {
		String filename = nameGenerator.generate(url);
		// The same URL always gives the same name, so a file can be found again later. The
		// directory and the name are joined by plain concatenation.
		return getDirPath() + filename;
	}
}
