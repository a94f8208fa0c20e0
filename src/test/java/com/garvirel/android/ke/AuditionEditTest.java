/*
 * Robolectric tests for the audition, edit and recorder screens, driven with a real MP3 that
 * VoiceRecorder makes once from a simulated microphone. The shadow AudioRecord reads samples from
 * Mic. Every MediaPlayer created is captured in players so its position can be checked, and given
 * tells the shadow player each file's length, derived from its size. Screens are opened through
 * start, which keeps them for teardown. They are then driven with clicks, seek-bar moves and
 * looper time, and the tests check labels, shown pictures, uploads and cut files.
 */
package com.garvirel.android.ke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvirel.android.ke.activity.CourseAuditionActivity;
import com.garvirel.android.ke.activity.EditMp3Activity;
import com.garvirel.android.ke.activity.RecorderActivity;
import com.garvirel.android.ke.bean.AddImgInfo;
import com.garvirel.android.ke.bean.RecorderInfo;
import com.garvirel.android.ke.bean.SectionInfo;
import com.garvirel.android.ke.util.AudioUtils;
import com.garvirel.android.ke.util.MediaUtil;
import com.garvirel.android.ke.util.StoragePaths;
import com.garvirel.android.ke.util.VoiceRecorder;
import com.garvirel.android.ke.view.MyWaveView;
import com.garvirel.standin.StandInServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Issue 7: audition and edit of an MP3 made by the app's own VoiceRecorder.
 */
public class AuditionEditTest extends AppTestBase {

	/** About 3.2 s recorded through VoiceRecorder, once for the class. */
	private static byte[] mp3;
	/**
	 * Players in order of creation; each test uses index 0 as its first screen's player.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Every screen opened through start, so each one is paused, stopped and destroyed after the
	 * test.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	/**
	 * mid is the section created for this test; path is that section's MP3 in the Voice directory.
	 */
	private String mid, path;
	/**
	 * The length in ms most recently given to MediaPlayer for the file at path.
	 */
	private int duration;

