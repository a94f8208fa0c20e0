/*
 * Stand-in for the com.wolf.http library's object store, which is not served. Part of the
 * com.wolf.http stand-ins in stubs/.
 */
package com.wolf.http.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.wolf.http.util.WFHttpEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Serializable objects kept in SharedPreferences, Java-serialized and Base64-encoded under a key.
 */
public class WFSharePrefencesManager {

	private static final String PREFS_NAME = "wf_http_objects";

	private static SharedPreferences prefs() {
		return WFHttpEnvironment.getContext().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * The object stored under key, or null when there is none or it can no longer be read (for
	 * example after its class changed).
	 */
	public static Object readObject(String key) {
		String text = prefs().getString(key, null);
		if (text == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
					Base64.decode(text, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

	/** Stores obj under key. obj must be Serializable. */
	public static void saveObject(Object obj, String key) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
		} catch (IOException e) {
			throw new IllegalArgumentException("not serializable: " + obj, e);
		}
		prefs().edit().putString(key, Base64.encodeToString(bytes.toByteArray(),
				Base64.NO_WRAP)).apply();
	}

	public static void remove(String key) {
		prefs().edit().remove(key).apply();
	}
}
