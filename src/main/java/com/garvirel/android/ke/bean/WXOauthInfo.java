package com.garvirel.android.ke.bean;

/**
 * WeChat's OAuth reply to an authorization code.
 */
public class WXOauthInfo extends WFBaseBean {

	private static final long serialVersionUID = 1L;

	private String access_token;

	private int expires_in;

	private String refresh_token;

	private String openid;

	private String scope;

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
