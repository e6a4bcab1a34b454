/*
 * Runs wheel updates for the timer tasks on this handler's looper thread. Code 1000 redraws the
 * view, 2000 starts a FLING smooth scroll after a fling ends, and 3000 reports the selected item;
 * other codes are ignored.
 */
package com.telnero.ecard.framework.view.linkage;

import android.os.Handler;
import android.os.Message;

    //操作消息的handler
final class WheelMessageHandler extends Handler{

    final WheelView wheelView;

    WheelMessageHandler(final WheelView view) {
        wheelView = view;
    }

    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 1000:
                wheelView.invalidate();
                break;

            case 2000:
                wheelView.smoothScroll(WheelView.ScrollState.FLING);
                break;

            case 3000:
                wheelView.onItemSelected();
                break;

            default:
                break;
        }
    }
}
