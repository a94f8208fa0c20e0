/*
 * Shows the login screen. On the login button it either asks the user to install WeChat or sends
 * an authorization request through the shared MyApp.api; this screen does not handle the reply.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.bean.MyApp;
import com.garvirel.android.ke.util.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * WeChat login. The button asks WeChat for an authorization code; WeChat answers
 * wxapi.WXEntryActivity, which finishes the login.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			// Without the WeChat app no request is sent, only a toast.
			if (!MyApp.api.isWXAppInstalled()) {
				ToastUtil.showToast(this, "请先安装微信");
			} else {
				SendAuth.Req req = new SendAuth.Req();
				// The snsapi_userinfo scope asks for access to the user's profile, not only the
				// openid.
				req.scope = "snsapi_userinfo";
				MyApp.api.sendReq(req);
			}
		}
	}
}
