/*
 * Covers the MP3 picker, the title bar fragment and the static helpers of WFUserInfoBean. The
 * picker test registers MediaProvider under the media authority so the activity's MediaStore
 * queries see the rows addMp3 inserted, and tells ShadowMediaPlayer each file's duration. A create
 * listener collects the player shadows, so the test can follow the one player the picker reuses
 * across rows. The user info test checks that the mobile and password helpers change only an
 * already saved record.
 */
package com.garvirel.android.ke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvirel.android.ke.activity.Mp3SelectActivity;
import com.garvirel.android.ke.bean.Mp3Info;
import com.garvirel.android.ke.bean.WFUserInfoBean;
import com.garvirel.android.ke.fragment.TitlebarFragmet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 8: the MP3 picker, the title bar fragment and the cached account info.
 */
public class LibraryPiecesTest extends AppTestBase {

	/** Plays the device's MediaStore: rows added with insert(), answered with the asked columns. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows in insertion order; a row's list index plus one is its _ID.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The _ID is 1-based, taken from the count before adding, and the returned Uri ends
			// with that same id.
			values.put(MediaStore.Audio.Media._ID, rows.size() + 1);
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns all rows, whatever the selection, arguments or order; each row
			// holds exactly the asked columns, with null for any column never inserted.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Shadows of every MediaPlayer created during the picker test, in creation order.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	private String addMp3(String title, int ms) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".mp3");
		FileOutputStream out = new FileOutputStream(file);
		// Writes a small file so the path stored in MediaStore exists on disk.
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 });
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.TITLE, title);
		// The duration is in milliseconds: 65400 is shown as 01:05 (65.4 s, cut to 65 s) and
		// 125000 as 02:05, while the returned Mp3Info gives 125, in seconds.
		values.put(MediaStore.Audio.Media.DURATION, ms);
		values.put(MediaStore.Audio.Media.DATA, file.getPath());
		values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// Gives ShadowMediaPlayer a duration for this path, so the picker's player can prepare and
		// play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
				new ShadowMediaPlayer.MediaInfo(ms, 0));
		return file.getPath();
	}

	/** Lays the list out and returns the text of a view in row i. */
	private String text(ListView list, int i, int id) {
		// Measures and lays the list out at exactly 480 by 800 on every call, so rows exist for
		// getChildAt and changes after a click are picked up.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void pickerListsAuditionsAndReturnsDeviceMp3s() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		String anthem = addMp3("Anthem", 65400);
		String birds = addMp3("Birds", 125000);
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		final Mp3SelectActivity activity = Robolectric.buildActivity(Mp3SelectActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_mp3_list);
		// The adapter is set only once the asynchronous MediaStore load ends.
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter() != null;
			}
		});
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Anthem", text(list, 0, R.id.music_title));
		assertEquals("01:05", text(list, 0, R.id.music_duration));
		assertEquals("Birds", text(list, 1, R.id.music_title));
		assertEquals("02:05", text(list, 1, R.id.music_duration));

		// Index 0 is the picker's player; after the second row is tapped the same shadow holds
		// Birds, so one player serves every row.
		ShadowMediaPlayer player = players.get(0);
		list.getChildAt(0).findViewById(R.id.rl_music_Audition).performClick();
		assertEquals(DataSource.toDataSource(anthem), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		assertEquals("暂停", text(list, 0, R.id.tv_music_Audition));
		// Tapping the same row again pauses, and its label returns to the audition text.
		list.getChildAt(0).findViewById(R.id.rl_music_Audition).performClick();
		assertFalse(player.isReallyPlaying());
		assertEquals("试听", text(list, 0, R.id.tv_music_Audition));

		// Tapping another row switches the one player to that file and resets the first row's
		// label.
		list.getChildAt(1).findViewById(R.id.rl_music_Audition).performClick();
		assertEquals(DataSource.toDataSource(birds), player.getDataSource());
		assertTrue(player.isReallyPlaying());
		assertEquals("试听", text(list, 0, R.id.tv_music_Audition));
		assertEquals("暂停", text(list, 1, R.id.tv_music_Audition));

		// The add icon ends the picker with RESULT_OK and the row's Mp3Info as the result.
		list.getChildAt(1).findViewById(R.id.ico_music_add).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Mp3Info picked = (Mp3Info) shadowOf(activity).getResultIntent().getSerializableExtra("Mp3Info");
		assertEquals("Birds", picked.getTitle());
		assertEquals(125, picked.getDuration());
		assertEquals(birds, picked.getUrl());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void titlebarBackFinishesItsActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction()
				.add(android.R.id.content, new TitlebarFragmet()).commitNow();
		activity.findViewById(R.id.title_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void userInfoHelpersUpdateOnlySavedInfo() {
		WFUserInfoBean.saveMobileBind("13800000000");
		WFUserInfoBean.savePasswordSet(WFUserInfoBean.kWFUserInfoBean_Password_set);
		WFUserInfoBean.clearUnMobilebind();
		// With no saved user, the helpers create none: getUser stays null.
		assertNull(WFUserInfoBean.getUser());

		WFUserInfoBean info = new WFUserInfoBean();
		info.setRealname("Li Lei");
		WFUserInfoBean.save(info);
		// Once a user is saved, binding a mobile sets both the bind flag and the number.
		WFUserInfoBean.saveMobileBind("13800000000");
		assertEquals(WFUserInfoBean.kWFUserInfoBean_Mobile_bind, WFUserInfoBean.getUser().getMobileBind());
		assertEquals("13800000000", WFUserInfoBean.getUser().getMobile());
		WFUserInfoBean.savePasswordSet(WFUserInfoBean.kWFUserInfoBean_Password_set);
		// Resets the bind flag and clears the number, while the password flag and the real name
		// stay.
		WFUserInfoBean.clearUnMobilebind();
		WFUserInfoBean read = WFUserInfoBean.getUser();
		assertEquals(WFUserInfoBean.kWFUserInfoBean_Mobile_unBind, read.getMobileBind());
		assertNull(read.getMobile());
		assertEquals(WFUserInfoBean.kWFUserInfoBean_Password_set, read.getPasswordSet());
		assertEquals("Li Lei", read.getRealname());

		// clearUserInfo removes the saved record entirely.
		WFUserInfoBean.clearUserInfo();
		assertNull(WFUserInfoBean.getUser());
	}
}
