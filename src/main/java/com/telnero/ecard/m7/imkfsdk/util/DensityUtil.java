package com.telnero.ecard.m7.imkfsdk.util;

import android.content.res.Resources;

/**
 * dp to pixel conversion at the screen's density.
 */
public class DensityUtil {
    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
