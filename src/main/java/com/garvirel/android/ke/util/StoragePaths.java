/*
 * Builds paths in the app's internal storage from the context that WFHttpEnvironment.getContext()
 * returns.
 */
package com.garvirel.android.ke.util;

import com.wolf.http.util.WFHttpEnvironment;

public class StoragePaths {
	/**
	 * The app's private files directory, ending in "/" so callers can append a name directly.
	 */
	public static String getFilesDirPath() {
		return WFHttpEnvironment.getContext().getFilesDir().getAbsolutePath() + "/";
	}
}
