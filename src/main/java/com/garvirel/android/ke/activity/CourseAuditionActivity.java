/*
 * Plays back a recording passed in the "recordInfo" intent extra, showing a volume wave, a seek
 * bar, a running time and a slideshow of images timed to the audio, and lets the user open an
 * editor or upload the recording. The first onResume runs LoadTask: its worker thread reads the
 * record, clones the image list and builds the player, then onLoadFinished starts playback, the
 * refresh thread and the seek listener on the main thread. RefreshThread posts to progressHandler
 * every 200 ms while playing, and the handler moves the timer, the seek bar and the picture. The
 * volatile running and playing flags are shared between the main thread and the refresh thread,
 * and exiting stops a late load from starting playback.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.garvirel.android.ke.util.FileUtils;
import com.garvirel.android.ke.R;
import com.garvirel.android.ke.service.MaterialApi;
import com.garvirel.android.ke.api.ApiCallback;
import com.garvirel.android.ke.bean.AddImgInfo;
import com.garvirel.android.ke.bean.RecorderInfo;
import com.garvirel.android.ke.util.AudioPlayer;
import com.garvirel.android.ke.util.BitmapUtils;
import com.garvirel.android.ke.util.DialogUtils;
import com.garvirel.android.ke.util.ErrorHandler;
import com.garvirel.android.ke.util.MediaUtil;
import com.garvirel.android.ke.util.StoragePaths;
import com.garvirel.android.ke.view.MyWaveView;

import java.util.ArrayList;

public class CourseAuditionActivity extends Activity implements OnClickListener{
	private MyWaveView waveView;
	private SeekBar playSeekBar;//播放时间进度条
	private RelativeLayout editLayout;
	private RelativeLayout saveLayout;
	private RelativeLayout playLayout;
	private ImageView playIcon;
	private TextView playDesc;
	private TextView timerText;
	private TextView endTimeText;
	private ImageView picShow;
	private AudioPlayer player = null;
	private ArrayList<Integer> volumeArray;
	private RecorderInfo recordInfo;
	private ArrayList<AddImgInfo> imgList;
	/**
	 * updatePicture reads these clones and caches loaded bitmaps on them, while imgList itself is
	 * what saveRecord uploads.
	 */
	private ArrayList<AddImgInfo> imgCopies = new ArrayList<AddImgInfo>();
	private Bitmap defaultBitmap;
	private boolean loaded;
	private long duration;
	private String durationText;
	/**
	 * Ends the RefreshThread loop; only onDestroy clears it.
	 */
	private volatile boolean running = true;
	private String filePath;
	private String recordId;
	/**
	 * Index of the last image whose add time playback has reached, so updatePicture can scan
	 * forward from it; it is reset to 0 on every seek and every start.
	 */
	private int imgIndex = 0;
	/**
	 * Path of the image now on screen, so the same image is not set again; clearing it after a
	 * seek forces the next tick to redraw.
	 */
	private String lastImgPath = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course_audition);
		playSeekBar = (SeekBar)findViewById(R.id.seekb_play);
		editLayout = (RelativeLayout)findViewById(R.id.rl_edit);
		saveLayout = (RelativeLayout)findViewById(R.id.rl_save);
		playLayout = (RelativeLayout)findViewById(R.id.rl_play);
		playIcon = (ImageView)findViewById(R.id.img_play);
		playDesc = (TextView)findViewById(R.id.tv_play_des);
		timerText = (TextView)findViewById(R.id.tv_record_timer);
		endTimeText = (TextView)findViewById(R.id.tv_record_time_end);
		picShow = (ImageView)findViewById(R.id.frame_pic_show);
		waveView = (MyWaveView)findViewById(R.id.audioWave);
		
		View backLayout = findViewById(R.id.titlebar_layout);
		TextView backTitle = (TextView)backLayout.findViewById(R.id.title_title);
		Button btnBack = (Button)backLayout.findViewById(R.id.btn_back);
		backTitle.setText(R.string.title_course_audition);
		
		editLayout.setOnClickListener(this);
		saveLayout.setOnClickListener(this);
		playLayout.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume loads, so coming back from the editor or from the background does
		// not rebuild the player.
		if(!loaded){
			loaded = true;
			loadTask = new LoadTask();
			loadTask.execute();
		}
	}

	private LoadTask loadTask;
	private boolean exiting;
	private class LoadTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// Back may already have been pressed before the worker thread starts, in which case
			// nothing is loaded.
			if(!exiting){
				loadRecordInfo();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result){
			onLoadFinished(result);
		}
	}
	
	/**
	 * 加载录音的数据信息
	 */
	private void loadRecordInfo(){
		// Runs on the LoadTask worker thread; the "recordInfo" extra must be present, or
		// getFilePath fails.
		defaultBitmap = BitmapUtils.loadBitmap(this, R.drawable.pic_show_default_ico);
		recordInfo = (RecorderInfo)getIntent().getSerializableExtra("recordInfo");
		filePath = recordInfo.getFilePath();
		imgList = recordInfo.getImgList();
		if(imgList.size()>0){
			for (AddImgInfo addImgInfo : imgList) {
				try {
					// If cloning fails the trace is printed and that image is left out of the
					// slideshow.
					imgCopies.add((AddImgInfo)addImgInfo.clone());
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		recordId = recordInfo.getMid();
		volumeArray = recordInfo.getVolumeArray();
		// Once player is set, onClick stops ignoring the play, edit and save buttons.
		player = new AudioPlayer();
		player.setCompletionCallback(playListener);
		waveView.setRecList(volumeArray);
	}
	
	/**
	 * 加载录音信息完成之后的逻辑；
	 * @param result
	 */
	private void onLoadFinished(String result){
		if(!exiting){
			player.playFile(filePath, false);
			// The duration is read only after playFile has opened the file.
			duration = player.getDuration();
			durationText = MediaUtil.formatMillis(duration);
			picShow.setScaleType(ScaleType.FIT_XY);
			picShow.setImageBitmap(defaultBitmap);
			waveView.startWave(player);//开始波形
			timerText.setText(durationText);
			endTimeText.setText(durationText);
			startRefreshThread();
			bindSeekListener();
			
		}
	}
	/**
	 * 开启播放定时刷新线程
	 */
	public void startRefreshThread(){
		refreshThread = new RefreshThread(200);
		refreshThread.start();
	}
	/**
	 * Starts true so the refresh thread ticks as soon as loading ends; pause, completion and
	 * onDestroy set it false.
	 */
	public volatile boolean playing = true;
	
	private void togglePlay(){
		if(player.isPlaying()){
			pausePlayback();
		} else {
			// The player is started first, then startPlayback resets the wave and buttons to the
			// playing state.
			player.start();
			startPlayback();
		}
	}
	
	private void startPlayback(){
		waveView.setPlayComplet(false);
		waveView.requestClear();
		waveView.setPause(false);
		playing = true;
		// Even on resume from a pause the image scan restarts at the first image and walks forward
		// to the current position.
		imgIndex = 0;
		playIcon.setBackgroundResource(R.drawable.pause_ico);
		playDesc.setText("暂停");
	}
	
	private void pausePlayback(){
		if(player.isPlaying()){
			player.pause();
			playing = false;
			waveView.setPause(true);
			playIcon.setBackgroundResource(R.drawable.play_ico);
			playDesc.setText("播放");
		}
	}
	
	/**
	 * 绑定播放进度监听事件
	 */
	public void bindSeekListener(){
		
		playSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				imgIndex = 0;
				lastImgPath = "";
				int progress = seekBar.getProgress();
				int total = player.getDuration();
				// Maps the bar position to milliseconds, e.g. progress 50 of max 100 on a 10000 ms
				// track gives 5000.
				int sk = (int)(progress * 1.0 / playSeekBar.getMax() * total);
				// Keeps a seek at least 600 ms before the end on tracks longer than that: progress
				// 100 of 100 on 10000 ms gives 10000, clamped to 9400.
				if(total > 600 && total - sk < 600){
					sk = total - 600;
				}
				waveView.requestClear();
				// seekTo only while playing; a paused or finished player is restarted at the
				// position instead.
				if(player.isPlaying()){
					player.seekTo(sk);
				} else {
					player.startAt(sk);
				}
				
				startPlayback();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			}
		});
	}
	
	/**
	 * 录音播放完成回调
	 */
	AudioPlayer.CompletionCallback playListener = new AudioPlayer.CompletionCallback() {

		@Override
		public void onComplete() {
			// Clearing playing stops the refresh ticks, so the bar and timer stay where the last
			// tick left them.
			waveView.setPlayComplet(true);
			playing = false;
			playIcon.setBackgroundResource(R.drawable.play_ico);
			playDesc.setText("播放");
		}
	};

	
	private RefreshThread refreshThread;//定时刷新线程
	
	/**
	 * 重绘ui界面的线程
	 */
	public class RefreshThread extends Thread {
		int intervalMs;
	  
		// 线程休眠时间
		public RefreshThread(int intervalMs) {
		  this.intervalMs = intervalMs;
		}
		
		@Override
		public void run() {
			// Sends one refresh about every intervalMs while playing. The loop ends only when onDestroy
			// clears running.
			while(running){
				if (playing) {
				  try {
					// The sleep comes before each send, so the first tick arrives one interval
					// after playing turns true.
					sleep(intervalMs);
				  } catch (InterruptedException e) {
					e.printStackTrace();
				  }
				  if(progressHandler != null){
					  progressHandler.sendEmptyMessage(0);
				  }
				}
			}
			
		}
	}
	
	/**
	 * 录音播放时定时刷新界面
	 */
	private Handler progressHandler = new Handler(){
		///////每0.2秒刷新播放的时间进度，与视图频移的同步
			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread, since the handler is created with the activity;
				// example: position 3000 of 12000 ms with bar max 100 gives progress 25.
				if (player != null) {
					int sk = player.getCurrentPosition();
					int total = player.getDuration();
					int skto = (int)(sk * 1.0 / total * playSeekBar.getMax());
					String timeStr = MediaUtil.formatMillis(sk);
					timerText.setText(timeStr);
					
					updatePicture(sk);
					
					playSeekBar.setProgress(skto);
				}
			}
	};
	


	
	/**
	 * 更新显示 在播放的声音对应的图片时间轴
	 * @param curSec 时间点（毫秒）
	 */
	private void updatePicture(int curSec){
		// Relies on imgCopies being ordered by add time, because the scan stops at the first image
		// not yet reached.
		if (imgCopies.size() <= 0) {
			return;
		}
		int i = 0;
		String newImgPath = null;
		// Within the first 50 ms of the track the default picture is shown.
		if(curSec < 50){
			picShow.setScaleType(ScaleType.FIT_XY);
			picShow.setImageBitmap(defaultBitmap);
			return;
		}
		// Example: add times 0, 4000 and 9000 with imgIndex 0 and curSec 5000 pick the second
		// image, set imgIndex to 1 and stop at the third.
		for (i = imgIndex; i < imgCopies.size(); i++) {
			AddImgInfo addImgInfo = imgCopies.get(i);
			if (curSec >= addImgInfo.getAddTime()) {
				newImgPath = addImgInfo.getImgPath();
				imgIndex = i;
			} else {
				break;
			}
		}
		

		// The image for this time is already on screen, so nothing changes.
		if (newImgPath != null && lastImgPath.equals(newImgPath)) {
			return;
		}
		// Null when even the image at imgIndex has a later add time, so the default picture is
		// shown.
		if (newImgPath == null) {
			picShow.setScaleType(ScaleType.FIT_XY);
			picShow.setImageBitmap(defaultBitmap);
		} else {
			lastImgPath = newImgPath;
			AddImgInfo addImgInfo = imgCopies.get(imgIndex);
			picShow.setScaleType(ScaleType.FIT_CENTER);
			if (addImgInfo.getAddImg() != null) {
				picShow.setImageBitmap(addImgInfo.getAddImg());
			} else {
				// Loaded from its path only once, then kept on the copy for later ticks.
				Bitmap curBitmap = BitmapUtils.loadBitmap(newImgPath);
				picShow.setImageBitmap(curBitmap);
				addImgInfo.setAddImg(curBitmap);
			}
		}
	}
	
	private final static int EDIT_REQUEST = 1;
	/**
	 * 调整 编辑相应的音频；
	 */
	private void openEditor(){
		DialogUtils.showMessageDialog(this, "", false, true);
		// Playback is paused before the editor is opened with the same record.
		pausePlayback();
		Intent in = new Intent();
		in.setClass(this, EditMp3Activity.class);
		in.putExtra("recordInfo", recordInfo);
		this.startActivityForResult(in, EDIT_REQUEST);
		DialogUtils.dismissAll();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An edited result is handed on to this screen's caller and this screen closes; any other
		// result leaves it open.
		if (requestCode == EDIT_REQUEST && resultCode == RESULT_OK) {
			this.setResult(RESULT_OK, data);
			finish();
		}
	}
	
	private void saveRecord(){
		pausePlayback();
		DialogUtils.showMessageDialog(this, "", false, false);
		// Uploads the original image list with the id, file path and duration; saveCallback
		// handles the reply.
		MaterialApi.uploadAudio(recordId, imgList, filePath, duration, saveCallback);
	}
	
	ApiCallback saveCallback = new ApiCallback() {
		
		@Override
		public void onSuccess(Object data) {
			DialogUtils.dismissAll();
			// On success the temporary audio variants are removed before the course home page
			// opens and the save broadcast is sent.
			deleteTempFiles(filePath);

			Intent in = new Intent();
			in.setClass(CourseAuditionActivity.this, CourseHomePageActivity.class);
			startActivity(in);
			Intent intent = new Intent("com.garvirel.android.ke.save_record");
			sendBroadcast(intent);
		}
		
		@Override
		public void onFailure(Throwable error) {
			DialogUtils.dismissAll();
			ErrorHandler.handleError(CourseAuditionActivity.this, error);
		}
	};
	
	/**
	 * 删除录音临时文件
	 * 
	 * @param accessPath
	 */
	private void deleteTempFiles(String accessPath) {
		// Keeps whichever variant was saved (plain, cut or merged) and deletes the others; the
		// "001" file is always deleted, an empty path deletes all three variants, and a path
		// matching none of them deletes only "001".
		String recordDir = StoragePaths.getFilesDirPath() + "Voice/";
		String cutPath = recordDir + recordId + "(切割)" + ".mp3";
		String mergePath = recordDir + recordId + "(合并)" + ".mp3";
		String bakPath = recordDir + recordId + ".mp3";

		FileUtils.deleteFile(recordDir + recordId + "001.mp3");
		if (accessPath.equals("")) {
			FileUtils.deleteFile(bakPath);
			FileUtils.deleteFile(cutPath);
			FileUtils.deleteFile(mergePath);
		} else {
			if (accessPath.equals(cutPath)) {// 切割
				FileUtils.deleteFile(bakPath);
				FileUtils.deleteFile(mergePath);
			} else if (accessPath.equals(mergePath)) {// 合并
				FileUtils.deleteFile(bakPath);
				FileUtils.deleteFile(cutPath);
			} else if (accessPath.equals(bakPath)) {
				FileUtils.deleteFile(cutPath);
				FileUtils.deleteFile(mergePath);
			}
		}

	}

	@Override
	public void onClick(View view) {
		// Before the background load has made the player, only back works.
		if(player == null && view.getId() != R.id.btn_back){
			return;
		}
		switch (view.getId()) {
		case R.id.rl_edit:
			openEditor();
			break;
		case R.id.rl_save:
			saveRecord();
			break;
		case R.id.rl_play:
			togglePlay();
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Cancels a load that is still running, and exiting keeps onLoadFinished from starting
		// playback if the task finishes anyway.
		if(loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING){
			loadTask.cancel(true);
		}
		exiting = true;
		DialogUtils.showMessageDialog(this, "", false, true);
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// togglePlay pauses here, because the player is playing.
		if(player != null && player.isPlaying()){
			togglePlay();
		}
	}
	
	@Override
	protected void onDestroy() {
		waveView.stopWave();
		// Clearing playing and running lets the refresh thread leave its loop before the player is
		// released.
		playing = false;
		running = false;
		// player is still null when back was pressed before the load made it.
		if(player != null){
			player.release();
			player = null;
		}
		DialogUtils.dismissAll();
		super.onDestroy();
	}
}
