/*
 * Shows a six-slot PIN screen that either creates a PIN from two matching entries or, when started
 * with the is_lock_pin extra, checks an entered PIN against the one LockPatternUtils stores.
 * Digits are typed into pinEditText. Its TextWatcher copies the text into currentInput, shows each
 * new digit in its slot and asks DigitHandler to mask that slot 150 ms later. Six digits schedule
 * verifyRunnable 500 ms later, which compares, saves or counts failures and clears the slots
 * through clearDigits. step serves both modes: it is the entry stage when creating and the failure
 * count when unlocking. resetInput restarts entry on resume and after the forgot-password screens
 * return without success.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class CreatePinPasswordActivityCopy extends EventBusActivity {

    private final String logTag = "CreatePinPassword";
    /**
     * Creation stage (1 = first entry, 2 = confirmation) or, in lock mode, a counter raised on
     * every wrong PIN. resetInput sets it to 1, and so does initViews in create mode.
     */
    private int step;
    private boolean lockMode; // 锁屏解锁模式
    /**
     * Digits entered so far, kept in step with pinEditText by the TextWatcher. DigitHandler
     * compares its length to decide whether a slot is still filled.
     */
    private String currentInput = "";
    /**
     * First creation entry, kept so the confirmation entry can be compared to it.
     */
    private String firstInput = ""; //最开始输入的内容
    /**
     * Bullet character that each filled slot shows once its masking message arrives.
     */
    private String maskChar = "\u2022";

    private SimpleTitleBar titleBar;
    private EditText pinEditText;
    private TextView digit1;
    private TextView digit2;
    private TextView digit3;
    private TextView digit4;
    private TextView digit5;
    private TextView digit6;
    private TextView promptView;
    /**
     * Prompt text from the layout, restored by resetInput after the second-entry or mismatch
     * prompt has replaced it.
     */
    private CharSequence firstPrompt;
    private TextView forgetPasswordView;

    /**
     * Used both for the delayed masking messages and for posting verifyRunnable, so
     * removeCallbacks on it cancels a pending check.
     */
    public DigitHandler digitHandler = new DigitHandler(this);
    /**
     * Masks slot n when a message with what = n arrives, and ignores values outside 1..6. The
     * WeakReference lets the activity be collected while delayed messages are still queued. A slot
     * is masked only if currentInput still holds at least n digits. Example: typing "12" queues
     * what = 2, but if the user deletes back to "1" within 150 ms, length 1 < 2 and slot 2 stays
     * blank.
     */
    public static class DigitHandler extends Handler {
        private final WeakReference<CreatePinPasswordActivityCopy> activityRef;

        public DigitHandler(CreatePinPasswordActivityCopy activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreatePinPasswordActivityCopy activity = activityRef.get();

            if (activity != null && activity.currentInput.length() >= msg.what) {
                switch (msg.what) {
                    case 1:
                        activity.digit1.setText(activity.maskChar);
                        break;
                    case 2:
                        activity.digit2.setText(activity.maskChar);
                        break;
                    case 3:
                        activity.digit3.setText(activity.maskChar);
                        break;
                    case 4:
                        activity.digit4.setText(activity.maskChar);
                        break;
                    case 5:
                        activity.digit5.setText(activity.maskChar);
                        break;
                    case 6:
                        activity.digit6.setText(activity.maskChar);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs 500 ms after the sixth digit. In lock mode a match finishes the activity, and a miss
     * clears the entry and shows a toast. If step equals 5 at the moment of a miss, it also opens
     * ForgotPasswordActivity with request 101 before step is raised. With step starting at 1 from
     * resetInput, that happens on the fifth wrong PIN, and later misses go past 5 until resetInput
     * sets step back to 1.
     */
    Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (lockMode) { //进入锁屏页面输入密码
                String password = LockPatternUtils.getInstance(CreatePinPasswordActivityCopy.this).getPinData();
                if (currentInput.equals(password)){ // 输入正确
                    finish();
                } else {
                    if (step == 5) { // 多次输错，忘记密码
                        Intent intent = new Intent(CreatePinPasswordActivityCopy.this, ForgotPasswordActivity.class);
                        startActivityForResult(intent, 101);
                    }

                    step++;
                    currentInput = "";
                    clearDigits();
                    String info = getResources().getString(R.string.pin_unlock_wrong);
                    ToastUtils.showToast(CreatePinPasswordActivityCopy.this, info);
                }

            } else { //创建密码
                // firstInput is copied before clearDigits, because clearing pinEditText fires the
                // TextWatcher, which empties currentInput.
                if (step == 1) { // 第一步输入
                    step++;
                    firstInput = currentInput;
                    currentInput = "";
                    clearDigits();
                    promptView.setText(R.string.pin_password_create_prompt2);
                } else { // 第二步输入
                    // On a match the PIN is stored, the gesture lock is turned off, the PIN lock
                    // is turned on, the keyboard is hidden and RESULT_OK is returned. A mismatch
                    // keeps step at 2, so the next six digits are compared with the same
                    // firstInput.
                    if (currentInput.equals(firstInput)) {
                        // save pin data
                        LockPatternUtils.getInstance(CreatePinPasswordActivityCopy.this).setPinData(currentInput);
                        LockPatternUtils.getInstance(CreatePinPasswordActivityCopy.this).setOpenGesture(false);
                        LockPatternUtils.getInstance(CreatePinPasswordActivityCopy.this).setOpenPin(true);

                        //先隐藏键盘
                        InputMethodManager imm = (InputMethodManager) BaseApplication.getAppContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(pinEditText.getWindowToken(), 0);
                        setResult(RESULT_OK);
                        finish(); // 输入一致

                    } else {
                        clearDigits();
                        promptView.setText(R.string.pin_password_create_prompt_wrong);
                    }
                }
            }
        }
    };


    /**
     * Clearing pinEditText fires afterTextChanged with empty text, which also sets currentInput to
     * "" and cancels any pending verifyRunnable because the length 0 is below 6.
     */
    private void clearDigits() {
        digit1.setText("");
        digit2.setText("");
        digit3.setText("");
        digit4.setText("");
        digit5.setText("");
        digit6.setText("");
        pinEditText.setText("");
    }

    /**
     * Restarts entry at the first stage: focuses pinEditText, forces the soft keyboard up (flag 2
     * is InputMethodManager.SHOW_FORCED), clears the slots, restores the prompt and sets step to
     * 1. Nothing happens when pinEditText is null or the window's soft input mode equals
     * SOFT_INPUT_STATE_VISIBLE.
     */
    private void resetInput() {
        if (null != pinEditText
                && getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            pinEditText.setFocusable(true);
            pinEditText.setFocusableInTouchMode(true);
            pinEditText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager) pinEditText.getContext().getApplicationContext()
                    .getSystemService(INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(pinEditText, 2);

            clearDigits();
            currentInput = "";
            step = 1;
            promptView.setText(firstPrompt);
        }
    }

    private void initViews() {
        // Tapping the root layout hides the keyboard, and tapping pin_password_layout brings it
        // back.
        findViewById(R.id.activity_create_pin_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        digit1 = (TextView) findViewById(R.id.pin_password_create_num1);
        digit2 = (TextView) findViewById(R.id.pin_password_create_num2);
        digit3 = (TextView) findViewById(R.id.pin_password_create_num3);
        digit4 = (TextView) findViewById(R.id.pin_password_create_num4);
        digit5 = (TextView) findViewById(R.id.pin_password_create_num5);
        digit6 = (TextView) findViewById(R.id.pin_password_create_num6);
        promptView = (TextView) findViewById(R.id.pin_password_create_prompt);
        firstPrompt = promptView.getText();

        forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        // Lock mode leaves step for resetInput to set.
        if (!lockMode) { // 未创建pin码时，不显示提示
            forgetPasswordView.setVisibility(View.GONE);
            step = 1;
        }

        pinEditText = (EditText) findViewById(R.id.pin_password_create_edit);

        // Same focus-and-show-keyboard steps as resetInput, without clearing the entry.
        findViewById(R.id.pin_password_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != pinEditText) {
                    if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                        pinEditText.setFocusable(true);
                        pinEditText.setFocusableInTouchMode(true);
                        pinEditText.requestFocus();
                        InputMethodManager inputManager = (InputMethodManager) pinEditText.getContext().getApplicationContext()
                                .getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(pinEditText, 2);
                    }
                }
            }
        });

        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                Logger.debug(logTag, "  text length = " + text.length());
                // Any text shorter than six digits cancels a pending check, so deleting a digit
                // within 500 ms of the sixth stops verification.
                if (text.length() < 6) digitHandler.removeCallbacks(verifyRunnable);
                // Each case compares the new length len with the previous length curLen. Longer
                // means a digit was added, so it is shown in slot len and its masking is queued.
                // Equal means nothing changed. Shorter means a deletion, so slot len + 1 is
                // blanked. Example: going from "123" to "12" gives len 2 and curLen 3, and clears
                // digit3.
                if (!TextUtils.isEmpty(text)) {
                    int len = text.length();
                    int curLen = currentInput.length();
                    switch (len) {
                        case 1:
                            if (curLen < len) {
                                currentInput = text;
                                digit1.setText(text);
                                digitHandler.sendEmptyMessageDelayed(1, 150);
                                break;
                            } else if(curLen == len) {
                                break;
                            } else {
                                currentInput = text;
                                digit2.setText("");
                                break;
                            }
                        case 2:
                            if (curLen < len) {
                                currentInput = text;
                                digit2.setText(""+text.charAt(1));
                                digitHandler.sendEmptyMessageDelayed(2, 150);
                                break;
                            } else if(curLen == len) {
                                break;
                            } else {
                                currentInput = text;
                                digit3.setText("");
                                break;
                            }
                        case 3:
                            if (curLen < len) {
                                currentInput = text;
                                digit3.setText(""+text.charAt(2));
                                digitHandler.sendEmptyMessageDelayed(3, 150);
                                break;
                            } else if(curLen == len) {
                                break;
                            } else {
                                currentInput = text;
                                digit4.setText("");
                                break;
                            }
                        case 4:
                            if (curLen < len) {
                                currentInput = text;
                                digit4.setText(""+text.charAt(3));
                                digitHandler.sendEmptyMessageDelayed(4, 150);
                                break;
                            } else if(curLen == len) {
                                break;
                            } else {
                                currentInput = text;
                                digit5.setText("");
                                break;
                            }
                        case 5:
                            if (curLen < len) {
                                currentInput = text;
                                digit5.setText(""+text.charAt(4));
                                digitHandler.sendEmptyMessageDelayed(5, 150);
                                break;
                            } else if(curLen == len) {
                                break;
                            } else {
                                currentInput = text;
                                digit6.setText("");
                                break;
                            }
                        // Slot 6 is filled and masked only if the digit is new, but verifyRunnable
                        // is scheduled even when curLen was already 6.
                        case 6:
                            if (curLen < len) {
                                currentInput = text;
                                digit6.setText(""+text.charAt(5));
                                digitHandler.sendEmptyMessageDelayed(6, 150);
                            }
                            // 此处没有break
                            digitHandler.postDelayed(verifyRunnable, 500);
                        default:
                            break;
                    }
                } else {
                    // Empty text, as after clearDigits or deleting the only digit, resets
                    // currentInput and blanks slot 1.
                    currentInput = text;
                    digit1.setText("");
                }
            }
        });

        // Goes straight to phone verification. A RESULT_OK from it under request 101 finishes this
        // screen.
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreatePinPasswordActivityCopy.this, ModifyAccountPhoneActivity.class);
                intent.putExtra("IsPhoneVerif", true);
                startActivityForResult(intent, 101);
            }
        });
    }

    /**
     * In lock mode the title bar and its back button are hidden, so leaving depends on the correct
     * PIN or the key handling in onKeyDown.
     */
    private void initTitleBar() {

        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        if (lockMode) {
            titleBar.setVisibility(View.GONE);
        }
        titleBar.hideRightLayout1();

        titleBar.showLeftLayout();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Uses the decor view's window token and does nothing if the decor view does not exist yet.
     */
    private void hideKeyboard() {
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) BaseApplication.getAppContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (101 == requestCode && RESULT_OK == resultCode) { // 用户忘记密码，通过修改手机方式解锁
            finish();
        } else if (101 == requestCode) {
            resetInput();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin_password_copy);
        // Read before initTitleBar and initViews, which both branch on lockMode.
        lockMode = getIntent().getBooleanExtra("is_lock_pin", false); // 判断是创建pin密码还是锁屏
        initTitleBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // A pending verifyRunnable is dropped so it cannot run on a destroyed activity, and the
        // success flag in LockPatternUtils is cleared.
        super.onDestroy();
        if (digitHandler != null && verifyRunnable != null) {
            digitHandler.removeCallbacks(verifyRunnable);
        }

        LockPatternUtils.getInstance(this).setSuccess(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press without repeat sends the task to the background in lock mode, so the lock
        // cannot be dismissed, and finishes in create mode. Every key returns false and super is
        // never called, so the framework's own back handling does not run.
        if ((keyCode == KeyEvent. KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (lockMode) {
                moveTaskToBack(true);
                return false;
            } else {
                finish();
                return false;
            }
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes to the foreground, so a half-typed PIN is discarded.
        resetInput();
    }
}
