/*
 * Decodes bitmaps from resources or files, either at full size or reduced by a power-of-two sample
 * size. It also writes bitmaps to files, choosing PNG or JPEG from the file name. The loadBitmap
 * overloads only forward to the decode methods.
 */
package com.garvirel.android.ke.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	/**
	 * Decodes a drawable resource at full size.
	 */
	public static Bitmap decodeResource(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Same as decodeResource.
	 */
	public static Bitmap loadBitmap(Context context, int resId) {
		return decodeResource(context, resId);
	}

	/**
	 * Same as decodeFile.
	 */
	public static Bitmap loadBitmap(String path) {
		return decodeFile(path);
	}

	/**
	 * Decodes an image file at full size; null when the file cannot be decoded.
	 */
	public static Bitmap decodeFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes an image file shrunk by a power of two until it fits in reqWidth x reqHeight, e.g.
	 * a 2400x1200 file with 600x300 gives 600x300 (sample size 4).
	 */
	public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only the bounds are read here: no pixels are decoded, and outWidth and outHeight receive
		// the size. For an unreadable file they are -1, so the loop ends at sample size 1 and the
		// second decode returns null.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The size can end up smaller than asked: 3000x2000 into 800x800 tries 1 and 2 (1500 >
		// 800), then stops at 4, which gives 750x500.
		while (options.outWidth / sampleSize > reqWidth || options.outHeight / sampleSize > reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes the bitmap to path, as PNG when the name ends in ".png" and as JPEG at quality 80
	 * otherwise. Missing parent directories are created. Returns false when writing fails.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		// A failed mkdirs is not checked here; it shows up as the FileNotFoundException caught
		// below, which returns false.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 80;
		if (path.toLowerCase().endsWith(".png")) {
			format = Bitmap.CompressFormat.PNG;
			quality = 100;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			boolean written = bitmap.compress(format, quality, out);
			out.flush();
			// Returns compress's own result, so a false from the encoder is reported as a failure
			// even when the stream worked.
			return written;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
