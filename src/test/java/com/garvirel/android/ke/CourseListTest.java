/*
 * Exercises the main course list: paging, pull to refresh, reload broadcasts, error and empty
 * states, opening a course and the double back exit. open() seeds a fresh user's courses before
 * MainActivity is built, so the first load already sees them. The list is an XListView whose
 * adapter puts a header at position 0 and a footer at the end, so courses start at position 1 and
 * every count is the course count plus 2. Tests poll with waitFor for the asynchronous GetCourses
 * replies.
 */
package com.garvirel.android.ke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvirel.android.ke.activity.AudioPlayActivity;
import com.garvirel.android.ke.activity.CourseHomePageActivity;
import com.garvirel.android.ke.activity.MainActivity;
import com.garvirel.android.ke.bean.WFUserBean;
import com.garvirel.android.ke.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue 4: the course list (MainActivity, XListView, CourseListAdapter) and opening a course.
 */
public class CourseListTest extends AppTestBase {

	/**
	 * Course i gets STATES[i % 3]; with twelve courses, Course 12 (i = 11) is enable, Course 11
	 * disable and Course 10 unrecorded, the order of the labels checked newest first.
	 */
	private static final String[] STATES = { "unrecorded", "disable", "enable" };

	private String uid;
	private MainActivity main;
	private XListView list;

	/** Logs a user in, adds titles (oldest first) as that user's courses, opens the list. */
	private void open(String... titles) throws Exception {
		uid = loginUser("Teacher");
		for (int i = 0; i < titles.length; i++) {
			// Courses are added oldest first, so the last title is the newest course and the
			// list's first row.
			server.addCourse(uid, titles[i], STATES[i % 3]);
		}
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (XListView) main.findViewById(R.id.lv_course);
	}

	/** Waits until the list holds count courses (rows between header and footer). */
	private void waitForCourses(final int count) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == count + 2;
			}
		});
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		// Builds a fresh view for the position without a convertView, so text can be read without
		// laying the list out.
		return list.getAdapter().getView(position, null, list);
	}

	private boolean loadMoreOn() {
		ListAdapter adapter = list.getAdapter();
		// The last adapter position is the footer; its first child being visible means more
		// courses can be loaded.
		return ((ViewGroup) row(adapter.getCount() - 1)).getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/** The user's pull: down at the top, 200 px down, release. */
	private void pull() {
		// One shared timestamp and a 200 px downward drag from near the top, then a release: the
		// gesture the tests use to make the list reload.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 210, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 210, 0));
	}

	@Test
	public void firstPageThenLoadMore() throws Exception {
		List<String> titles = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			titles.add("Course " + i);
		}
		open(titles.toArray(new String[12]));
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// The first page holds ten of the twelve courses, Course 12 down to Course 3 at row 10.
		waitForCourses(10);
		assertFalse(dialog.isShowing());
		// Newest first, one row per course after the header row.
		String today = server.course(server.courses(uid).get(0).cid).createtime;
		String[] shown = { "已上架", "已保存", "未录制" };
		for (int i = 0; i < 3; i++) {
			View row = row(1 + i);
			assertEquals("Course " + (12 - i), text(row, R.id.title_course));
			assertEquals(shown[i], text(row, R.id.tv_state));
			assertEquals(today, text(row, R.id.tv_date));
		}
		assertEquals("Course 3", text(row(10), R.id.title_course));
		assertTrue(loadMoreOn());

		((ViewGroup) row(11)).getChildAt(0).performClick();
		waitForCourses(12);
		assertEquals("Course 1", text(row(12), R.id.title_course));
		assertFalse(loadMoreOn());
	}

	@Test
	public void pullAndBroadcastsReload() throws Exception {
		open("First");
		waitForCourses(1);
		server.addCourse(uid, "Second", "enable");
		pull();
		waitForCourses(2);
		assertEquals("Second", text(row(1), R.id.title_course));

		// Each of the four actions, broadcast with the package prefix, must reload the list so the
		// course just added appears first at row 1.
		String[] actions = { "add_course", "edit_course", "save_record", "edit_section" };
		for (int i = 0; i < actions.length; i++) {
			server.addCourse(uid, "Added " + i, "enable");
			main.sendBroadcast(new Intent("com.garvirel.android.ke." + actions[i]));
			waitForCourses(3 + i);
			assertEquals("Added " + i, text(row(1), R.id.title_course));
		}

		// A pull (as the list reports it) while a broadcast's reload is pending cancels it: its
		// reply, once in, is dropped.
		final int served = server.requests("/api/GetCourses") + 1;
		main.sendBroadcast(new Intent("com.garvirel.android.ke.edit_course"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				main.onRefresh();
			}
		});
		final long settled = System.currentTimeMillis() + 1000;
		waitFor(new Condition() {
			public boolean holds() {
				return server.requests("/api/GetCourses") == served && System.currentTimeMillis() > settled;
			}
		});
		// Six courses (First, Second and Added 0 to 3) plus the header and footer.
		assertEquals(6 + 2, list.getAdapter().getCount());
	}

	@Test
	public void failureThenNoCourses() throws Exception {
		// Only the first GetCourses fails: the loading dialog closes with the network error toast,
		// and the pull that follows succeeds with no courses, so the list hides and the empty
		// layout shows.
		server.failNext("/api/GetCourses");
		open();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(new Condition() {
			public boolean holds() {
				return !dialog.isShowing();
			}
		});
		assertEquals("网络错误，请检查网络连接", ShadowToast.getTextOfLatestToast());

		pull();
		waitFor(new Condition() {
			public boolean holds() {
				return list.getVisibility() == View.GONE;
			}
		});
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_nodata).getVisibility());
	}

	@Test
	public void openCourse() throws Exception {
		open("Draft", "Saved", "Published");
		waitForCourses(3);
		waitFor(new Condition() {
			public boolean holds() {
				// Waits for at least one accessToken request and for the stored token to match the
				// server's, because the play URL built below carries the token.
				return server.requests("/api/accessToken") >= 1
						&& WFUserBean.getToken().equals(server.user(uid).accessToken);
			}
		});

		// Row 1 is the newest course, Published (enable), which plays the course audio; row 2,
		// Saved (disable), opens the course home page.
		list.performItemClick(row(1), 1, 1);
		Intent play = shadowOf(main).getNextStartedActivity();
		String url = server.url() + "/files/course-" + server.courses(uid).get(0).cid
				+ ".mp3?access_token=" + server.user(uid).accessToken;
		assertEquals(AudioPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(url, play.getStringExtra("url"));
		// Registers a 5000 ms file at the URL so the player can prepare it, and the create
		// listener catches the player to check it started during setup.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		Robolectric.buildActivity(AudioPlayActivity.class, play).setup();
		assertTrue(players.get(0).isPlaying());

		list.performItemClick(row(2), 2, 2);
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(CourseHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(server.courses(uid).get(1).cid, home.getStringExtra("cid"));
		assertEquals("Saved", home.getStringExtra("courseTitle"));
		assertEquals("disable", home.getStringExtra("state"));
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		open();
		final long first = System.currentTimeMillis();
		// The first back only shows a toast and keeps the list open; a second back inside the
		// window finishes it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// A later millisecond, well inside the 3 s window.
		waitFor(new Condition() {
			public boolean holds() {
				return System.currentTimeMillis() > first;
			}
		});
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
