/*
 * Formats the current time for display, creating a new SimpleDateFormat on every call because that
 * class is not thread-safe.
 */
package com.garvirel.android.ke.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CurrentTimeUtils {
	/**
	 * The current local time as "yyyy-MM-dd HH:mm", e.g. "2016-05-03 14:07".
	 */
	public static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		return format.format(new Date());
	}
}
