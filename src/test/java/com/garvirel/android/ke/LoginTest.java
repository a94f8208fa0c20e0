/*
 * Tests WeChat login through the app's WXEntryActivity, the access token refresh and retry in the
 * API layer, and settings with logout, all against `server`. answerLogin sends a SendAuth response
 * through the SDK's channel as WeChat would, captures the activity start this causes, and builds
 * the entry activity from that intent; waitFinished then waits until the entry has handled the
 * server's answer and closed. API calls are made directly with an ApiCallback that stores the
 * result or the error in a list, and replied() waits until something arrives.
 */
package com.garvirel.android.ke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvirel.android.ke.activity.LoginActivity;
import com.garvirel.android.ke.activity.MainActivity;
import com.garvirel.android.ke.activity.SettingActivity;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.bean.CourseInfo;
import com.garvirel.android.ke.bean.MyApp;
import com.garvirel.android.ke.bean.PicInfo;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.service.MaterialApi;
import com.garvirel.android.ke.util.UserPrefs;
import com.garvirel.android.ke.wxapi.WXEntryActivity;
import com.garvirel.standin.StandInServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 3: WeChat login, the expired access token, settings and logout, against the stand-in
 * server (job 1, the logged-out start, is StartTest).
 */
public class LoginTest extends AppTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void weixinCodeLogsInAndBadCodeSaysWhy() throws Exception {
		// Only the code "good" maps to a WeChat user on the server; the server rejects any other
		// code, and its message is what the toast shows.
		String uid = server.addWeixinCode("good", "o9", "u9", "Alice");

		waitFinished(answerLogin("bad"));
		assertEquals("invalid code", ShadowToast.getTextOfLatestToast());
		assertFalse(WFUserBean.isLogin());

		WXEntryActivity entry = answerLogin("good");
		waitFinished(entry);
		Intent next = shadowOf(entry).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The login screen below goes, so back from the list leaves the app.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// The stored user name, access token and login token must all equal what the server
		// issued.
		StandInServer.User user = server.user(uid);
		assertEquals("Alice", WFUserBean.getUserName());
		assertEquals(user.accessToken, WFUserBean.getToken());
		assertEquals(user.loginToken, WFUserBean.getLoginToken());
	}

	@Test
	public void expiredAccessTokenIsRefreshedAndTheCallSentAgainOnce() throws Exception {
		String uid = loginUser("Bob");
		server.addCourse(uid, "Maths", "unrecorded");
		// Makes every current access token rejected, so the next call must fetch a new one from
		// /api/accessToken and be sent again: one refresh, two GetCourses requests, and the new
		// token stored.
		server.expireAccessTokens();

		List<Object> result = new ArrayList<Object>();
		MaterialApi.listCourses(0, 10, callback(result));
		waitFor(replied(result));
		assertEquals("Maths", ((CourseInfo) ((List<?>) result.get(0)).get(0)).getTitle());
		assertEquals(1, server.requests("/api/accessToken"));
		assertEquals(2, server.requests("/api/GetCourses"));
		assertEquals(server.user(uid).accessToken, WFUserBean.getToken());
	}

	/** requestWithAuth (multipart uploads) has its own copy of the 10001 retry. */
	@Test
	public void expiredAccessTokenRetriesAnUpload() throws Exception {
		String uid = loginUser("Dan");
		// The section's mid is the target of the upload.
		String mid = server.addSection(server.addCourse(uid, "Art", "unrecorded"), "One", null, 0);
		server.expireAccessTokens();
		File picture = new File(app.getFilesDir(), "p.jpg");
		byte[] bytes = { 1, 2, 3 };
		write(picture, bytes);
		PicInfo info = new PicInfo();
		info.setImgPath(picture.getPath());

		List<Object> result = new ArrayList<Object>();
		MaterialApi.uploadPicture(mid, info, callback(result));
		waitFor(replied(result));
		// The callback receives the same PicInfo, now carrying the wid under which the server
		// stored the bytes.
		assertEquals(info, result.get(0));
		assertArrayEquals(bytes, server.file(info.getWid()));
		// Two UploadPicture requests: the rejected one and the one resent after the refresh.
		assertEquals(2, server.requests("/api/UploadPicture"));
	}

	@Test
	public void settingsShowUserAndLogoutSendsMainToLogin() throws Exception {
		loginUser("Carol");
		ActivityController<MainActivity> main =
				Robolectric.buildActivity(MainActivity.class).setup();
		final Activity list = main.get();
		// The user has no courses, so the empty layout being shown marks the first load as
		// finished.
		waitFor(new Condition() {
			public boolean holds() {
				return list.findViewById(R.id.layout_nodata).isShown();
			}
		});
		list.findViewById(R.id.btn_setting).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		// The list is paused and stopped as it would be under settings, so the restart below tests
		// how it reacts to the logout when it returns.
		main.pause().stop();

		Activity setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
		assertEquals("Carol", ((TextView) setting.findViewById(R.id.tv_user_name)).getText());
		final ImageView avatar = (ImageView) setting.findViewById(R.id.img_user_photo);
		waitFor(new Condition() {
			public boolean holds() {
				return avatar.getDrawable() != null;
			}
		});
		assertEquals(48, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

		setting.findViewById(R.id.btn_exit).performClick();
		assertTrue(setting.isFinishing());
		assertFalse(WFUserBean.isLogin());
		// Logout also clears the login token kept in UserPrefs.
		assertNull(UserPrefs.getInstance(app).getLoginToken());
		// Coming back to the front, the list sees no logged-in user and starts LoginActivity.
		main.restart().start().resume();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Plays WeChat answering the login request: the SDK's channel delivers a SendAuth.Resp with
	 * code to this app's wxapi.WXEntryActivity.
	 */
	private WXEntryActivity answerLogin(String code) {
		// An OK response carrying code; toBundle writes it into the bundle, and the target package
		// plus the content naming MyApp.APP_ID route it to this app.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = BaseResp.ErrCode.ERR_OK;
		resp.code = code;
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.content = "weixin://sendresp?appid=" + MyApp.APP_ID;
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.send(app, args);
		// Robolectric records the start instead of launching, so the entry activity is built here
		// from the captured intent.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	private void waitFinished(final Activity activity) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return activity.isFinishing();
			}
		});
	}

	/** Collects what a call answers: its result, or its error. */
	private static ApiCallback callback(final List<Object> result) {
		// Both onSuccess forms store the result, ignoring the cache flag, and onFailure stores the
		// error, so the wait ends on failures too and the later cast fails instead of the test
		// hanging.
		return new ApiCallback() {
			@Override
			public void onSuccess(Object obj) {
				result.add(obj);
			}

			@Override
			public void onSuccess(Object obj, boolean isCache) {
				result.add(obj);
			}

			@Override
			public void onFailure(Throwable error) {
				result.add(error);
			}
		};
	}

	/**
	 * Holds as soon as any answer, result or error, is in the list.
	 */
	private static Condition replied(final List<Object> result) {
		return new Condition() {
			public boolean holds() {
				return !result.isEmpty();
			}
		};
	}

	private static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
