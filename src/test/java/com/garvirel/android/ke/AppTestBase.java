/*
 * Base class for Robolectric app tests. Each test gets a fresh server, started before it and
 * stopped after it, and its URL is published through the ke.server system property. waitFor runs
 * the main looper while it polls a condition, so asynchronous replies get delivered. loginUser
 * creates a user on the server and stores a matching WFUserBean on the device, as a completed
 * login would.
 */
package com.garvirel.android.ke;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in server on 127.0.0.1 for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StandInServer server;

	@Before
	public void startServer() throws Exception {
		server = new StandInServer();
		server.start();
		// Set only after start(), so the URL names a running server. stopServer clears it, so no
		// later code sees this test's address.
		System.setProperty("ke.server", server.url());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("ke.server");
	}

	/** Condition polled by waitFor. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Runs the main looper (where replies and AsyncTask results arrive) until the condition holds;
	 * fails after 10 s.
	 */
	protected void waitFor(Condition condition) throws Exception {
		// A wall-clock deadline. The condition is checked before the deadline, so a condition met
		// on the last pass still succeeds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs every task queued on the main looper before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within 10 s");
			}
			// A short real sleep lets other threads make progress between looper runs.
			Thread.sleep(10);
		}
	}

	/** Logs a new server user in on the device, as the login flow saves it; returns the uid. */
	protected String loginUser(String nickname) {
		String uid = server.addUser(nickname);
		StandInServer.User user = server.user(uid);
		WFUserBean bean = new WFUserBean();
		bean.setUid(uid);
		bean.setNickname(nickname);
		bean.setAccess_token(user.accessToken);
		bean.setLogin_token(user.loginToken);
		// The avatar URL points at the same server that serves the test's other requests.
		bean.setAvatar(server.url() + "/files/avatar.png");
		WFUserBean.save(bean);
		return uid;
	}
}
