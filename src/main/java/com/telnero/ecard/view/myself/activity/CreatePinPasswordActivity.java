/*
 * Drives a six-digit PIN screen that either sets up a new PIN or, when started with the
 * is_lock_pin extra, checks a typed PIN against the one stored through LockPatternUtils. In create
 * mode the PIN is entered twice and then saved. A hidden EditText receives the keystrokes, and its
 * TextWatcher mirrors each character into one of six TextViews. PinDigitHandler replaces each
 * shown digit with a bullet 150 ms later. Reaching six characters posts clearRunnable after 500
 * ms, which does the compare-or-save step, and dropping below six cancels it. The watcher, the
 * runnable, restoreFirstEntry and the Back handling all share stage, confirmState, currentInput,
 * firstInput and pendingReset.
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

public class CreatePinPasswordActivity extends EventBusActivity {


private TextView digit1View, digit2View, digit3View, digit4View, digit5View, digit6View;
private TextView promptView;
private TextView forgetPasswordView;

private final String logTag = "CreatePinPassword";
/**
 * In create mode stage is 1 for the first entry and 2 for confirmation. In lock mode it rises by
 * one per wrong PIN. confirmState holds doneMarker while a confirmation entry is pending and 0
 * after restoreFirstEntry.
 */
private int stage, confirmState;
/**
 * Copy of the EditText text as the watcher last saw it. Comparing its length with the new text
 * tells typing from deleting, and PinDigitHandler checks it before masking.
 */
private String currentInput = "" ;
/**
 * The six-character first entry, kept while the user types it again to confirm.
 */
private String firstInput = "";
private String maskChar = "\u2022";//密码显示为点
private boolean isLockPin;
private EditText pinInput;
private SimpleTitleBar titleBar ;
private final int doneMarker =100;
/**
 * When true, the next time the text is six characters long no submit is scheduled and the flag is
 * cleared instead. restoreFirstEntry sets it so that refilling the field with the first entry does
 * not submit it again.
 */
private boolean pendingReset;
public PinDigitHandler handler = new PinDigitHandler(this);

/**
 * The setText("") goes back through afterTextChanged, whose empty branch resets currentInput to ""
 * and whose length check cancels any pending clearRunnable.
 */
private void clearDigits() {
        this.digit1View.setText("");
        this.digit2View.setText("");
        this.digit3View.setText("");
        this.digit4View.setText("");
        this.digit5View.setText("");
        this.digit6View.setText("");
        this.pinInput.setText("");
        }

private void resetAndShowInput() {
        // Acts only when the window's soft input mode differs from SOFT_INPUT_STATE_VISIBLE;
        // otherwise nothing is focused or cleared.
        if ((this.pinInput != null) && getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
        this.pinInput.setFocusable(true);
        this.pinInput.setFocusableInTouchMode(true);
        this.pinInput.requestFocus();
        final InputMethodManager inputMgr = (InputMethodManager) pinInput.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(pinInput,InputMethodManager.SHOW_FORCED);

        clearDigits();
        currentInput = "";
        // During confirmation stage stays at 2, so the next six digits are still compared with
        // firstInput. Otherwise it restarts at 1, which in lock mode also restarts the
        // wrong-attempt count.
        if (confirmState != doneMarker) stage = 1;

        }
        }

/**
 * 绑定控件
 */
