/*
 * Static HTTP helpers that send requests and hand results to a WFHttpResponseHandler. get, post
 * and postWithCookies go through WFAsyncHttpManager with the shared defaultHeaders map, while
 * postText uses a new AsyncHttpClient per call and parses the reply into JSON itself. postWithAuth
 * and requestWithAuth add the saved access_token; when the reply carries error 10001 they call
 * refreshUser, which exchanges the login token for a new user record and saves it. They then
 * resend the original request once, with the new token, to the caller's handler. Every post adds
 * channel=ketang to the parameters it is given.
 */
package com.garvirel.android.ke.api;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.garvirel.android.ke.Exception.WFServerException;
import com.garvirel.android.ke.Exception.WFUnloginException;
import com.garvirel.android.ke.bean.GarviRelErrorBean;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.config.ApiUrls;
import com.garvirel.android.ke.util.UserPrefs;
import com.wolf.http.WFAsyncHttpManager;
import com.wolf.http.WFHttpCachePolicy;
import com.wolf.http.WFHttpResponseHandler;
import com.wolf.http.cache.WFHttpCacheManager;
import com.wolf.http.util.WFHttpEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ApiClient {
	/**
	 * Read once when the class is first loaded, so later changes to the app info are not seen by
	 * requests from this class.
	 */
	protected static String userAgent = UserPrefs.getInstance(
			WFHttpEnvironment.getContext()).getAppInfo();
	
	/**
	 * One map shared by all requests; each sending method writes user-agent into it before handing
	 * it to WFAsyncHttpManager.
	 */
	protected static Map<String, String> defaultHeaders = new HashMap<String, String>();

	/**
	 * 刷新token
	 */
	public static void refreshUser(final WFHttpResponseHandler handler){
		// Posts the stored login token to the access-token URL; the caller's handler gets the
		// no-argument onSuccess only after the new user is saved.
		String url=ApiUrls.getAccessTokenUrl();
		String refresh_token=WFUserBean.getLoginToken();
		Map<String, String> params = new HashMap<String, String>();
		params.put("login_token", refresh_token);
		post(url, params, WFHttpCachePolicy.WFAsyncCachePolicyType_Default, new WFHttpResponseHandler() {
			
			// A raw byte reply carries no parsed token, so it is reported as a server error.
			@Override
			public void onSuccess(byte[] data, boolean isCache) {
				
				if (handler!=null) {
					handler.onFailure(new WFServerException());
				}
			}
			@Override
			public void onSuccess(Object obj, boolean isCache) {
				if (obj!=null&& obj instanceof  JSONObject){
					JSONObject jsonObject=(JSONObject)obj;
					// A reply with access_token is read as a user, and one without it is read as
					// an error bean; GarviRelErrorBean is passed to onFailure, so it must be a
					// Throwable.
					if(!jsonObject.isNull("access_token")){
						WFUserBean user=(WFUserBean) WFUserBean.createBean(jsonObject, WFUserBean.class);
						// A user with a null or empty nickname counts as failure and is reported
						// with a null error.
						if (user==null || user.getNickname()==null || user.getNickname().length()<=0) {
							if (handler!=null) {
								handler.onFailure(null);
							}
						}else {
							// Saved before notifying, because the retry callbacks below read the
							// new token back through WFUserBean.getToken().
							WFUserBean.save(user);
							if (handler!=null) {
								handler.onSuccess();
							}
						}
						
					}else {
						GarviRelErrorBean error=(GarviRelErrorBean)GarviRelErrorBean.createBean(jsonObject, GarviRelErrorBean.class);
						if (handler!=null) {
							handler.onFailure(error);
						}
					}
				}else {
					if (handler!=null) {
						handler.onFailure(new WFServerException());
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				if (handler!=null) {
					handler.onFailure(error);
				}
			}
		});
	}
	
	
	/**
	 * 带用户logintoken认证的请求
	 */
	public static void requestWithAuth(final String url,final RequestParams params, final WFHttpCachePolicy policy, final WFHttpResponseHandler _handler){
		// Without a login, this fails at once and makes no network call; _handler is called
		// without a null check, so it must be non-null.
		if(!WFUserBean.isLogin()){
			_handler.onFailure(new WFUnloginException());
		}else{
			String access_token=WFUserBean.getToken();
			// Writes into the caller's RequestParams, which postText later also gets channel added
			// to; params must be non-null here.
			params.put("access_token", access_token);
			// 请求API
			postText(url, params, policy, new WFHttpResponseHandler() {
				public void onSuccess(byte[] data, boolean isCache) {
					_handler.onSuccess(data, isCache);
				}
				@Override
				public void onSuccess(Object obj, boolean isCache) {
					// A null parse result or non-object JSON, such as an array, skips the token
					// check and goes straight to the caller.
					if(obj==null || !(obj instanceof JSONObject)){
						_handler.onSuccess(obj, isCache);
						return;
					}
					JSONObject jsonObject=(JSONObject) obj;
					GarviRelErrorBean error=(GarviRelErrorBean)GarviRelErrorBean.createBean(jsonObject, GarviRelErrorBean.class);
					// Only a non-empty error text with errorno 10001 counts as an expired token;
					// any other object, including other errors, is passed on as success.
					if (error!=null && (!TextUtils.isEmpty(error.getError())) && error.getErrorno()== 10001) {
						// token过期
						if (policy!=WFHttpCachePolicy.WFAsyncCachePolicyType_Default) {
							// 删除缓存
							WFHttpCacheManager.deleteCache(url);
						}
						// 刷新access_token
						refreshUser(new WFHttpResponseHandler() {
							// Overwrites access_token with the refreshed one and resends with the
							// caller's own handler, so a second 10001 reaches the caller as an
							// ordinary result instead of starting another refresh.
							public void onSuccess() {
								// 获取刷新后的access_token
								String access_token=WFUserBean.getToken();
								// 设置刷新后的token
								params.put("access_token", access_token);
								// 请求原有的method
								postText(url, params, policy, _handler);
							}
							public void onFailure(Throwable error) {
								_handler.onFailure(error);
							}
						});
					}else {
						_handler.onSuccess(obj, isCache);
					}
				}
				@Override
				public void onFailure(Throwable error) {
					_handler.onFailure(error);
				}
			});
		}
	}

	/**
	 * 发送一个GET请求.
	 */
	public static void get(String url, WFHttpCachePolicy policy, WFHttpResponseHandler handler) {
		// GET adds no channel parameter, unlike the post methods.
		defaultHeaders.put("user-agent", userAgent);
		Log.e("", "kWFUserAgent   "+userAgent);
		WFAsyncHttpManager.get(url, defaultHeaders, policy, handler);
	}

	public static void post(String url, Map<String, String> parameters,	WFHttpCachePolicy policy, WFHttpResponseHandler handler) {
		// Same as postWithCookies with no cookie store.
		postWithCookies(url, parameters, policy, null, handler);
	}

	public static void postWithCookies(String url, Map<String, String> parameters, 
			WFHttpCachePolicy policy, CookieStore cookieStore, WFHttpResponseHandler handler) {
		Map<String, String> params;
		// A null map is replaced by a new one; otherwise the caller's map itself gains the channel
		// entry.
		if (parameters == null) {
			params = new HashMap<String, String>();
		} else {
			params = parameters;
		}
		Log.e("", "kWFUserAgent   "+userAgent);
		defaultHeaders.put("user-agent", userAgent);
		params.put("channel", "ketang");
		WFAsyncHttpManager.post(url, params, defaultHeaders, policy,
				cookieStore, handler);
	}

	/**
	 * JSONTokener.nextValue gives the first JSON value, for example a JSONObject for {"a":1};
	 * malformed text is logged and returns null, which callers treat as a non-object result.
	 */
	private static Object parseJson(String json) {
		Object obj = null;
		if (json != null) {
			JSONTokener jsonParser = new JSONTokener(json);

			try {
				obj = jsonParser.nextValue();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
	 * The request goes through a new AsyncHttpClient, not the cache-aware manager, so results
	 * always arrive with isCache false; the user agent is set on the client directly.
	 */
	public static void postText(String url, RequestParams parameters, WFHttpCachePolicy policy, final WFHttpResponseHandler handler) {
		if (parameters==null) {
			parameters = new RequestParams();
		}
		defaultHeaders.put("user-agent", userAgent);
		parameters.put("channel", "ketang");
		AsyncHttpClient client = new AsyncHttpClient();
		// 15000 ms, that is 15 seconds, for each request.
		client.setTimeout(15000);
		client.setUserAgent(userAgent);
		client.post(url, parameters, new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Any 2xx body, parsed or not, is delivered through onSuccess(Object, boolean).
				Object obj=parseJson(responseString);
				handler.onSuccess(obj,false);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A non-2xx status or network error reaches the handler as the throwable only; the
				// status code and body are dropped.
				handler.onFailure(throwable);
			}
		});
		
	}

	/**
	 * 带用户logintoken认证的请求
	 */
	public static void postWithAuth(final String url,
			final Map<String, String> params, final WFHttpCachePolicy policy,
			final WFHttpResponseHandler _handler) {
		// Same flow as requestWithAuth but with a Map and post(), so the cache policy applies; the
		// caller's map gets access_token and channel written into it.
		if (!WFUserBean.isLogin()) {
			_handler.onFailure(new WFUnloginException());
		} else {
			String access_token = WFUserBean.getToken();
			params.put("access_token", access_token);
			// 请求API
			post(url, params, policy, new WFHttpResponseHandler() {
				public void onSuccess(byte[] data, boolean isCache) {
					_handler.onSuccess(data, isCache);
				}

				@Override
				public void onSuccess(Object obj, boolean isCache) {
					if (obj == null || !(obj instanceof JSONObject)) {
						_handler.onSuccess(obj, isCache);
						return;
					}
					JSONObject jsonObject = (JSONObject) obj;
					GarviRelErrorBean error = (GarviRelErrorBean) GarviRelErrorBean
							.createBean(jsonObject, GarviRelErrorBean.class);
					// On an expired token with a non-default cache policy, the cached entry for
					// url is deleted before refreshing.
					if (error != null
							&& (!TextUtils.isEmpty(error.getError()))
							&& error.getErrorno() == 10001) {
						// token过期
						if (policy != WFHttpCachePolicy.WFAsyncCachePolicyType_Default) {
							// 删除缓存
							WFHttpCacheManager.deleteCache(url);
						}
						// 刷新access_token
						refreshUser(new WFHttpResponseHandler() {
							// Resends through post() with the caller's handler; a second expiry is
							// passed to the caller as a normal result.
							public void onSuccess() {
								// 获取刷新后的access_token
								String access_token = WFUserBean.getToken();
								// 设置刷新后的token
								params.put("access_token", access_token);
								// 请求原有的method
								post(url, params, policy, _handler);
							}

							public void onFailure(Throwable error) {
								_handler.onFailure(error);
							}
						});
					} else {
						_handler.onSuccess(obj, isCache);
					}
				}

				@Override
				public void onFailure(Throwable error) {
					_handler.onFailure(error);
				}
			});
		}
	}
	
}
