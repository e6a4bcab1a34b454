package com.telnero.ecard.framework.view.linkage;

import java.util.TimerTask;

/**
 * 滚轮上下滚动，自动滚到合适位置的类
 */
final class WheelScrollTask extends TimerTask {

    /**
     * {@link WheelView} to which this task is attached.
     */
    final WheelView wheelView;

    /**
     * Distance to scroll
     */
    int initialDistance;

    /**
     * Distance still left to scroll
     */
    int remainingDistance;

    int step;

    /**
     * Constructor
     *
     * @param view     {@link WheelView} object to which to attach the task
     * @param distance Distance to scroll
     */
    WheelScrollTask(final WheelView view, final int distance) {
        wheelView = view;
        initialDistance = distance;
        // Integer.MAX_VALUE marks "not started"; the first run() replaces it with initialDistance.
        remainingDistance = Integer.MAX_VALUE;
        step = 0;
    }

    @Override
    public final void run() {
        if (remainingDistance == Integer.MAX_VALUE) {
            remainingDistance = initialDistance;
        }

        //每次滚动10%的剩余高度，就是越到后面移动的速度越慢
        step = (int) (0.1F * remainingDistance);

        //每次移动量为0，则 每次强制移动一个像素，否则在速度很小的情况下，永远走不到最后一个条目，始终卡在中间按行卡住
        if (step == 0) {
            // The cast truncates toward zero, so any remainder under 10 pixels either way gets a
            // forced step of 1 or -1.
            if (remainingDistance < 0) {
                step = -1;
            } else {
                step = 1;
            }
        }

        //最后一次最后移出1个像素，并且为子条目对齐
        if (Math.abs(remainingDistance) <= 1) {
            wheelView.cancelFuture();
            //完成滚动，传递滚动完成消息，让子条目居中
            wheelView.handler.sendEmptyMessage(3000);
        } else {
            //越到最后，滚动的速度越慢
            wheelView.totalScrollY += step;

            //如果不是循环滚动，则判断是否越界，越界时退回去
            if (!wheelView.isLoop) {
                float itemHeight = wheelView.itemHeight;
                // Bounds are offsets relative to initPosition, e.g. initPosition 2, itemHeight 40,
                // 5 items: top -80, bottom 80.
                float top = -wheelView.initPosition * itemHeight;
                float bottom = (wheelView.getItemsCount() - 1 - wheelView.initPosition) * itemHeight;
                //如果越界
                if (wheelView.totalScrollY <= top || wheelView.totalScrollY >= bottom) {
                    //走回去
                    wheelView.totalScrollY -= step;
                    // The step is undone before stopping, so totalScrollY is left inside the
                    // bounds when settling starts.
                    wheelView.cancelFuture();
                    //完成滚动，传递滚动完成消息，让子条目居中
                    wheelView.handler.sendEmptyMessage(3000);
                    return;
                }
            }

            wheelView.handler.sendEmptyMessage(1000);
            // Reduced only after a step is applied, e.g. 57 moves 5 to 52, then 5 to 47.
            remainingDistance -= step;
        }
    }
}
