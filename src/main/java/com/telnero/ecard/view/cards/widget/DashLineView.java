/*
 * Draws one gray dashed stroke across the full width, 5 px below the top edge, or down the full
 * height, 5 px in from the left edge, when built with horizontal false. The direction is fixed at
 * construction, since nothing else sets it.
 */
package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;

/**
 * 虚线,支援垂直与水平两种状态
 */
public class DashLineView extends View {

    private Paint initPaint;
    private Path path;

    private boolean horizontal = true;     // 默认水平状态

    public DashLineView(Context context, boolean horizontal) {
        super(context);
        setupPaint();
        this.horizontal = horizontal;
    }

    private void setupPaint() {
        initPaint = new Paint();
        initPaint.setStyle(Paint.Style.STROKE);
        initPaint.setColor(Color.GRAY);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(horizontal) {
            path.moveTo(0, 5);
            path.lineTo(getWidth(), 5);
        } else {
            path.moveTo(5, 0);
            path.lineTo(5, getHeight());
        }
        // Dashes of 5 on and 5 off repeat, starting 1 px into the pattern. The effect is rebuilt
        // and set on the paint on every draw.
        PathEffect effects = new DashPathEffect(new float[] {5, 5, 5, 5}, 1);
        initPaint.setPathEffect(effects);
        canvas.drawPath(path, initPaint);
    }
}
