/*
 * Handles the answers WeChat sends back. onCreate and onNewIntent both hand the current intent to
 * the shared MyApp.api, which calls onReq or onResp on this activity. The authorization code from
 * a successful login is passed to WeixinLogin.fetchWeixinOauth. On success the main screen starts
 * in a fresh task; on failure the error goes to ErrorHandler. Every path ends by finishing this
 * activity.
 */
package com.garvirel.android.ke.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvirel.android.ke.activity.MainActivity;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.bean.MyApp;
import com.garvirel.android.ke.service.WeixinLogin;
import com.garvirel.android.ke.util.ErrorHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat's answers (the SDK calls this activity by its name). An authorization code
 * from a login request is exchanged for the app's user; anything else just closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp.api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent comes first so that getIntent() below returns the new intent rather than the
		// one the activity was created with.
		setIntent(intent);
		MyApp.api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only an ERR_OK auth response with a non-empty code is exchanged. Cancelled or denied
		// logins and every other response type go to the else branch and just close.
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK
				&& !TextUtils.isEmpty(((SendAuth.Resp) resp).code)) {
			WeixinLogin.fetchWeixinOauth(((SendAuth.Resp) resp).code, new ApiCallback() {
				@Override
				public void onSuccess() {
					Intent intent = new Intent();
					intent.setClass(WXEntryActivity.this, MainActivity.class);
					// The login screen below is done with: back from the list leaves the app.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}

				@Override
				public void onFailure(Throwable error) {
					// The activity is still open when ErrorHandler receives it, and finishes only
					// afterwards.
					ErrorHandler.handleError(WXEntryActivity.this, error);
					finish();
				}
			});
		} else {
			finish();
		}
	}
}
