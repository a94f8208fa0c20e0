/*
 * Lets the user pick an MP3 from a list that is loaded in the background, preview entries with an
 * AudioPlayer, and return the chosen entry to the caller. onCreate wires the views and player,
 * then starts Mp3LoadTask, which fills mp3List off the main thread and hands it to the adapter via
 * showMp3List. selectMp3 returns the entry under the "Mp3Info" extra with RESULT_OK. onDestroy
 * releases and nulls the player, so the playback methods must not run after it.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.adapter.Mp3ListAdapter;
import com.garvirel.android.ke.bean.Mp3Info;
import com.garvirel.android.ke.util.AudioPlayer;
import com.garvirel.android.ke.util.DialogUtils;
import com.garvirel.android.ke.util.Mp3Loader;

import java.util.ArrayList;

public class Mp3SelectActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ArrayList<Mp3Info> mp3List;
	private ListView listView;
	private Mp3ListAdapter adapter;
	private boolean destroyed;
	private Mp3LoadTask loadTask;
	private AudioPlayer player = null;
	
	public void resumePlayback() {
		player.start();
	}
	
	/**
	 * The index must be valid in mp3List, which is only set once the load task has run.
	 */
	public void selectMp3(int index){
		DialogUtils.showMessageDialog(this, "", false, true);
		Mp3Info info = mp3List.get(index);
		Intent intent = new Intent();
		intent.putExtra("Mp3Info", info);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showMp3List(ArrayList<Mp3Info> mp3s){
		adapter = new Mp3ListAdapter(this, this, mp3s);
		listView.setAdapter(adapter);
	}
	
	public void playMp3(int index) {
		Mp3Info info = mp3List.get(index);
		// Raw entries are played through their Uri, and others through the file path from getUrl.
		if (info.isRaw()) {
			player.playUri(this, info.getUri(), false);
		} else {
			player.playFile(info.getUrl(), false);
		}
	}
	
	public boolean isPlaying() {
		return player.isPlaying();
	}
	
	public void pausePlayback() {
		player.pause();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_music);
		
		listView = (ListView) findViewById(R.id.lv_mp3_list);
		View titleBar = findViewById(R.id.titlebar_layout);
		TextView title = (TextView) titleBar.findViewById(R.id.title_title);
		Button backBtn = (Button) titleBar.findViewById(R.id.btn_back);
		title.setText(R.string.title_music_select_course);
		player = new AudioPlayer();
		player.setCompletionCallback(playerListener);
		
		backBtn.setOnClickListener(this);
		listView.setOnItemClickListener(this);
		loadTask = new Mp3LoadTask();
		loadTask.execute();
	}
	
	private class Mp3LoadTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			// The load is skipped if the screen is already gone, which leaves mp3List null.
			if(!destroyed){
				// Runs onProgressUpdate on the UI thread, so the dialog appears before the slow
				// load starts.
				publishProgress();
				mp3List = Mp3Loader.loadMp3List(Mp3SelectActivity.this);
			}
			return "";
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			showProgress(values);
		}
		
		@Override
		protected void onPostExecute(String result) {
			onLoadFinished(result);
		}
		
		protected void showProgress(Void... values) {
			DialogUtils.showMessageDialog(Mp3SelectActivity.this, "", false, true);
		}
		
		protected void onLoadFinished(String result) {
			// The dialog is dismissed before the destroyed check, so it closes even when the list
			// is not shown.
			DialogUtils.dismissAll();
			if(!destroyed){
				showMp3List(mp3List);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// AsyncTask does not call onPostExecute for a cancelled task, so onDestroy dismisses the
		// dialog itself.
		if(loadTask!=null && loadTask.getStatus() == AsyncTask.Status.RUNNING){
			loadTask.cancel(true);
		}
		destroyed = true;
		DialogUtils.dismissAll();
		player.release();
		player = null;
		super.onDestroy();
	}
	
	// Resets the list's play state once the player finishes
	AudioPlayer.CompletionCallback playerListener = new AudioPlayer.CompletionCallback() {
		@Override
		public void onComplete() {
			// This relies on adapter having been created by showMp3List before any playback
			// finishes.
			adapter.resetPlayState();
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
