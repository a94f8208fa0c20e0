/*
 * Builds an object of any class that has a no-argument constructor, private ones included, so
 * classes without a public constructor can still be created reflectively.
 */
package com.garvirel.android.ke.util;

import java.lang.reflect.Constructor;

/**
 * Creates beans through their no-argument constructor.
 */
public class BeanInstantiator {

	/** A new instance of cls; any failure is rethrown as a RuntimeException. */
	public static Object instantiate(Class<?> cls) {
		try {
			Constructor<?> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("cannot create " + cls.getName(), e);
		}
	}
}
