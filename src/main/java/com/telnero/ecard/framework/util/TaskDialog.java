/*
 * Builds and shows a dialog made of an icon and a message with confirm and cancel buttons, and
 * reports the user's choice to a DialogListener. The short overload passes null button texts, so
 * the default ok and cancel strings are used. Each call inflates a fresh layout and builder, so
 * dialogs do not share views.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.dialog.OraDialog;

public class TaskDialog {

	private static final  String logTag = TaskDialog.class.getSimpleName();


	private static OraDialog.Builder dialog = null;


	/**
	 * 带有任务状态提示的OraDialog 使用覆销事件 根据不同情况选择关闭对话框
	 */
	public interface DialogListener {

		/**
		 * Called when the confirm button is pressed, before the dialog is dismissed.
		 */
		public void onConfirm();

		/**
		 * Called when the cancel button is pressed. The dialog code itself does not dismiss on
		 * this path.
		 */
		public void onCancel();
	}

	/**
	 * 显示任务对话框，按钮使用默认的确定和取消文字
	 */
	public static void showTaskDialog(final Context context,
									  final String methodTitle,
									  final int methodImgResId, final DialogListener listener) {

		TaskDialog.showTaskDialog(context, methodTitle, methodImgResId, null, null, listener);
	}

	/**
	 * 显示任务对话框，btnConfirm 或 btnCancel 为 null 时使用默认文字
	 */
	public static void showTaskDialog(final Context context, String methodTitle, int methodImgResId,
			String btnConfirm, String btnCancel, final DialogListener listener) {
		
		final OraDialog.Builder builder = new OraDialog.Builder(context);
		
		View view = View.inflate(context, R.layout.task_dialog_layout, null);
		ImageView ivMethodImg = (ImageView) view.findViewById(R.id.task_dialog_icon);
		TextView tvMethodMsg = (TextView) view.findViewById(R.id.task_dialog_msg);
		
		//new task dialog prepare, reset ui 
		ivMethodImg.setImageResource(methodImgResId); 
		tvMethodMsg.setText(methodTitle);

		builder.setCustomView(view);

		builder.setPositiveTextColor(R.color.public_blue);
		builder.setNegativeTextColor(R.color.public_blue);
		
		//如果有特殊的用词需求，可以设置。如果没有则显示确定和取消
		if(btnConfirm==null){
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onConfirm();

					}
					// Runs after the listener, which still sees the dialog open. A null listener
					// just closes it.
					builder.dismiss();
				}
			});
		}else{
			builder.setPositiveButton(btnConfirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onConfirm();
					}
					builder.dismiss();
				}
			});
		}
		
		if(btnCancel==null){
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Unlike the confirm path, no dismiss call is made here.
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
		}else{
			builder.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onCancel();
					}
				}
			});
		}
		
		OraDialog dlg = builder.create(false);
		// Back presses and outside touches do not cancel the dialog, so only its buttons act on
		// it.
		dlg.setCancelable(false);
		dlg.show();
	}

}
