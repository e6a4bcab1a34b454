/*
 * Owns the recording overlay dialog and the views inside it. show builds a fresh dialog each time
 * after closing any open one, and the other methods change its title text and color, which of the
 * mic or warning panels is visible, the mic image and the countdown text. Each setter checks its
 * view for null, so calls before the first show change nothing, and setMicImage logs instead.
 */
package com.telnero.ecard.m7.imkfsdk.recordbutton;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

/**
 * 录音过程中的状态以及相关view类
 * 
 */
class DialogManager {
	private Dialog dialog;
	private Context context;

	private TextView titleView;
	private TextView timeView;

	private LinearLayout warningLayout;
	private LinearLayout micLayout;

	private ImageView micChangeView;

	/**
	 * Only stores the context; show later casts it to Activity, so it must be one.
	 */
	DialogManager(Context context) {
		this.context = context;
	}

	// 显示录音对话框
	public void show() {
		// Closes any dialog still showing so two overlays never stack.
		dismiss();
		dialog = new Dialog(context, R.style.Theme_AudioDialog);// 设置对话框主题
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.kf_wave_voice, null);
		dialog.setContentView(view);
		titleView = (TextView) view
				.findViewById(R.id.kf_vocie_textview);
		timeView = (TextView) view
				.findViewById(R.id.kf_vocie_textview_time);
		// Shown before the width is changed; the window's attributes are adjusted afterwards.
		dialog.show();

		// 对话框宽度设为屏幕宽度
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();

		WindowManager.LayoutParams currentParams = dialog.getWindow()
				.getAttributes();
		// Stretches the dialog to the full display width.
		currentParams.width = display.getWidth();
		dialog.getWindow().setAttributes(currentParams);

		warningLayout = (LinearLayout) view.findViewById(R.id.kf_voic_warning);
		micLayout = (LinearLayout) view.findViewById(R.id.kf_voic_mic);
		micChangeView = (ImageView) view
				.findViewById(R.id.kf_voic_mic_change);

		Logger.error("DialogManager", "showDialog called");
	}

	/**
	 * Only three ids are handled: too-short hides the mic panel and shows the warning, cancel
	 * shows the mic panel with a red title, recording shows it with the normal color; any other id
	 * changes nothing.
	 */
	void setWarningText(int stringId) {
		Logger.error("DialogManager", "setWarningText");
		if (stringId == R.string.audio_record_too_short) {
			if (titleView != null) {
				titleView.setText(context.getResources().getText(stringId));
				titleView.setTextColor(context.getResources().getColor(
						R.color.public_80));
			}
			if (micLayout != null) {
				micLayout.setVisibility(View.GONE);
			}
			if (warningLayout != null) {
				warningLayout.setVisibility(View.VISIBLE);
			}
		} else if (stringId == R.string.audio_cancel) {
			if (titleView != null) {
				titleView.setText(context.getResources().getText(stringId));
				titleView.setTextColor(context.getResources().getColor(
						R.color.red));
			}
			if (warningLayout != null) {
				warningLayout.setVisibility(View.GONE);
			}
			if (micLayout != null) {
				micLayout.setVisibility(View.VISIBLE);
			}
		} else if (stringId == R.string.audio_recording) {
			if (titleView != null) {
				titleView.setText(context.getResources().getText(stringId));
				titleView.setTextColor(context.getResources().getColor(
						R.color.public_80));
			}
			if (warningLayout != null) {
				warningLayout.setVisibility(View.GONE);
			}
			if (micLayout != null) {
				micLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setTimeText(CharSequence time) {
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	// 显示录制时间过短的警告
	void showTooShortWarning() {
		setWarningText(R.string.audio_record_too_short);
	}

	void setMicImage(int resId) {
		if (micChangeView != null) {
			micChangeView.setImageDrawable(context.getResources().getDrawable(
					resId));
		} else {
			Logger.error("DialogManager", "mMicChange view is null");
		}
	}

	// 录制结束后关闭dialog窗口
	void dismiss() {
		// The dialog is dropped only when it was showing; a hidden one stays referenced until the
		// next show replaces it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

}
