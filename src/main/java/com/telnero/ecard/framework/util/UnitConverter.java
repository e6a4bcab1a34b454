/*
 * Converts a length in a TypedValue unit into pixels using the given display metrics; dipToPx is a
 * shortcut for density-independent pixels.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class UnitConverter {

    /**
     * An unknown unit falls through and returns 0.
     */
    public static float convertDimension(int unit, float value, DisplayMetrics metrics) {
        float result = 0;
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_DIP: {
                // For example, 10 dp at density 2.75 gives 27.5 px.
                result = value * metrics.density;
                return result;
            }
            case TypedValue.COMPLEX_UNIT_IN: {
                result = value * metrics.xdpi;
                return result;
            }
            case TypedValue.COMPLEX_UNIT_MM: {
                // Millimetres are converted through inches using the horizontal dpi: 10 mm at 254
                // xdpi gives 100 px.
                result = metrics.xdpi * value * (1.0f / 25.4f);
                return result;
            }
            case TypedValue.COMPLEX_UNIT_PT: {
                // One point is 1/72 inch, so 72 pt equals xdpi pixels.
                result = metrics.xdpi * value * (1.0f / 72);
                return result;
            }
            case TypedValue.COMPLEX_UNIT_PX: {
                return value;
            }
            case TypedValue.COMPLEX_UNIT_SP: {
                result = value * metrics.scaledDensity;
                return result;
            }
        }
        return result;
    }

    public static float dipToPx(Context context, float dpValue) {

        DisplayMetrics metrics = AppUtil.getDisplayMetrics2(context);
        int unit = TypedValue.COMPLEX_UNIT_DIP;

        float result = convertDimension(unit, dpValue, metrics);

        return result;
    }
}
