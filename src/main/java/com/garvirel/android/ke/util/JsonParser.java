/*
 * Copies JSON values into an object's fields by reflection, matching field names to keys. It walks
 * from the object's class up through its superclasses and stops at the first java.* class. Only
 * String and int fields are filled. A value that does not fit its field leaves that field
 * unchanged instead of failing the whole object.
 */
package com.garvirel.android.ke.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a bean's fields from the JSON keys of the same name.
 */
public class JsonParser {

	/**
	 * Sets every non-static, non-final field of obj's class and its superclasses (up to the
	 * java.* classes) whose name is a key of json. String fields take any value's text; int
	 * fields take values JSONObject can convert, and keep their value otherwise. A JSON null
	 * leaves the field as it is; fields of other types (the beans have none) are left too.
	 */
	public static void fillObject(JSONObject json, Object obj) {
		// Stopping at java.* classes skips Object and library superclasses such as Throwable,
		// whose fields are not bean data.
		for (Class<?> cls = obj.getClass(); cls != null
				&& !cls.getName().startsWith("java."); cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				String name = field.getName();
				if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
						|| json.isNull(name)) {
					continue;
				}
				try {
					Object value = readValue(json, name, field.getType());
					if (value != null) {
						field.setAccessible(true);
						field.set(obj, value);
					}
				} catch (JSONException e) {
					// The value does not fit the field's type: the field keeps its value.
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** The value of json's key name as type, or null for a type this parser does not fill. */
	private static Object readValue(JSONObject json, String name, Class<?> type)
			throws JSONException {
		if (type == String.class) {
			// toString turns numbers and booleans into text, e.g. 125 becomes "125".
			return json.get(name).toString();
		} else if (type == int.class) {
			// getInt also accepts numeric strings and truncates fractions, e.g. "7" or 7.9 both
			// give 7.
			return json.getInt(name);
		}
		return null;
	}
}
