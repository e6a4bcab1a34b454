/*
 * Checks a verification code for the user's phone number inside ModifyAccountPhoneActivity.
 * Tapping get-code sends the request through VerifyCodeHelper, sets codeRequested and starts a 60
 * second countdown on countdownHandler. The helper answers first through onMessageId with a
 * request id, and later through onVerifyResult after the title bar's right button submits the
 * typed code. Two text watchers keep phoneValid and codeValid current, and updateRightButton and
 * onGroupClick turn those flags into the enabled state of the submit and get-code buttons. The
 * IsPhoneVerif argument picks verify mode, which may show a phone field, turns off one lock
 * setting on success and moves to ModifyPasswordFragment; otherwise success moves to
 * ModifyPhoneFragment.
 */
package com.telnero.ecard.view.myself.password;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.verifycode.VerifyCodeHelper;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.view.myself.activity.ModifyAccountPhoneActivity;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.settings.activity.TelneroHtmlActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

public class PhoneVerifyFragment extends BaseFragment implements View.OnClickListener, VerifyCodeHelper.VerifyCallback {

    private static String TAG = "RegisterFragment1";

    /**
     * Login data loaded in initDispatcher; its mobile number is the one sent to checkVerifyCode.
     */
    private ItemEntity userInfo;
    private TextView phoneTextView = null;
    private ClearEditText verifyCodeInput = null;
    private Button getCodeButton;
    private ClearEditText phoneInput = null;
    /**
     * Starts true because the stored number is normally used. It is cleared when the phone input
     * field is shown empty, and otherwise changes only when that field is edited.
     */
    private boolean phoneValid = true;
    /**
     * True only while the code field holds exactly codeLength characters.
     */
    private boolean codeValid = false;
    /**
     * Length caps enforced by the text watchers: longer input is cut back to 6 for the code and 11
     * for the phone.
     */
    private int codeLength = 6;
    private int phoneMaxLength = 11;
    private int countdownSeconds = 60;//倒计时60秒
    private SimpleTitleBar titleBar = null;
    protected TextView tipView = null;
    /**
     * Last label shown on the get-code button during the countdown.
     */
    protected String countdownText;
    /**
     * Id delivered by onMessageId after a code request. It is passed to checkVerifyCode, and in
     * verify mode it must be non-null before submitting.
     */
    private String verifyCode;
    private boolean codeRequested;

