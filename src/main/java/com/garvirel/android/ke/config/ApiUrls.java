package com.garvirel.android.ke.config;

import com.garvirel.android.ke.bean.MyApp;

public class ApiUrls {

	public static String getApiBase() {
		return "http://courses.example/api/";
	}

	public static String getAccessTokenUrl() {
		return new StringBuffer(getBaseUrl()).append("accessToken").toString();
	}

	public static String getWeixinLoginUrl() {
		return "http://login.example/api2/loginweixin";
	}

	public static String getTokenUrl() {
		return getBaseUrl() + "accessToken";
	}

	public static String getWeixinAccessTokenUrl() {
		return "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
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
		return "http://courses.example/api/";
	}

}
