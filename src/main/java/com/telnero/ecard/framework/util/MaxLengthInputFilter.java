/*
 * Input filter that caps text at maxLength characters. It trims an insertion to what still fits
 * and shows a toast, placed by the status bar height, whenever input is cut.
 */
package com.telnero.ecard.framework.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.view.settings.utils.ToastUtils;

public class MaxLengthInputFilter implements InputFilter{

	private int maxLength = 0;
	private Context mContext;
	/**
	 * The tip appears only when the context is an Activity; with any other context the cast fails,
	 * the exception is printed, and no toast is shown.
	 */
	public MaxLengthInputFilter(int maxLength, Context context){
		this.maxLength = maxLength;
		this.mContext = context;
	}
	
	
	private void showMaxLengthTip(String msg) {
		try {
			Rect frame = new Rect();
			((Activity)mContext).getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			ToastUtils.showToastWithIcon(mContext, msg, Toast.LENGTH_SHORT, statusBarHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// dlength is the length left after removing the replaced range. Example: maxLength 10,
		// eight characters, pasting five over one: 10 - 7 = 3, so the first three are kept and the
		// tip is shown. Returning null keeps the input unchanged.
		int dlength = dest.length() - (dend - dstart);
		int availableLength = maxLength - dlength;
		if(availableLength < end - start){
			showMaxLengthTip(mContext.getResources().getString(R.string.max_text_length_tip));
		}
		if(availableLength <= 0){
			return "";
		}
		else if(availableLength >= end - start){
			return null;
		}else{
			return source.subSequence(start, start + availableLength);
		}
	}

}
