/*
 * Watches system screen and home-key broadcasts. Depending on the user's lock mode, it either
 * opens UnlockGesturePasswordActivity or records when the app was left. All state lives in the
 * LockPatternUtils singleton's preferences: mode 3 sets a need-lock flag, and mode 2 stores a
 * leave time and asks for the gesture again after five minutes away. start registers the receiver
 * and stop unregisters it, so the two calls must alternate.
 */
package com.telnero.ecard.view.myself.screenlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.myself.activity.UnlockGesturePasswordActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;

public class ScreenLockMonitor {
    private Context context;
    private ScreenReceiver receiver;

    private class ScreenReceiver extends BroadcastReceiver {
        private String lastAction = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            lastAction = intent.getAction();

            LockPatternUtils lockPatternUtils = LockPatternUtils.getInstance(context);
            String userId = UserInfoHelper.getUserId(context);
            // Does nothing while no user is signed in.
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {
                Logger.error("ScreenListener", "ACTION_SCREEN_ON");
                unlockIfNeeded(context, lockPatternUtils);

            } else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
                Logger.error("ScreenListener", "ACTION_SCREEN_OFF");

                // Mode 3 marks that a lock is needed each time the screen goes off.
                if (3 == lockPatternUtils.getButtonStatus()) {
                    lockPatternUtils.setTypeThreeNeedLock(true);
                } else if (2 == lockPatternUtils.getButtonStatus()) {
                    // 记录离开时间
                    if (lockPatternUtils.isTypeTwoUnlock()) {
                        Logger.debug("ScreenListener", "onReceive:exit app time" + System.currentTimeMillis());
                        // In mode 2, only an already unlocked session stamps its leave time, which
                        // unlockIfNeeded later measures against.
                        lockPatternUtils.setCardbagTime(System.currentTimeMillis());
                    }
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(lastAction)) {
                Logger.error("ScreenListener", "unclok screen ");
                unlockIfNeeded(context, lockPatternUtils);

            } else if (lastAction.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The system adds this extra to ACTION_CLOSE_SYSTEM_DIALOGS; "homekey" means the
                // Home button was pressed.
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    Logger.error("ScreenListener", "is home key ");

                    LockPatternUtils lockPatternUtils1 = LockPatternUtils.getInstance(context);
                    // Home sets the mode-3 flag whatever the current mode is. lockPatternUtils1 is
                    // the same singleton as lockPatternUtils.
                    lockPatternUtils1.setTypeThreeNeedLock(true);
                    if (lockPatternUtils.isTypeTwoUnlock()) {
                        Logger.debug("ScreenListener", "sync home key time:" + System.currentTimeMillis());
                        lockPatternUtils.setCardbagTime(System.currentTimeMillis());

                    }

                }

            }

        }
    }

    /**
     * Acts only in mode 2. It launches the gesture screen when the session is not unlocked, or
     * when at least 5 whole minutes have passed since the stored time. For example, 299999 ms
     * gives 4 and no launch, while 300000 ms gives 5 and a launch; a stored time of 0 always
     * launches.
     */
    private void unlockIfNeeded(Context context, LockPatternUtils lockPatternUtils) {
        if (lockPatternUtils.getButtonStatus() == 2) {
            Long timeDiff = (System.currentTimeMillis()
                    - lockPatternUtils.getCardbagTime()) / (1000 * 60);
            if (!lockPatternUtils.isTypeTwoUnlock() || (lockPatternUtils.isTypeTwoUnlock() && timeDiff >= 5)) {
                // 跳转到手势解锁界面
                Intent intent = new Intent(context, UnlockGesturePasswordActivity.class);
                // A receiver's context need not be an activity, and starting an activity from
                // outside one requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Creating the monitor registers nothing; start must be called.
     */
    public ScreenLockMonitor(Context context) {
        this.context = context;
        receiver = new ScreenReceiver();
    }

    /**
     * 注册屏幕事件
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(receiver, filter);
    }


    public void start() {
        registerScreenReceiver();
    }

    public void stop() {

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so stop
        // must follow start.
        context.unregisterReceiver(receiver);
    }

}
