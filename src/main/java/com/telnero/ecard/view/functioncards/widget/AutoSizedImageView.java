/*
 * Sizes an image as a banner: the width is the measured width minus two 16 dp margins, and the
 * height is that width divided by 3.2.
 */
package com.telnero.ecard.view.functioncards.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;

public class AutoSizedImageView extends AppCompatImageView {

    public AutoSizedImageView(Context context) {
        this(context, null);
    }

    public AutoSizedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizedImageView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // E.g. a measured width of 1080 with dpToPx(16) returning 48 gives 1080 - 96 = 984 wide
        // and 984 / 3.2 = 307.5, truncated to 307 high.
        int width = getMeasuredWidth() - 2 * DensityUtil.dpToPx(16.0F);
        int height = (int) (width * 1d / 3.2f);
        setMeasuredDimension(width, height);
    }
}
