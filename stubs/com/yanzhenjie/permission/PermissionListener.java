/*
 * Stand-in for PermissionListener, the permission result listener of com.yanzhenjie.permission
 * (AndPermission) that RecorderActivity implements. It is a stand-in, not the library.
 */
package com.yanzhenjie.permission;

import java.util.List;

/**
 * Receives the outcome of a permission request dispatched by
 * {@link AndPermission#onRequestPermissionsResult(int, String[], int[], PermissionListener)}.
 */
public interface PermissionListener {

	/** Every requested permission was granted. */
	void onSucceed(int requestCode, List<String> grantedPermissions);

	/** At least one requested permission was denied; the denied ones are listed. */
	void onFailed(int requestCode, List<String> deniedPermissions);
}
