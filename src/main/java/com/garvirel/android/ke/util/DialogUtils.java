/*
 * Static helpers for dialogs. showConfirmDialog builds a CustomDialog with fixed sure and ignore
 * button texts and shows it without keeping a reference. showMessageDialog keeps one plain Dialog
 * in static fields and reuses it while the same context is passed, rebuilding it for a new
 * context. dismissAll closes whichever of the held dialogs is non-null, so it does not reach
 * confirm dialogs.
 */
package com.garvirel.android.ke.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garvirel.android.ke.R;

public class DialogUtils {
	private static ProgressDialog progressDialog;
	/**
	 * Held across calls, together with the context it was created with.
	 */
	private static Dialog dialog;
	private static Context dialogContext;
	
	public static void dismissAll(){
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		if (dialog!=null) {
			dialog.dismiss();
		}
	}
	/**
	 * @param context
	 *            调用者的上下文
	 * @param sure_Lis
	 *            监听
	 * @param ignore_Lis
	 *            监听
	 * @param messageResId
	 *            显示文本 内容的 文字资源id如：R.string.exit
	 * @param titleResId
	 *            显示的标题文本资源 id
	 * @param outSideCancel
	 *            是否点击外面关闭.
	 */
	public static void showConfirmDialog(Context context,
			DialogInterface.OnClickListener sure_Lis,
			DialogInterface.OnClickListener ignore_Lis,
			int messageResId, int titleResId, boolean outSideCancel) {

		CustomDialog.Builder builder = new CustomDialog.Builder(context).
				setTitle(titleResId).
				setMessage(messageResId).
				setPositiveButton(R.string.dialog_sure, sure_Lis)
				.setNegativeButton(R.string.dialog_ignore, ignore_Lis);

		// Not stored, so only its buttons, a back press or an outside touch close it.
		CustomDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(outSideCancel);
		dialog.show();

	}

	/**
	 * @param context 调用者上下文
	 * @param message 提示消息
	 * @param cancelOnTouchOutside 是否可以在点击外部时候 关闭Dialog
	 * @param cancelable Dialog是否可以取消
	 */
	public static void showMessageDialog(Context context, String message,
			boolean cancelOnTouchOutside, boolean cancelable) {
		if (dialog==null) {
			dialog = new Dialog(context, R.style.noTitleDialog);
			dialogContext=context;
		} else {
			// The context is compared by reference; on a change, the old dialog is dropped without
			// being dismissed here.
			if (dialogContext!=context) {
				dialog = new Dialog(context, R.style.noTitleDialog);
				dialogContext=context;
			}
		}
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated each call and replaces the dialog's content.
		View view = inflater.inflate(R.layout.custom_dialog, null);
		TextView tv_message = (TextView) view.findViewById(R.id.dialog_tv_title);
		
		// A null or empty message leaves the text view with its layout's visibility.
		if (message != null && !message.equals("")) {
			tv_message.setVisibility(View.VISIBLE);
			tv_message.setText(message);
		}
		dialog.setContentView(view);
		dialog.show();
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.setCancelable(cancelable);
	}
}
