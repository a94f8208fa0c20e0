/*
 * Its loop sleeps one interval and then calls tick. tick, setRecording and the other accessors
 * share the object's lock, so the UI thread can pause the timer or read and replace the elapsed
 * time and samples between ticks. Elapsed time is counted in 200 ms steps rather than measured, so
 * it stays in step with the sample count unless setElapsedTime or setAmplitudes changes only one
 * of them. stop() only ends the loop; pausing is done with setRecording(false).
 */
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
				// Sleep comes first, so the first sample is taken one interval after start.
				// Interrupting the thread also ends the loop.
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			tick();
		}
	}

	/** Takes one sample while recording and shows it with the new elapsed time. */
	private synchronized void tick() {
		// running is checked again because stop() may have been called during the sleep.
		if (recording && running) {
			final int volume = recorder.getVolume();
			amplitudes.add(volume);
			elapsedTime += INTERVAL_MS;
			// Copied into a final local so the posted runnable shows this tick's value, not
			// whatever the field holds when it runs.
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

	public synchronized void setRecording(boolean recording) {
		this.recording = recording;
	}

	private synchronized boolean isRecording() {
		return recording;
	}

	public synchronized long getElapsedTime() {
		return elapsedTime;
	}

	public synchronized void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	/**
	 * A copy of the volume samples, one per 200 ms of recording.
	 */
	public synchronized ArrayList<Integer> getAmplitudes() {
		return new ArrayList<Integer>(amplitudes);
	}

	public synchronized void setAmplitudes(ArrayList<Integer> amplitudes) {
		// Copies the list, so later changes the caller makes to its own list do not alter the
		// samples.
		this.amplitudes = new ArrayList<Integer>(amplitudes);
	}

	public synchronized void clearAmplitudes() {
		amplitudes.clear();
	}

	/**
	 * Ends run() within one interval.
	 */
	public void stop() {
		running = false;
	}
}
