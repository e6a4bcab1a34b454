/*
 * Caps a text field at maxLength characters, cutting typed or pasted text to what fits. When
 * warnEnabled is set, it shows a toast at most once every three seconds.
 */
package com.telnero.ecard.view.myself.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.telnero.ecard.R;
import com.telnero.ecard.view.settings.utils.ToastUtils;

/**
 * 输入框长度限制
 */

public class InputLengthFilter implements InputFilter {
    private int maxLength;

    private long lastWarnTime;
    private boolean warnEnabled;

    private Context context;

    public InputLengthFilter(int max,Context context,boolean warnEnabled) {
        maxLength = max;
        this.context = context.getApplicationContext();
        this.warnEnabled = warnEnabled;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                               int dend) {
        // keep is the room left once the replaced span is removed. With maxLength 18, 16
        // characters present and 5 inserted at the cursor, keep is 2, so only the first 2 are
        // kept. Returning null accepts the input as is, and "" rejects it.
        int keep = maxLength - (dest.length() - (dend - dstart));
        if (keep < (end - start) && warnEnabled &&
                ((System.currentTimeMillis() - lastWarnTime > 3 * 1000) || lastWarnTime == 0)) {
            ToastUtils.showToast(context,context.getResources().getString(R.string.max_text_length_tip));
            lastWarnTime = System.currentTimeMillis();
        }

        if (keep <= 0) {
            return "";
        } else if (keep >= end - start) {
            return null; // keep original
        } else {
            return source.subSequence(start, start + keep);
        }
    }
}
