/*
 * Runs a three-step login chain on one callback. fetchWeixinOauth trades an authorization code for
 * OAuth info, and loginByWeixinInfo trades that info for a login_token. loginWithToken then trades
 * the token for a user profile, which it saves with WFUserBean.save. Each step starts the next
 * from inside its success handler, so only the last step calls onSuccess, and a failure at any
 * step ends the chain on the same callback. These calls use ApiClient.post and get rather than the
 * authenticated variants used by MaterialApi.
 */
package com.garvirel.android.ke.service;

import android.text.TextUtils;

import com.garvirel.android.ke.bean.GarviRelErrorBean;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.bean.WXOauthInfo;
import com.garvirel.android.ke.config.ApiUrls;
import com.garvirel.android.ke.config.ErrorNotifier;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.api.ApiClient;
import com.wolf.http.WFHttpCachePolicy;
import com.wolf.http.WFHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeixinLogin extends ApiClient {

	public static void loginByWeixinInfo(WXOauthInfo info,
			final ApiCallback callback) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("openid", info.getOpenid());
		map.put("unionid", info.getUnionid());
		// The refresh token, not an access token, is what the server receives as weixin_token,
		// next to a fixed channel of "ketang".
		map.put("weixin_token", info.getRefresh_token());
		map.put("channel", "ketang");
		ApiClient.post(
				ApiUrls.getWeixinLoginUrl(),
				map,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);

					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							WFUserBean bean = (WFUserBean) WFUserBean
									.createBean(jsonObj, WFUserBean.class);
							// A non-empty login_token is the only success signal. Without one, the
							// same reply is read as a GarviRelErrorBean and passed to onFailure
							// whatever its errorno is.
							if (bean != null
									&& !TextUtils.isEmpty(bean.getLogin_token())) {
								loginWithToken(bean.getLogin_token(), callback);
							} else {
								GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
										.createBean(jsonObj,
												GarviRelErrorBean.class);
								callback.onFailure(error);
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	public static void fetchWeixinOauth(String code,
			final ApiCallback callback) {

		// The code is placed right after "code=" and followed by the grant type, giving a URL that
		// ends in "&code=" plus the code plus "&grant_type=authorization_code".
		ApiClient.get(ApiUrls.getWeixinAccessTokenUrl() + code
				+ "&grant_type=authorization_code",
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							WXOauthInfo bean = (WXOauthInfo) WXOauthInfo
									.createBean(jsonObj, WXOauthInfo.class);
							// A non-empty refresh token is required to go on, and the whole built
							// bean is then forwarded to the next step.
							if (bean != null
									&& !TextUtils.isEmpty(bean
											.getRefresh_token())) {
								loginByWeixinInfo(bean, callback);
							} else {
								GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
										.createBean(jsonObj,
												GarviRelErrorBean.class);
								callback.onFailure(error);
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}

	public static void loginWithToken(String token, final ApiCallback callback) {

		Map<String, String> map = new HashMap<String, String>();

		map.put("login_token", token);

		ApiClient.post(ApiUrls.getTokenUrl(), map,
				WFHttpCachePolicy.WFAsyncCachePolicyType_Default,
				new WFHttpResponseHandler() {
					@Override
					public void onSuccess(byte[] data, boolean isCache) {
						ErrorNotifier.notifyServerError(callback);
					}

					@Override
					public void onFailure(Throwable error) {
						callback.onFailure(error);
					}

					@Override
					public void onSuccess(Object obj, boolean isCache) {
						if (obj != null && obj instanceof JSONObject) {
							JSONObject jsonObj = (JSONObject) obj;

							WFUserBean bean = (WFUserBean) WFUserBean
									.createBean(jsonObj, WFUserBean.class);
							// A non-empty nickname is the success test. The profile is saved
							// before onSuccess, so it is already stored when the callback runs,
							// and the callback itself gets no value.
							if (bean != null
									&& !TextUtils.isEmpty(bean.getNickname())
									&& bean.getNickname().length() > 0) {
								WFUserBean.save(bean);
								callback.onSuccess();
							} else {
								GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
										.createBean(jsonObj,
												GarviRelErrorBean.class);
								callback.onFailure(error);
							}
						} else {
							ErrorNotifier.notifyServerError(callback);
						}
					}
				});
	}
}
