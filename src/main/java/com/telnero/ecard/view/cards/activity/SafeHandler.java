/*
 * Handler that passes messages on only while the activity it was built for still exists and
 * reports itself registered. It holds that activity through a weak reference, so messages waiting
 * in the queue cannot keep it alive.
 */
package com.telnero.ecard.view.cards.activity;

import android.os.Handler;
import android.os.Message;

import com.telnero.ecard.framework.base.EventBusActivity;

import java.lang.ref.WeakReference;

public class SafeHandler<T extends EventBusActivity> extends Handler {

    private WeakReference<T> activityRef;

    public SafeHandler(T activity) {
        super();
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // When this returns null, the activity has been collected, and every later message is
        // dropped.
        T activity = activityRef.get();
        if (activity != null && activity.isRegistered()) {
            super.dispatchMessage(msg);
        } else {
            // Activity 已经不存在或未注册，因此也不需要再处理任何消息；
            removeCallbacksAndMessages(null);
        }
    }

}