	@Before
	public void setUp() throws Exception {
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			private AudioRecord record;
			private Mic mic;

			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord asked) {
				// A new Mic for each AudioRecord, so every recording starts its tone and clock
				// from zero, while repeated reads from one record continue a single stream.
				if (asked != record) {
					record = asked;
					mic = new Mic();
				}
				return mic;
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		// Logs in user t, adds course c and its section s; the section's id names the MP3 file.
		mid = server.addSection(server.addCourse(loginUser("t"), "c", "unrecorded"), "s", null, 0);
		path = StoragePaths.getFilesDirPath() + "Voice/" + mid + ".mp3";
		// Creates the Voice directory, since VoiceRecorder and Files.write need it to exist.
		new File(path).getParentFile().mkdirs();
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void auditionPlaysPicturesSeeksAndPauses() throws Exception {
		CourseAuditionActivity a = start(CourseAuditionActivity.class, recording());
		// Waits until the end label shows the length that was given to MediaPlayer.
		waitText(a, R.id.tv_record_time_end, MediaUtil.formatMillis(duration));
		MediaPlayer player = players.get(0);
		assertTrue(player.isPlaying());
		assertEquals("暂停", text(a, R.id.tv_play_des));
		assertEquals(a.getResources().getColor(R.color.text_gray), ((MyWaveView) a.findViewById(R.id.audioWave)).getWaveColor());
		// At 1.3 s no picture is due yet, so the default one, 64 wide, shows. At 1.7 s wA (30
		// wide) is showing, from 1.5 s on, and at 2.7 s wB (40 wide) is showing, from 2.5 s on.
		play(1300);
		waitText(a, R.id.tv_record_timer, "00:01");
		waitWidth(a, 64);
		play(400);
		waitWidth(a, 30);
		play(1000);
		waitWidth(a, 40);

		SeekBar bar = (SeekBar) a.findViewById(R.id.seekb_play);
		// A seek to the bar's end is expected to stop 600 ms before the end of the file.
		moveTo(bar, bar.getMax());
		assertEquals(duration - 600, player.getCurrentPosition());
		// The play area toggles between pausing and resuming, and its label follows.
		a.findViewById(R.id.rl_play).performClick();
		assertFalse(player.isPlaying());
		assertEquals("播放", text(a, R.id.tv_play_des));
		a.findViewById(R.id.rl_play).performClick();
		assertTrue(player.isPlaying());
		assertEquals("暂停", text(a, R.id.tv_play_des));
	}

	@Test
	public void auditionSaveUploadsWithPictureTimes() throws Exception {
		CourseAuditionActivity a = start(CourseAuditionActivity.class, recording());
		waitText(a, R.id.tv_record_time_end, MediaUtil.formatMillis(duration));
		a.findViewById(R.id.rl_save).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
				// Exactly one broadcast, with the save_record action, marks the end of the save.
				return sent.size() == 1 && sent.get(0).getAction().equals("com.garvirel.android.ke.save_record");
			}
		});
		StandInServer.Section section = server.section(mid);
		// The section time is in whole seconds, rounded: a length a little over 3200 ms gives 3.
		assertEquals(String.valueOf(Math.round(duration / 1000f)), section.time);
		// Picture times are sent in whole seconds: 1.5 s is expected as 2 and 2.5 s as 3.
		assertEquals(new JSONArray("[{time:2,wid:wA},{time:3,wid:wB}]").toString(),
				new JSONArray(section.ware).toString());
		// The uploaded file matches the recording byte for byte.
		assertArrayEquals(mp3, server.file(mid + ".mp3"));
	}

	/** A 27-minute lesson: the recording's frames 500 times over. */
	@Test
	public void editCutsAtClampedPointAndReturnsTotalTime() throws Exception {
		Intent recording = recording();
		// Copies of whole recordings placed back to back are still a sequence of whole frames.
		byte[] lesson = new byte[mp3.length * 500];
		for (int i = 0; i < 500; i++) {
			System.arraycopy(mp3, 0, lesson, i * mp3.length, mp3.length);
		}
		Files.write(new File(path).toPath(), lesson);
		// Registers the longer file's length: 500 times the bytes gives 500 times the ms.
		duration = given(path);
		final EditMp3Activity e = start(EditMp3Activity.class, recording);
		waitText(e, R.id.tv_edit_timer_end, MediaUtil.formatMillis(duration));
		MediaPlayer player = players.get(0);
		// The editor's player is expected to start 1000 ms before the end, within 1 ms.
		assertEquals(duration - 1000, player.getCurrentPosition(), 1);
		SeekBar bar = (SeekBar) e.findViewById(R.id.seekb_edit);
		moveTo(bar, 0);
		// A seek to 0 lands at 600 ms, and a seek to the end lands 600 ms short of it, so both
		// ends are held 600 ms in.
		assertEquals(600, player.getCurrentPosition());
		moveTo(bar, bar.getMax());
		assertEquals(duration - 600, player.getCurrentPosition());

		long total = confirmCut(e);
		assertEquals(duration - 600, total);
		byte[] cut = Files.readAllBytes(new File(StoragePaths.getFilesDirPath() + "Voice/" + mid + "(切割).mp3").toPath());
		// The cut file is a prefix of the lesson, so the cut only truncates and adds no bytes of
		// its own.
		assertArrayEquals(Arrays.copyOf(lesson, cut.length), cut);
		// A frame holds 1152 samples at 44100 Hz, about 26.12 ms. The frame count times 1152 *
		// 1000 / 44100 is therefore the cut file's length in ms, and the 27 ms tolerance allows
		// for one frame.
		assertEquals(total, frames(cut) * 1152 * 1000L / 44100, 27);
	}

	/** MediaPlayer says the file is a second longer than its frames: the cut fails and says so. */
	@Test
	public void cutPastTheFileEndFails() throws Exception {
		Intent recording = recording();
		// Replaces the length that recording() registered with one 1000 ms longer than the file's
		// frames, so the bar's end points past the data.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration + 1000, 0));
		EditMp3Activity e = start(EditMp3Activity.class, recording);
		waitText(e, R.id.tv_edit_timer_end, MediaUtil.formatMillis(duration + 1000));
		SeekBar bar = (SeekBar) e.findViewById(R.id.seekb_edit);
		moveTo(bar, bar.getMax());
		e.findViewById(R.id.rl_edit).performClick();
		// Presses the confirmation dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return "剪切失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the failure the editor stays open.
		assertFalse(e.isFinishing());
	}

	/** The cut reads the frame sizes of each file it cuts, and leaves no file open. */
	@Test
	public void readingFrameSizesLeavesNoFileOpen() throws Exception {
		// 10400 bytes; the test expects 100 frame sizes from them, one per 104 bytes.
		Files.write(new File(path).toPath(), new byte[10400]);
		// On Linux, /proc/self/fd lists the descriptors this process has open. The count is
		// compared before and after twenty reads, and a rise of fewer than 10 is allowed.
		File fds = new File("/proc/self/fd");
		int open = fds.list().length;
		for (int i = 0; i < 20; i++) {
			assertEquals(100, AudioUtils.readFrameSizes(path).size());
		}
		assertTrue(fds.list().length < open + 10);
	}

	/** Taps and back before the background load has made the player: nothing happens, nothing breaks. */
	@Test
	public void tapsAndBackBeforeTheLoadDoNothing() {
		// An executor that drops every task, so background loads never run and the screens never
		// get a player.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable load) {
			}
		});
		for (Class<? extends Activity> type : Arrays.asList(EditMp3Activity.class, CourseAuditionActivity.class)) {
			// An empty intent carries no recording info at all.
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent()).setup();
			screen.get().findViewById(R.id.rl_play).performClick();
			screen.get().findViewById(R.id.rl_edit).performClick();
			// Neither tap has started another screen.
			assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
			screen.get().onBackPressed();
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void cutResultTrimsRecorderPicturesAndVolumes() throws Exception {
		Robolectric.setupContentProvider(RecorderTest.Media.class, "test.media");
		// Writes a.png (30 wide) and b.png (40 wide) for the picker's result.
		picture(0, "a", 30);
		picture(0, "b", 40);
		SectionInfo section = new SectionInfo();
		section.setMid(mid);
		RecorderActivity r = start(RecorderActivity.class, new Intent().putExtra("sectionInfo", section));
		final GridView grid = (GridView) r.findViewById(R.id.gridView1);
		// The add button in the grid's first cell opens the picker.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.ib_pic_add).performClick();
		Intent picked = new Intent();
		picked.setClipData(ClipData.newRawUri("", Uri.parse("content://test.media" + StoragePaths.getFilesDirPath() + "a.png")));
		picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://test.media" + StoragePaths.getFilesDirPath() + "b.png")));
		// Returns both pictures as clip data, in the form a multi-select pick delivers them.
		shadowOf(r).receiveResult(shadowOf(r).getNextStartedActivity(), Activity.RESULT_OK, picked);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				// Both pictures are uploaded before recording starts.
				return server.requests("/api/UploadPicture") == 2;
			}
		});
		// One picture is picked when recording starts and another at 00:02; the checks below
		// expect only b to survive the cut.
		r.findViewById(R.id.tv_record).performClick();
		grid.performItemClick(null, 1, 1);
		waitText(r, R.id.tv_record_time, "00:02");
		grid.performItemClick(null, 0, 0);
		r.findViewById(R.id.rl_audition).performClick();
		Intent toAudition = shadowOf(r).getNextStartedActivity();
		RecorderInfo before = (RecorderInfo) toAudition.getSerializableExtra("recordInfo");
		assertEquals(2, before.getImgList().size());
		List<Integer> volumes = before.getVolumeArray();
		// Gives MediaPlayer the length of the file as it stands after recording.
		duration = given(path);

		CourseAuditionActivity a = start(CourseAuditionActivity.class, toAudition);
		waitText(a, R.id.tv_record_time_end, MediaUtil.formatMillis(duration));
		a.findViewById(R.id.rl_edit).performClick();
		Intent toEdit = shadowOf(a).getNextStartedActivity();
		EditMp3Activity e = start(EditMp3Activity.class, toEdit);
		waitText(e, R.id.tv_edit_timer_end, MediaUtil.formatMillis(duration));
		long total = confirmCut(e);
		// Hands the editor's result to the audition screen, which is expected to finish and pass
		// it on.
		shadowOf(a).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertTrue(a.isFinishing());
		// Relays the audition screen's result to the recorder in the form the system delivers it.
		shadowOf(r).receiveResult(toAudition, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());

		assertEquals(MediaUtil.formatMillis(total), text(r, R.id.tv_record_time));
		r.findViewById(R.id.rl_audition).performClick();
		RecorderInfo after = (RecorderInfo) shadowOf(r).getNextStartedActivity().getSerializableExtra("recordInfo");
		assertEquals(1, after.getImgList().size());
		assertTrue(after.getImgList().get(0).getImgPath().endsWith("/b.png"));
		// The grid highlights the picture shown, b.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv_click_frame).getVisibility());
		// One volume is kept per 200 ms of the cut length: a total of 1400 ms keeps the first 7.
		assertEquals(volumes.subList(0, (int) total / 200), after.getVolumeArray());
		// The cut file sits next to the original, with (切割) added before .mp3.
		assertEquals(path.replace(".mp3", "(切割).mp3"), after.getFilePath());
	}

	/** The device's microphone: a tone getting louder, delivered in real time. */
	private static class Mic implements ShadowAudioRecord.AudioRecordSource {
		private final long start = System.currentTimeMillis();
		private int samples;

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
			// Sleeps until real time has caught up with the samples delivered, at 44100 a second,
			// or 10/441 ms a sample. Example: reading 4410 samples at the start waits until 100 ms
			// have passed.
			long wait = start + (samples + size) * 10L / 441 - System.currentTimeMillis();
			try {
				Thread.sleep(Math.max(0, wait));
			} catch (InterruptedException e) {
				// An interrupted read delivers no samples.
				return 0;
			}
			for (int i = 0; i < size; i++, samples++) {
				// A sine whose amplitude grows by one every 8 samples, up to 16000, so it gets
				// louder over the first 128000 samples, about 2.9 s.
				data[offset + i] = (short) (Math.sin(samples / 10.0) * Math.min(16000, samples / 8));
			}
			return size;
		}
	}

	/**
	 * The recording at path (made by VoiceRecorder) with pictures wA at 1.5 s and wB at 2.5 s, as the
	 * recorder passes it on.
	 */
	private Intent recording() throws Exception {
		final File file = new File(path);
		// The first call in the class records through the real VoiceRecorder; every later call
		// reuses those bytes.
		if (mp3 == null) {
			VoiceRecorder recorder = new VoiceRecorder();
			recorder.startRecording(path, new Handler(Looper.getMainLooper()));
			waitFor(new Condition() {
				@Override
				public boolean holds() {
					// At 4 bytes a millisecond, 12800 bytes is 3.2 s.
					return file.length() > 12800;
				}
			});
			recorder.stopRecording();
			mp3 = Files.readAllBytes(file.toPath());
		}
		// Each test has its own section and path, so the bytes are written there every time.
		Files.write(file.toPath(), mp3);
		duration = given(path);
		RecorderInfo info = new RecorderInfo();
		info.setFilePath(path);
		info.setMid(mid);
		info.setImgList(new ArrayList<AddImgInfo>(Arrays.asList(picture(1500, "wA", 30), picture(2500, "wB", 40))));
		info.setVolumeArray(new ArrayList<Integer>(Arrays.asList(300, 900, 1800)));
		return new Intent().putExtra("recordInfo", info);
	}

	/** Gives MediaPlayer the MP3's length: 32 kbit/s is 4 bytes a millisecond. */
	private static int given(String path) {
		// Example: 12800 bytes give 3200 ms.
		int ms = (int) (new File(path).length() / 4);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return ms;
	}

	/** Counts the frames (104 bytes, 105 with the padding bit) and checks none is cut off. */
	private static int frames(byte[] mp3) {
		int at = 0;
		int count = 0;
		while (at < mp3.length) {
			// In an MPEG audio header, bit 1 of byte 2 is the padding bit, and a padded frame is
			// one byte longer.
			at += 104 + (mp3[at + 2] >> 1 & 1);
			count++;
		}
		// A frame cut short at the end carries at past the last byte, and this check then fails.
		assertEquals(mp3.length, at);
		return count;
	}

	/** A picture shown from time on, in the file NAME.png (wid NAME) that is width pixels wide. */
	private static AddImgInfo picture(long time, String name, int width) throws IOException {
		File file = new File(StoragePaths.getFilesDirPath() + name + ".png");
		ImageIO.write(new BufferedImage(width, 20, BufferedImage.TYPE_INT_RGB), "png", file);
		AddImgInfo info = new AddImgInfo();
		info.setAddTime(time);
		info.setWid(name);
		info.setImgPath(file.getPath());
		return info;
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() creates, starts and resumes the activity; the controller is kept for teardown.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/** Confirms the cut in the editor's dialog; returns the "totalTime" it finishes with. */
	private long confirmCut(final EditMp3Activity e) throws Exception {
		e.findViewById(R.id.rl_edit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return e.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// Gives -1 if the result carries no totalTime.
		return shadowOf(e).getResultIntent().getLongExtra("totalTime", -1);
	}

	private static void moveTo(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress does not call the stop-tracking handler, so it is called directly, as a
		// finished drag would do, and then the looper runs whatever it posted.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the playback clock run on. */
	private static void play(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int shown(Activity activity) {
		ImageView view = (ImageView) activity.findViewById(R.id.frame_pic_show);
		// Assumes the shown drawable is a bitmap. Each test picture has its own width, so the
		// width tells which picture is shown.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	private void waitText(final Activity activity, final int id, final String expected) throws Exception {
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return expected.equals(text(activity, id));
			}
		});
	}

	/** Waits until the picture shown is width pixels wide (the default one is 64). */
	private void waitWidth(final Activity activity, final int width) throws Exception {
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return shown(activity) == width;
			}
		});
	}
}
