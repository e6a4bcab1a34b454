package com.telnero.ecard.view.cards.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import com.telnero.ecard.framework.selectPicture.PhotoView;

/**
 * A zoomable photo view that also zooms in from the rectangle a picture had on the previous screen
 * (setOriginalInfo) to the full view, and back out. The listener hears state 1 when a zoom-in
 * ends and state 2 when a zoom-out ends.
 */
public class ZoomImageView extends PhotoView {
    public static final int STATE_TRANSFORM_IN = 1;
    public static final int STATE_TRANSFORM_OUT = 2;
    private static final long DURATION = 300;

    private int originalWidth;
    private int originalHeight;
    private int originalLocationX;
    private int originalLocationY;
    private OnTransformListener transformListener;

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOriginalInfo(int width, int height, int locationX, int locationY) {
        originalWidth = width;
        originalHeight = height;
        originalLocationX = locationX;
        originalLocationY = locationY;
    }

    public void setOnTransformListener(OnTransformListener listener) {
        transformListener = listener;
    }

    public void transformIn() {
        animate(0f, 1f, STATE_TRANSFORM_IN);
    }

    public void transformOut() {
        animate(1f, 0f, STATE_TRANSFORM_OUT);
    }

    private void animate(float from, float to, final int state) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                apply((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (transformListener != null) {
                    transformListener.onTransform(state);
                }
            }
        });
        animator.start();
    }

    // fraction 0 is the original rectangle, 1 the full view
    private void apply(float fraction) {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0 || originalWidth == 0 || originalHeight == 0) {
            return;
        }
        float startScaleX = (float) originalWidth / w;
        float startScaleY = (float) originalHeight / h;
        setPivotX(0);
        setPivotY(0);
        setScaleX(startScaleX + (1f - startScaleX) * fraction);
        setScaleY(startScaleY + (1f - startScaleY) * fraction);
        int[] location = new int[2];
        ((android.view.View) this).getLocationOnScreen(location);
        float dx = originalLocationX - (location[0] - getTranslationX());
        float dy = originalLocationY - (location[1] - getTranslationY());
        setTranslationX(dx * (1f - fraction));
        setTranslationY(dy * (1f - fraction));
    }

    public interface OnTransformListener {
        void onTransform(int state);
    }
}
