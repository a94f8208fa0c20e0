/*
 * Keeps one instance per application context and stores five user fields under fixed keys in one
 * private preferences file. The user agent string is cached in a static field that every instance
 * shares.
 */
package com.garvirel.android.ke.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvirel.android.ke.bean.WFUserBean;

/**
 * The logged-in user's fields in SharedPreferences, and the app's user agent string.
 */
public class UserPrefs {

	private static final String PREFS_NAME = "user_prefs";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_AVATAR = "avatar";
	private static final String KEY_LOGIN_TOKEN = "login_token";
	private static final String KEY_NICKNAME = "nickname";
	private static final String KEY_UID = "uid";

	private static UserPrefs instance;

	/** Built once by getAppInfo and kept. */
	private static String appInfo;

	private final Context context;
	private final SharedPreferences prefs;

	private UserPrefs(Context context) {
		this.context = context;
		// MODE_PRIVATE: only this app can read the file.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The instance bound to context's application context; a new one when the application
	 * changed (as between Robolectric tests).
	 */
	public static synchronized UserPrefs getInstance(Context context) {
		Context app = context.getApplicationContext();
		// Compared by identity, so a different application object replaces the instance instead of
		// keeping a stale context.
		if (instance == null || instance.context != app) {
			instance = new UserPrefs(app);
		}
		return instance;
	}

	public String getAccessToken() {
		return prefs.getString(KEY_ACCESS_TOKEN, null);
	}

	public String getAvatar() {
		return prefs.getString(KEY_AVATAR, null);
	}

	public String getLoginToken() {
		return prefs.getString(KEY_LOGIN_TOKEN, null);
	}

	public String getNickname() {
		return prefs.getString(KEY_NICKNAME, null);
	}

	public String getUid() {
		return prefs.getString(KEY_UID, null);
	}

	/** Writes all five fields; a null field is removed. */
	public void saveUser(WFUserBean user) {
		// apply updates memory at once and writes to disk in the background, so the getters see
		// the new values immediately.
		prefs.edit()
				.putString(KEY_ACCESS_TOKEN, user.getAccess_token())
				.putString(KEY_AVATAR, user.getAvatar())
				.putString(KEY_LOGIN_TOKEN, user.getLogin_token())
				.putString(KEY_NICKNAME, user.getNickname())
				.putString(KEY_UID, user.getUid())
				.apply();
	}

	/** The user agent from UserAgent, built on the first call and kept. */
	public String getAppInfo() {
		// The field is static, so an instance created after an application change still returns
		// the agent built with the first context.
		if (appInfo == null) {
			appInfo = UserAgent.getInstance().buildUserAgent(context);
		}
		return appInfo;
	}
}
