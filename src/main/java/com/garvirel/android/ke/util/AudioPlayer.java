/*
 * Wraps one MediaPlayer with a prepared flag that every control method checks first. Calls made
 * before a source opens, after a failed open, after stop or after release are therefore ignored
 * and never reach MediaPlayer in a wrong state. Each new source resets the player, then sets and
 * synchronously prepares it. release() nulls the player, which ends the object's use. The getters
 * copy the field once, so a reader on another thread never dereferences a field that release nulls
 * between the check and the use.
 */
package com.garvirel.android.ke.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * A MediaPlayer for one file, URL or content Uri at a time. Sources that cannot be opened are
 * logged; the getters then report 0 / not playing, as they do after {@link #release()}.
 */
public class AudioPlayer {

	private static final String TAG = "AudioPlayer";

	/** Called when playback reaches the end (not while looping). */
	public interface CompletionCallback {
		void onComplete();
	}

	// volatile: MyWaveView's drawing thread reads the position.
	private volatile MediaPlayer player = new MediaPlayer();
	/** True once prepared, until reset, stopped or released. */
	private volatile boolean prepared;
	private CompletionCallback completionCallback;

	public AudioPlayer() {
		// Registered once here. The listener reads completionCallback when playback completes, so
		// setCompletionCallback works before or after a source is opened.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (completionCallback != null) {
					completionCallback.onComplete();
				}
			}
		});
	}

	public void setCompletionCallback(CompletionCallback callback) {
		this.completionCallback = callback;
	}

	/**
	 * Plays a file path or URL from the start.
	 */
	public void playFile(String path, boolean loop) {
		if (prepareDataSource(path)) {
			player.setLooping(loop);
			player.start();
		}
	}

	/**
	 * Plays a content Uri from the start.
	 */
	public void playUri(Context context, Uri uri, boolean loop) {
		if (player == null) {
			return;
		}
		// Cleared before reset, so a failed open leaves start, seekTo and the getters inert.
		prepared = false;
		player.reset();
		try {
			player.setDataSource(context, uri);
			player.prepare();
			prepared = true;
		} catch (IOException e) {
			Log.e(TAG, "cannot play " + uri, e);
			return;
		}
		player.setLooping(loop);
		player.start();
	}

	/**
	 * Opens path and prepares it without starting; returns whether it is ready.
	 */
	public boolean prepareDataSource(String path) {
		if (player == null) {
			return false;
		}
		prepared = false;
		player.reset();
		try {
			player.setDataSource(path);
			// prepare() is synchronous: for a network URL it blocks the calling thread until the
			// stream is ready.
			player.prepare();
			prepared = true;
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + path, e);
		}
		// false after an IOException; any other exception from setDataSource or prepare propagates
		// to the caller.
		return prepared;
	}

	public void start() {
		if (prepared) {
			player.start();
		}
	}

	/**
	 * Starts (or continues) playback from ms.
	 */
	public void startAt(int ms) {
		if (prepared) {
			player.seekTo(ms);
			player.start();
		}
	}

	public void pause() {
		if (isPlaying()) {
			player.pause();
		}
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
		}
	}

	/**
	 * Stops playback if it is playing; the source must be opened again to play.
	 */
	public void stopPlayback() {
		// After stop, MediaPlayer must be prepared again, hence prepared is cleared. A paused
		// player is not stopped by this method and stays prepared.
		if (isPlaying()) {
			player.stop();
			prepared = false;
		}
	}

	/**
	 * Frees the MediaPlayer; the object does nothing afterwards.
	 */
	public void release() {
		MediaPlayer current = player;
		if (current != null) {
			// prepared is cleared and the field nulled before the release, so later getters return
			// 0 and control methods skip the released player.
			prepared = false;
			player = null;
			current.release();
		}
	}

	public boolean isPlaying() {
		MediaPlayer current = player;
		return prepared && current != null && current.isPlaying();
	}

	/**
	 * Length in ms, 0 when nothing is prepared.
	 */
	public int getDuration() {
		MediaPlayer current = player;
		return prepared && current != null ? current.getDuration() : 0;
	}

	/**
	 * Position in ms, 0 when nothing is prepared.
	 */
	public int getCurrentPosition() {
		MediaPlayer current = player;
		return prepared && current != null ? current.getCurrentPosition() : 0;
	}
}
