/*
 * The image folder: MediaUtil's app storage directory plus "img/".
 */
package com.garvirel.android.ke.util;

public class ImagePaths {
	public static String getImageDir() {
		return MediaUtil.getAppStorageDir() + "img/";
	}

}