    /**
     * Dialog created by showWaitDialog; it is dismissed on either verify result and in onStop.
     */
    private Dialog loadingDialog;
    private View  rootView10;
    //是否是手机验证
    private boolean  isPhoneVerify;
    /**
     * Drives the resend countdown using message what 1. Each message lowers countdownSeconds by
     * one and reschedules itself 1000 ms later until the count reaches 0. For example, starting at
     * 60, the first tick comes 1 s after the click and shows 59; the sixtieth tick shows 0, resets
     * the count to 60 and re-enables the button.
     */
    final Handler countdownHandler = new Handler(new Handler.Callback() {
        private String resendFormat = "";

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    countdownSeconds--;
                    if(isAdded()){
                        // The format string is read only while the fragment is attached; otherwise
                        // the last format read is reused.
                        resendFormat = activity.getResources().getString(R.string.resend_verif);

                    }
                    countdownText = String.format(resendFormat, countdownSeconds);

                    getCodeButton.setEnabled(false);
                    getCodeButton.setText(countdownText);
                    if(isAdded()){
                        getCodeButton.setTextColor(getResources().getColor(R.color.myself_numberpicker_updown_textcolor));
                    }

                    if (countdownSeconds > 0) {
                        Message msg2 = countdownHandler.obtainMessage(1);
                        countdownHandler.sendMessageDelayed(msg2, 1000);
                    } else {
                        // Reaching zero restores the start value for the next request and
                        // re-checks the submit button. Hint, label and colour need resources, so
                        // they are set only while the fragment is attached.
                        countdownHandler.removeMessages(1);
                        countdownSeconds = 60;
                        updateRightButton();
                        verifyCodeInput.setEnabled(true);
                        getCodeButton.setEnabled(true);
                        if(isAdded()) {
                            verifyCodeInput.setHint(getResources().getString(R.string.phone_verif));
                            getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                            getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler fall through to its own handleMessage, which adds
            // nothing here because no subclass is used.
            return false;
        }
    });


    /**
     * 显示组件
     */
    private void showWaitDialog(String content) {
        // The dialog is kept in loadingDialog so that onVerifyResult and onStop can dismiss it.
        loadingDialog = LoadingDialogs.showLoading(getContext(), content);
        loadingDialog.show();
    }

    private void updateRightButton(){

        // The submit button is usable only when both flags are true. Colour changes need
        // resources, so they are skipped while the fragment is detached.
        if (codeValid && phoneValid) {
            titleBar.setRight1Enable(true);
            if(isAdded()){
                titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
            }
        } else {
            titleBar.setRight1Enable(false);
            if(isAdded()){
                titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
            }
        }

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView10 = inflater.inflate(R.layout.ora_phone_verifi_fragment, container, false);

        titleBar = (SimpleTitleBar) rootView10.findViewById(R.id.title_bar);
        titleBar.setTitleText(activity.getResources().getString(R.string.modify_phone));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard, when the window has a decor view, before finishing the
                // host activity.
                View vc = PhoneVerifyFragment.this.activity.getWindow().peekDecorView();
                if (vc != null) {//隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) PhoneVerifyFragment.this.activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vc.getWindowToken(), 0);
                }
                PhoneVerifyFragment.this.activity.finish();
            }
        });

        titleBar.setRightText1(activity.getResources().getString(R.string.reg_next));

        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quick repeated taps are dropped through DimenUtil.isFastClick.
                if (DimenUtil.isFastClick(v)) {
                    return;
                }
                View vc =PhoneVerifyFragment.this.activity.getWindow().peekDecorView();
                // Submitting needs a code request sent from this fragment. In verify mode it also
                // needs a non-null id from onMessageId.
                if(!codeRequested) {
                    ToastUtils.showToast(PhoneVerifyFragment.this.activity, getResources().getString(R.string.verification_code_error));
                }else if(isPhoneVerify && verifyCode ==null)
                {
                    ToastUtils.showToast(PhoneVerifyFragment.this.activity, getResources().getString(R.string.verification_code_error));
                }else {
                    if (vc != null) {//隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) PhoneVerifyFragment.this.activity.getApplicationContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vc.getWindowToken(), 0);
                    }

                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        String strInfor = PhoneVerifyFragment.this.getResources().getString(R.string.register_check_verif_now);
                        showWaitDialog(strInfor);
                        // The number checked is the stored login mobile, sent together with the
                        // trimmed typed code and the request id; the outcome arrives in
                        // onVerifyResult.
                        String strPhone = userInfo.getMobile();
                        String strCode = verifyCodeInput.getText().toString().trim();
                        VerifyCodeHelper.checkVerifyCode(PhoneVerifyFragment.this, activity, strPhone, strCode, verifyCode);
                    } else {
                        ToastUtils.showToast(PhoneVerifyFragment.this.activity, getResources().getString(R.string.ora_on_network));
                    }

                }
            }
        });

        // initDispatcher must run before the two calls after it, because they use the get-code
        // button that initDispatcher looks up.
        initDispatcher();
        updateRightButton();
        onGroupClick();
        return rootView10;
    }

    @Override
    public void refresh() {
        // Clears every pending countdown message, so no queued tick updates views after the
        // activity finishes.
        this.countdownHandler.removeCallbacksAndMessages(null);
        this.activity.finish();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // initDispatcher reads isPhoneVerify, so this argument has to be applied before createView
        // builds the views.
        if(arguments != null){
            isPhoneVerify = arguments.getBoolean("IsPhoneVerif",false);
        }
    }

    @Override
    public void onVerifyResult(boolean isVerify) {
        Logger.debug(TAG,"isMatchVerifyOK  isVerify ="+isVerify);
        if (isVerify) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // Cancels pending ticks and restores the 60 second start value.
            countdownHandler.removeMessages(1);//取消倒计时
            countdownSeconds = 60;
            // In verify mode only the first enabled lock is switched off, checked in the order
            // PIN, gesture, card-bag gesture. Turning off the gesture also sets button status 1.
            if(isPhoneVerify) {
                if(LockPatternUtils.getInstance(getActivity()).isOpenPin()){
                    LockPatternUtils.getInstance(getContext()).setOpenPin(false);
                }else if(LockPatternUtils.getInstance(getActivity()).isOpenGesture()){
                    LockPatternUtils.getInstance(getContext()).setOpenGesture(false);
                    LockPatternUtils.getInstance(getContext()).setButtonStatus(1);
                }else if(LockPatternUtils.getInstance(getActivity()).isCardbagOpenGesture()){
                    LockPatternUtils.getInstance(getContext()).setCardbagOpenGesture(false);
                }
                ModifyPasswordFragment modifyPasswordFragment = new ModifyPasswordFragment();
                ((ModifyAccountPhoneActivity) activity).changeFragment(modifyPasswordFragment);
                // When UnlockGesturePasswordActivity started this flow with code 101, RESULT_OK on
                // the host activity is what makes that screen close itself.
                getActivity().setResult(Activity.RESULT_OK);
            }else{
                // Outside verify mode, success moves on to changing the phone number and leaves
                // every lock setting as it was.
                ModifyPhoneFragment modifyPhoneFragment = new ModifyPhoneFragment();
                ((ModifyAccountPhoneActivity) activity).changeFragment(modifyPhoneFragment);
            }


        } else {
            // A failed check only dismisses the dialog, so the typed code stays for another try.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onMessageId(String id) {
        // A null id cancels the countdown and re-enables the get-code button at once, so a new
        // request can be made. getActivity is checked first because resources are needed.
        verifyCode = id;
        if(verifyCode == null && getActivity() != null){
            countdownHandler.removeMessages(1);//取消倒计时
            countdownSeconds = 60;
            getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
            getCodeButton.setEnabled(true);
        }
    }


    public void initDispatcher() {

        // The get-code button starts disabled; onGroupClick enables it later based on phoneValid.
        getCodeButton = (Button) rootView10.findViewById(R.id.creGetVerifCode_input);
        getCodeButton.setOnClickListener(this);
        getCodeButton.setEnabled(false);//默认不可点击验证码
        getCodeButton.setText(getResources().getString(R.string.get_phone_verif));

        userInfo = LoginDataReader.loadLoginData(activity);
        phoneTextView = (TextView) rootView10.findViewById(R.id.et_user_phone);
        String strText = String.format(getResources().getString(R.string.setting_binding_phone_label),userInfo.getMobile());
        phoneTextView.setText(strText);


        phoneInput = (ClearEditText) rootView10.findViewById(R.id.input_user_phone);
        // In verify mode with no stored number, the user has to type a number, so phoneValid
        // starts false. In every other case the stored number is shown and used.
        if(isPhoneVerify) {
            if(TextUtils.isEmpty(userInfo.getMobile())){
                phoneInput.setVisibility(View.VISIBLE);
                phoneTextView.setVisibility(View.GONE);
                phoneValid = false;
            }else{
                phoneInput.setVisibility(View.GONE);
                phoneTextView.setVisibility(View.VISIBLE);
            }
            titleBar.setRightText1(R.string.finish);
            titleBar.setTitleText(R.string.phone_verif_title);
        }else{
            phoneInput.setVisibility(View.GONE);
            phoneTextView.setVisibility(View.VISIBLE);
            phoneValid = true;
        }

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //限制手机号必须是11位，否则置灰；
                String strCrePhone = phoneInput.getText().toString().trim();
                Logger.debug(TAG,"onTextChanged  strCrePhone ="+strCrePhone);
                // phoneValid is true only for exactly 11 trimmed characters. For example, 10
                // digits leave it false, which keeps the get-code button disabled.
                if (strCrePhone.length() == 11) {
                    Logger.debug(TAG,"onTextChanged  xxxxxxx ="+strCrePhone);
                    phoneValid = true;
                } else {
                    phoneValid = false;
                }

                // Text longer than phoneMaxLength is cut to 11 characters. setText fires this
                // watcher again, so the shortened text is validated and the buttons are updated on
                // that second pass.
                if (s.length() > phoneMaxLength) {
                    phoneInput.setText(s.toString().substring(0, phoneMaxLength));
                    phoneInput.setSelection(phoneMaxLength);
                    ToastUtils.showToast(getContext(), R.string.max_text_length_tip);
                } else {
                    updateRightButton();
                    // While a countdown message is pending, typing does not re-enable the get-code
                    // button.
                    if (!countdownHandler.hasMessages(1)) {
                        onGroupClick();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCodeInput = (ClearEditText) rootView10.findViewById(R.id.crePhoneVerif_input);

        verifyCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the field's untrimmed length with codeLength.
                codeValid = verifyCodeInput.length() == codeLength;
                // As with the phone field, cutting the text to 6 characters re-enters this
                // watcher, which then sets codeValid and updates the submit button.
                if (s.length() > codeLength) {
                    verifyCodeInput.setText(s.toString().substring(0, codeLength));
                    verifyCodeInput.setSelection(codeLength);
                    ToastUtils.showToast(getContext(), R.string.max_text_length_tip);
                } else {
                    updateRightButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Turns phoneValid into the get-code button's enabled state and colour; the phone watcher
     * skips this call while a countdown is pending.
     */
    public void onGroupClick() {
        //输入手机号 是否可以获取验证码
        if (phoneValid) {
            getCodeButton.setEnabled(true);//激活获取验证码
            getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
        } else {
            getCodeButton.setEnabled(false);
            getCodeButton.setTextColor(getResources().getColor(R.color.myself_numberpicker_updown_textcolor));
        }
    }

    /**
     * Returns true only when a ConnectivityManager exists and its active network is present and
     * available; every other case, a null manager included, returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
        } else {
            NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
            if (netWorkInfo != null && netWorkInfo.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (DimenUtil.isFastClick(v)) {
            return;
        }
        View vc = activity.getWindow().peekDecorView();

        switch (v.getId()) {
            case R.id.creGetVerifCode_input:

                // The stored number is used unless verify mode is on and no number is stored; only
                // then does the typed phone input replace it.
                String phone = userInfo.getMobile();
                if(TextUtils.isEmpty(phone)&&isPhoneVerify){
                    phone = phoneInput.getText().toString();
                }
                if (isNetworkAvailable()) {
                    // The first tick is delayed 1 s. The request goes out at once, alongside the
                    // countdown.
                    // Set only when the request goes out, so Next requires an actual request.
                    codeRequested = true;
                    Message message = countdownHandler.obtainMessage(1);

                    countdownHandler.sendMessageDelayed(message, 1000);
                    VerifyCodeHelper.requestVerifyCode(this, activity, phone, "account","86");
                } else {
                    // Without a network no countdown starts, codeRequested keeps its value and
                    // codeValid is cleared; the submit button reflects this the next time
                    // updateRightButton runs.
                    codeValid = false;
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
                break;
            // Opens the terms page in TelneroHtmlActivity after hiding the keyboard; without a
            // network it only shows a toast.
            case R.id.user_note_input:
                if (isNetworkAvailable()) {
                    if (vc != null) {//隐藏软键盘
                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(vc.getWindowToken(), 0);
                    }

                    //请求服务条款文件
                    Intent intent = new Intent(activity, TelneroHtmlActivity.class);
                    intent.putExtra("AboutHtmlType", "user_not");
                    intent.putExtra("Login", "Login");
                    startActivity(intent);
                } else {

                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when the fragment pauses and ends the "ST03" page in MobclickAgent
        // analytics.
        View vc = activity.getWindow().peekDecorView();
        if (vc != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vc.getWindowToken(), 0);
        }
        com.umeng.analytics.MobclickAgent.onPageEnd("ST03");
    }

    @Override
    public void onResume() {
        // Re-checks the submit button from the current flags on every resume, then starts the
        // "ST03" analytics page.
        updateRightButton();
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("ST03");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a loading dialog that is still open from a pending check when the fragment
        // stops.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        Logger.debug(TAG," onStop");
    }
}
