/*
 * Builds layout params: shared fill and wrap constants for frame and linear parents, and
 * absolute-position params for views placed at pixel offsets. The values -1 and -2 are the
 * platform's match-parent and wrap-content sizes.
 */
package com.telnero.ecard.view.editor.render;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class LayoutParamsUtil {

    /**
     * Each constant is a single shared instance, so changing its fields affects every view it is
     * set on.
     */
    public static final FrameLayout.LayoutParams FILL_FRAME = new FrameLayout.LayoutParams(-1, -1);
    public static final LinearLayout.LayoutParams FILL_WIDTH_LINEAR = new LinearLayout.LayoutParams(-1, -2);
    public static final LinearLayout.LayoutParams FILL_HEIGHT_LINEAR = new LinearLayout.LayoutParams(-2, -1);
    public static final LinearLayout.LayoutParams WRAP_CONTENT_LINEAR = new LinearLayout.LayoutParams(-2, -2);

    public static void resetPosition(View view) {
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(-2,
                -2, 0, 0));
    }

    public static void setPosition(View view, int x, int y) {
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(-2,
                -2, x, y));
    }

    public static void setBounds(View view, int w, int h, int x, int y) {
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
    }


}
