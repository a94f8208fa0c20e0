/*
 * Stand-in for AndPermission, the permission helper of com.yanzhenjie.permission, with the calls
 * RecorderActivity makes. It is a stand-in, not the library: it uses the platform's own
 * runtime-permission calls (checkPermission, Activity.requestPermissions,
 * shouldShowRequestPermissionRationale).
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks, requests and dispatches runtime permissions, and offers the app's system settings page
 * when a permission has been denied for good.
 */
public class AndPermission {

	/**
	 * True if every permission is granted to this app. Below Android 6 this is true for every
	 * permission in the manifest, so no request is ever needed there.
	 */
	public static boolean hasPermission(Context context, String... permissions) {
		for (String permission : permissions) {
			if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts building a permission request for activity; its answer arrives in the activity's
	 * onRequestPermissionsResult.
	 */
	public static Request with(Activity activity) {
		return new Request(activity);
	}

	/**
	 * True if some denied permission is denied for good: the system no longer shows its request
	 * ("don't ask again"), so only the settings page can grant it.
	 */
	public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
		for (String permission : deniedPermissions) {
			if (!activity.shouldShowRequestPermissionRationale(permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts building the dialog that sends the user to the app's settings page; the page is
	 * opened with startActivityForResult(requestCode).
	 */
	public static SettingDialog defaultSettingDialog(Activity activity, int requestCode) {
		return new SettingDialog(activity, requestCode);
	}

	/**
	 * Splits a request's results into granted and denied permissions and tells listener:
	 * {@link PermissionListener#onSucceed} if all were granted, otherwise
	 * {@link PermissionListener#onFailed} with the denied ones.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PermissionListener listener) {
		List<String> granted = new ArrayList<String>();
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				granted.add(permissions[i]);
			} else {
				denied.add(permissions[i]);
			}
		}
		if (denied.isEmpty()) {
			listener.onSucceed(requestCode, granted);
		} else {
			listener.onFailed(requestCode, denied);
		}
	}

	/**
	 * A permission request: set the request code and permissions, then {@link #send()} sends it.
	 */
	public static class Request {
		private final Activity activity;
		private int requestCode;
		private String[] permissions = new String[0];

		Request(Activity activity) {
			this.activity = activity;
		}

		/** Sets the request code passed back to onRequestPermissionsResult. */
		public Request requestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		/** Sets the permissions to ask for. */
		public Request permission(String... permissions) {
			this.permissions = permissions;
			return this;
		}

		/** Shows the system's permission request. */
		public void send() {
			// Every permission set here goes to the system, granted or not. AndPermission itself
			// asks the system only for those not yet granted, and below Android 6 it reports
			// success without asking.
			activity.requestPermissions(permissions, requestCode);
		}
	}

	/**
	 * The dialog telling the user to allow the permission in the system settings. Its positive
	 * button opens the app's details page; the negative button is set by {@link #setNegativeButton(int,
	 * DialogInterface.OnClickListener)}.
	 */
	public static class SettingDialog {
		private final Activity activity;
		private final int requestCode;
		private int negativeTextRes;
		private DialogInterface.OnClickListener negativeListener;

		SettingDialog(Activity activity, int requestCode) {
			this.activity = activity;
			this.requestCode = requestCode;
		}

		/** Sets the negative button's text and what it does. */
		public SettingDialog setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
			this.negativeTextRes = textRes;
			this.negativeListener = listener;
			return this;
		}

		/** Shows the dialog. */
		public void show() {
			new AlertDialog.Builder(activity)
					.setCancelable(false)
					.setTitle("权限申请失败")
					.setMessage("您拒绝了应用所需的权限，请在设置中的权限管理里允许这些权限。")
					.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
							activity.startActivityForResult(intent, requestCode);
						}
					})
					.setNegativeButton(negativeTextRes, negativeListener)
					.show();
		}
	}
}
