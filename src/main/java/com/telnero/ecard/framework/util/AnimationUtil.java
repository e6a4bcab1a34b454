/*
 * Builds ValueAnimators that move a view from one rectangle to another over a given duration; the
 * caller must start them. Each frame uses the animated fraction (0 to 1 after interpolation), not
 * the 1..100 int value, and interpolates linearly between the two rectangles. The size animator
 * rewrites only the layout params' width and height. The bounds animator sets the view edges
 * directly and applies the caller's RelativeLayout params when the animation ends.
 */
package com.telnero.ecard.framework.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class AnimationUtil {

    /**
     * The view must already have layout params, because they are read and changed on every frame;
     * its position is left to the parent.
     */
    public static ValueAnimator createSizeAnimator(final View view, final Rect startRect,
                                                   final Rect endRect, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Example: start width 100, end width 300 and fraction 0.25 give 100 + (int)(0.25
                // * 200) = 150.
                layoutParams.width = startRect.width()
                        + (int) (fraction * (endRect.width() - startRect.width()));
                layoutParams.height = startRect.height()
                        + (int) (fraction * (endRect.height() - startRect.height()));
                view.setLayoutParams(layoutParams);
                Logger.verbose("AnimUtil", "width:" + layoutParams.width
                        + " height:" + layoutParams.height);
            }
        });
        return valueAnimator;
    }

    public static ValueAnimator createBoundsAnimator(final View view, final Rect startRect,
                                                     final Rect endRect, int duration,
                                                     final RelativeLayout.LayoutParams params) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        valueAnimator.setDuration(duration);
        // The size deltas are computed once; for example, a start 100 wide and an end 200 wide
        // give changeWidth 100.
        final int changeWidth = endRect.right - endRect.left - (startRect.right - startRect.left);
        final int changeHeight = endRect.bottom - endRect.top - (startRect.bottom - startRect.top);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Left and top are set first, because bottom and right below are derived from the
                // new top and left plus the interpolated size.
                view.setLeft((int) (startRect.left + (endRect.left - startRect.left) * fraction));
                view.setTop((int) (startRect.top + (endRect.top - startRect.top) * fraction));
                view.setBottom(view.getTop() + (startRect.bottom - startRect.top)
                        + (int) (changeHeight * fraction));
                view.setRight(view.getLeft() + (startRect.right - startRect.left)
                        + (int) (changeWidth * fraction));
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A later layout pass can overwrite edges set directly, so the final params are
                // applied here; a cancelled animation never applies them.
                view.setLayoutParams(params);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return valueAnimator;
    }
}
