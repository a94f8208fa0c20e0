/*
 * Combines three parts. openEncoder builds a new jump3r LAME encoder for each recording. A
 * recording thread reads 50 ms PCM buffers, converts them to 32-bit ints, encodes them and appends
 * the MP3 bytes to the open file. The UI-thread methods start, pause, resume and stop that thread
 * by clearing capturing and joining it. The state shared across threads is the volatile capturing
 * flag and the volume, which the recording thread writes and getVolume reads.
 */
package com.garvirel.android.ke.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (44.1 kHz, mono, 16 bit PCM) on its own thread and encodes it to an MP3
 * file: MPEG-1 Layer III, 32 kbit/s CBR, 44.1 kHz, mono, without ID3 or Xing/LAME info tags. The
 * file therefore holds only frames of 104 or 105 bytes, as AudioUtils' frame arithmetic assumes.
 * <p>
 * Pausing stops the microphone but keeps the file and the encoder open, so resuming continues the
 * same MP3 stream. Pausing and stopping wait for the recording thread, so the file on disk holds
 * every complete frame when they return. All control methods are called from one thread (the UI).
 */
public class VoiceRecorder {

	private static final String TAG = "VoiceRecorder";

	/** Message sent to the handler when the microphone cannot be opened or read. */
	public static final int MSG_MIC_ERROR = 22;

	/** Highest volume reported by {@link #getVolume()}. */
	public static final int MAX_VOLUME = 2000;

	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE_KBPS = 32;
	/** PCM samples read at a time: 50 ms. */
	private static final int READ_SAMPLES = SAMPLE_RATE / 20;
	/** A peak at this sample value (half of full scale) or above gives MAX_VOLUME. */
	private static final int FULL_VOLUME_PEAK = 16384;

	private Handler handler;
	private FileOutputStream output;
	private Lame lame;
	private LameGlobalFlags flags;
	/** jump3r's int input is full 32 bit scale. */
	private final int[] samples = new int[READ_SAMPLES];
	/** LAME's worst case for one read: 1.25 * samples + 7200 bytes. */
	private final byte[] mp3 = new byte[READ_SAMPLES * 5 / 4 + 7200];
	private Thread recordThread;
	/**
	 * Cleared by the UI thread to end the loop, or by the recording thread in micError, and read
	 * on every pass of the loop. It is volatile so either change is seen without locking.
	 */
	private volatile boolean capturing;
	private volatile int volume;

