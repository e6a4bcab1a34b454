package com.telnero.ecard.view.settings.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * @Description： span that draws its text shifted by an offset.
 *             <p>
 */

public class OffsetReplacementSpan extends ReplacementSpan {
    /**
     * The offsets move only where the text is drawn. getSize measures the unshifted text, so line
     * layout and the width of neighbouring text do not change.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;

    /**
     * Set by DotsTextView's "translationY" animator to lift the dot.
     */
    public void setTranslationY(float translationY) {
        this.offsetY = translationY;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, this.offsetX + x, ((float) y) + this.offsetY, paint);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        return (int) paint.measureText(text, start, end);
    }
}
