/*
 * Stand-in for the com.wolf.http library's request manager, which is not served. Part of the
 * com.wolf.http stand-ins in stubs/. It hands every request on to android-async-http.
 */
package com.wolf.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * GET and POST requests. A reply whose body is a JSON object or array reaches
 * onSuccess(Object, false), any other reply onSuccess(byte[], false), and a failed request
 * onFailure. Replies are never cached: the default policy is the only one.
 */
public class WFAsyncHttpManager {

	public static void get(String url, Map<String, String> headers,
			WFHttpCachePolicy policy, WFHttpResponseHandler handler) {
		AsyncHttpClient client = newClient(headers);
		client.get(url, new ReplyHandler(handler));
	}

	/** Sends params as form fields; cookieStore may be null. */
	public static void post(String url, Map<String, String> params,
			Map<String, String> headers, WFHttpCachePolicy policy,
			CookieStore cookieStore, WFHttpResponseHandler handler) {
		AsyncHttpClient client = newClient(headers);
		if (cookieStore != null) {
			client.setCookieStore(cookieStore);
		}
		client.post(url, new RequestParams(params), new ReplyHandler(handler));
	}

	private static AsyncHttpClient newClient(Map<String, String> headers) {
		AsyncHttpClient client = new AsyncHttpClient();
		for (Map.Entry<String, String> header : headers.entrySet()) {
			client.addHeader(header.getKey(), header.getValue());
		}
		return client;
	}

	/**
	 * Sorts replies into JSON and other bodies. Built on the calling thread, so callbacks run on
	 * that thread's looper.
	 */
	private static class ReplyHandler extends AsyncHttpResponseHandler {

		private final WFHttpResponseHandler handler;

		ReplyHandler(WFHttpResponseHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] body) {
			Object json = parseJson(body);
			if (json != null) {
				handler.onSuccess(json, false);
			} else {
				handler.onSuccess(body, false);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] body,
				Throwable error) {
			handler.onFailure(error);
		}
	}

	/** The JSONObject or JSONArray the body holds, else null. */
	private static Object parseJson(byte[] body) {
		if (body == null) {
			return null;
		}
		try {
			Object value = new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
			return value instanceof JSONObject || value instanceof JSONArray ? value : null;
		} catch (JSONException e) {
			return null;
		}
	}
}
