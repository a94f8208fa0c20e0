/*
 * Loads each image on a new background thread. The thread makes sure the file Md5FileStore names
 * for the URL exists, downloading it when asked to or when it is missing. It then decodes that
 * file and posts the bitmap to the main thread, the only place the ImageView is touched. Downloads
 * go to a ".part" file that is renamed at the end, so an interrupted download leaves no partial
 * file under the final name.
 */
package com.garvirel.android.ke.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.garvirel.android.ke.file.Md5FileStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows images from URLs. Each image is downloaded once into the file Md5FileStore gives its URL
 * and read from there afterwards.
 */
public class ImageDisplayer {

	private static final String TAG = "ImageDisplayer";

	private final Md5FileStore fileStore;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ImageDisplayer(Context context) {
		fileStore = new Md5FileStore(context);
	}

	/**
	 * Shows url's image in view once loaded: the stored file if there is one and useStoredFile
	 * is set, else a fresh download. On failure the view is left as it is. options and
	 * cacheInMemory are taken as the caller passes them (null, false) and not used.
	 */
	public void displayImage(final String url, final ImageView view, Object options,
			boolean cacheInMemory, final boolean useStoredFile) {
		// Resolved on the caller's thread, before the worker starts.
		final File file = fileStore.getFile(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// With useStoredFile false the image is downloaded again even when a file
					// exists, and the new file replaces it.
					if (!useStoredFile || !file.exists()) {
						download(url, file);
					}
				} catch (IOException e) {
					Log.e(TAG, "download failed: " + url, e);
					return;
				}
				// Full-size decode; it is null for a corrupt file, and the posted runnable then
				// leaves the view unchanged.
				final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}

	/** Downloads url into a temporary file next to file, then renames it to file. */
	private static void download(String url, File file) throws IOException {
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any final status other than 200 fails before a byte is written.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The file is closed before the response stream, and both are closed before
				// disconnect, even when a read or write fails.
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		if (!part.renameTo(file)) {
			throw new IOException("cannot rename " + part + " to " + file);
		}
	}
}
