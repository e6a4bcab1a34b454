package com.telnero.ecard.view.exchange.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circles that widen from the centre and fade out, repeating until stopWave is called.
 */
public class CircleWaveView extends View implements Runnable {

    private static final int WAVES = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running = true;
    private float phase;

    public CircleWaveView(Context context) {
        this(context, null);
    }

    public CircleWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        postDelayed(this, 30);
    }

    public void stopWave() {
        running = false;
        removeCallbacks(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopWave();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        for (int i = 0; i < WAVES; i++) {
            float step = (phase + (float) i / WAVES) % 1f;
            paint.setColor(Color.argb((int) (255 * (1f - step)), 65, 140, 255));
            canvas.drawCircle(cx, cy, maxRadius * step, paint);
        }
    }

    @Override
    public void run() {
        if (running) {
            phase = (phase + 0.01f) % 1f;
            invalidate();
            postDelayed(this, 30);
        }
    }
}
