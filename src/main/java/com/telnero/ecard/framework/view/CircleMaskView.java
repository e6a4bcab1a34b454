/*
 * A FrameLayout painted with a fixed translucent background colour. Once setCircleLocation
 * supplies bounds, it erases an oval hole through that background on every draw. The array is read
 * as left, top, right and bottom, so it needs at least four entries. A null array leaves the
 * background whole.
 */
package com.telnero.ecard.framework.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CircleMaskView extends FrameLayout {

    private final Context context;

    private int[] circleLocation;

    public CircleMaskView(Context context) {
        this(context, null);
    }

    public CircleMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleMaskView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initBackground();
    }

    private void initBackground() {
        setBackgroundColor(Color.parseColor("#e61d212c"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(null != circleLocation) {
            // clear a circular hole in the translucent background
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setAntiAlias(true);
            // A full 360-degree sweep fills the whole oval inscribed in the bounds. The CLEAR mode
            // erases the pixels beneath instead of painting. View.draw paints the background
            // before onDraw, so it is already there to erase.
            canvas.drawArc(new RectF(circleLocation[0], circleLocation[1], circleLocation[2], circleLocation[3]), 0, 360, true, paint);
        }


    }

    /**
     * Keeps the caller's array itself and requests a redraw, so later edits to that array show
     * only on the next draw.
     */
    public void setCircleLocation(int[] circleLocation) {
        this.circleLocation = circleLocation;
        invalidate();
    }
}
