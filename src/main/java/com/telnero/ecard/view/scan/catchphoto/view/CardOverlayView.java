/*
 * Draws a four-sided outline through the corner coordinates held in a CardPoint object and, once
 * any coordinate is nonzero, shades the area between that outline and the display edges with a
 * translucent fill. The display size is read once in the constructor and gives the far edges of
 * the shaded regions. The coordinates start in the object returned by CardPoint.getinstance().
 * setCardPointCamera swaps in another object and redraws. resetPoints zeroes whichever object is
 * current, and that hides the shading again.
 */
package com.telnero.ecard.view.scan.catchphoto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.catchphoto.jni.CardPoint;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;

public class CardOverlayView extends View {

    private Paint linePaint;
    private int lineColor;

    private Paint fillPaint;
    private int fillColor;


    private int screenWidth, screenHeight;
    private float density;
    /**
     * 128 out of 255 gives both paints roughly half opacity.
     */
    private int alpha = 128;              // Alpha 通道：调整透明度
    private float strokeWidthDp = 2.5f;   // 画笔粗细
    /**
     * Held by reference, so resetPoints writes into this same object and any other holder of it
     * sees the zeroed values too.
     */
    private CardPoint cardPoint;

    public CardOverlayView(Context context) {
        this(context, null);
    }

    public CardOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 取得屏幕分辨率
        readScreenSize(context);
        initPaints(context);
    }

    /**
     * Pixel size of the default display, read only once here. The shading paths use these values
     * as their far edges, and nothing refreshes them if the display size changes later.
     */
    private void readScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private void initPaints(Context context) {

        // Density must be set before the stroke widths below. With 2.5 dp on a density of 3.0 the
        // lines are 7.5 px wide.
        density = getResources().getDisplayMetrics().density;
        linePaint = new Paint();

        cardPoint = CardPoint.getinstance();
        // Needs cardPoint assigned on the line above, because resetPoints writes straight into it.
        resetPoints();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);

        lineColor = getResources().getColor(R.color.public_orange);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(strokeWidthDp * density);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Set after setColor because Paint.setColor replaces the whole ARGB value, alpha included.
        linePaint.setAlpha(alpha);


        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);

        fillColor = getResources().getColor(R.color.camera_preview);
        fillPaint.setColor(fillColor);
        fillPaint.setStrokeWidth(strokeWidthDp * density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setAlpha(alpha);

        // 照相框坐标
        int framePadding = (int) (screenWidth * 0.15);
        int frameAdd = (int) (screenHeight * 0.25);

        RectF cardRect = new RectF(framePadding, frameAdd, screenWidth - framePadding, screenHeight - frameAdd - 60);

        // 画面中心点坐标
        Point pointCenter = new Point(screenWidth / 2, screenHeight / 2);

    }

    /**
     * 设定线条色彩
     *
     * @param colorId Resource Color
     */
    public void setPointColor(int colorId) {
        // setColor replaces the alpha as well, so a color set here drops the 128 alpha from
        // initPaints and uses the resource color's own alpha. No redraw is requested.
        lineColor = getResources().getColor(colorId);

        if (null != linePaint)
            linePaint.setColor(lineColor);
    }

    /**
     * All eight values at zero is the state onDraw treats as no card, so the shading disappears
     * after the redraw that invalidate requests.
     */
    public void resetPoints() {
        cardPoint.leftdownX = 0;
        cardPoint.leftdownY = 0;
        cardPoint.leftupX = 0;
        cardPoint.leftupY = 0;
        cardPoint.rightupX = 0;
        cardPoint.rightupY = 0;
        cardPoint.rightdownX = 0;
        cardPoint.rightdownY = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int alphacolor = getResources().getColor(R.color.snow);
        // The edges are drawn in every case, even when all coordinates are zero. Only the shading
        // below depends on the check.
        canvas.drawLine(cardPoint.leftupX, cardPoint.leftupY, cardPoint.rightupX, cardPoint.rightupY, linePaint);
        canvas.drawLine(cardPoint.leftupX, cardPoint.leftupY, cardPoint.leftdownX, cardPoint.leftdownY, linePaint);
        canvas.drawLine(cardPoint.rightupX, cardPoint.rightupY, cardPoint.rightdownX, cardPoint.rightdownY, linePaint);
        canvas.drawLine(cardPoint.leftdownX, cardPoint.leftdownY, cardPoint.rightdownX, cardPoint.rightdownY, linePaint);

        Logger.debug("RectOnCamera", "onDraw");

        // Only the all-zero case is skipped. A card with one corner exactly at (0,0) and the
        // others nonzero is still shaded.
        if (0 == cardPoint.leftdownX && 0 == cardPoint.leftdownY && 0 == cardPoint.rightdownX
                && 0 == cardPoint.rightdownY && 0 == cardPoint.leftupX
                && 0 == cardPoint.leftupY && 0 == cardPoint.rightupX
                && 0 == cardPoint.rightupY) {
            // 坐标全为 0 时不绘制遮罩
        } else {
            // The four paths start at the display corners in turn: top-left, top-right,
            // bottom-right, bottom-left. Each path ends where the next begins, and consecutive
            // paths share one card corner.
            Path phonePath = new Path();
            phonePath.moveTo(0, 0);
            phonePath.lineTo(cardPoint.leftdownX, cardPoint.leftdownY);
            phonePath.lineTo(cardPoint.leftupX, cardPoint.leftupY);
            phonePath.lineTo(screenWidth, 0);
            phonePath.close();
            canvas.drawPath(phonePath, fillPaint);


            Path phonePath2 = new Path();
            phonePath2.moveTo(screenWidth, 0);
            phonePath2.lineTo(cardPoint.leftupX, cardPoint.leftupY);
            phonePath2.lineTo(cardPoint.rightupX, cardPoint.rightupY);
            phonePath2.lineTo(screenWidth, screenHeight);
            phonePath2.close();
            canvas.drawPath(phonePath2, fillPaint);

            Path phonePath3 = new Path();
            phonePath3.moveTo(screenWidth, screenHeight);
            phonePath3.lineTo(cardPoint.rightupX, cardPoint.rightupY);
            phonePath3.lineTo(cardPoint.rightdownX, cardPoint.rightdownY);
            phonePath3.lineTo(0, screenHeight);
            phonePath3.close();
            canvas.drawPath(phonePath3, fillPaint);

            Path phonePath4 = new Path();
            phonePath4.moveTo(0, screenHeight);
            phonePath4.lineTo(cardPoint.rightdownX, cardPoint.rightdownY);
            phonePath4.lineTo(cardPoint.leftdownX, cardPoint.leftdownY);
            phonePath4.lineTo(0, 0);
            phonePath4.close();
            canvas.drawPath(phonePath4, fillPaint);

        }
    }

    public void setRectF(RectF onCardRect) {
        Logger.debug("Faceview", "invalidate");
        invalidate();
    }

    /**
     * Stores the caller's object instead of copying it, so any later change the caller makes shows
     * on whatever draw comes next.
     */
    public void setCardPointCamera(CardPoint onCardRect) {
        this.cardPoint = onCardRect;
        Logger.debug("RectOnCamera", "invalidate");
        invalidate();
    }

    public void setRectPaintColor(int colorId) {
        // Same as setPointColor: the fill takes the resource color's own alpha instead of 128, and
        // no redraw is requested.
        fillColor = getResources().getColor(colorId);

        if (null != fillPaint)
            fillPaint.setColor(fillColor);
    }
}
