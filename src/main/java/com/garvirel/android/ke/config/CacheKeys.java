/*
 * Public, non-final static strings that name the cache entries for user records.
 */
package com.garvirel.android.ke.config;

public class CacheKeys {
    /**
     * 用户信息缓存key
     */
    public static String userCacheKey = "kWFCache_User";
    /**
     * 用户安全信息缓存key
     */
    public static String safeInfoCacheKey = "kWFCache_SafeInfo_User";
}
