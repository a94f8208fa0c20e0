/*
 * Lets the user pick a cut point in a recording, preview it with a waveform and timed pictures,
 * and cut the audio at that point. onCreate starts InitAudioTask: its background half reads the
 * RecorderInfo extra and prepares the player, and its main-thread half fills in the views, wires
 * the seek bar and starts PlayProgressThread. While playing is true, that thread posts to
 * progressHandler every 200 ms, which shows the picture for the player's position. The seek bar
 * and the completion callback keep selectedDuration as the cut point. Confirming the dialog runs
 * CutAudioTask, which returns the kept length to the caller.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.bean.AddImgInfo;
import com.garvirel.android.ke.bean.RecorderInfo;
import com.garvirel.android.ke.util.AudioPlayer;
import com.garvirel.android.ke.util.AudioUtils;
import com.garvirel.android.ke.util.BitmapUtils;
import com.garvirel.android.ke.util.DialogUtils;
import com.garvirel.android.ke.util.MediaUtil;
import com.garvirel.android.ke.util.NumberUtils;
import com.garvirel.android.ke.view.MyWaveView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EditMp3Activity extends Activity implements
		View.OnClickListener {

	private RelativeLayout playLayout;
	private RelativeLayout editLayout;
	private ImageView playIcon;
	private TextView playText;

	private SeekBar seekBar;
	private TextView editTimeView;
	private TextView startTimeView, totalTimeView;
	private ImageView framePicView;

	/**
	 * Pixel widths measured after loading; updateTimeViewPosition uses them to place the time
	 * label over the thumb.
	 */
	private int seekBarWidth, halfTimeViewWidth;
	private InitAudioTask initTask;
	private String recordMid;
	private String sourcePath, outputPath;
	private PlayProgressThread progressThread;

	private AudioPlayer player = null;

	private RecorderInfo recorderInfo;
	private MyWaveView waveView;

	/**
	 * Keeps PlayProgressThread's loop alive; onDestroy clears it to end the thread.
	 */
	private volatile boolean running = true;
	/**
	 * Path of the picture on screen, so updateFrameImage skips redrawing while the position still
	 * maps to it; emptied on each seek.
	 */
	private String lastImgPath = "";
	private String startTimeText, totalTimeText;
	/**
	 * Index in imgList where updateFrameImage starts its scan; reset to 0 whenever the position
	 * may move backwards.
	 */
	private int currentImgIndex = 0;
	private ArrayList<AddImgInfo> imgList;

	/**
	 * Set by the first play press or the first seek; after that, togglePlay pauses and resumes
	 * instead of starting fresh.
	 */
	private boolean started;
	/**
	 * Initial thumb position as a fraction of the duration, set in loadRecord.
	 */
	private double startRatio;
	private boolean exiting; // 正在关闭页面

	// 默认预览图
	private Bitmap defaultPic;

	/**
	 * Length of the recording in milliseconds, as reported by the player.
	 */
	private long duration;
	// 保存波浪图源数据
	private ArrayList<Integer> volumeArray;
	/**
	 * Cut point in milliseconds; seeking, rewinding after completion and CutAudioTask all use it.
	 */
	protected double selectedDuration;

	// 确认剪切
	protected DialogInterface.OnClickListener confirmEditListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			startSaveEdit();
		}
	};
	// 是否在播放
	public volatile boolean playing = true;
	/**
	 * Created on the main thread along with the activity, so its messages run there and can touch
	 * views.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (player != null) {

				int currentPosition = player.getCurrentPosition();
				updateFrameImage(currentPosition);
			}
		}
	};

	/**
	 * 更新预览帧图片
	 * 
	 * @param currentPosition
	 */
	private void updateFrameImage(int currentPosition) {

		// With no timed pictures, the picture view is left as it is.
		if (imgList.size() > 0) {

			String targetPath = null;
			// Positions under 50 ms show the default picture.
			if (currentPosition < 50) {
				framePicView.setScaleType(ImageView.ScaleType.FIT_XY);
				framePicView.setImageBitmap(defaultPic);
			} else {
				// Walks forward from currentImgIndex and keeps the last picture whose add time has
				// been reached; the first later one ends the loop by setting i past the end.
				// Example: add times 0, 3000 and 8000 with position 5000 pick index 1.
				for (int i = currentImgIndex; i < imgList.size(); i++) {
					AddImgInfo item = imgList.get(i);
					if (currentPosition >= item.getAddTime()) {
						targetPath = item.getImgPath();
						currentImgIndex = i;
					} else {
						i = imgList.size();
					}
				}
				// Redraws only when the chosen picture changed; a decoded bitmap is stored on the
				// item and reused on later passes.
				if (targetPath != null && lastImgPath.equals(targetPath)) {
					// 与上一张相同
				} else if (targetPath != null) {
					lastImgPath = targetPath;
					AddImgInfo item = imgList.get(currentImgIndex);
					framePicView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					if (item.getAddImg() != null) {
						framePicView.setImageBitmap(item.getAddImg());
					} else {
						Bitmap bitmap = BitmapUtils.decodeFile(targetPath);
						framePicView.setImageBitmap(bitmap);
						item.setAddImg(bitmap);
					}
				} else {
					// 使用默认图
					framePicView.setScaleType(ImageView.ScaleType.FIT_XY);
					framePicView.setImageBitmap(defaultPic);
				}
			}
		}
	}

	// 开始剪切处理
	private void startCutTask(double cutPoint) {
		// The task reads selectedDuration itself when it runs in the background.
		new CutAudioTask().execute();
	}

	// 载入音频文件信息
	private void loadRecord() {
		// Runs on InitAudioTask's background thread; the player must be prepared before
		// getDuration and applySelectedRatio can give the length.
		defaultPic = BitmapUtils.decodeResource(this,
				R.drawable.pic_show_default_ico);
		recorderInfo = (RecorderInfo) getIntent().getSerializableExtra(
				"recordInfo");
		sourcePath = recorderInfo.getFilePath();
		imgList = recorderInfo.getImgList();
		recordMid = recorderInfo.getMid();
		volumeArray = recorderInfo.getVolumeArray();
		player = new AudioPlayer();
		player.setCompletionCallback(playerListener);
		player.prepareDataSource(sourcePath);

		duration = player.getDuration();
		long startCut;
		totalTimeText = MediaUtil.formatMillis(duration);
		// The preview starts one second before the end: 10000 ms gives ratio 0.9 and 9000 ms.
		// Clips of a second or less start at 80%, so 800 ms gives 640 ms.
		if (duration > 1000l) {
			// 获取开始预览时间位移比例
			startRatio = 1.0 * (duration - 1000l) / duration;
			startCut = duration - 1000l;
		} else {
			startRatio = 0.8;
			startCut = (long) (duration * startRatio);
		}
		applySelectedRatio(startRatio);
		player.seekTo((int) selectedDuration);
		startTimeText = MediaUtil.formatMillis(startCut);

		waveView.setRecList(volumeArray);

	}

	/**
	 * 根据位移比例设定 selectedDuration
	 * 
	 * @param ratio
	 */
	private void applySelectedRatio(double ratio) {
		// Uses the player's own duration, so the player must already be prepared.
		selectedDuration = player.getDuration() * ratio;

	}

	/**
	 * 设置起始时间位移
	 * 
	 * @param positionRatio
	 */
	private void updateTimeViewPosition(double positionRatio) {
		// Centres the label on the thumb and keeps it inside the bar. Example: width 1000, half
		// width 40 and ratio 0.98 give 940, clamped to 920. The offset is applied as left padding.
		int leftMargin = (int) (seekBarWidth * positionRatio - halfTimeViewWidth);
		if (leftMargin < 0) {
			leftMargin = 0;
		} else if (leftMargin > seekBarWidth - halfTimeViewWidth * 2) {
			leftMargin = seekBarWidth - halfTimeViewWidth * 2;
		}
		editTimeView.setPadding(leftMargin, editTimeView.getPaddingTop(),
				editTimeView.getPaddingRight(), editTimeView.getPaddingBottom());
	}

	private void startSaveEdit() {
		// The dialog stays up until CutAudioTask reports back, which dismisses it.
		DialogUtils.showMessageDialog(EditMp3Activity.this,
				"", false, false);
		// 开始剪切处理
		startCutTask(selectedDuration);
	}

	// 显示编辑确认提示
	private void showEditTip() {
		// Nothing can be cut before the background load has made the player.
		if (player == null) {
			return;
		}
		// Pauses first so the audio does not keep running while the confirmation dialog is open.
		if (player.isPlaying()) {
			player.pause();
			playing = false;
			playIcon.setBackgroundResource(R.drawable.play_ico);
			playText.setText("播放");
		}
		DialogUtils.showConfirmDialog(this,
				confirmEditListener, null, R.string.msg_edit_tip,
				R.string.title_edit_tip, false);
	}

	/**
	 * The first press starts from the seek position without resetting the wave view. Later presses
	 * toggle pause and resume. Presses before the background load has made the player do nothing.
	 */
	private void togglePlay() {
		if (player == null) {
			return;
		}
		// Resuming goes through startPlay, which clears the wave view and restarts the picture
		// scan from index 0.
		if (started) {
			if (player.isPlaying()) {
				pausePlay();
			} else {
				player.start();
				startPlay();
			}

		} else {
			playing = true;
			started = true;
			player.start();
			playIcon.setBackgroundResource(R.drawable.pause_ico);
			playText.setText("暂停");
		}
	}

	private void pausePlay() {
		if (player.isPlaying()) {
			player.pause();
			playing = false;
			waveView.setPause(true);
			playIcon.setBackgroundResource(R.drawable.play_ico);
			playText.setText("播放");
		}
	}

	private void startPlay() {
		playing = true;
		// Restarts the picture scan from the first item, since playback may resume at an earlier
		// position.
		currentImgIndex = 0;
		waveView.setPlayComplet(false);
		waveView.requestClear();

		waveView.setPause(false);
		playIcon.setBackgroundResource(R.drawable.pause_ico);
		playText.setText("暂停");
	}

	public void initSeekBar() {
		// Applies the initial ratio; the listener acts only when a drag ends.
		seekBar.setProgress((int) (seekBar.getMax() * startRatio));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				currentImgIndex = 0;
				lastImgPath = "";
				long startCut;
				// 用户滑动进度条时播放模式控制
				int progress = seekBar.getProgress();
				int seekMax = EditMp3Activity.this.seekBar.getMax();
				// 当前播放音频的位置（除以全程的比例值）
				double startRatio = NumberUtils.divide(progress, seekMax, 3);
				applySelectedRatio(startRatio);
				// 转为播放毫秒值
				startCut = (long) (duration * startRatio);
				if (duration > 600 && (duration - startCut < 600)) {
					// 最后剩余不足600毫秒时
					startCut = duration - 600l;
					syncSeekBar(seekMax, startCut);
				}
				// For recordings of 600 ms or less, every position ends here and the cut point
				// becomes the whole length.
				if (startCut < 600) {
					// 不足600毫秒时取600毫秒（总时长更短时取总时长）
					startCut = duration < 600 ? duration : 600;
					syncSeekBar(seekMax, startCut);
				}
				// 预览时间

				String text = MediaUtil.formatMillis(startCut);
				startTimeView.setText(text);
				editTimeView.setText(text);

				// The label follows the clamped cut point, as the thumb does.
				updateTimeViewPosition(selectedDuration / duration);
				waveView.requestClear();
				// 更新播放状态
				if (player.isPlaying()) {
					player.seekTo((int) selectedDuration);
				} else {
					player.seekTo((int) selectedDuration);
					waveView.setPause(false);
					waveView.setPlayComplet(false);

					// started is set so that the next press resumes through startPlay instead of
					// the first-press path.
					playing = false;
					if (!started) {
						started = true;
					}
					updateFrameImage((int) selectedDuration);
				}
			}

			// Stores the clamped point as the cut point and moves the thumb to match, using the
			// ratio rounded to three decimals.
			private void syncSeekBar(int seekMax, long startCut) {
				selectedDuration = startCut;
				double division = NumberUtils.divide(startCut, duration, 3);
				int progress = (int) (seekMax * division);
				EditMp3Activity.this.seekBar.setProgress(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
	}

	public void startProgressThread() {
		// Ticks every 200 ms while playing.
		progressThread = new PlayProgressThread(200);
		progressThread.start();
	}

	public class PlayProgressThread extends Thread {

		int intervalMs;

		public PlayProgressThread(int intervalMs) {
			super();
			this.intervalMs = intervalMs;
		}

		@Override
		public void run() {
			// Ends once onDestroy clears running; interrupts are only logged, so the loop goes on.
			while (running) {
				if (playing) {
					try {
						sleep(intervalMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (progressHandler != null) {
						progressHandler.sendEmptyMessage(0);
					}
				}
			}
		}
	}

	// 剪切任务
	private class CutAudioTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean cutAudio(Void... params) {
			Boolean success;
			try {
				// The frame sizes of the tag-stripped file drive the cut; a null result counts as
				// failure.
				String inputFilePath = AudioUtils.stripTags(sourcePath);
				List<Integer> frameset = AudioUtils
						.readFrameSizes(inputFilePath);
				if (frameset == null) {
					success = false;
				} else {
					double startCut = 0;
					// Passes the range from 0 to the cut point in seconds, so 9400 ms gives 9.4.
					double endCut = NumberUtils.divide(selectedDuration, 1000.0, 3);
					outputPath = AudioUtils.cutAudio(inputFilePath,
							recordMid, frameset, startCut, endCut);
					success = outputPath != null;
				}

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
			return success;
		}

		protected void onCutResult(Boolean success) {
			if (success) {
				Intent data = new Intent();
				// Returns the kept length, which is the cut point in milliseconds rounded to a
				// long.
				data.putExtra("totalTime", Math.round(selectedDuration));
				setResult(RESULT_OK, data);
				finish();
			} else {
				Toast.makeText(EditMp3Activity.this, "剪切失败", Toast.LENGTH_SHORT).show();
			}
			// Closes the progress dialog from startSaveEdit whatever the result.
			DialogUtils.dismissAll();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return cutAudio(params);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onCutResult(success);
		}

	}

	// 初始化音频
	private class InitAudioTask extends AsyncTask<Void, Void, String> {
		protected String loadInBackground(Void... params) {
			// exiting is checked here and again on the main thread, so a back press during loading
			// skips the work.
			if (!exiting) {
				loadRecord();
			}
			return "";
		}

		protected void onDataLoaded(String data) {
			if (!exiting) {
				waveView.startWave(player);
				// Widths are read here, after loading, for placing the time label.
				seekBarWidth = seekBar.getWidth();
				halfTimeViewWidth = editTimeView.getWidth() / 2;
				framePicView.setScaleType(ImageView.ScaleType.FIT_XY);
				framePicView.setImageBitmap(defaultPic);
				startTimeView.setText(startTimeText);
				editTimeView.setText(startTimeText);
				updateTimeViewPosition(startRatio);
				totalTimeView.setText(totalTimeText);
				initSeekBar();
				// The thread starts while playing is still true; setting it false right after
				// stops further ticks until playback starts.
				startProgressThread();

				playing = false;
				updateFrameImage((int) selectedDuration);
			}

		}

		@Override
		protected String doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(String data) {
			onDataLoaded(data);
		}
	}

	@Override
	public void onBackPressed() {
		if (initTask != null && initTask.getStatus() == AsyncTask.Status.RUNNING) {
			// A cancelled AsyncTask does not call onPostExecute, so the view setup is skipped.
			initTask.cancel(true);
		}
		exiting = true;
		DialogUtils.showMessageDialog(EditMp3Activity.this,
				"", false, true);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.rl_play: // 播放编辑的音频
			togglePlay();
			break;

		case R.id.rl_edit:
			showEditTip();
			break;
		case R.id.rl_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_mp3);
		RelativeLayout cancelLayout = (RelativeLayout) findViewById(R.id.rl_cancel);
		seekBar = (SeekBar) findViewById(R.id.seekb_edit);
		editLayout = (RelativeLayout) findViewById(R.id.rl_edit);
		playLayout = (RelativeLayout) findViewById(R.id.rl_play);
		playIcon = (ImageView) findViewById(R.id.img_play);
		playText = (TextView) findViewById(R.id.tv_play_des);
		editTimeView = (TextView) findViewById(R.id.tv_edit_time_show);
		totalTimeView = (TextView) findViewById(R.id.tv_edit_timer_end);
		startTimeView = (TextView) findViewById(R.id.tv_edit_timer_start);
		framePicView = (ImageView) findViewById(R.id.frame_pic_show);
		waveView = (MyWaveView) findViewById(R.id.audioWave);
		// 标题栏
		View titleLayout = findViewById(R.id.titlebar_layout);
		TextView title = (TextView) titleLayout.findViewById(R.id.title_title);
		Button backButton = (Button) titleLayout.findViewById(R.id.btn_back);
		title.setText(R.string.title_course_edit);

		playLayout.setOnClickListener(this);
		editLayout.setOnClickListener(this);
		cancelLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		initTask = new InitAudioTask();
		initTask.execute();
	}

	@Override
	protected void onDestroy() {
		waveView.stopWave();
		playing = false;
		running = false;
		// player is still null when back was pressed before the load made it.
		if (player != null) {
			player.release();
			player = null;
		}
		DialogUtils.dismissAll();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// togglePlay takes its started branch here and pauses through pausePlay.
		if (started) {
			if (player != null && player.isPlaying()) {
				togglePlay();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	AudioPlayer.CompletionCallback playerListener = new AudioPlayer.CompletionCallback() {

		@Override
		public void onComplete() {
			playing = false;
			waveView.setPlayComplet(true);
			playIcon.setBackgroundResource(R.drawable.play_ico);
			playText.setText("播放");
			// Seeks back to the cut point so the next press replays from there; started stays
			// true, so that press resumes through startPlay.
			player.seekTo((int) selectedDuration);
		}
	};

}
