/*
 * Stand-in for io.valuesfeng.picker.Picker (the MultiImageSelector picker library, not served).
 * It is a stand-in, not the library: instead of the library's own picker screen it starts the
 * system's picker for MediaStore images, allowing several at once.
 */
package io.valuesfeng.picker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import io.valuesfeng.picker.engine.GlideEngine;

/**
 * Builds and starts an image pick: {@code Picker.from(activity).count(9).enableCamera(false)
 * .setEngine(new GlideEngine()).forResult(requestCode)}. The chosen images come back to the
 * activity's onActivityResult; {@link io.valuesfeng.picker.utils.PicturePickerUtils#obtainResult}
 * reads their Uris.
 */
public final class Picker {

	/** The count of the pick last started; obtainResult keeps at most this many images. */
	public static int lastCount = 1;

	private final Activity activity;
	private int count = 1;

	private Picker(Activity activity) {
		this.activity = activity;
	}

	public static Picker from(Activity activity) {
		return new Picker(activity);
	}

	/**
	 * The most images to pick. The system's picker has no such limit; it only learns whether
	 * several may be picked, so obtainResult drops the images past this count.
	 */
	public Picker count(int count) {
		this.count = count;
		return this;
	}

	/**
	 * Whether a camera shot may be offered. The system's image picker started here never offers
	 * the camera, which is what the app asks for (false).
	 */
	public Picker enableCamera(boolean enable) {
		// The flag is ignored in this stub. The library's own picker adds a camera entry to its
		// grid when it is true.
		return this;
	}

	/** The thumbnail engine; the system's picker draws its own thumbnails (see {@link GlideEngine}). */
	public Picker setEngine(GlideEngine engine) {
		return this;
	}

	/**
	 * Starts the system's picker for MediaStore images with startActivityForResult(requestCode).
	 */
	public void forResult(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1);
		lastCount = count;
		activity.startActivityForResult(intent, requestCode);
	}
}
