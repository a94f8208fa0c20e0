package com.garvirel.android.ke;

/**
 * Styleable arrays under the names the views use; they are aapt's generated R.styleable arrays.
 */
public class StyleRes {
	public static final class Styleable {
		/** MyWaveView's attributes; index 0 is the wave colour. */
		public static final int[] myWaveView = R.styleable.myWaveView;
	}
}
