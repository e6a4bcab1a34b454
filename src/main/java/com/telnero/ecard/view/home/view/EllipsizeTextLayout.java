/*
 * A layout for exactly two TextView children. After the normal measure pass, it sets the first
 * text's width so both fit the measured width, and leaves the second at its natural size.
 * measureTextWidth supplies single-line text widths and onMeasure applies the result.
 */
package com.telnero.ecard.view.home.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;

public class EllipsizeTextLayout extends LinearLayout {

    public EllipsizeTextLayout(Context context) {
        super(context);
    }

    public EllipsizeTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizeTextLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public float measureTextWidth(TextView labelView) {
        TextPaint paint = labelView.getPaint();
        float textWidth = 0;
        // Empty or null text counts as width 0; otherwise the whole string is measured on one line
        // with the view's own paint, ignoring padding and wrapping.
        if (!TextUtils.isEmpty(labelView.getText())) {
            textWidth = paint.measureText(labelView.getText().toString());
        }
        return textWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the default measure first so getMeasuredWidth holds this layout's width; any other
        // child count or child type leaves that result unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.getChildCount() != 2) {
            return;
        }

        View firstView = this.getChildAt(0);
        View secondView = this.getChildAt(1);

        if (!(firstView instanceof TextView) || !(secondView instanceof TextView)) {
            return;
        }

        TextView firstText = (TextView) firstView;
        TextView secondText = (TextView) secondView;
        int currentWidth = getMeasuredWidth();

        float firstWidth = measureTextWidth(firstText);
        float secondWidth = measureTextWidth(secondText);


        if (firstWidth + secondWidth > currentWidth) {
            // For example, with width 300 px, texts of 250 and 100 px, and density 2: 300 − 100 −
            // 48 = 152 px for the first text. When both fit, the first text is set to exactly its
            // own text width.
            firstText.setWidth((int) (currentWidth - secondWidth - DensityUtil.dpToPx(24.0F)));
        } else {
            firstText.setWidth((int) firstWidth);
        }


    }

}