	/**
	 * Starts recording into path, replacing any file there. MSG_MIC_ERROR goes to handler if the
	 * microphone cannot be opened.
	 */
	public void startRecording(String path, Handler handler) {
		// Finishes and closes any recording still open before a new one starts. If the open below
		// fails, output stays null, and pause, resume and stop then do nothing.
		stopRecording();
		this.handler = handler;
		try {
			output = new FileOutputStream(path);
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + path, e);
			return;
		}
		// The encoder is built before the thread starts, because capture uses lame and flags from
		// its first buffer onward.
		openEncoder();
		startCapture();
	}

	/**
	 * Stops the microphone and writes out every complete frame (LAME's bit reservoir); the file
	 * and the encoder stay open for {@link #resumeRecording()}, which goes on gaplessly.
	 */
	public void pauseRecording() {
		if (output == null) {
			return;
		}
		stopCapture();
		write(lame.lame_encode_flush_nogap(flags, mp3, mp3.length));
	}

	/**
	 * Continues a paused recording at the end of the same file.
	 */
	public void resumeRecording() {
		// capturing keeps a second call from starting another thread on the same encoder and file.
		if (output == null || capturing) {
			return;
		}
		startCapture();
	}

	/**
	 * Stops the microphone, encodes the last samples (padded with silence to a whole frame) and
	 * closes the file. Does nothing when no recording is open.
	 */
	public void stopRecording() {
		if (output == null) {
			return;
		}
		stopCapture();
		write(lame.lame_encode_flush(flags, mp3, 0, mp3.length));
		lame.lame_close(flags);
		try {
			output.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
		// null marks that no recording is open; every control method checks it first.
		output = null;
	}

	/**
	 * The loudness of the latest PCM buffer, 0 to {@link #MAX_VOLUME}; 0 while not recording.
	 */
	public int getVolume() {
		return volume;
	}

	private void startCapture() {
		capturing = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				capture();
			}
		}, TAG);
		recordThread.start();
	}

	private void stopCapture() {
		capturing = false;
		// The join means the recording thread has stopped using lame, flags and output before the
		// caller flushes or closes them.
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt status for the caller.
				Thread.currentThread().interrupt();
			}
			recordThread = null;
		}
		// Reset so getVolume reports 0 while paused or stopped, not the last buffer's level.
		volume = 0;
	}

	/**
	 * Runs on the recording thread until {@link #stopCapture()} clears capturing or the
	 * microphone fails.
	 */
	private void capture() {
		int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBuffer <= 0) {
			micError("no buffer size: " + minBuffer);
			return;
		}
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, READ_SAMPLES * 2 * 4));
		try {
			// Both state checks end the thread through micError. That clears capturing, so
			// resumeRecording can later start a new thread.
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				micError("not initialized");
				return;
			}
			record.startRecording();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				micError("not recording");
				return;
			}
			short[] pcm = new short[READ_SAMPLES];
			while (capturing) {
				// count may be below 2205, so only count samples are converted, measured and
				// encoded.
				int count = record.read(pcm, 0, pcm.length);
				if (count < 0) {
					micError("read error " + count);
					return;
				}
				volume = volumeOf(pcm, count);
				for (int i = 0; i < count; i++) {
					// Shifting by 16 puts the 16-bit sample at the top of a 32-bit int, e.g. 1000
					// becomes 65536000 and -32768 becomes Integer.MIN_VALUE.
					samples[i] = pcm[i] << 16;
				}
				write(lame.lame_encode_buffer_int(flags, samples, samples, count, mp3, 0, mp3.length));
			}
			// Reached once capturing is cleared; the read in progress at that moment is still
			// encoded first.
			record.stop();
		} catch (IllegalStateException e) {
			micError(e.toString());
		} finally {
			// release runs on every exit path, including the early micError returns.
			record.release();
		}
	}

	private void micError(String reason) {
		Log.e(TAG, "microphone unavailable: " + reason);
		capturing = false;
		volume = 0;
		handler.sendEmptyMessage(MSG_MIC_ERROR);
	}

	/** Appends mp3[0..length) to the file. */
	private void write(int length) {
		// LAME returns 0 when it has buffered input without completing a frame, and a negative
		// code on error; neither case writes anything.
		if (length <= 0) {
			return;
		}
		try {
			output.write(mp3, 0, length);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	/**
	 * The buffer's peak sample scaled so that half of full scale (loud speech) gives MAX_VOLUME.
	 */
	static int volumeOf(short[] pcm, int count) {
		int peak = 0;
		for (int i = 0; i < count; i++) {
			int value = Math.abs(pcm[i]);
			if (value > peak) {
				peak = value;
			}
		}
		// e.g. a peak of 8192 gives 8192 * 2000 / 16384 = 1000, while 32768 (from -32768) gives
		// 4000, capped at 2000. The product stays well inside int range.
		return Math.min(MAX_VOLUME, peak * MAX_VOLUME / FULL_VOLUME_PEAK);
	}

	/**
	 * Sets up jump3r's LAME (wired as its own encoder wires it) for 44.1 kHz mono 16 bit PCM in
	 * and 32 kbit/s CBR MPEG-1 Layer III out, with no ID3 tags and no VBR (Xing/LAME info) frame.
	 */
	private void openEncoder() {
		GainAnalysis gainAnalysis = new GainAnalysis();
		BitStream bitStream = new BitStream();
		Presets presets = new Presets();
		QuantizePVT quantizePvt = new QuantizePVT();
		Quantize quantize = new Quantize();
		VBRTag vbrTag = new VBRTag();
		Version version = new Version();
		ID3Tag id3Tag = new ID3Tag();
		Reservoir reservoir = new Reservoir();
		Takehiro takehiro = new Takehiro();
		MPGLib mpgLib = new MPGLib();
		Interface mpgInterface = new Interface();
		Common common = new Common();
		lame = new Lame();
		lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3Tag, mpgLib);
		bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
		id3Tag.setModules(bitStream, version);
		presets.setModules(lame);
		quantize.setModules(bitStream, reservoir, quantizePvt, takehiro);
		// lame.enc exists only once new Lame() has run, which is why quantizePvt can take its psy
		// model only at this point.
		quantizePvt.setModules(takehiro, reservoir, lame.enc.psy);
		reservoir.setModules(bitStream);
		takehiro.setModules(quantizePvt);
		vbrTag.setModules(lame, bitStream, version);
		mpgLib.setModules(mpgInterface, common);
		mpgInterface.setModules(vbrTag, common);

		flags = lame.lame_init();
		flags.num_channels = 1;
		flags.in_samplerate = SAMPLE_RATE;
		// Fixed, or LAME would pick a lower rate (MPEG-2) for 32 kbit/s.
		flags.out_samplerate = SAMPLE_RATE;
		flags.mode = MPEGMode.MONO;
		flags.VBR = VbrMode.vbr_off;
		flags.brate = BIT_RATE_KBPS;
		flags.quality = 5;
		flags.bWriteVbrTag = false;
		id3Tag.id3tag_init(flags);
		// With automatic tag writing off, flush and close add no ID3 tags, which keeps the file to
		// MP3 frames only.
		flags.write_id3tag_automatic = false;
		int result = lame.lame_init_params(flags);
		// A negative result means LAME rejected the settings; the exception propagates out of
		// startRecording.
		if (result < 0) {
			throw new IllegalStateException("lame_init_params: " + result);
		}
	}
}
