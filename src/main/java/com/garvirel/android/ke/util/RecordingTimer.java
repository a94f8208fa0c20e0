package com.garvirel.android.ke.util;

import android.os.Handler;
import android.widget.TextView;

import com.garvirel.android.ke.view.MyColumnView;

import java.util.ArrayList;

/**
 * Runs on its own thread while the recorder screen is open. While recording, every 200 ms it
 * takes one volume sample (0-2000) from the VoiceRecorder, adds it to the amplitude list,
 * advances the elapsed time by 200 ms and shows both (time text, column view) on the UI thread.
 */
public class RecordingTimer implements Runnable {

	/** Time covered by one volume sample. */
	public static final int INTERVAL_MS = 200;

	private final VoiceRecorder recorder;
	private final Handler uiHandler;
	private final TextView timeText;
	private final MyColumnView column;

	/** Guards recording, elapsedTime and amplitudes. */
	private final Object lock = new Object();
	private boolean recording;
	private long elapsedTime;
	private ArrayList<Integer> amplitudes = new ArrayList<Integer>();
	private volatile boolean running = true;

	public RecordingTimer(VoiceRecorder recorder, Handler uiHandler, TextView timeText, MyColumnView column) {
		this.recorder = recorder;
		this.uiHandler = uiHandler;
		this.timeText = timeText;
		this.column = column;
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (lock) {
				if (recording && running) {
					final int volume = recorder.getVolume();
					amplitudes.add(volume);
					elapsedTime += INTERVAL_MS;
					final long elapsed = elapsedTime;
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// A tick that arrives after a pause would overwrite the paused display.
							if (isRecording()) {
								timeText.setText(MediaUtil.formatMillis(elapsed));
								column.setColumn(volume);
							}
						}
					});
				}
			}
		}
	}

	public void setRecording(boolean recording) {
		synchronized (lock) {
			this.recording = recording;
		}
	}

	private boolean isRecording() {
		synchronized (lock) {
			return recording;
		}
	}

	public long getElapsedTime() {
		synchronized (lock) {
			return elapsedTime;
		}
	}

	public void setElapsedTime(long elapsedTime) {
		synchronized (lock) {
			this.elapsedTime = elapsedTime;
		}
	}

	/**
	 * A copy of the volume samples, one per 200 ms of recording.
	 */
	public ArrayList<Integer> getAmplitudes() {
		synchronized (lock) {
			return new ArrayList<Integer>(amplitudes);
		}
	}

	public void setAmplitudes(ArrayList<Integer> amplitudes) {
		synchronized (lock) {
			this.amplitudes = new ArrayList<Integer>(amplitudes);
		}
	}

	public void clearAmplitudes() {
		synchronized (lock) {
			amplitudes.clear();
		}
	}

	/**
	 * Ends run() within one interval.
	 */
	public void stop() {
		running = false;
	}
}
