/*
 * Stand-in for the com.wolf.http library's reply cache, which is not served. Part of the
 * com.wolf.http stand-ins in stubs/.
 */
package com.wolf.http.cache;

/**
 * Cached replies are objects kept in WFSharePrefencesManager under their request url. Under the
 * default policy, the only one the app uses, nothing is stored there.
 */
public class WFHttpCacheManager {

	/** Removes whatever is cached for url. */
	public static void deleteCache(String url) {
		WFSharePrefencesManager.remove(url);
	}
}
