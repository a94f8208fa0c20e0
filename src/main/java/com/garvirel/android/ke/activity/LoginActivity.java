package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.bean.MyApp;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.util.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * WeChat login. The button asks WeChat for an authorization code; WeChat answers
 * wxapi.WXEntryActivity, which finishes the login.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	/** Sent with the request and returned by WeChat with the code. */
	private static final String AUTH_STATE = "garvirel_ke_login";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back after a login: go on to the course list.
		if (WFUserBean.isLogin()) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			if (!MyApp.api.isWXAppInstalled()) {
				ToastUtil.showToast(this, "请先安装微信");
			} else {
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = AUTH_STATE;
				MyApp.api.sendReq(req);
			}
		}
	}
}
