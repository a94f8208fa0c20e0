/*
 * Checked exception type with no fields or constructors of its own.
 */
package com.garvirel.android.ke.Exception;

public class WFUnloginException extends Exception {

	private static final long serialVersionUID = 1L;
}