private void bindViews() {

    // Tapping outside the PIN area hides the keyboard, and tapping pin_password_layout below
    // brings it back.
    findViewById(R.id.activity_create_pin_password).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard();
        }
    });

        digit1View = (TextView) this.findViewById(R.id.pin_password_create_num1);
        digit2View = (TextView) this.findViewById(R.id.pin_password_create_num2);
        digit3View = (TextView) this.findViewById(R.id.pin_password_create_num3);
        digit4View = (TextView) this.findViewById(R.id.pin_password_create_num4);
        digit5View = (TextView) this.findViewById(R.id.pin_password_create_num5);
        digit6View = (TextView) this.findViewById(R.id.pin_password_create_num6);

        promptView = (TextView) this.findViewById(R.id.pin_password_create_prompt);
        forgetPasswordView = (TextView) this.findViewById(R.id.forget_password);

    // Create mode hides the forgot-password link and starts at the first-entry stage. Lock mode
    // leaves stage to be set by resetAndShowInput in onResume.
    if (!isLockPin) {
        forgetPasswordView.setVisibility(View.GONE);
        stage = 1;
        }

        pinInput = (EditText) this.findViewById(R.id.pin_password_create_edit);
        findViewById(R.id.pin_password_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((pinInput != null) && getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
                    pinInput.setFocusable(true);
                    pinInput.setFocusableInTouchMode(true);
                    pinInput.requestFocus();
                    final InputMethodManager inputMgr = (InputMethodManager) pinInput.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.showSoftInput(pinInput, InputMethodManager.SHOW_FORCED);

                }
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {
@Override
public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

@Override
public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

@Override
public void afterTextChanged(Editable editable) {

    String text = editable.toString();
    Logger.debug(logTag,"  text length = "+text.length() );
    // Below six characters any scheduled submit is cancelled, so deleting a digit within the 500
    // ms window stops the compare-or-save step.
    if (text.length() < 6) handler.removeCallbacks(clearRunnable);

    if (!TextUtils.isEmpty(text)) {

        int count = text.length();
        int oldcount = currentInput.length();

        // Each case handles the new length. If the text grew, the newest character is shown in its
        // box and a mask message for that position is queued. If it shrank, the box just after the
        // new length is emptied: going from 3 to 2 characters lands in case 2 with oldcount 3 and
        // clears digit3View. Equal lengths change nothing.
        switch (count) {

            case 1:
                if (oldcount < count) {
                    currentInput = text;
                    digit1View.setText(text);
                    // After 150 ms PinDigitHandler swaps the visible digit for maskChar, so each
                    // digit is readable only briefly.
                    handler.sendEmptyMessageDelayed(1, 150);

                } else if (oldcount != count) {
                    currentInput = text;
                    digit2View.setText("");

                }
                break;

            case 2:
                if (oldcount < count) {

                    currentInput = text;
                    digit2View.setText(""+text.charAt(1));
                    handler.sendEmptyMessageDelayed(2, 150);

                } else if (oldcount != count) {

                    currentInput = text;
                    digit3View.setText("");
                }
                break;

            case 3:
                if (oldcount < count) {

                    currentInput = text;
                    digit3View.setText(""+text.charAt(2));
                    handler.sendEmptyMessageDelayed(3, 150);

                } else if (oldcount != count) {

                    currentInput = text;
                    digit4View.setText("");
                }
                break;

            case 4:
                if (oldcount < count) {

                    currentInput = text;
                    digit4View.setText(""+text.charAt(3));
                    handler.sendEmptyMessageDelayed(4, 150);

                } else if (oldcount != count) {

                    currentInput = text;
                    digit5View.setText("");
                }
                break;

            case 5:
                if (oldcount < count) {

                    currentInput = text;
                    digit5View.setText(""+text.charAt(4));
                    handler.sendEmptyMessageDelayed(5, 150);

                } else if (oldcount != count) {

                    currentInput = text;
                    digit6View.setText("");
                }
                break;

            case 6:
                if (oldcount < count) {

                    currentInput = text;
                    digit6View.setText(""+text.charAt(5));
                    handler.sendEmptyMessageDelayed(6, 150);

                }

                // Schedules the submit 500 ms later, unless pendingReset asks to skip it once. In
                // that case the flag is cleared and nothing is posted.
                if (!pendingReset){
                    handler.postDelayed(clearRunnable, 500L);
                } else {
                    pendingReset = (pendingReset ? false : true);
                }
                break;

        }

    } else {

        // Empty text, as after clearDigits or deleting the last character, resets the stored input
        // and the first box.
        currentInput = text;
        digit1View.setText("");

        }

        }
        });
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View view) {

        Intent intent =new Intent(CreatePinPasswordActivity.this, ModifyAccountPhoneActivity.class);
        intent.putExtra("IsPhoneVerif",true);

        // The result comes back to onActivityResult under request code 101.
        startActivityForResult(intent,101);
        }
        });

        }

/**
 * Holds the activity only weakly, so queued mask messages do not keep a destroyed activity in
 * memory. msg.what is the 1-based position of the box to mask.
 */
public static class PinDigitHandler extends Handler {

private final WeakReference<CreatePinPasswordActivity> activityRef;

public PinDigitHandler(final CreatePinPasswordActivity theActivity) {
        activityRef = new WeakReference<CreatePinPasswordActivity>(theActivity);
        }

@Override
public void handleMessage(final Message msg) {
        // obtain our activity reference
final CreatePinPasswordActivity ourActivity = this.activityRef.get();
        // A mask for position n is applied only if the current input still has at least n
        // characters. A delayed message for a digit deleted within 150 ms therefore leaves its box
        // empty.
        if (ourActivity != null && ourActivity.currentInput.length() >= msg.what) {

        // if we have our activity available, handle our message
        switch (msg.what) {
        case 1:
        ourActivity.digit1View.setText(ourActivity.maskChar);
        break;
        case 2:
        ourActivity.digit2View.setText(ourActivity.maskChar);
        break;
        case 3:
        ourActivity.digit3View.setText(ourActivity.maskChar);
        break;
        case 4:
        ourActivity.digit4View.setText(ourActivity.maskChar);
        break;
        case 5:
        ourActivity.digit5View.setText(ourActivity.maskChar);
        break;
        case 6:
        ourActivity.digit6View.setText(ourActivity.maskChar);
        break;

        default:
        // no operation...
        }

}
        }
}

private void initTitleBar() {

    titleBar =(SimpleTitleBar)findViewById(R.id.title_bar);

    // The title bar is hidden in lock mode. Otherwise its left button acts like the Back key does
    // in create mode.
    if (isLockPin) titleBar.setVisibility(View.GONE);

    titleBar.hideRightLayout2();
    titleBar.hideRightLayout1();


    titleBar.setLeftClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (confirmState == doneMarker) {
                restoreFirstEntry();
            } else {
                finish();
            }
        }
    });
}

