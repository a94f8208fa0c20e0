/*
 * Stand-in for the permission result listener of com.yanzhenjie.permission (AndPermission; the
 * obfuscated interface "e" that RecorderActivity implements). It is a stand-in, not the library.
 */
package com.yanzhenjie.permission;

import java.util.List;

/**
 * Receives the outcome of a permission request dispatched by {@link a#a(int, String[], int[], e)}.
 */
public interface e {

	/** Every requested permission was granted. */
	void a(int requestCode, List<String> grantedPermissions);

	/** At least one requested permission was denied; the denied ones are listed. */
	void b(int requestCode, List<String> deniedPermissions);
}
