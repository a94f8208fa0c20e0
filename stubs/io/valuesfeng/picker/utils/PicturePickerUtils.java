/*
 * Stand-in for io.valuesfeng.picker.utils.PicturePickerUtils (the MultiImageSelector picker
 * library, not served). It is a stand-in, not the library: it reads the system picker's answer.
 */
package io.valuesfeng.picker.utils;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import io.valuesfeng.picker.Picker;

import java.util.ArrayList;
import java.util.List;

public final class PicturePickerUtils {

	/**
	 * The picked images' Uris: every ClipData item when several were picked, otherwise the
	 * single data Uri; empty when there is neither. At most the count that the pick asked for.
	 */
	public static List<Uri> obtainResult(Intent data) {
		List<Uri> uris = new ArrayList<Uri>();
		ClipData clipData = data.getClipData();
		if (clipData != null) {
			for (int i = 0; i < Math.min(clipData.getItemCount(), Picker.lastCount); i++) {
				uris.add(clipData.getItemAt(i).getUri());
			}
		} else if (data.getData() != null) {
			uris.add(data.getData());
		}
		return uris;
	}
}
