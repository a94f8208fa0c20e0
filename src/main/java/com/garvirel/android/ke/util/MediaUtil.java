/*
 * Finds the app's storage directory and formats durations as minutes and seconds.
 */
package com.garvirel.android.ke.util;

import android.content.Context;

import com.wolf.http.util.WFHttpEnvironment;

import java.io.File;
import java.util.Locale;

public class MediaUtil {
	/**
	 * The app's external files directory, or its internal files directory when no external
	 * storage is mounted. Ends in "/".
	 */
	public static String getAppStorageDir() {
		Context context = WFHttpEnvironment.getContext();
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Milliseconds as "mm:ss", e.g. 65400 gives "01:05". Part seconds are dropped.
	 */
	public static String formatMillis(long ms) {
		// Integer division drops the part second, so 65999 ms also shows as "01:05".
		return formatSeconds(ms / 1000);
	}

	/**
	 * Seconds as "mm:ss", e.g. 125 gives "02:05".
	 */
	public static String formatDuration(int seconds) {
		return formatSeconds(seconds);
	}

	private static String formatSeconds(long seconds) {
		// Minutes do not roll over into hours, e.g. 3725 s gives "62:05". Locale.US keeps the
		// digits ASCII.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
