/*
 * Persists the logged-in user's tokens, nickname, avatar and uid in UserPrefs and offers static
 * helpers to read, update and clear them. No instance is cached: getUser builds a new bean from
 * the preferences on every call. Each update helper reads the user, changes one field and writes
 * the whole user back through save. A user counts as present only when the stored access token is
 * non-empty, so the helpers do nothing once it is cleared.
 */
package com.garvirel.android.ke.bean;

import android.text.TextUtils;
import android.util.Log;

import com.garvirel.android.ke.util.UserPrefs;
import com.wolf.http.util.WFHttpEnvironment;

public class WFUserBean extends WFBaseBean {

	private static final long serialVersionUID = 1L;

	// token 头像 登录token 昵称 用户id
	private String access_token, avatar, login_token, nickname, uid;

	/**
	 * 清除用户信息
	 */
	public static void clearUserInfo() {

		// If a user is stored, its fields are nulled and saved first. A blank bean is then saved
		// either way, so the stored fields end up null even when getUser returned null.
		WFUserBean user = getUser();
		if (user != null) {
			user.setAccess_token(null);
			user.setLogin_token(null);
			user.setNickname(null);
			user.setAvatar(null);
			user.setUid(null);
			save(user);
		}
		WFUserBean emptyUser = new WFUserBean();
		emptyUser.setAccess_token(null);
		emptyUser.setLogin_token(null);
		UserPrefs userPrefs = UserPrefs.getInstance(WFHttpEnvironment.getContext());
		emptyUser.setNickname(null);
		emptyUser.setAvatar(null);
		emptyUser.setUid(null);
		userPrefs.saveUser(emptyUser);

	}

	public static String getLoginToken() {
		WFUserBean user = getUser();

		// Gives the empty string, not null, when no user is stored, but it can still return null
		// if the stored login token itself is unset.
		return user != null ? user.login_token : "";
	}

	public static String getToken() {
		WFUserBean user = getUser();

		return user != null ? user.access_token : "";
	}

	/**
	 * 读取缓存到本地的用户的信息
	 * 
	 * @return
	 */
	public static WFUserBean getUser() {
		UserPrefs userPrefs = UserPrefs.getInstance(WFHttpEnvironment
				.getContext());
		String access_token = userPrefs.getAccessToken();
		// An empty or null access token means logged out, so in that case the other stored fields
		// are ignored.
		if (TextUtils.isEmpty(access_token)) {
			return null;
		}
		String avatar = userPrefs.getAvatar();
		String login_token = userPrefs.getLoginToken();
		String nickname = userPrefs.getNickname();
		String uid = userPrefs.getUid();

		WFUserBean user = new WFUserBean();
		user.setAvatar(avatar);
		user.setLogin_token(login_token);
		user.setAccess_token(access_token);
		user.setNickname(nickname);
		user.setUid(uid);

		return user;
	}

	public static String getUserName() {
		WFUserBean user = getUser();

		return user != null ? user.getNickname() : "";
	}

	/**
	 * 判断是否登录
	 * 
	 * @return
	 */
	public static boolean isLogin() {
		boolean result;
		WFUserBean wfUserBean = WFUserBean.getUser();
		Log.e("WFUserBean", "user  " + wfUserBean);
		if (wfUserBean == null) {
			UserPrefs userPrefs = UserPrefs.getInstance(WFHttpEnvironment
					.getContext());
			String nickname = userPrefs.getNickname();
			String accessToken = userPrefs.getAccessToken();

			if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(accessToken)) {
				result = false;
			} else {
				result = true;
			}

		} else {
			// Login needs both a non-empty nickname and a non-empty access token; a stored token
			// with an empty nickname counts as logged out.
			if (TextUtils.isEmpty(wfUserBean.getNickname())
					|| TextUtils.isEmpty(wfUserBean.getAccess_token())) {
				result = false;
			} else {
				result = true;
			}
		}

		return result;
	}

	public static WFUserBean isUserValid() {
		WFUserBean wfUserBean = WFUserBean.getUser();

		if (wfUserBean == null) {
			return null;
		} else {
			return wfUserBean;
		}
	}

	public static void save(WFUserBean user) {
		UserPrefs.getInstance(WFHttpEnvironment.getContext()).saveUser(user);
	}

	/**
	 * Like the other update helpers, this changes nothing when no user is stored, so it cannot
	 * create a user from scratch.
	 */
	public static void setAccessToken(String token) {
		WFUserBean user = getUser();
		if (user != null) {
			user.setAccess_token(token);

			save(user);
		}
	}

	public static void setLoginToken(String loginToken) {

		WFUserBean user = getUser();
		if (user != null) {
			user.setLogin_token(loginToken);

			save(user);
		}
	}

	public static void setNickName(String nickName) {
		WFUserBean user = getUser();
		if (user != null) {
			user.setNickname(nickName);
			save(user);
		}
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getLogin_token() {
		return login_token;
	}

	public String getNickname() {
		return nickname;
	}

	public String getUid() {
		return uid;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setLogin_token(String login_token) {
		this.login_token = login_token;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
