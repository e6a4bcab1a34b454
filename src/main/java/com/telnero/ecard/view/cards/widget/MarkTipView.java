package com.telnero.ecard.view.cards.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A tip mark beside a recognised field of a card picture: a small triangle pointing at the field,
 * up when the tip sits below it (landscape card), left when it sits to its right (portrait card).
 */
public class MarkTipView extends View {
    private final boolean landscape;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public MarkTipView(Context context, boolean landscape) {
        super(context);
        this.landscape = landscape;
        paint.setColor(Color.parseColor("#CC2F7CF6"));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        int size = Math.max(1, Math.min(w, h) / 2);
        path.reset();
        if (landscape) {
            path.moveTo(w / 2f, 0);
            path.lineTo(w / 2f - size / 2f, size);
            path.lineTo(w / 2f + size / 2f, size);
        } else {
            path.moveTo(0, h / 2f);
            path.lineTo(size, h / 2f - size / 2f);
            path.lineTo(size, h / 2f + size / 2f);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