/**
 * Leaves confirmation and puts the first entry back so it can be edited. The six queued messages
 * mask every box, because currentInput already has six characters. The setText that follows
 * reaches case 6 with equal old and new lengths, so no digits are redrawn, and pendingReset stops
 * it from scheduling a submit.
 */
private void restoreFirstEntry(){
    pendingReset = true;
    confirmState = 0;
    stage = 1;
    currentInput = firstInput;
    firstInput = "";
    handler.sendEmptyMessage(1);
    handler.sendEmptyMessage(2);
    handler.sendEmptyMessage(3);
    handler.sendEmptyMessage(4);
    handler.sendEmptyMessage(5);
    handler.sendEmptyMessage(6);
    pinInput.setText(currentInput);
    pinInput.setSelection(currentInput.length());
    pinInput.requestFocus();
    promptView.setText(R.string.pin_password_create_prompt);
}

private void hideKeyboard() {
    // If the decor view has not been created yet there is no window token, and nothing is hidden.
    View view = this.getWindow().peekDecorView();
    if (view != null) {
        InputMethodManager inputmanger = (InputMethodManager) BaseApplication.getAppContext().getSystemService(INPUT_METHOD_SERVICE);
        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}

/**
 * Runs 500 ms after the sixth character arrives, unless the text got shorter in the meantime.
 */
Runnable clearRunnable = new Runnable() {
    @Override
    public void run() {
        if (isLockPin){
            final String savedPassword = LockPatternUtils.getInstance(CreatePinPasswordActivity.this) .getPinData();
            // A match with the stored PIN closes the screen. A mismatch counts an attempt, clears
            // the boxes and shows a toast.
            if (currentInput.equals(savedPassword)) {
                finish();
            } else {

                // When a wrong entry arrives while stage is 5, ForgotPasswordActivity is opened
                // before the count moves on.
                if (stage == 5) {
                    Intent intent =new Intent(CreatePinPasswordActivity.this, ForgotPasswordActivity.class);
                    startActivityForResult(intent,101);
                }
                stage++;
                currentInput = "";
                clearDigits();
                String wrong = getResources().getString(R.string.pin_unlock_wrong);
                ToastUtils.showToast(CreatePinPasswordActivity.this,wrong);
            }
        } else {
            // Create mode, first entry: keep it in firstInput, switch to confirmation and ask for
            // the PIN again.
            if (stage == 1) {
                // first entry done, ask for confirmation
                confirmState = doneMarker;
                stage++;
                firstInput = currentInput;
                currentInput = "";
                clearDigits();
                promptView.setText(R.string.pin_password_create_prompt2);
            } else if (currentInput.equals(firstInput)) {
                // the PIN/password was confirmed, and has matched.
                // -> save it and finish the activity
                LockPatternUtils.getInstance(CreatePinPasswordActivity.this).setPinData(currentInput);
                // Turns the gesture lock off and the PIN lock on, then hides the keyboard and
                // returns RESULT_OK.
                LockPatternUtils.getInstance(CreatePinPasswordActivity.this).setOpenGesture(false);
                LockPatternUtils.getInstance(CreatePinPasswordActivity.this).setOpenPin(true);
                InputMethodManager inputmanger = (InputMethodManager) BaseApplication.getAppContext().getSystemService(INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(pinInput.getWindowToken(), 0);
                setResult(RESULT_OK);
                finish();
            } else {
                // the confirmation failed. reset all fields.
                clearDigits();
                // stage and firstInput stay as they are, so the next six digits are again compared
                // with the first entry.
                promptView.setText(R.string.pin_password_create_prompt_wrong);
            }

        }
    }
};


@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 101 is shared by the phone-verification and forgot-password screens.
        // Success closes this screen, and any other result restarts input.
        if (requestCode == 101 && RESULT_OK == resultCode) {
        finish();
        } else if (requestCode == 101) {

        resetAndShowInput();
        }
        }

@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin_password);

        // Must be read before initTitleBar and bindViews, because both branch on isLockPin.
        this.isLockPin = this.getIntent().getBooleanExtra("is_lock_pin",false);

        initTitleBar();

        bindViews();
        }

@Override
protected void onDestroy() {
        super.onDestroy();

        // Drops a submit that may still be queued, so it cannot run after destruction.
        if (this.handler != null && this.clearRunnable != null)
            this.handler.removeCallbacks(this.clearRunnable);

    // Clears the LockPatternUtils success flag whenever this screen is destroyed, whatever the
    // outcome.
    LockPatternUtils.getInstance(this).setSuccess(false);
        }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event of a press is handled. In lock mode the task goes to the
        // background instead of this screen closing. In create mode, Back during confirmation
        // returns to the first entry.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isLockPin) {
                moveTaskToBack(true);
            } else {
                if (confirmState == doneMarker) {
                    restoreFirstEntry();
                } else {
                    finish();
                }
            }
        }
        // Returns false for every key, and super.onKeyDown is never called.
        return false;
        }

@Override
protected void onResume() {
        super.onResume();

        // Each resume refocuses the field, shows the keyboard and discards any partly typed entry.
        resetAndShowInput();
        }
}
