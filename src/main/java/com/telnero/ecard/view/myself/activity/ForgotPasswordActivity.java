/*
 * Makes the user wait about a minute after repeated wrong PINs, showing a seconds countdown, and
 * offers phone verification through ModifyAccountPhoneActivity as a way out. The countdown starts
 * 500 ms after the views are set up, and the screen closes itself on the tick that would show 0. A
 * RESULT_OK from verification is passed back to the caller. Finishing from the countdown sets no
 * result, which makes the PIN screen reset its entry.
 */
package com.telnero.ecard.view.myself.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.myself.util.LockPatternUtils;

public class ForgotPasswordActivity extends Activity {

    private TextView timeText;
    private TextView forgetLayout;
    private boolean passwordSet = false;
    private Handler handler = new Handler();
    private CountDownTimer countDownTimer = null;

    private void initViews() {
        forgetLayout = (TextView) findViewById(R.id.forget_password_layout);
        timeText = (TextView) findViewById(R.id.forget_password_time);

        // The bottom text switches to the PIN wording unless the gesture lock is on.
        passwordSet = LockPatternUtils.getInstance(this).isOpenGesture();
        if (!passwordSet) { // pin 解锁密码
            forgetLayout.setText(R.string.forgot_password_bottom2);
        }
        forgetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForgotPasswordActivity.this, ModifyAccountPhoneActivity.class);
                intent.putExtra("IsPhoneVerif", true);
                startActivityForResult(intent, 101);
            }
        });
        handler.postDelayed(startTimerTask, 500);
    }

    Runnable startTimerTask = new Runnable() {
        @Override
        public void run() {
            // The first tick comes right at start with 60001 ms left: 60001 / 1000 = 60, minus 1
            // gives 59, then 58 and so on. Once millisUntilFinished drops below 2000, curSeconds
            // is 0 and the activity finishes, so onFinish has nothing left to do.
            countDownTimer = new CountDownTimer(60001, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int curSeconds = (int) (millisUntilFinished / 1000) - 1; // 多少秒
                    if (curSeconds > 0) {
                        String text = String.format(getResources().
                                getString(R.string.setting_account_lock_retry), curSeconds);
                        timeText.setText(text);
                    } else {
                        finish();
                    }
                }
                @Override
                public void onFinish() {
                }
            };
            countDownTimer.start();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.error("ForgotPasswordActivity", " onActivityResult requestCode = " + requestCode + " , resultCode =" + resultCode);
        // Any request code counts. CreatePinPasswordActivityCopy treats this RESULT_OK on its
        // request 101 as an unlock.
        if (RESULT_OK == resultCode) { // 用户通过修改手机方式解锁
             setResult(RESULT_OK);
             finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both the running timer and a start that has not yet run, so neither touches a
        // destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (handler != null && startTimerTask != null) {
            handler.removeCallbacks(startTimerTask);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so this screen can only be left by waiting out the countdown or by
        // verification.
        if ((keyCode == KeyEvent. KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }

        return false;
    }
}
