/*
 * Detects fling gestures and passes only the vertical velocity to the wheel's scrollBy. Horizontal
 * velocity is ignored, and returning true marks the fling as consumed.
 */
package com.telnero.ecard.framework.view.linkage;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 监听onFling，把纵向速度交给滚轮计算滚动偏移量
 */
final class WheelGestureListener extends GestureDetector.SimpleOnGestureListener {

    final WheelView wheelView;

    WheelGestureListener(final WheelView view) {
        wheelView = view;
    }

    @Override
    public final boolean onFling(final MotionEvent event1, final MotionEvent event2,
                                 final float velocityX, final float velocityY) {
        wheelView.scrollBy(velocityY);
        return true;
    }
}
