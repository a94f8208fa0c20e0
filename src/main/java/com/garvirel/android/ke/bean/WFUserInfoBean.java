/*
 * Holds the account's profile and binding states, cached as one serialized object under
 * CacheKeys.safeInfoCacheKey through WFSharePrefencesManager. The static helpers read, modify and
 * write: getUser reads the stored object, one field is changed, and save writes the whole object
 * back under the same key. Each helper that updates a field does nothing when getUser returns
 * null.
 */
package com.garvirel.android.ke.bean;

import com.garvirel.android.ke.config.CacheKeys;
import com.wolf.http.cache.WFSharePrefencesManager;

public class WFUserInfoBean extends WFBaseBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Each binding or password flag uses 0 for not bound or not set and 1 for bound or set. The
	 * mobile, email, password and third-party pairs all share these two values.
	 */
	public static final int kWFUserInfoBean_Mobile_unBind = 0;

	public static final int kWFUserInfoBean_Mobile_bind = 1;

	public static final int kWFUserInfoBean_Email_unBind = 0;

	public static final int kWFUserInfoBean_Email_bind = 1;

	public static final int kWFUserInfoBean_Password_unSet = 0;

	public static final int kWFUserInfoBean_Password_set = 1;

	public static final int kWFUserInfoBean_Third_unBind = 0;

	public static final int kWFUserInfoBean_Third_bind = 1;

	/**
	 * The birth date is kept as three separate strings for year, month and day, not as one value.
	 */
	private String birth_day;

	private String birth_month;

	private String birth_year;

	private String email;

	private int emailBind;

	private String mobile;

	private int mobileBind;

	private int passwordSet;

	private String qq;

	private int qqBind;

	private String realname;

	private String sex;

	private String weibo;

	private int weiboBind;

	private String weixin;

	private int weixinBind;

	/**
	 * Marks the mobile as unbound and drops the number in one save, keeping the rest of the cached
	 * profile.
	 */
	public static void clearUnMobilebind() {
		WFUserInfoBean user = getUser();
		if (user != null) {
			user.setMobileBind(kWFUserInfoBean_Mobile_unBind);
			user.setMobile(null);
			save(user);
		}
	}

	/**
	 * 清除用户信息
	 */
	public static void clearUserInfo() {

		// Removes only this cached profile entry; clearing the login kept by WFUserBean is a
		// separate call.
		WFSharePrefencesManager
				.remove(CacheKeys.safeInfoCacheKey);

	}

	/**
	 * 读取缓存到本地的用户的信息
	 * 
	 * @return
	 */
	public static WFUserInfoBean getUser() {

		// The cast assumes whatever was saved under this key is a WFUserInfoBean, and the helpers
		// below treat a null result as no cached profile.
		return (WFUserInfoBean) WFSharePrefencesManager
				.readObject(CacheKeys.safeInfoCacheKey);
	}

	public static boolean isHasData() {
		if (getUser() != null) {
			return true;
		} else
			return false;
	}

	public static void save(WFUserInfoBean user) {
		WFSharePrefencesManager
				.saveObject(user,
						CacheKeys.safeInfoCacheKey);
	}

	/**
	 * Sets the bind flag to 1 and stores the number in a single save, so the two change together.
	 */
	public static void saveMobileBind(String mobile) {
		WFUserInfoBean user = getUser();
		if (user != null) {
			user.setMobileBind(kWFUserInfoBean_Mobile_bind);
			user.setMobile(mobile);
			save(user);
		}
	}

	/**
	 * Unlike the mobile helper, the caller passes the flag value, meant to be
	 * kWFUserInfoBean_Password_set or kWFUserInfoBean_Password_unSet.
	 */
	public static void savePasswordSet(int passwordSet) {
		WFUserInfoBean user = getUser();
		if (user != null) {
			user.setPasswordSet(passwordSet);
			save(user);
		}
	}

	public String getBirth_day() {
		return birth_day;
	}

	public String getBirth_month() {
		return birth_month;
	}

	public String getBirth_year() {
		return birth_year;
	}

	public String getEmail() {
		return email;
	}

	public int getEmailBind() {
		return emailBind;
	}

	public String getMobile() {
		return mobile;
	}

	public int getMobileBind() {
		return mobileBind;
	}

	public int getPasswordSet() {
		return passwordSet;
	}

	public String getQq() {
		return qq;
	}

	public int getQqBind() {
		return qqBind;
	}

	public String getRealname() {
		return realname;
	}

	public String getSex() {
		return sex;
	}

	public String getWeibo() {
		return weibo;
	}

	public int getWeiboBind() {
		return weiboBind;
	}

	public String getWeixin() {
		return weixin;
	}

	public int getWeixinBind() {
		return weixinBind;
	}

	public void setBirth_day(String birth_day) {
		this.birth_day = birth_day;
	}

	public void setBirth_month(String birth_month) {
		this.birth_month = birth_month;
	}

	public void setBirth_year(String birth_year) {
		this.birth_year = birth_year;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmailBind(int emailBind) {
		this.emailBind = emailBind;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setMobileBind(int mobileBind) {
		this.mobileBind = mobileBind;
	}

	public void setPasswordSet(int passwordSet) {
		this.passwordSet = passwordSet;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public void setQqBind(int qqBind) {
		this.qqBind = qqBind;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setWeibo(String weibo) {
		this.weibo = weibo;
	}

	public void setWeiboBind(int weiboBind) {
		this.weiboBind = weiboBind;
	}

	public void setWeixin(String weixin) {
		this.weixin = weixin;
	}

	public void setWeixinBind(int weixinBind) {
		this.weixinBind = weixinBind;
	}

}
