/*
 * Queries MediaStore for external audio that is either typed audio/mpeg or has a path ending in
 * ".mp3", and turns each row into an Mp3Info. The cursor is closed in every case, even when
 * getColumnIndexOrThrow throws for a missing column.
 */
package com.garvirel.android.ke.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.garvirel.android.ke.bean.Mp3Info;

import java.util.ArrayList;

public class Mp3Loader {
	/**
	 * The device's MP3 files from MediaStore, sorted by title. Durations are stored in seconds
	 * (MediaStore gives milliseconds), url is the file path and uri the entry's content URI.
	 */
	public static ArrayList<Mp3Info> loadMp3List(Context context) {
		ArrayList<Mp3Info> mp3s = new ArrayList<Mp3Info>();
		String[] projection = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.DATA };
		String selection = MediaStore.Audio.Media.MIME_TYPE + "=? OR "
				+ MediaStore.Audio.Media.DATA + " LIKE ?";
		// Because of the OR, a file named ".mp3" with another MIME type is still listed, and so is
		// an audio/mpeg file with another name.
		String[] selectionArgs = new String[] { "audio/mpeg", "%.mp3" };
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection,
				selectionArgs, MediaStore.Audio.Media.TITLE);
		// A missing provider gives no cursor, which means no files.
		if (cursor == null) {
			return mp3s;
		}
		try {
			int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
			int durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
			int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			while (cursor.moveToNext()) {
				Mp3Info info = new Mp3Info();
				info.setTitle(cursor.getString(titleColumn));
				// Milliseconds to whole seconds, truncated: 185900 ms gives 185.
				info.setDuration((int) (cursor.getLong(durationColumn) / 1000));
				info.setUrl(cursor.getString(dataColumn));
				long id = cursor.getLong(idColumn);
				// The row id is appended to the external audio URI, e.g. id 42 becomes that URI
				// plus "/42". The result is kept as text for Mp3Info.
				info.setUri(ContentUris.withAppendedId(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString());
				mp3s.add(info);
			}
		} finally {
			cursor.close();
		}
		return mp3s;
	}
}
