/*
 * Gesture-pattern lock screen shown before the card bag opens. A pattern drawn on the
 * LockPatternView goes to patternListener. A match turns the lock off, returns RESULT_OK and, when
 * started with is_door, opens FunctionCardsActivity. A miss counts toward five failures, after
 * which the forgot-password screen starts. Both recovery screens use request code 101, and
 * onActivityResult finishes this screen when either returns RESULT_OK.
 */
package com.telnero.ecard.view.functioncards.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.view.myself.activity.ForgotPasswordActivity;
import com.telnero.ecard.view.myself.activity.ModifyAccountPhoneActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.widget.LockPatternView;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.List;

public class UnlockCardBagGesturePasswordActivity extends Activity {

    private LockPatternView patternView;
    private Boolean isDoor;
    private int failedCount = 0;
    private TextView forgetPasswordButton;

    /**
     * Posted after a wrong pattern to wipe it after one second. It is removed when a new pattern
     * starts or the view is cleared, so it cannot wipe a drawing in progress.
     */
    private Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };
    private  TextView messageView;
    /**
     * Read from the is_setting_gesture extra; onKeyDown uses it to decide whether back reaches the
     * default handling.
     */
    private Boolean isSettingGesture;

    protected  LockPatternView.PatternListener patternListener = new LockPatternView.PatternListener(){

        private void cancelPendingClear() {
        }

        @Override
        public void onPatternStart() {
            patternView.removeCallbacks(clearPatternRunnable);
            cancelPendingClear();
        }

        @Override
        public void onPatternCleared() {
            patternView.removeCallbacks(clearPatternRunnable);
        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
            if(pattern != null){
                LockPatternUtils.getInstance(UnlockCardBagGesturePasswordActivity.this);
                boolean isCorrect = LockPatternUtils.matchesPattern(pattern);
                if(isCorrect){
                    patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                    //打开卡包
                    LockPatternUtils.getInstance(UnlockCardBagGesturePasswordActivity.this).setOn(false);
                    setResult(RESULT_OK);
                    finish();
                    if (isDoor) {
                        Intent intent = new Intent(UnlockCardBagGesturePasswordActivity.this, FunctionCardsActivity.class);
                        startActivity(intent);
                    }
                }else{
                    patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    // Patterns of fewer than four cells show as wrong but do not count. Example:
                    // the third counted miss leaves remainCount at 2. The fifth gives 0, resets
                    // failedCount to 0 and opens the forgot-password screen, and the message still
                    // reports the count.
                    if(pattern.size() >= 4){
                        failedCount++;

                        int remainCount = 5 - failedCount;
                        if(remainCount >= 0){
                            if(remainCount == 0){
                                patternView.clearPattern();
                                failedCount = 0;
                                Intent intent = new Intent(UnlockCardBagGesturePasswordActivity.this,
                                        ForgotPasswordActivity.class);
                                startActivityForResult(intent, 101);
                            }
                            messageView.setText("密码错误，还可以再输入" + remainCount + "次");
                            messageView.setTextColor(0xFFFF0000);

                        }
                    }
                    // After the fifth miss failedCount has just been reset to 0, so this check
                    // passes and the clear is posted in that case too.
                    if(failedCount < 5){
                        patternView.postDelayed(clearPatternRunnable, 1000);
                    }
                    Resources res = UnlockCardBagGesturePasswordActivity.this.getResources();
                    String wrongMessage = res.getString(R.string.gesture_unlock_wrong);
                    // The toast is shown for every wrong pattern, whether it was counted or not.
                    ToastUtils.showToast(UnlockCardBagGesturePasswordActivity.this, wrongMessage);
                }
            }
        }



    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("UnlockGesturePassword", "onActivityResult requestCode = " + requestCode + " , resultCode =" + resultCode);
        // Any result for request 101, including cancel, restores the intro message and its normal
        // colour; only RESULT_OK also finishes this screen.
        if(requestCode == 101){
            if(null != messageView){
                messageView.setText(getResources().getString(R.string.lockpattern_recording_intro_header));
                messageView.setTextColor(getResources().getColor(R.color.fujitsu_text_content_color));
            }
        }

        if(requestCode == 101 && RESULT_OK == resultCode){
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_password_unlock);
        messageView = (TextView) findViewById(R.id.gesturepwd_unlock_text);

        // Initialize the pattern view
        patternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
        patternView.setOnPatternListener(patternListener);
        patternView.setTactileFeedbackEnabled(true);

        //忘记密码
        forgetPasswordButton = (TextView) findViewById(R.id.forget_password);
        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //验证手机号页面
                Intent intent = new Intent(UnlockCardBagGesturePasswordActivity.this,
                        ModifyAccountPhoneActivity.class);
                // Opens phone verification with request 101, the same code as the forgot-password
                // screen, so onActivityResult handles both in the same way.
                intent.putExtra("IsPhoneVerif", true);
                startActivityForResult(intent,101);
            }
        });

        Intent intent = getIntent();
        isSettingGesture = intent.getBooleanExtra("is_setting_gesture", false);
        isDoor = intent.getBooleanExtra("is_door", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the success flag whenever this screen is destroyed, whether or not it was
        // unlocked.
        LockPatternUtils.getInstance(this).setSuccess(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When not setting a gesture, a first back press sends the whole task to the background
        // instead of closing the lock screen, and no key reaches super. When setting a gesture,
        // keys go to the default handling.
        if(!isSettingGesture){
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                moveTaskToBack(true);
                return false;
            }
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
