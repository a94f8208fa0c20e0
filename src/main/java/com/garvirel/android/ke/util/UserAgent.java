/*
 * Singleton that builds a user agent from the package version, the device model and the Android
 * release. The values are kept in fields of the shared instance, so a failed package lookup leaves
 * the previous values, or null on a first call. The result has the form
 * ACMEORG-APP/versionName(model; Android release;extra;Build/versionCode), where extra is empty.
 */
package com.garvirel.android.ke.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class UserAgent {
	private String versionName;
	private String versionCode;
	private String deviceModel;
	private String osRelease;
	private String extra = "";

	private static UserAgent INSTANCE = new UserAgent();

	private UserAgent() {
	}

	public static UserAgent getInstance() {
		return INSTANCE;
	}

	public String buildUserAgent(Context context) {

		PackageManager pm = context.getPackageManager();

		try {
			UserPrefs.getInstance(context);
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = Integer.toString(pInfo.versionCode);
			versionName = pInfo.versionName;
			deviceModel = Build.MODEL;
			if (!TextUtils.isEmpty(versionCode)) {
				// Decoding first keeps an already encoded model from being encoded twice; spaces
				// become '+', so "Pixel 7" gives "Pixel+7".
				deviceModel = URLEncoder.encode(URLDecoder.decode(deviceModel));
			} else {
				deviceModel = "acmeorgMobile";
			}
			osRelease = Build.VERSION.RELEASE;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "ACMEORG-APP/" + versionName + "(" + deviceModel
				+ "; Android " + osRelease + ";" + extra + ";" + "Build/"
				+ versionCode + ")";
	}
}
