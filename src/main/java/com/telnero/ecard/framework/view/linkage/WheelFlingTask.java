/*
 * Timer task that animates a fling on the wheel. Each run shifts the scroll offset by a slice of
 * the remaining velocity, moves that velocity 20 closer to zero and asks the handler to redraw.
 * When the velocity is 20 or less, it cancels itself and sends code 2000, which the handler turns
 * into a FLING smooth scroll.
 */
package com.telnero.ecard.framework.view.linkage;

import java.util.TimerTask;

final class WheelFlingTask extends TimerTask {

    final WheelView wheelView;

    final float initialVelocity;

    float remainingVelocity;

    WheelFlingTask(final WheelView wheelView, final float initialVelocity) {
        this.wheelView = wheelView;
        this.initialVelocity = initialVelocity;
        // Integer.MAX_VALUE marks the first run, when the start velocity gets clamped.
        remainingVelocity = Integer.MAX_VALUE;
    }

    @Override
    public final void run() {
        if (remainingVelocity == Integer.MAX_VALUE) {
            // Caps the start speed at plus or minus 2000, so 3500 becomes 2000 and -2600 becomes
            // -2000.
            if (Math.abs(initialVelocity) > 2000F) {
                if (initialVelocity > 0.0F) {
                    remainingVelocity = 2000F;
                } else {
                    remainingVelocity = -2000F;
                }
            } else {
                remainingVelocity = initialVelocity;
            }
        }
        if (Math.abs(remainingVelocity) >= 0.0F && Math.abs(remainingVelocity) <= 20F) {
            wheelView.cancelFuture();
            wheelView.handler.sendEmptyMessage(2000);
        } else   {
            /**
             * 快速滚动时，也要按增量的方式一次一次滚动，不能一次就滚动过了
             */
            int tmp = (int) (remainingVelocity * 10 / 1000);
            // A positive velocity lowers the offset; at a velocity of 2000, one run moves it by
            // 20.
            wheelView.totalScrollY-=tmp;
            if (!wheelView.isLoop) {
                float itemHeight = wheelView.itemHeight;
                float top = -wheelView.initPosition * itemHeight;
                float bottom = (wheelView.getItemsCount() - 1 - wheelView.initPosition) * itemHeight;
                // Near an end, the bound becomes the offset from before this step, so the check
                // below undoes the step.
                if (wheelView.totalScrollY - itemHeight * 0.3 < top) {
                    top = wheelView.totalScrollY + tmp;
                } else if (wheelView.totalScrollY + itemHeight * 0.3 > bottom) {
                    bottom = wheelView.totalScrollY + tmp;
                }

                if (wheelView.totalScrollY <= top) {
                    // The decay of 20 below leaves 20, so the next run ends the fling.
                    remainingVelocity = 40F;
                    wheelView.totalScrollY = (int) top;
                } else if (wheelView.totalScrollY >= bottom) {
                    wheelView.totalScrollY = (int) bottom;
                    remainingVelocity = -40F;
                }
            }
            if (remainingVelocity < 0.0F) {
                remainingVelocity += 20F;
            } else {
                remainingVelocity -= 20F;
            }
            wheelView.handler.sendEmptyMessage(1000);
        }
    }
}
