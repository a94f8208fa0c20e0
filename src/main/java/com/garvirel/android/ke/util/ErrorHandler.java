/*
 * Maps a failure to one toast. The login and server exception types get fixed texts, a
 * GarviRelErrorBean gets the server's own message, and any other Throwable gets the network text.
 * The specific types are tested before the catch-all non-null check, so moving that check up would
 * hide them.
 */
package com.garvirel.android.ke.util;

import android.content.Context;
import android.text.TextUtils;

import com.garvirel.android.ke.Exception.WFServerException;
import com.garvirel.android.ke.Exception.WFUnloginException;
import com.garvirel.android.ke.bean.GarviRelErrorBean;

/**
 * Tells the user in a toast what made a request fail.
 */
public class ErrorHandler {

	private static final String TEXT_UNLOGIN = "请先登录";
	private static final String TEXT_SERVER = "服务器错误，请稍后再试";
	private static final String TEXT_NETWORK = "网络错误，请检查网络连接";
	private static final String TEXT_GENERIC = "操作失败，请稍后再试";

	/**
	 * Not logged in, a server error, the server's own error text (error, else errmsg), or, for
	 * any other Throwable, a network error. A null error gets the generic text.
	 */
	public static void handleError(Context context, Throwable error) {
		String text;
		if (error instanceof WFUnloginException) {
			text = TEXT_UNLOGIN;
		} else if (error instanceof WFServerException) {
			text = TEXT_SERVER;
		} else if (error instanceof GarviRelErrorBean) {
			GarviRelErrorBean bean = (GarviRelErrorBean) error;
			// error is preferred over errmsg; e.g. error "" and errmsg "bad token" shows "bad
			// token". Both empty or null give the generic text.
			if (!TextUtils.isEmpty(bean.getError())) {
				text = bean.getError();
			} else if (!TextUtils.isEmpty(bean.getErrmsg())) {
				text = bean.getErrmsg();
			} else {
				text = TEXT_GENERIC;
			}
		} else if (error != null) {
			text = TEXT_NETWORK;
		} else {
			text = TEXT_GENERIC;
		}
		ToastUtil.showToast(context, text);
	}
}
