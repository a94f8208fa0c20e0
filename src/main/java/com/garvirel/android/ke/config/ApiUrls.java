/*
 * Builds the absolute URL for every server call as a string. Each one joins the scheme and host
 * chosen by host() to a fixed path. Course and material endpoints share the "/api/" base, while
 * login and OAuth calls use their own hosts. Nothing is cached, so a change to the property takes
 * effect on the next call.
 */
package com.garvirel.android.ke.config;

import com.garvirel.android.ke.bean.MyApp;

public class ApiUrls {

	/**
	 * The one setting that points every server address at another host: the Java system property
	 * "ke.server" (for example "http://127.0.0.1:8080") replaces the scheme and host of each
	 * address. Unset, the addresses stay as they are.
	 */
	private static String host(String defaultHost) {
		return System.getProperty("ke.server", defaultHost);
	}

	public static String getApiBase() {
		return host("http://courses.example") + "/api/";
	}

	public static String getAccessTokenUrl() {
		return new StringBuffer(getBaseUrl()).append("accessToken").toString();
	}

	public static String getWeixinLoginUrl() {
		return host("http://login.example") + "/api2/loginweixin";
	}

	public static String getTokenUrl() {
		return getBaseUrl() + "accessToken";
	}

	public static String getWeixinAccessTokenUrl() {
		// The result ends at "code=", so callers must append the authorization code and any
		// further query parameters, as fetchWeixinOauth does.
		return host("https://api.weixin.qq.com") + "/sns/oauth2/access_token?appid="
				+ MyApp.APP_ID
				+ "&secret=YOUR_WEIXIN_APP_SECRET&code=";
	}

	public static String getCoursesUrl() {
		return getApiBase() + "GetCourses";
	}

	public static String getSaveCourseUrl() {
		return getApiBase() + "SaveCourse";
	}

	public static String getMaterialUrl() {
		return getApiBase() + "Material";
	}

	public static String getMaterialsUrl() {
		return getApiBase() + "GetMaterials";
	}

	public static String getMaterialSortUrl() {
		return getApiBase() + "MaterialSort";
	}

	public static String getMaterialDeleteUrl() {
		return getApiBase() + "MaterialDelete";
	}

	public static String getUploadPictureUrl() {
		return getApiBase() + "UploadPicture";
	}

	public static String getRecordAudioUrl() {
		return getApiBase() + "recordAudio";
	}

	private static String getBaseUrl() {
		return host("http://courses.example") + "/api/";
	}

}
