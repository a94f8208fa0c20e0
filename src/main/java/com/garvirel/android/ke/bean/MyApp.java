/*
 * Runs once when the process starts: it hands the context to the HTTP layer, then creates the
 * WeChat API and registers the app ID.
 */
package com.garvirel.android.ke.bean;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wolf.http.util.WFHttpEnvironment;

public class MyApp extends Application {
	public static String APP_ID="YOUR_WECHAT_APP_ID"; // 微信的AppId
    public static IWXAPI api; 
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Done first because later code, such as WFUserBean reading UserPrefs, gets its context
    	// from WFHttpEnvironment.
    	WFHttpEnvironment.setContext(this);
    
        // 将应用的appId注册到微信
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
    	
    }
}
