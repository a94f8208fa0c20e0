package com.garvirel.android.ke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvirel.android.ke.activity.RecorderActivity;
import com.garvirel.android.ke.bean.AddImgInfo;
import com.garvirel.android.ke.bean.SectionInfo;
import com.garvirel.standin.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Issue 6, the recorder. The test plays the microphone, the image picker, MediaStore, MediaPlayer's
 * durations and the permission answers.
 */
public class RecorderTest extends AppTestBase {

	private static final String[] PERMS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};

	private String mid;
	private RecorderActivity activity;

	/** MediaStore for the picked Uris, content://test.media/<file path>. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			File file = new File(uri.getPath());
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data", "_size", "_display_name"});
			cursor.addRow(new Object[] {1, file.getPath(), file.length(), file.getName()});
			return cursor;
		}
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The microphone: a loud square wave in real time, or the read error given. */
	private static ShadowAudioRecord.AudioRecordSource mic(final int error) {
		return new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) (i % 100 < 50 ? 20000 : -20000);
				}
				try {
					Thread.sleep(size / 44);
				} catch (InterruptedException e) {
					return 0;
				}
				return error < 0 ? error : size;
			}
		};
	}

	@Before
	public void setUpDevice() {
		ShadowAudioRecord.setSource(mic(0));
		Robolectric.setupContentProvider(Media.class, "test.media");
	}

	private void open(boolean granted) {
		String cid = server.addCourse(loginUser("t"), "c", "unrecorded");
		mid = server.addSection(cid, "s", null, 0);
		SectionInfo info = new SectionInfo();
		info.setCid(cid);
		info.setMid(mid);
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
		}
		activity = Robolectric.buildActivity(RecorderActivity.class, new Intent().putExtra("sectionInfo", info)).setup().get();
	}

	private File voice(String suffix) {
		return new File(activity.getFilesDir(), "Voice/" + mid + suffix + ".mp3");
	}

	private static void duration(File file, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void waitText(final int id, final String text) throws Exception {
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return text(id).equals(text);
			}
		});
	}

	private void waitLonger(final File file, final long length) throws Exception {
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return file.length() > length;
			}
		});
	}

	private void waitFinishing() throws Exception {
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return activity.isFinishing();
			}
		});
	}

	private void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
	}

	/** Asserts whole MPEG-1 Layer III frames, 32 kbit/s, 44.1 kHz, 104 or 105 bytes; returns the length. */
	private static int assertFrames(File file) throws Exception {
		byte[] b = Files.readAllBytes(file.toPath());
		int i = 0;
		while (i < b.length) {
			assertEquals(0xFFFB10, (b[i] & 0xFF) << 16 | (b[i + 1] & 0xFF) << 8 | b[i + 2] & 0xFD);
			i += 104 + (b[i + 2] >> 1 & 1);
		}
		assertEquals(b.length, i);
		return i;
	}

	private GridView grid() {
		return (GridView) activity.findViewById(R.id.gridView1);
	}

	private View cell(int position, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return grid().getChildAt(position).findViewById(id);
	}

	/** A w x h noise picture as JPEG. */
	private File picture(String name, int w, int h) throws Exception {
		int[] pixels = new int[w * h];
		Random random = new Random(1);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = random.nextInt() | 0xFF000000;
		}
		File file = new File(activity.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return file;
	}

	/** Taps the add cell, answers the picker with the files and waits until the first 9 are uploaded. */
	private void pick(final File... files) throws Exception {
		cell(0, R.id.ib_pic_add).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(101, request.requestCode);
		ClipData clip = ClipData.newRawUri("", Uri.parse("content://test.media" + files[0]));
		for (int i = 1; i < files.length; i++) {
			clip.addItem(new ClipData.Item(Uri.parse("content://test.media" + files[i])));
		}
		Intent answer = new Intent();
		answer.setClipData(clip);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				boolean loaded = grid().getCount() == Math.min(files.length, 9) + 1;
				for (int i = 0; loaded && i < grid().getCount() - 1; i++) {
					loaded = cell(i, R.id.pb_pic_load).getVisibility() == View.GONE;
				}
				return loaded;
			}
		});
	}

	@Test
	public void asksForMicrophoneAndClosesOnPermanentDenial() throws Exception {
		open(false);
		assertArrayEquals(PERMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		int[] denied = {-1, -1};
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], true);
		activity.onRequestPermissionsResult(100, PERMS, denied);
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], false);
		activity.onRequestPermissionsResult(100, PERMS, denied);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recordsPausesAndResumesMp3() throws Exception {
		open(true);
		File file = voice("");
		duration(file, 3000);
		click(R.id.tv_record);
		waitText(R.id.tv_record_time, "00:01");
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return ReflectionHelpers.getField(activity.findViewById(R.id.record_column_view), "columnLevel").equals(16);
			}
		});
		click(R.id.tv_record);
		assertEquals("00:03", text(R.id.tv_record_time));
		int paused = assertFrames(file);
		click(R.id.tv_record);
		waitLonger(file, paused + 2000);
		click(R.id.tv_record);
		assertTrue(assertFrames(file) > paused);

		ShadowAudioRecord.setSource(mic(-3));
		click(R.id.tv_record);
		waitText(R.id.tv_record_tip, "点击启动麦克风");
		assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_state).getVisibility());
	}

	@Test
	public void picturesAreShrunkUploadedShownAndDeleted() throws Exception {
		open(true);
		File big = picture("big.jpg", 1200, 600);
		assertTrue(big.length() > 201 * 1024);
		pick(picture("small.jpg", 60, 40), big);
		File shrunk = new File(activity.getFilesDir(), "Image/" + mid + "/big.jpg");
		assertTrue(shrunk.length() > 0 && shrunk.length() < 200 * 1024);

		click(R.id.tv_record);
		waitText(R.id.tv_record_time, "00:01");
		grid().performItemClick(cell(1, R.id.iv_pic), 1, 1);
		ImageView shown = (ImageView) activity.findViewById(R.id.frame_pic_show);
		assertEquals(600, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		assertEquals(View.VISIBLE, cell(1, R.id.tv_click_frame).getVisibility());

		grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(0), 0, 0);
		cell(0, R.id.btn_del).performClick();
		assertEquals(2, grid().getCount());
	}

	/** The app asks for 9 at most; a tenth picked picture is not added. */
	@Test
	public void aPickAddsAtMostNinePictures() throws Exception {
		open(true);
		File[] ten = new File[10];
		for (int i = 0; i < ten.length; i++) {
			ten[i] = picture(i + ".jpg", 20, 20);
		}
		pick(ten);
		assertEquals(9, server.requests("/api/UploadPicture"));
	}

	@Test
	public void saveUploadsRecordingWithPictureTimes() throws Exception {
		open(true);
		pick(picture("p.jpg", 60, 40));
		File file = voice("");
		duration(file, 2400);
		click(R.id.tv_record);
		waitText(R.id.tv_record_time, "00:01");
		grid().performItemClick(cell(0, R.id.iv_pic), 0, 0);
		waitText(R.id.tv_record_time, "00:02");
		click(R.id.rl_save);
		waitFinishing();
		StandInServer.Section section = server.section(mid);
		assertEquals("recorded", section.state);
		assertEquals("2", section.time);
		JSONObject ware = new JSONArray(section.ware).getJSONObject(0);
		// Tapped between 00:01 and 00:02 of the recording; sent in whole seconds.
		List<AddImgInfo> shown = ReflectionHelpers.getField(activity, "addImgList");
		long addTime = shown.get(0).getAddTime();
		assertTrue(addTime >= 1000 && addTime < 2000);
		assertEquals(Math.round(addTime / 1000f), ware.getInt("time"));
		assertTrue(server.file(ware.getString("wid")) != null);
		assertArrayEquals(Files.readAllBytes(file.toPath()), server.file(mid + ".mp3"));
		assertEquals("com.garvirel.android.ke.save_record",
				shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void secondTakeAfterEditIsMergedAndSaved() throws Exception {
		open(true);
		click(R.id.tv_record);
		waitLonger(voice(""), 2000);
		click(R.id.rl_edit);
		// The edit screen's part: it keeps the whole take as the cut file.
		Files.copy(voice("").toPath(), voice("(切割)").toPath());
		byte[] kept = Files.readAllBytes(voice("(切割)").toPath());
		ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(102, edit.requestCode);
		shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("totalTime", 1000L));

		click(R.id.tv_record);
		waitLonger(voice("001"), 2000);
		click(R.id.rl_save);
		waitFinishing();
		byte[] merged = Files.readAllBytes(voice("(合并)").toPath());
		assertArrayEquals(merged, server.file(mid + ".mp3"));
		assertTrue(merged.length > kept.length + 2000);
		assertArrayEquals(kept, Arrays.copyOf(merged, kept.length));
		assertFrames(voice("(合并)"));
	}

	@Test
	public void resetAndBackAskThenDeleteTheRecording() throws Exception {
		open(true);
		pick(picture("p.jpg", 60, 40));
		File file = voice("");
		duration(file, 1000);
		click(R.id.tv_record);
		waitLonger(file, 0);
		click(R.id.rl_reset);
		assertEquals("00:01", text(R.id.tv_record_time));
		confirm();
		assertFalse(file.exists());
		assertEquals(1, grid().getCount());
		assertEquals("00:00", text(R.id.tv_record_time));
		assertEquals(View.GONE, activity.findViewById(R.id.ll_bottom_state).getVisibility());

		click(R.id.tv_record);
		waitLonger(file, 0);
		click(R.id.btn_back);
		assertFalse(activity.isFinishing());
		confirm();
		assertFalse(file.exists());
		assertTrue(activity.isFinishing());
	}
}
