/*
 * Drives the course creation screen and the course home page through Robolectric against the
 * in-process `server` from AppTestBase, and checks both what the screens show and what the server
 * recorded. Each test seeds the server with loginUser, addCourse and addSection, opens the page
 * with open(), then waits with waitFor for the asynchronous replies before asserting. The helpers
 * build gestures from real touch events: touch() dispatches one MotionEvent and drains the main
 * looper, action() chains four of them into a left swipe, and rows() blocks until the loading
 * dialog is gone and the list has laid out the expected rows. Request counters on the server prove
 * that refused input sends nothing.
 */
package com.garvirel.android.ke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvirel.android.ke.activity.AudioPlayActivity;
import com.garvirel.android.ke.activity.CourseHomePageActivity;
import com.garvirel.android.ke.activity.CreatCourseActivity;
import com.garvirel.android.ke.activity.RecorderActivity;
import com.garvirel.android.ke.bean.SectionInfo;
import com.garvirel.standin.StandInServer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 5: creating a course, and the course home page with its sections, on the stand-in server.
 */
public class CourseHomeTest extends AppTestBase {

	/**
	 * Exactly fifty characters, made of five runs of the ten digits, so the title box can be shown
	 * to keep all of them and to refuse one more.
	 */
	private static final String FIFTY = "01234567890123456789012345678901234567890123456789";

