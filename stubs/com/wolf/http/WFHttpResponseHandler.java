/*
 * Stand-in for the com.wolf.http library's response handler, which is not served. Part of the
 * com.wolf.http stand-ins in stubs/.
 */
package com.wolf.http;

/**
 * Reply callbacks. Each does nothing here; callers override the ones they need.
 */
public class WFHttpResponseHandler {

	/** Success with no payload, used by the app's own helpers (e.g. after a token refresh). */
	public void onSuccess() {
	}

	/** A reply whose body is not JSON. */
	public void onSuccess(byte[] data, boolean isCache) {
	}

	/** A reply whose body is JSON: a JSONObject or a JSONArray. */
	public void onSuccess(Object obj, boolean isCache) {
	}

	/** The request failed (network error or an HTTP error status). */
	public void onFailure(Throwable error) {
	}
}
