/*
 * Gates the app behind a drawn gesture. The pattern view reports each finished pattern to
 * patternListener, which checks it through LockPatternUtils. On a match it updates the lock flags
 * and finishes with RESULT_OK; on a miss it counts wrong tries and, after five, opens
 * ForgotPasswordActivity. That screen and the forgot-password link both use request code 101, and
 * onActivityResult restores the prompt and closes this screen when either returns RESULT_OK.
 * Intent extras read in onCreate decide whether a match also opens FunctionCardsActivity and how
 * the back key behaves.
 */
package com.telnero.ecard.view.myself.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.widget.LockPatternView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.List;

public class UnlockGesturePasswordActivity extends Activity {

    private LockPatternView lockPatternView;
    private TextView tipView;// 底部提示文字
    private TextView forgetPasswordView;
    /**
     * Only patterns of four or more cells are counted; the counter goes back to 0 when it reaches
     * five and the forgot-password screen opens.
     */
    private int wrongCount = 0;// 输入错误密码次数

    /**
     * Set from the "is_door" extra; when true, a successful unlock also starts
     * FunctionCardsActivity.
     */
    private boolean isDoor;
    /**
     * Set from the "is_setting_gesture" extra; when true, every key gets the default handling and
     * the caller receives result code 3.
     */
    private Boolean isSettingGesture;
    /**
     * Set from the "from_home" extra; makes the back key report RESULT_OK before the task moves to
     * the background.
     */
    private boolean fromHome;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error("UnlockGesturePassword", "onActivityResult requestCode = "+requestCode + " , resultCode =" +resultCode);
        // Both launches from this screen use request code 101, so returning from either one resets
        // the prompt text and colour that wrong attempts changed.
        if(requestCode == 101&&null!=tipView){
            tipView.setText(getResources().getString(R.string.lockpattern_recording_intro_header));
            tipView.setTextColor(getResources().getColor(R.color.fujitsu_text_content_color));
        }
        // -1 is the value of RESULT_OK, so a successful verification on the other screen closes
        // this one without a pattern being drawn.
        if(requestCode == 101 && -1 == resultCode) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password_unlock);
        tipView = (TextView) findViewById(R.id.gesturepwd_unlock_text);
        lockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
        lockPatternView.setOnPatternListener(patternListener);
        lockPatternView.setTactileFeedbackEnabled(true);
        forgetPasswordView = (TextView)findViewById(R.id.forget_password);
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UnlockGesturePasswordActivity.this, ModifyAccountPhoneActivity.class);
                intent.putExtra("IsPhoneVerif", true);
                // Opens the phone-verification flow in verify mode; its result comes back through
                // onActivityResult with code 101.
                startActivityForResult(intent, 101);
            }
        });

        Intent intent = getIntent();
        isSettingGesture = intent.getBooleanExtra("is_setting_gesture", false);
        isDoor = intent.getBooleanExtra("is_door", false);
        fromHome = intent.getBooleanExtra("from_home", false);
    }

    /**
     * 清空输入错误
     */
    private Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            lockPatternView.clearPattern();
        }
    };

    /**
     * 手势监听器 解锁过程监听器 密码确认过程监听器 密码设定过程监听器
     */
    protected LockPatternView.PatternListener patternListener = new LockPatternView.PatternListener() {

        @Override
        public void onPatternStart() {
            // Starting a new stroke cancels any pending delayed clear, so the 1 second timer from
            // a wrong attempt does not wipe the pattern being drawn.
            lockPatternView.removeCallbacks(clearPatternRunnable);
            resetState();
        }

        @Override
        public void onPatternCleared() {
            lockPatternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {
        }

        private void resetState() {
        }

        @Override
        public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
            // A null pattern is ignored: the display mode is not changed and no try is counted.
            if (pattern == null) {
                return;
            }
            LockPatternUtils lockPatternUtils = LockPatternUtils.getInstance(UnlockGesturePasswordActivity.this);
            if (lockPatternUtils.matchesPattern(pattern)) {
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                // 锁定状态更新
                LockPatternUtils utils = LockPatternUtils.getInstance(UnlockGesturePasswordActivity.this);

                // The stored button status picks the flags to set. Type two marks the unlock done,
                // asks type three to lock and records the current time with setCardbagTime. Type
                // three clears both flags. Any other status marks type two unlocked without a
                // type-three lock.
                if (utils.getButtonStatus() == LockPatternUtils.LOCK_TYPE_TWO) {
                    Logger.debug("UnlockGesturePasswordActivity","onPatternDetected: LockPatternUtils.LOCK_TYPE_TWO");
                    utils.setTypeTwoUnlock(true);
                    utils.setTypeThreeNeedLock(true);
                    utils.setCardbagTime(System.currentTimeMillis());
                } else if (utils.getButtonStatus() == LockPatternUtils.LOCK_TYPE_THREE) {
                    Logger.debug("UnlockGesturePasswordActivity","onPatternDetected: LockPatternUtils.LOCK_TYPE_THREE");
                    utils.setTypeThreeNeedLock(false);
                    utils.setTypeTwoUnlock(false);
                } else {
                    Logger.debug("UnlockGesturePasswordActivity","onPatternDetected: ");
                    utils.setTypeTwoUnlock(true);
                    utils.setTypeThreeNeedLock(false);
                }

                // 打开Door
                if (isDoor) {
                    Intent intent = new Intent(UnlockGesturePasswordActivity.this, FunctionCardsActivity.class);
                    startActivity(intent);
                }
                // RESULT_OK is set before finish, so a caller that started this screen for a
                // result sees the unlock.
                setResult(RESULT_OK);

                finish();
            }
            // 手势密码错误
            else {
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // Patterns shorter than four cells show as wrong but do not use up a try. For
                // example, the third counted miss gives count 5 - 3 = 2, and the tip shows that
                // number.
                if (pattern.size() >= 4) {
                    wrongCount ++;
                    int count = 5 - wrongCount;
                    if (count >= 0) {
                        // On the fifth counted miss, count is 0. The pattern is cleared, the
                        // counter starts over and ForgotPasswordActivity opens under code 101. The
                        // tip still shows 0 tries left until onActivityResult resets it.
                        if (count == 0) {
                            lockPatternView.clearPattern();
                            wrongCount = 0;
                            Intent intent = new Intent(UnlockGesturePasswordActivity.this,ForgotPasswordActivity.class);
                            startActivityForResult(intent,101);
                        }
                        tipView.setText("密码错误，还可以再输入" + count + "次");
                        tipView.setTextColor(Color.RED);
                    }
                }
                // The counter is at most 4 here, or 0 after the fifth miss, so this check always
                // passes and every wrong pattern is cleared after 1000 ms.
                if (wrongCount < 5) {
                    lockPatternView.postDelayed(clearPatternRunnable, 1000);
                }
                String stringsure = getResources().getString(R.string.gesture_unlock_wrong);
                // The toast appears on every mismatch, short patterns included.
                ToastUtils.showToast(UnlockGesturePasswordActivity.this, stringsure);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving this screen turns offline mode off in BaseApplication.
        BaseApplication.setOfflineMode(false);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键无法退出
        if(isSettingGesture){
            // In setting mode the screen can be left normally, and the caller sees result code 3.
            setResult(3);
            return super.onKeyDown(keyCode, event);
        }else{
            // Only the first back event of a press, with repeat count 0, moves the task to the
            // background. Outside setting mode this method returns false for every key and never
            // calls super, so the activity's own onKeyDown handling is skipped.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
                if(fromHome){
                    setResult(RESULT_OK);
                }
                moveTaskToBack(true);

            }
            return false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Acts only when a user id is stored, gesture or PIN lock is on, and BaseApplication
        // reports the app is not in the foreground; in that case it calls setDebugEnabled(false).
        String userid = UserInfoHelper.getUserId(this);
        if (!TextUtils.isEmpty(userid)) {
            if (LockPatternUtils.getInstance(this).isOpenGesture() || LockPatternUtils.getInstance(this).isOpenPin()) {
                Logger.debug("sqq", "back");
                boolean appInForeground = BaseApplication.getAppInForeground();
                if (!appInForeground) {
                    BaseApplication.setDebugEnabled(false);
                    Logger.info("OraBaseLockActivity", "onStop    LockPatternUtils.getInstance(this).setAppIsActive(false); =");
                }
            }
        }
    }

}
