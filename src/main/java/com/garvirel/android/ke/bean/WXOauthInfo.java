/*
 * Carries the refresh token, openid and unionid from WeChat's reply. The field names keep the
 * underscores of the JSON keys, so JsonParser, which matches fields to keys by name, can fill
 * them.
 */
package com.garvirel.android.ke.bean;

/**
 * WeChat's OAuth reply to an authorization code.
 */
public class WXOauthInfo extends WFBaseBean {

	private static final long serialVersionUID = 1L;

	private String refresh_token;

	private String openid;

	private String unionid;

	public String getRefresh_token() {
		return refresh_token;
	}

	public String getOpenid() {
		return openid;
	}

	public String getUnionid() {
		return unionid;
	}
}
