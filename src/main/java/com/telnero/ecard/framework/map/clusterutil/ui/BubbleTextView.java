/*
 * TextView that always measures as a square whose side is the larger of its natural width and
 * height, and shifts its drawing by half the added space so the text sits centred.
 */
package com.telnero.ecard.framework.map.clusterutil.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

public class BubbleTextView extends TextView {

    private int offsetY = 0;
    private int offsetX = 0;


    public BubbleTextView(Context context) {
        super(context);
    }

    @Override
    public void draw(Canvas canvas) {
        // The offsets come from onMeasure; for example, 100×60 text gives offsetY 40 and draws 20
        // pixels lower. Integer division drops an odd leftover pixel.
        canvas.translate(offsetX/2, offsetY/2);
        super.draw(canvas);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();

        int measuredHeight = getMeasuredHeight();
        int widthPlusTriangle = Math.max(measuredWidth, measuredHeight);

        if (measuredWidth > measuredHeight) {
            offsetY = measuredWidth - measuredHeight;
            offsetX = 0;
        } else {
            offsetY = 0;
            offsetX = measuredHeight - measuredWidth;
        }

        setMeasuredDimension(widthPlusTriangle, widthPlusTriangle);
    }
}
