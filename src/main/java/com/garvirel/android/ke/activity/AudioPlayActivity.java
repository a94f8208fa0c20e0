/*
 * Opens the "url" extra in an AudioPlayer, starts it when it opens, and shows the player's state
 * in one text view. The state text reads playing, can't play, or finished; the completion callback
 * sets finished when the audio ends. The back button finishes the screen, and onDestroy stops and
 * releases the player, so no audio outlives the activity.
 */
package com.garvirel.android.ke.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvirel.android.ke.R;
import com.garvirel.android.ke.util.AudioPlayer;

/**
 * Plays the audio at the "url" extra (a course's or a section's, access token already in the
 * query), or says that it can't. Leaving the screen stops and releases the player.
 */
public class AudioPlayActivity extends Activity implements View.OnClickListener {

	private AudioPlayer player;
	private TextView stateText;

	/**
	 * Shows the end of playback.
	 */
	AudioPlayer.CompletionCallback completionCallback = new AudioPlayer.CompletionCallback() {

		@Override
		public void onComplete() {
			stateText.setText("播放完毕");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_play);
		View titleBar = findViewById(R.id.titlebar_layout);
		TextView title = (TextView) titleBar.findViewById(R.id.title_title);
		Button backButton = (Button) titleBar.findViewById(R.id.btn_back);
		stateText = (TextView) findViewById(R.id.tv_audio_state);
		title.setText("播放");
		backButton.setOnClickListener(this);

		// prepareDataSource returns false when the source cannot be opened, so only a prepared
		// player is started below.
		String url = getIntent().getStringExtra("url");
		player = new AudioPlayer();
		// Registered before start so that even a very short clip's end reaches the state text.
		player.setCompletionCallback(completionCallback);
		if (player.prepareDataSource(url)) {
			player.start();
			stateText.setText("正在播放");
		} else {
			stateText.setText("无法播放");
		}
	}

	/** The title bar's back button is the only view listened to. */
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// stopPlayback acts only while audio is playing; release then frees the MediaPlayer, and
		// every later AudioPlayer call does nothing.
		player.stopPlayback();
		player.release();
		super.onDestroy();
	}
}