	@Test
	public void createCourse() throws Exception {
		final String uid = loginUser("Li");
		final CreatCourseActivity activity = Robolectric.buildActivity(CreatCourseActivity.class)
				.setup().get();
		EditText title = (EditText) activity.findViewById(R.id.et_course_title);
		// With an empty title, next must only show a toast and send nothing; the later
		// courses(uid).get(0) relies on this click having created no course.
		activity.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入课程标题", ShadowToast.getTextOfLatestToast());

		title.setText(FIFTY);
		title.setSelection(50);
		// The 51st character must be dropped by the field's limit, so the text stays FIFTY and the
		// counter reports nothing left.
		title.append("x");
		assertEquals(FIFTY, title.getText().toString());
		assertEquals("还可以输入0字", text(activity.findViewById(android.R.id.content), R.id.tv_hasnum));

		activity.findViewById(R.id.btn_next).performClick();
		// The course is created asynchronously, so waiting until the activity has queued the next
		// screen ensures the server already holds the course that is read below.
		waitFor(new Condition() {
			public boolean holds() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// Index 0 is this user's only course, because the empty-title attempt created none.
		StandInServer.Course course = server.courses(uid).get(0);
		assertEquals(FIFTY, course.title);
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(CourseHomePageActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(course.cid, home.getStringExtra("cid"));
		assertEquals("unrecorded", home.getStringExtra("state"));
		// Only the last broadcast is checked: creating a course must end by announcing add_course,
		// the action the course list reloads on.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.garvirel.android.ke.add_course", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void homePageListsSectionsAndRetriesAFailedLoad() throws Exception {
		// Waves has one byte of audio and 65 seconds, shown as 01:05 (65 / 60 = 1 minute, 65 % 60
		// = 5 seconds); Light has no audio and 0 seconds.
		String cid = server.addCourse(loginUser("Li"), "Physics", "unrecorded");
		server.addSection(cid, "Waves", new byte[] { 1 }, 65);
		server.addSection(cid, "Light", null, 0);
		// Only the first GetMaterials request fails, so the page shows its error layout, and
		// clicking that layout retries and succeeds.
		server.failNext("/api/GetMaterials");
		CourseHomePageActivity home = open(cid, "Physics", "unrecorded");
		final View error = home.findViewById(R.id.layout_data_error);
		waitFor(new Condition() {
			public boolean holds() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		error.performClick();
		ListView list = rows(home, 2);
		assertEquals(View.GONE, error.getVisibility());
		assertEquals("Waves", text(list.getChildAt(0), R.id.section_title));
		assertEquals("01:05", text(list.getChildAt(0), R.id.tv_time));
		assertEquals("Light", text(list.getChildAt(1), R.id.section_title));
		assertEquals("00:00", text(list.getChildAt(1), R.id.tv_time));
		// The row icon follows whether the section has audio: Waves, with bytes, is complete and
		// Light, with none, is not.
		assertEquals(R.drawable.section_complete_ico, icon(list.getChildAt(0)));
		assertEquals(R.drawable.section_uncomplete_ico, icon(list.getChildAt(1)));
		assertEquals("课程未完善", text(home.findViewById(android.R.id.content), R.id.tv_state));
	}

	@Test
	public void renameCourse() throws Exception {
		final String cid = server.addCourse(loginUser("Li"), "Physics", "unrecorded");
		CourseHomePageActivity home = open(cid, "Physics", "unrecorded");
		// Called with 0 only to wait until the loading dialog is closed, before the title editor
		// is used.
		rows(home, 0);
		home.findViewById(R.id.layout_change).performClick();
		// Confirming the unchanged title must close the editor and bring the title row back; the
		// single SaveCourse request counted after the first real rename shows this confirm sent
		// nothing.
		home.findViewById(R.id.tv_edit_sure).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_course_title).getVisibility());

		renameTo(home, "Optics");
		assertEquals("Optics", server.course(cid).title);
		// The unchanged title above sent nothing.
		assertEquals(1, server.requests("/api/SaveCourse"));
		// Renaming back to the first title is a change too.
		renameTo(home, "Physics");
		assertEquals("Physics", server.course(cid).title);
	}

	@Test
	public void addRenameAndDeleteSections() throws Exception {
		final String cid = server.addCourse(loginUser("Li"), "Physics", "unrecorded");
		server.addSection(cid, "Waves", new byte[] { 1 }, 65);
		// The state passed in is "disable", yet the label below is recomputed from the sections:
		// adding an unrecorded section shows the same text as the unrecorded course above, and
		// deleting it again leaves a different text.
		CourseHomePageActivity home = open(cid, "Physics", "disable");
		ListView list = rows(home, 1);
		home.findViewById(R.id.layout_add).performClick();
		// An empty section title must be refused with a toast before any Material request is sent.
		dialog("");
		assertEquals("请输入章节标题", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requests("/api/Material"));
		home.findViewById(R.id.layout_add).performClick();
		dialog("Light");
		list = rows(home, 2);
		// The new section is appended after Waves, at index 1.
		assertEquals("Light", server.sections(cid).get(1).title);
		assertEquals("课程未完善", text(home.findViewById(android.R.id.content), R.id.tv_state));

		action(list, 1, R.id.tv_rename);
		dialog("Optics");
		// Renaming a section is asynchronous, so the server is polled until the new title arrives.
		waitFor(new Condition() {
			public boolean holds() {
				return server.sections(cid).get(1).title.equals("Optics");
			}
		});
		action(list, 1, R.id.tv_delete);
		list = rows(home, 1);
		assertEquals(1, server.sections(cid).size());
		assertEquals("课程未上架", text(home.findViewById(android.R.id.content), R.id.tv_state));
		action(list, 0, R.id.tv_delete);
		// Deleting the last remaining section is refused on the client: the toast appears and the
		// MaterialDelete count stays at the one earlier delete.
		assertEquals("至少需要保留一个章节", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.requests("/api/MaterialDelete"));
		// The swipes opened no section.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void sortByDraggingAndSave() throws Exception {
		final String cid = server.addCourse(loginUser("Li"), "Physics", "unrecorded");
		for (String title : new String[] { "A", "B", "C", "D", "E" }) {
			// Five sections without audio, stored in the order A to E.
			server.addSection(cid, title, null, 0);
		}
		CourseHomePageActivity home = open(cid, "Physics", "unrecorded");
		ListView list = rows(home, 5);
		// The move action puts the list in sort mode, which shows a drag handle on each row.
		action(list, 0, R.id.tv_move);
		View handle = list.getChildAt(0).findViewById(R.id.section_move);
		assertEquals(View.VISIBLE, handle.getVisibility());

		// A drag the system cancels leaves no floating row behind.
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(home.getWindowManager());
		// A dragged row floats as an extra window view, so the window count before the drag is the
		// baseline a cancelled drag must return to.
		int shown = windows.getViews().size();
		long down = SystemClock.uptimeMillis();
		// The touch is 24 px inside the handle's left edge and 28 px down, inside row A, the same
		// depth action() uses below a row's top.
		int x = handle.getLeft() + 24;
		touch(list, down, MotionEvent.ACTION_DOWN, x, 28);
		touch(list, down, MotionEvent.ACTION_CANCEL, x, 28);
		assertEquals(shown, windows.getViews().size());

		// The finger holds row A by its handle and drags it slowly to the middle of row C.
		down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, x, 28);
		// Moves in 10 px steps from 38 to 138 (eleven events), so the list follows each row
		// boundary it crosses before the release at 142.
		for (int y = 38; y <= 142; y += 10) {
			touch(list, down, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(list, down, MotionEvent.ACTION_UP, x, 142);
		final View save = home.findViewById(R.id.layout_save);
		save.performClick();
		waitFor(new Condition() {
			public boolean holds() {
				return save.getVisibility() == View.GONE;
			}
		});
		// Saving sends one MaterialSort request for the whole new order.
		assertEquals(1, server.requests("/api/MaterialSort"));
		String order = "";
		for (StandInServer.Section section : server.sections(cid)) {
			order += section.title;
		}
		// Row A, dropped on row C, ends up after C, giving B, C, A, D, E.
		assertEquals("BCADE", order);
	}

	@Test
	public void tapPlaysRecordedAndRecordsUnrecordedSections() throws Exception {
		String uid = loginUser("Li");
		String cid = server.addCourse(uid, "Physics", "unrecorded");
		String waves = server.addSection(cid, "Waves", new byte[] { 1 }, 65);
		String light = server.addSection(cid, "Light", null, 0);
		CourseHomePageActivity home = open(cid, "Physics", "unrecorded");
		ListView list = rows(home, 2);
		// A section with audio opens the player; its URL is the server URL, the file path
		// /files/<mid>.mp3, the section's mid and the user's current access token.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(AudioPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(server.url() + "/files/" + waves + ".mp3?mid=" + waves + "&access_token="
				+ server.user(uid).accessToken, play.getStringExtra("url"));
		// The section's file is no MP3: the player can't prepare it.
		ShadowMediaPlayer.addException(DataSource.toDataSource(play.getStringExtra("url")), new IOException("not an MP3"));
		Activity player = Robolectric.buildActivity(AudioPlayActivity.class, play).setup().get();
		// Preparing fails with the IOException registered above, so the player must show its
		// cannot-play text instead of crashing.
		assertEquals("无法播放", ((TextView) player.findViewById(R.id.tv_audio_state)).getText().toString());
		// A section without audio opens the recorder instead, with the tapped section passed as a
		// serialised SectionInfo.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent record = shadowOf(home).getNextStartedActivity();
		assertEquals(RecorderActivity.class.getName(), record.getComponent().getClassName());
		assertEquals(light, ((SectionInfo) record.getSerializableExtra("sectionInfo")).getMid());
	}

	/**
	 * Builds the intent with the three extras the home page reads (cid, courseTitle, state) and
	 * takes the activity through create, start and resume with setup().
	 */
	private CourseHomePageActivity open(String cid, String title, String state) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CourseHomePageActivity.class);
		intent.putExtra("cid", cid);
		intent.putExtra("courseTitle", title);
		intent.putExtra("state", state);
		return Robolectric.buildActivity(CourseHomePageActivity.class, intent).setup().get();
	}

	/** Waits until the blocking dialog is gone and the list shows count sections. */
	private ListView rows(CourseHomePageActivity home, final int count) throws Exception {
		// Uses the most recent dialog, which relies on the page having shown its loading dialog;
		// requiring no pending layout makes getChildAt return rows at their final positions.
		final ListView list = (ListView) home.findViewById(R.id.switch_channel_listView);
		waitFor(new Condition() {
			public boolean holds() {
				return !ShadowDialog.getLatestDialog().isShowing()
						&& list.getAdapter().getCount() == count && !list.isLayoutRequested();
			}
		});
		return list;
	}

	/** Renames the course and waits until the screen shows the new title. */
	private void renameTo(CourseHomePageActivity home, final String title) throws Exception {
		// The page's change button opens the same et_course_title editor that the creation screen
		// uses.
		home.findViewById(R.id.layout_change).performClick();
		((EditText) home.findViewById(R.id.et_course_title)).setText(title);
		home.findViewById(R.id.tv_edit_sure).performClick();
		// The page title changes only after the server has accepted the save, so waiting on it
		// also waits on the request.
		final TextView shown = (TextView) home.findViewById(R.id.title_course);
		waitFor(new Condition() {
			public boolean holds() {
				return shown.getText().toString().equals(title);
			}
		});
	}

	/** Types title into the latest section dialog and confirms it. */
	private void dialog(String title) {
		// The latest alert dialog is the section title dialog, opened either by the add button or
		// by a row's rename action.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_section_title)).setText(title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the confirm posted, so the toast or the request is under way before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes the row left and taps one of the actions that appear. */
	private void action(ListView list, int position, int id) throws Exception {
		int y = list.getChildAt(position).getTop() + 28;
		// Down at x 300, moves to 250 and 100, and up at 100: a 200 px swipe to the left. Each
		// step gets 50 ms of looper time so the swipe detector sees a gesture spread over time.
		int[] xs = { 300, 250, 100, 100 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			touch(list, down, actions[i], xs[i], y);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		// Looked up inside the row, so this layout_change is the row's action bar, not the page's
		// title button of the same id.
		View bar = list.getChildAt(position).findViewById(R.id.layout_change);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(View view, long downTime, int action, int x, int y) {
		// All events of one gesture share downTime while each gets the current event time; after
		// dispatch the event is recycled and the looper drained so posted work runs before the
		// next event.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// getCreatedFromResId gives the resource the background was loaded from, so icons are
		// compared by drawable id.
		return shadowOf(row.findViewById(R.id.img_state).getBackground()).getCreatedFromResId();
	}
}
