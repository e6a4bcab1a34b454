/*
 * A custom view that draws an arc and an X-shaped cross in white 2dp strokes and animates them.
 * onSizeChanged works out the arc bounds and the cross endpoints from the view size. The animation
 * methods and touch handling only change sweepAngle or paint alpha and then call invalidate, and
 * onDraw draws from those shared fields. The view starts disabled and is enabled only when
 * startSpinAnimation finishes, so the spin is expected to run before the button accepts clicks.
 */
package com.telnero.ecard.view.home.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;

public class CloseButton extends View {

    private Paint crossPaint = new Paint();
    private Paint arcPaint = new Paint();
    /**
     * The arc length in degrees, drawn clockwise from the top; it runs from 0 to 360.
     */
    private int sweepAngle;
    /**
     * The horizontal drawing extent in pixels, equal to 90% of the width inside the padding; the
     * cross arms scale from it.
     */
    private float size;
    private float centerX;
    private float centerY;

    /**
     * Created in onSizeChanged; onDraw passes it to drawArc, so layout must have sized the view
     * first.
     */
    private RectF arcRect;

    private float line1StartX;
    private float line1StartY;
    private float line1EndX;
    private float line1EndY;

    private float line2StartX;
    private float line2StartY;
    private float line2EndX;
    private float line2EndY;

    public CloseButton(Context context) {
        this(context, null);
    }

    public CloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        stylePaint(crossPaint, Color.WHITE);
        stylePaint(arcPaint, Color.WHITE);
        // The view stays disabled until the spin animation ends, so clicks are not performed
        // before the arc is complete.
        this.setEnabled(false);
    }

    private void stylePaint(Paint paint, int color) {
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DensityUtil.dpToPx(2.0F));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void startSpinAnimation() {
        //animate sweepAngle
        ValueAnimator sweepanimator = ValueAnimator.ofInt(0, 360);
        // Draws a full circle in 250 ms at constant speed; each frame stores the animated value in
        // sweepAngle and redraws.
        sweepanimator.setDuration(250);
        sweepanimator.setInterpolator(new LinearInterpolator());
        sweepanimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepAngle = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        // When the animation ends the view is enabled; this is the only place in the class that
        // enables it.
        sweepanimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //call back after sweep animation done;
                CloseButton.this.setEnabled(true);
            }
        });

        sweepanimator.start();
    }


    public void fadeOutArc(int duration) {
        // Sets a full circle so the fade covers the whole ring, then ramps the arc alpha from 250
        // to 0 over the given duration.
        sweepAngle = 360;
        ValueAnimator aniamatror = ValueAnimator.ofInt(250, 0);
        aniamatror.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alphaAlue = (int) ((Integer) animation.getAnimatedValue());
                arcPaint.setAlpha(alphaAlue);
                invalidate();
            }
        });
        // At the end the alpha goes back to 250 without an invalidate, so the restored ring
        // appears at the next redraw.
        aniamatror.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //reset ANIMATION
                arcPaint.setAlpha(250);
            }
        });
        aniamatror.setDuration(duration);
        aniamatror.start();
    }


    public void animateCrossAlpha(int duration, boolean isShow) {
        // Showing ramps the cross alpha from 100 to 255, and hiding reverses it from 255 to 100,
        // so the cross never fully disappears.
        int start = 100;
        int end = 255;
        if (!isShow) {
            start = 255;
            end = 100;
        }
        ValueAnimator aniamatror = ValueAnimator.ofInt(start, end);
        aniamatror.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alphaAlue = (int) ((Integer) animation.getAnimatedValue());
                crossPaint.setAlpha(alphaAlue);
                invalidate();
            }
        });
        aniamatror.setDuration(duration);
        aniamatror.start();
    }



    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Android measures angles from 3 o'clock going clockwise, so a start angle of 270 begins
        // the arc at 12 o'clock.
        canvas.drawArc(arcRect, 270, sweepAngle, false, arcPaint);
        canvas.drawLine(line1StartX, line1StartY, line1EndX, line1EndY, crossPaint);
        canvas.drawLine(line2StartX, line2StartY, line2EndX, line2EndY, crossPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Uses integer arithmetic: for example, w = 50 with no padding gives 450 / 10 = 45. The
        // arc height uses the vertical padding instead, so a view that is not square gets an oval
        // arc.
        size = (w - getPaddingLeft() - getPaddingRight()) * 9 / 10;
        int height = (h - getPaddingTop() - getPaddingBottom()) * 9 / 10;
        // Also integer division: w = 51 gives centerX = 25.
        centerX = w / 2;
        centerY = h / 2;

        arcRect = new RectF(centerX - size / 2, centerY - height / 2, centerX + size / 2, centerY + height / 2);
        line1StartX = (float) (centerX - (size / 5 * (Math.sin(Math.PI / 4))));
        line1StartY = (float) (centerY - (size / 5 * (Math.cos(Math.PI / 4))));

        line1EndX = (float) (centerX + (size / 5 * (Math.sin(Math.PI / 4))));
        line1EndY = (float) (centerY + (size / 5 * (Math.cos(Math.PI / 4))));

        line2StartX = (float) (centerX + (size / 5 * (Math.cos(Math.PI / 4))));
        line2StartY = (float) (centerY - (size / 5 * (Math.sin(Math.PI / 4))));

        line2EndX = (float) (centerX - (size / 5 * (Math.cos(Math.PI / 4))));
        line2EndY = (float) (centerY + (size / 5 * (Math.sin(Math.PI / 4))));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dims both strokes to alpha 125 on press and sets them to 255 on release; other actions,
        // such as move, leave the alpha unchanged.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                crossPaint.setAlpha(125);
                arcPaint.setAlpha(125);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                crossPaint.setAlpha(255);
                arcPaint.setAlpha(255);
                invalidate();
                break;
            default:
                break;
        }
        // Passing the event to the superclass keeps the standard click handling, which performs no
        // click while the view is disabled.
        return super.onTouchEvent(event);

    }

    /**
     * 修改 旋转角度
     * 注：角度参数一律采用角度值
     *
     * @param rotation 旋转的角度（°）
     */
    public void setButtonRotation(float rotation) {

        line1StartX = (float) (centerX - (size / 5 * (Math.cos(rotation * Math.PI / 180))));
        line1StartY = (float) (centerY - (size / 5 * (Math.sin(rotation * Math.PI / 180))));

        line1EndX = (float) (centerX + (size / 5 * (Math.cos(rotation * Math.PI / 180))));
        line1EndY = (float) (centerY + (size / 5 * (Math.sin(rotation * Math.PI / 180))));

        line2StartX = (float) (centerX + (size / 5 * (Math.cos((90 - rotation) * Math.PI / 180))));
        line2StartY = (float) (centerY - (size / 5 * (Math.sin((90 - rotation) * Math.PI / 180))));

        line2EndX = (float) (centerX - (size / 5 * (Math.cos((90 - rotation) * Math.PI / 180))));
        line2EndY = (float) (centerY + (size / 5 * (Math.sin((90 - rotation) * Math.PI / 180))));

        invalidate();
    }


}
