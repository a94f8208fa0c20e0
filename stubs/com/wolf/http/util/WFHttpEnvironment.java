/*
 * Stand-in for the com.wolf.http library's environment holder, which is not served. Part of the
 * com.wolf.http stand-ins in stubs/.
 */
package com.wolf.http.util;

import android.content.Context;

/**
 * Holds the application context the HTTP and cache helpers use.
 */
public class WFHttpEnvironment {

	private static Context context;

	/** Keeps the application context of the given context, never an activity. */
	public static void setContext(Context c) {
		context = c.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
