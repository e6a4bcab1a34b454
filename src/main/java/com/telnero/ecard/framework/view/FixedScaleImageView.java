/*
 * Draws a card image tilted about its horizontal axis by a Camera rotation, then overlays an
 * action-button bitmap near the bottom-right corner and a rounded border whose grey gradient gets
 * more opaque as the tilt grows. Callers drive the tilt through setViewRotation and pick the
 * button through setCardOwner. Each draw stores the button bounds in actionButtonRect, and onTouch
 * reads those bounds, so a tap can only be detected after a frame that drew a button. The measured
 * height is derived from the measured width.
 */
package com.telnero.ecard.framework.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnero.ecard.R;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.telnero.ecard.view.home.util.HardwareCapability;

/**
 * 切换放大动画、缩小动画View
 */
public class FixedScaleImageView extends AppCompatImageView implements View.OnTouchListener {

    public enum CardOwner {SELF, OTHERS, UNKNOWN}

    private CardOwner cardOwner;
    private Camera camera;

    /**
     * Its absolute value also sets the border glow alpha in onDraw, e.g. 20 degrees gives 20 *
     * 127.5 / 20 = 127.
     */
    private float rotation;//旋转角度

    private boolean showCallButton;

    private ActionButtonClickListener actionButtonListener;

    /**
     * Written only by drawActionButton, in padding-relative coordinates, and null until a button
     * has been drawn once.
     */
    private Rect actionButtonRect;

    private TextPaint textPaint;

    private float cornerRadius;

    public FixedScaleImageView(Context context) {
        this(context, null);
    }

    public FixedScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (HardwareCapability.isEmulator()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        cardOwner = CardOwner.UNKNOWN;
        camera = new Camera();
        cornerRadius = DensityUtil.dpToPx(3);
        textPaint = new TextPaint();
        // Only used as the Paint for drawing the action-button bitmap in this class.
        textPaint.setColor(0xffff0000);
        textPaint.setTextSize(16);
        setOnTouchListener(this);
    }

    /**
     * Uses the send icon for SELF, the call icon for OTHERS only when showCallButton is set, and
     * nothing otherwise; the bitmap is decoded again on every draw.
     */
    private void drawActionButton(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = null;
        if (cardOwner == CardOwner.SELF) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_card_action_send);

        } else if (cardOwner == CardOwner.OTHERS && showCallButton) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_card_action_call);
        }
        int margin = DensityUtil.dpToPx(16);
        if (bitmap != null) {
            // Places the bitmap 16dp in from the right and bottom of the content area, e.g. width
            // 1000, bitmap 100 and margin 48 give left 852 and right 952.
            actionButtonRect = new Rect(width - bitmap.getWidth() - margin,
                                        height - bitmap.getHeight() - margin,
                                        width - margin,
                                        height - margin);
            canvas.drawBitmap(bitmap, null, actionButtonRect, textPaint);
        }
    }

    private void drawBorderGlow(Canvas canvas, int alpha) {
        int colorStart = Color.argb(alpha, 120, 120, 120);
        int colorEnd = Color.TRANSPARENT;
        // The gradient runs over y 0 to 0.06, and the matrix scales y by the view height, so the
        // stroke fades from grey to transparent over the top 6%, e.g. the first 36px of a 600px
        // view, and is clamped transparent below that.
        LinearGradient gradient = new LinearGradient(0, 0, 0, 0.06f, colorStart, colorEnd, Shader.TileMode.CLAMP);

        Matrix matrix = new Matrix();
        matrix.setScale(1, getHeight());
        gradient.setLocalMatrix(matrix);

        Paint radialGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        radialGradientPaint.setDither(true);
        radialGradientPaint.setStyle(Paint.Style.STROKE);
        radialGradientPaint.setStrokeWidth(DensityUtil.dpToPx(1));

        radialGradientPaint.setShader(gradient);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Rect tempRect = new Rect(0, 0, width, height);
        RectF rect = new RectF(tempRect);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, radialGradientPaint);
    }


    /**
     * Does not invalidate, so the change shows on the next draw.
     */
    public void setCardOwner(CardOwner owner, boolean showCall) {
        cardOwner = owner;
        showCallButton = showCall;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save count lets both the early return and the normal path put the canvas back the
        // same way.
        int c = canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());

        camera.save();
        camera.rotateX(rotation);
        // Shifting by half the width before and after applying the camera puts the rotation pivot
        // at the horizontal centre of the top edge instead of the left corner.
        canvas.translate(getWidth() / 2, 0);
        camera.applyToCanvas(canvas);
        canvas.translate(-getWidth() / 2, 0);
        // Restoring the camera keeps rotateX from adding up across frames, so each frame uses only
        // the current angle.
        camera.restore();

        Drawable drawable = getDrawable();
        if (drawable != null) {

            //避免绘制已回收的图片导致崩溃
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // A missing or recycled bitmap skips all drawing for this frame, button and glow
                // included.
                if (bitmap == null || bitmap.isRecycled()) {
                    canvas.restoreToCount(c);
                    return;
                }
            }
            drawable.draw(canvas);
            // The button and glow are drawn on the same rotated canvas, so they tilt with the
            // card; at rotation 0 the glow alpha is 0.
            drawActionButton(canvas);
            //绘制旋转时，背面边缘线条的渐变值（不透明度）
            drawBorderGlow(canvas, (int) (Math.abs(rotation) * (255.0 / 2) / 20));
        }
        canvas.restoreToCount(c);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 高度为宽度的3/5再加12dp
        int width = getMeasuredWidth();
        // Ignores the height spec, e.g. width 500 gives 300px plus 12dp.
        int height = (int) (width * 3.0f / 5) + DensityUtil.dpToPx(12);
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the view's normal touch handling run.
        if (actionButtonListener == null) {
            return false;
        }
        if (cardOwner == CardOwner.SELF || (cardOwner == CardOwner.OTHERS && showCallButton)) {
            // Consuming ACTION_DOWN inside the button keeps the rest of the gesture, including
            // ACTION_UP, coming to this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX() - getPaddingLeft();
                int y = (int) event.getY() - getPaddingTop();
                if (actionButtonRect != null && actionButtonRect.contains(x, y)) {
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX() - getPaddingLeft();
                int y = (int) event.getY() - getPaddingTop();
                if (actionButtonRect != null && actionButtonRect.contains(x, y)) {
                    actionButtonListener.onActionButtonClick();
                    return true;
                }
            }
        }

        return false;
    }


    public interface ActionButtonClickListener {
        void onActionButtonClick();
    }

    public void setOnActionButtonClickListener(ActionButtonClickListener listener) {
        actionButtonListener = listener;
    }

    /**
     * Invalidates so the next onDraw applies the new angle and glow.
     */
    public void setViewRotation(float rotation) {
        this.rotation = rotation;
        invalidate();
    }
}
