/*
 * Drives a screen where the user types a phone number and an SMS code, then moves on either to the
 * next password-reset step or to registration. Tapping the code button starts a one-second
 * countdown on mHandler and asks the server whether the number has an account. A found account
 * gets a reset-password SMS; otherwise a general account SMS is requested. Either reply stores its
 * message id in mMessageId. The account check also sets mPhoneValid, which decides which endpoint
 * checks the typed code when Next is tapped. The country code comes from shared preferences on
 * resume or from a picker activity, and is sent without its plus sign.
 */
package com.telnero.ecard.view.login.register;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.view.login.activity.OraCountryCodeActivity;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener. The title bar, the country code text and icon, the code
 * button, the Next button and the background layout all go through onClick and are told apart by
 * view id.
 */
public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {

    private ClearEditText mPhoneInput = null;
    private ClearEditText mVerifyInput = null;
    private Button mGetVerifyButton;
    private Button mNextButton;
    protected TextView mTitleView = null;
    /**
     * Seconds left before the code button is enabled again. Each handler tick lowers it by one,
     * and every reset path sets it back to 60, so each new countdown starts from 60.
     */
    private int mCountdown = 60;

    private TextView mCountryCodeText;
    private ImageView mUserImage;

    /**
     * Trimmed phone number as last read from mPhoneInput. Each request method reads the field
     * again instead of relying on this value. The same value is passed to whichever fragment is
     * shown next.
     */
    private String mLoginUserName = "";
    /**
     * Trimmed code from mVerifyInput, read again when Next is tapped and sent with the message id.
     */
    private String mVerifyCode;
    /**
     * Id that comes back with a sent SMS, from either requestResetVerifyCode or
     * sendVerifyCodeBySms. Next refuses to go on while it is empty, and it is sent back together
     * with the typed code.
     */
    private String mMessageId;
    protected ImageView mTitleBar = null;
    private View mRootView;

    private LinearLayout mForgetPasswordLayout;

    protected ImageView mUserLine1;
    protected ImageView mPassLine1;
    protected ImageView mUserLine2;
    protected ImageView mPassLine;
    protected TextView mForgetTip;

    /**
     * Set to true only when the account check returns a non-empty clientid, and set back to false
     * at the start of every successful check reply. On Next, true routes to
     * checkForgetPasswordVerif and false routes to checkVerificationCodeBySms.
     */
    private boolean mPhoneValid = false;

    private static String TAG = ForgetPasswordFragment.class.getSimpleName();

    /**
     * 进度dialog
     */
    private Dialog progressDialog;
    /**
     * 网络请求对话框
     */
    private OraDialog.Builder requestTask;

    /**
     * Last formatted countdown label; rewritten on every tick.
     */
    protected String mResendText;
    /**
     * Country code including its leading plus, for example "+86". onResume fills it from
     * preferences and onActivityResult fills it from the picker. Every request strips it to "86"
     * before sending.
     */
    private String mCountryCode ;

    /**
     * Runs the resend countdown, where a message with what equal to 1 is one tick. The code button
     * posts the first tick 1000 ms ahead, and each tick schedules the next one while time remains.
     * The same handler also runs the delayed Runnables that open the keyboard and switch
     * fragments.
     */
    final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Ticks can still arrive after the fragment loses its activity. Returning here
            // schedules no further tick, so the chain ends.
            if (getActivity() == null) {
                return false;
            }

            switch (msg.what) {
                case 1:
                    mCountdown--;
                    String Resend = activity.getResources().getString(R.string.resend_verif);
                    // The resend string is a format that takes the remaining seconds. On the first
                    // tick mCountdown goes from 60 to 59, so the label shows 59.
                    mResendText = String.format(Resend, mCountdown);
                    mGetVerifyButton.setText(mResendText);
                    mGetVerifyButton.setBackgroundResource(R.drawable.verify_background2);
                    mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_40));


                    // Worked count: the labels run 59, 58 … 1. The tick that brings mCountdown to
                    // 0 takes the else branch, so about 60 seconds after the tap the button is
                    // enabled again with its original label.
                    if (mCountdown > 0) {
                        Message message = mHandler.obtainMessage(1);
                        mHandler.sendMessageDelayed(message, 1000);
                    } else {
                        // Drops any other queued tick before the counter goes back to 60 and the
                        // orange enabled style returns.
                        mHandler.removeMessages(1);
                        mCountdown = 60;
                        mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                        mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                        mGetVerifyButton.setEnabled(true);
                        // The original label is restored only while the fragment is still added;
                        // the style and enabled state above are set either way.
                        if (isAdded()) {
                            mGetVerifyButton.setText((getResources().getString(R.string.get_phone_verif)));
                        }
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * 显示进度框
     */
    private void showProgressDialog(String msg) {

        // The dialog is kept in progressDialog so the verification callbacks, the title bar
        // handler and onDestroy can dismiss it.
        progressDialog = LoadingDialogs.showLoading(activity, msg);
        progressDialog.show();
    }

    /**
     * 校验验证码是否正确的接口：
     */
    private void checkForgetPasswordVerif() {

        // Both fields are read again at call time, so the values sent are exactly what was on
        // screen when Next passed its checks.
        mLoginUserName = mPhoneInput.getText().toString().trim();
        mVerifyCode = mVerifyInput.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("mobile", mLoginUserName);
        // The plus is stripped, so "+86" is sent as "86".
        params.put("mcode",mCountryCode.replace("+",""));
        params.put("code", mVerifyCode);
        params.put("messageid", mMessageId);

        Logger.debug(TAG, "checkForgetPassWordVerif()" + "  mLoginuserName = " + mLoginUserName);
        Logger.debug(TAG, "checkForgetPassWordVerif()" + "  mVerify length = " + mVerifyCode.length());
        Logger.debug(TAG, "checkForgetPassWordVerif()" + "  mMessageid = " + mMessageId);

        // This map is the one handed to ApiEndpoints.requestResetPasswdSmsGet, with the keys
        // mobile, mcode, code and messageid.
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", mLoginUserName);
        map.put("mcode",mCountryCode.replace("+",""));
        map.put("code", mVerifyCode);
        map.put("messageid", mMessageId);
        // Checks the typed code against a reset-password SMS. This path is taken when mPhoneValid
        // is true. The callbacks below dismiss the progress dialog that Next showed.
        ApiEndpoints.requestResetPasswdSmsGet(activity, map, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "checkForgetPassWordVerif()" + "  responseString = " + responseString);
                if (getActivity() == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A failure that has only a text body gets the generic network toast.
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "checkForgetPassWordVerif()" + "  errorResponse = " + errorResponse);
                if (getActivity() == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                // The base handler is called only after the dialog has been dismissed and the
                // toast shown.
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    // Replies carry a head object whose status is a numeric string, and 0 means
                    // the code was accepted. A reply without head only dismisses the dialog and
                    // shows nothing.
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        String status = head.getString("status");
                        Logger.debug(TAG, "getVerifiResetPassword()" + "  status = " + status);
                        if (Integer.parseInt(status) == 0) {
                            Logger.debug(TAG, "getForgetPassWordVerif()" + "  xxxxxxxxxxxxxxx");
                            // Stops the countdown before leaving, so no tick changes this screen's
                            // button after the switch.
                            mHandler.removeMessages(1);
                            mCountdown = 60;
                            // The next step receives the phone number, the message id and the
                            // typed code through showFragment.
                            ForgetPasswordFragment2 mForgetPasswordFragment2 = new ForgetPasswordFragment2();
                            ((OraRegLoginActivity) activity).showFragment(mForgetPasswordFragment2, mLoginUserName, mMessageId, mVerifyCode);

                        } else {
                            // A non-zero status is expected to carry head.error.errorcode as a
                            // numeric string.
                            JSONObject error = head.getJSONObject("error");
                            String ErrorCode = error.getString("errorcode");
                            Logger.error(TAG, "resetPassword errorcode = (" + ErrorCode + ")");


                            // Error codes are compared as ints. 999010 shows the expired-code
                            // text, 999011 and 999003 show the wrong-code text, 999020 shows the
                            // no-account text and then switches to registration, and any other
                            // code shows the wrong-code text. An errorcode that is not a number
                            // throws and lands in the catch below.
                            if (999010 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_code_expired));
                            }else if(999011 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                            }else if(999003 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                            }else if(999020 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.no_acount));
                                // The switch to registration runs 200 ms later on mHandler, after
                                // the toast has been shown. The phone number is passed on with an
                                // empty second value.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RegisterPasswordFragment mRegisterPasswordFragment = new RegisterPasswordFragment();
                                        ((OraRegLoginActivity) activity).showFragment(mRegisterPasswordFragment, mLoginUserName, "");
                                    }
                                }, 200);
                            }else{
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                            }
                        }

                    }

                } catch (Exception e) {
                    // Any parsing problem, including a status or errorcode that is not a number,
                    // ends here with the wrong-code toast.
                    Logger.debug(TAG, "checkForgetPassWordVerif()" + "  e = " + e);
                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                }

            }
        });
    }

    /**
     * Asks for a reset-password SMS for a number the account check found. On success it stores
     * mMessageId and leaves the countdown running. Each failure path cancels the countdown and
     * restores the code button so the user can try again.
     */
    private void requestResetVerifyCode() {
        mLoginUserName = mPhoneInput.getText().toString().trim();

        Logger.debug(TAG, "getVerifiResetPassword()" + "  mLoginuserName = " + mLoginUserName);
        RequestParams params = new RequestParams();
        params.put("mobile", mLoginUserName);
        params.put("mcode",mCountryCode.replace("+",""));
        // Sends type basic, where sendVerifyCodeBySms sends module account instead. The local IP
        // address also goes with the request.
        params.put("type", "basic");
        params.put("ip", DeviceUtil.getLocalIpAddress());
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", mLoginUserName);
        map.put("mcode",mCountryCode.replace("+",""));
        map.put("type", "basic");
        map.put("ip", DeviceUtil.getLocalIpAddress());

        // The callbacks below share one reset routine: drop the pending tick, set the counter back
        // to 60, and restore the enabled orange button with its original label.
        ApiEndpoints.requestResetPasswdSms(activity, map, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "getVerifiResetPassword()" + "  responseString = " + responseString);
                if (getActivity() == null) {
                    return;
                }
                // A transport failure with a text body resets the button and shows the network
                // toast.
                mHandler.removeMessages(1);
                mCountdown = 60;
                mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                mGetVerifyButton.setEnabled(true);
                mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "getVerifiResetPassword()" + "  errorResponse = " + errorResponse);
                if (getActivity() == null) {
                    return;
                }
                // Same reset for a failure with a JSON body; the base handler runs last.
                mHandler.removeMessages(1);
                mCountdown = 60;
                mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                mGetVerifyButton.setEnabled(true);
                mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() == null) {
                    return;
                }
                try {
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        String status = head.getString("status");
                        Logger.debug(TAG, "getVerifiResetPassword()" + "  status = " + status);
                        Logger.debug(TAG, "getVerifiResetPassword()" + "  head = " + head.toString());
                        // The only case that toasts success is status 0 with a body that contains
                        // messageid. Status 0 without that id neither toasts nor resets, so the
                        // countdown just runs out.
                        if (Integer.parseInt(status) == 0) {
                            if (response.has("body")) {
                                JSONObject body = response.getJSONObject("body");
                                if (body.has("messageid")) {
                                    mMessageId = body.getString("messageid");
                                    ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_ok));
                                }
                            }

                        } else {
                            // Any non-zero status resets the button and shows the code-error
                            // toast, whatever the error code is.
                            JSONObject error = head.getJSONObject("error");
                            String ErrorCode = error.getString("errorcode");
                            Logger.debug(TAG, "isUserNameExist" + "  errorcode = (" + ErrorCode + ")");
                            mHandler.removeMessages(1);
                            mCountdown = 60;
                            mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                            mGetVerifyButton.setEnabled(true);
                            mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                            mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                            ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));
                        }

                    }

                } catch (Exception e) {
                    // Parse errors, including a status that is not a number, reset the button just
                    // like an error reply.
                    mHandler.removeMessages(1);
                    mCountdown = 60;
                    mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                    mGetVerifyButton.setEnabled(true);
                    mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                    mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                    Logger.debug(TAG, "getVerifiResetPassword()" + "  e = " + e);
                    ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));
                }


            }

        });
    }

    /**
     * Called from the code button once the countdown has started, and it decides which SMS is
     * sent. A reply with status 0 and a non-empty clientid leads to requestResetVerifyCode.
     * Replies without that fall through to sendVerifyCodeBySms.
     */
    private void checkPhoneNumberValid() {
        mLoginUserName = mPhoneInput.getText().toString().trim();
        Logger.debug(TAG, "checkPhoneNumberValid" + "  mLoginuserName =" + mLoginUserName);
        Logger.debug(TAG, "checkPhoneNumberValid" + "  mCountryCode =" + mCountryCode);

        RequestParams params = new RequestParams();
        params.put("mobile", mLoginUserName);
        // Only the phone number and the stripped country code are needed for the account check.
        params.put("mcode",mCountryCode.replace("+",""));

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("mobile", mLoginUserName);
        paramsMap.put("mcode",mCountryCode.replace("+",""));

        ApiEndpoints.requestCheckAccount(activity, paramsMap, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "checkPhoneNumberValid()" + "  responseString = " + responseString);
                if (getActivity() == null) {
                    return;
                }
                // A transport failure only shows a toast. No SMS request is made, and the
                // countdown that is already running keeps going.
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(TAG, "checkPhoneNumberValid()" + "  errorResponse = " + errorResponse);
                if (getActivity() == null) {
                    return;
                }
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
              
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(TAG, "checkPhoneNumberValid response = " + response.toString());
                // Cleared before parsing, so a true left over from an earlier number cannot send
                // this number down the reset-password check.
                mPhoneValid = false;
                try {
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        String status = head.getString("status");
                        Logger.debug(TAG, "checkPhoneNumberValid status = " + status);
                        if (Integer.parseInt(status) == 0) {

                            if (response.has("body")) {
                                JSONObject body = response.getJSONObject("body");
                                // getString throws when clientid is missing. That JSONException is
                                // caught below, and the flow still requests the general SMS.
                                String clientId = body.getString("clientid");
                                if (!TextUtils.isEmpty(clientId)) {
                                    mPhoneValid = true;
                                    requestResetVerifyCode();
                                    // Returning here skips the sendVerifyCodeBySms call at the
                                    // end, so the general SMS is not requested as well.
                                    return;
                                }
                            }
                        } else {
                            // A non-zero status means no account was confirmed. The error code is
                            // only logged, and control goes on to the general SMS.
                            mPhoneValid = false;
                            JSONObject error = head.getJSONObject("error");
                            String ErrorCode = error.getString("errorcode");
                            Logger.debug(TAG, "isUserNameExist" + "  errorcode = (" + ErrorCode + ")");
                        }

                    }

                } catch (JSONException e) {
                    // JSON errors are only printed, and control continues to sendVerifyCodeBySms.
                    e.printStackTrace();
                }
                // Reached on a non-zero status, a missing head or body, an empty clientid, or a
                // caught JSON error.
                sendVerifyCodeBySms();

            }

        }, true);

    }

    /**
     * 获取验证码接口：
     */
    private void sendVerifyCodeBySms() {
        // Asks for the general account SMS when the account check found no account. Success stores
        // mMessageId and returns early. Every other outcome resets the code button.
        mLoginUserName = mPhoneInput.getText().toString().trim();

        Logger.debug(TAG, "getVerifCodeBySMS()" + "  mLoginuserName = " + mLoginUserName);
        RequestParams params = new RequestParams();
        params.put("mobile", mLoginUserName);
        // Sends module account where the reset request sends type basic, along with the same
        // mobile, stripped mcode and local IP.
        params.put("module", "account");
        params.put("mcode",mCountryCode.replace("+",""));
        params.put("ip", DeviceUtil.getLocalIpAddress());
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", mLoginUserName);
        map.put("module", "account");
        map.put("mcode",mCountryCode.replace("+",""));
        map.put("ip", DeviceUtil.getLocalIpAddress());

        ApiEndpoints.requestSms(activity, map, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "getVerifCodeBySMS() responseString = " + responseString);
                if (getActivity() == null) {
                    return;
                }
                // 重新获取手机验证码
                mHandler.removeMessages(1);
                mCountdown = 60;
                mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                mGetVerifyButton.setEnabled(true);
                mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                // A text-body failure resets the button and shows the network toast.
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(TAG, "getVerifCodeBySMS() responseString = " + errorResponse);
                if (getActivity() == null) {
                    return;
                }
                // 重新获取手机验证码
                mHandler.removeMessages(1);
                mCountdown = 60;
                mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                mGetVerifyButton.setEnabled(true);
                mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                // A JSON-body failure is handled the same way as the text-body one.
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.debug(TAG, "getVerifCodeBySMS response = " + response.toString());
                if (getActivity() == null) {
                    return;
                }

                try {
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");

                        String status = head.getString("status");
                        // Status 0 counts as success only if body.messageid is present; otherwise
                        // control drops to the shared reset at the end.
                        if (Integer.parseInt(status) == 0) {
                            if (response.has("body")) {
                                JSONObject body = response.getJSONObject("body");
                                if (body.has("messageid")) {
                                    mMessageId = body.getString("messageid");
                                    Logger.debug(TAG, "getVerifCodeBySMS messageid = " + mMessageId);
                                    ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_ok));
                                    // This return is what keeps the countdown running. Every path
                                    // that leaves the try block resets the button.
                                    return;
                                }
                            }
                        } else {
                            JSONObject error = head.getJSONObject("error");
                            String ErrorCode = error.getString("errorcode");
                            Logger.debug(TAG, "getVerifCodeBySMS errorcode = (" + ErrorCode + ")");

                            // 999005 is only logged. Control then leaves the try block and reaches
                            // the shared reset with the generic code-error toast.
                            if (Integer.parseInt(ErrorCode) == 999005) { // 该手机已注册
                                Logger.debug(TAG, "getVerifCodeBySMS account is exist.");
                            } else {
                                // Any other error code resets the button and shows the
                                // check-number toast. The return below stops the generic toast
                                // from also appearing.
                                mHandler.removeMessages(1);
                                mCountdown = 60;
                                mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                                mGetVerifyButton.setEnabled(true);
                                mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                                mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                                ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    // Exceptions, including a status that is not a number, are printed and then
                    // handled by the shared reset below.
                    e.printStackTrace();
                }
                // Reached for 999005, for a status 0 reply without body or messageid, for a reply
                // without head, and after any exception.
                mHandler.removeMessages(1);
                mCountdown = 60;
                mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));
                mGetVerifyButton.setEnabled(true);
                mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));

            }

        });
    }


    /**
     * Checks the typed code against the general SMS. This path is taken when the account check did
     * not find an account. A passing code leads to the registration fragment, not to the reset
     * step.
     */
    private void checkVerificationCodeBySms() {
        mLoginUserName = mPhoneInput.getText().toString().trim();
        mVerifyCode = mVerifyInput.getText().toString().trim();

        RequestParams params = new RequestParams();
        params.put("mobile", mLoginUserName);
        params.put("mcode",mCountryCode.replace("+",""));
        params.put("code", mVerifyCode);
        params.put("messageid", mMessageId);
        Logger.debug(TAG, "checkVerificationCodeBySMS()" + "  mLoginuserName = " + mLoginUserName);
        Logger.debug(TAG, "checkVerificationCodeBySMS()" + "  mVerify length = " + mVerifyCode.length());
        Logger.debug(TAG, "checkVerificationCodeBySMS()" + "  mMessageid = " + mMessageId);
        Map<String, String> map = new HashMap<String, String>();
        map.put("mobile", mLoginUserName);
        map.put("mcode",mCountryCode.replace("+",""));
        map.put("code", mVerifyCode);
        map.put("messageid", mMessageId);

        // Sends the same four keys as the reset check, but through ApiEndpoints.requestSmsGet.
        ApiEndpoints.requestSmsGet(activity, map, new JsonHttpResponseHandler() {
            // An error reply with a JSON body dismisses the progress dialog and shows the network
            // toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(TAG, "checkVerificationCodeBySMS()" + "  errorResponse = " + errorResponse);
                if (getActivity() == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
              
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        String status = head.getString("status");
                        Logger.debug(TAG, "checkVerificationCodeBySMS()" + "  status = " + status);
                        // Status 0 means the code matched. The countdown is stopped and the
                        // no-account text is shown before the switch to registration.
                        if (Integer.parseInt(status) == 0) {
                            Logger.debug(TAG, "checkVerificationCodeBySMS()" + "  xxxxxxxxxxxxxxx");
                            mHandler.removeMessages(1);
                            mCountdown = 60;
                            ToastUtils.showToast(activity, getResources().getString(R.string.no_acount));
                            // The registration fragment is shown 200 ms later on mHandler, with
                            // the phone number and an empty second value.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RegisterPasswordFragment mRegisterPassword = new RegisterPasswordFragment();
                                    ((OraRegLoginActivity) activity).showFragment(mRegisterPassword, mLoginUserName, "");
                                }
                            }, 200);
                        } else {
                            JSONObject error = head.getJSONObject("error");
                            String ErrorCode = error.getString("errorcode");
                            Logger.error(TAG, "checkVerificationCodeBySMS errorcode = (" + ErrorCode + ")");

                            // Error codes map to the same texts as in checkForgetPasswordVerif,
                            // and 999020 also switches to registration.
                            if (999010 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_code_expired));
                            }else if(999011 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                            }else if(999003 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                            }else if(999020 == Integer.parseInt(ErrorCode)){
                                ToastUtils.showToast(activity, getResources().getString(R.string.no_acount));
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        RegisterPasswordFragment mRegisterPasswordFragment = new RegisterPasswordFragment();
                                        ((OraRegLoginActivity) activity).showFragment(mRegisterPasswordFragment, mLoginUserName, "");
                                    }
                                }, 200);
                            }else{
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                            }
                        }
                    }

                } catch (Exception e) {
                    // Parse failures, including a status or errorcode that is not a number, show
                    // the wrong-code toast.
                    Logger.debug(TAG, "checkVerificationCodeBySMS()" + "  e = " + e.getMessage());
                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                }

            }
        });

    }

    /**
     * Inflates the layout and wires only the title bar here. initDispatcher binds the remaining
     * views, which is why mRootView must be assigned first.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.ora_forget_password_fragment, container, false);
        mTitleBar = (ImageView) mRootView.findViewById(R.id.title_bar);
        mTitleBar.setOnClickListener(this);
        initDispatcher();
        // Records the analytics event for opening this screen; page timing is handled separately
        // in onResume and onPause.
        MobclickAgent.onEvent(activity, "LR07");
        return mRootView;
    }

    /**
     * Stops the countdown and goes back to the login page
     */
    @Override
    public void refresh() {
        // Cancels the countdown and sets the counter back to 60 before returning to the login
        // fragment with the phone number currently typed.
        mHandler.removeMessages(1);
        mCountdown = 60;
        LoginFragment mLoginFragment = new LoginFragment();
        ((OraRegLoginActivity) activity).showFragment(mLoginFragment, mPhoneInput.getText().toString().trim());


    }

    /**
     * 初始化View
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    /**
     * 定义控件操作
     */
    public void initDispatcher() {
        // Binds every view and listener. getArguments is read without a null check, so the
        // fragment must be created with a bundle. A "UserInfo" string array in it, when present,
        // supplies the phone number in element 0.
        Bundle mBundle;
        String[] userInfoArray;
        mBundle = getArguments();
        userInfoArray = mBundle.getStringArray("UserInfo");
        if (userInfoArray != null) {
            mLoginUserName  = userInfoArray[0];
        }
        Logger.info(TAG,"mLoginuserName = "+mLoginUserName);

        mForgetPasswordLayout = (LinearLayout) mRootView.findViewById(R.id.forget_password_layout);
        mForgetPasswordLayout.setOnClickListener(this);

        mUserLine1 = (ImageView) mRootView.findViewById(R.id.et_user_line1);
        mUserLine2 = (ImageView) mRootView.findViewById(R.id.et_user_line2);

        mPassLine1 = (ImageView) mRootView.findViewById(R.id.et_pass_line1);
        mPassLine = (ImageView) mRootView.findViewById(R.id.et_pass_line);

        mForgetTip = (TextView) mRootView.findViewById(R.id.forget_tip);

        mGetVerifyButton = (Button) mRootView.findViewById(R.id.creGetVerifCode_input);
        mNextButton = (Button) mRootView.findViewById(R.id.forget_next);

        mPhoneInput = (ClearEditText) mRootView.findViewById(R.id.et_user_phone);
        // Whenever the number stops being valid for the current country code, the watcher cancels
        // the countdown and restores the button, so a new code can be requested right away.
        mPhoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mLoginUserName = mPhoneInput.getText().toString().trim();
                Logger.debug(TAG, "onTextChanged" + "  strCrePhone =" + mLoginUserName);
                if (!StringUtils2.isValidPhoneNumber(mCountryCode,mLoginUserName)) {
                    mGetVerifyButton.setEnabled(true);
                                mHandler.removeMessages(1);
                                mCountdown = 60;
                                mGetVerifyButton.setText((getResources().getString(R.string.get_phone_verif)));
                    mGetVerifyButton.setBackgroundResource(R.drawable.verify_background);
                    mGetVerifyButton.setTextColor(getResources().getColor(R.color.public_orange));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Setting the prefilled number fires the watcher registered just above.
        mPhoneInput.setText(mLoginUserName);
        mPhoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Passes the focus change on to the field's own onFocusChange before animating the
                // underline.
                mPhoneInput.onFocusChange(mPhoneInput, hasFocus);
                if (hasFocus) {
                    mUserLine1.setVisibility(View.VISIBLE);
                    // The underline grows from scale 0 to full width along X over 500 ms at a
                    // linear rate, once, and hides again when focus leaves.
                    ObjectAnimator oa1 = ObjectAnimator.ofFloat(mUserLine1, "scaleX",
                            0, 1f);
                    oa1.setDuration(500);
                    oa1.setInterpolator(new LinearInterpolator());
                    oa1.setRepeatCount(0);
                    oa1.start();
                } else {
                    mUserLine1.setVisibility(View.INVISIBLE);
                }

            }
        });
        mPhoneInput.setFocusable(true);
        mPhoneInput.setFocusableInTouchMode(true);
        // Focus goes to the phone field first; the keyboard is opened 300 ms later by the post
        // below.
        mPhoneInput.requestFocus();

        /** 延迟300毫秒激活键盘 */
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The activity or field may be gone by the time the delayed post runs, so both are
                // checked before the keyboard is shown.
                if (null != activity && null != mPhoneInput) {
                    InputMethodManager mInputMethodManager = (InputMethodManager) activity
                            .getApplicationContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.showSoftInput(mPhoneInput, 0);
                }
            }
        }, 300);

        // The country code text and the icon next to it both open the country picker.
        mCountryCodeText = (TextView) mRootView.findViewById(R.id.creCountryCode_input);
        mCountryCodeText.setOnClickListener(this);

        mUserImage = (ImageView) mRootView.findViewById(R.id.et_user_image);
        mUserImage.setOnClickListener(this);

        mVerifyInput = (ClearEditText) mRootView.findViewById(R.id.crePhoneVerif_input);
        mVerifyInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Same underline animation as the phone field, applied to the code field's line.
        mVerifyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mVerifyInput.onFocusChange(mVerifyInput, hasFocus);
                if (hasFocus) {
                    mPassLine1.setVisibility(View.VISIBLE);
                    ObjectAnimator oa1 = ObjectAnimator.ofFloat(mPassLine1, "scaleX",
                            0, 1f);
                    oa1.setDuration(500);
                    oa1.setInterpolator(new LinearInterpolator());
                    oa1.setRepeatCount(0);
                    oa1.start();
                } else {
                    mPassLine1.setVisibility(View.INVISIBLE);
                }

            }
        });
        mNextButton.setOnClickListener(this);
        // Both buttons start out enabled. The code button gets its default label here, and the
        // countdown later overwrites that label.
        mNextButton.setEnabled(true);
        mGetVerifyButton.setOnClickListener(this);
        mGetVerifyButton.setEnabled(true);
        mGetVerifyButton.setText(getResources().getString(R.string.get_phone_verif));


    }

    /**
     * 响应页面点击事件
     */
    @Override
    public void onClick(View view) {
        // Returns early when DimenUtil.isFastClick reports the view, so a rapid second tap does
        // nothing.
        if (DimenUtil.isFastClick(view)) {
            return;
        }
        // peekDecorView returns null when the window has no decor view yet. Each branch below
        // hides the keyboard only when it is non-null.
        View peekDecorView = activity.getWindow().peekDecorView();
        switch (view.getId()) {
            case R.id.title_bar:
                if (null != peekDecorView) {
                    InputMethodManager mInputMethodManager = (InputMethodManager) activity
                            .getApplicationContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.hideSoftInputFromWindow(peekDecorView.getWindowToken(),
                            0);
                }

                // Leaving stops the countdown and dismisses any progress dialog, so neither acts
                // on this screen after the switch to the login fragment.
                if (mHandler.hasMessages(1)) {
                    mHandler.removeMessages(1);
                }

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LoginFragment mLoginFragment = new LoginFragment();
                ((OraRegLoginActivity) activity).showFragment(mLoginFragment, mPhoneInput.getText().toString().trim());
                MobclickAgent.onEvent(activity, "LR0701");
                break;

            case R.id.creCountryCode_input:
            case R.id.et_user_image:
                // The current code is passed to the picker as country_code. Request code 10 must
                // match the check in onActivityResult.
                Intent intent = new Intent(getActivity(), OraCountryCodeActivity.class);
                intent.putExtra("country_code", mCountryCode);
                startActivityForResult(intent, 10);
                break;

            case R.id.creGetVerifCode_input:
                mLoginUserName = mPhoneInput.getText().toString().trim();
                // The checks run in order: empty number, then a number invalid for mCountryCode,
                // then network availability. Each failed check shows a toast and leaves the button
                // enabled.
                if (TextUtils.isEmpty(mLoginUserName)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.phone_input_hint));
                    mGetVerifyButton.setEnabled(true);
                } else if (!StringUtils2.isValidPhoneNumber(mCountryCode, mLoginUserName)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                    mGetVerifyButton.setEnabled(true);
                } else if (NetworkUtils.isNetworkAvailable(activity)) {

                    // The first tick is posted before the account check starts, so the button
                    // counts down while the requests run. The request methods cancel it again on
                    // failure.
                    Message message = mHandler.obtainMessage(1);
                    mHandler.sendMessageDelayed(message, 1000);
                    mGetVerifyButton.setEnabled(false);
                    // Disables the button, then starts the chain: account check, then one of the
                    // two SMS requests.
                    checkPhoneNumberValid();
                } else {
                    mGetVerifyButton.setEnabled(true);
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
                MobclickAgent.onEvent(activity, "LR0705");
                break;

            case R.id.forget_next:
                mLoginUserName = mPhoneInput.getText().toString().trim();
                mVerifyCode = mVerifyInput.getText().toString().trim();

                if (null != peekDecorView) {
                    InputMethodManager mInputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.hideSoftInputFromWindow(peekDecorView.getWindowToken(),
                            0);
                }

                // Checked in order: phone number, validity, code, message id, network. Example: a
                // valid number and a typed code with no SMS requested yet leaves mMessageId null,
                // so the wrong-code toast appears and no request is sent.
                if (TextUtils.isEmpty(mLoginUserName)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.phone_input_hint));
                } else if (!StringUtils2.isValidPhoneNumber(mCountryCode, mLoginUserName)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                } else if (TextUtils.isEmpty(mVerifyCode)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.phone_verif));
                }else if (TextUtils.isEmpty(mMessageId)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                } else if (NetworkUtils.isNetworkAvailable(activity)) {
                    // The dialog is shown before either check starts; the check's callbacks
                    // dismiss it.
                    showProgressDialog(getResources().getString(R.string.register_check_verif_now));
                    // mPhoneValid from the last account check picks the endpoint that matches the
                    // SMS that was actually sent.
                    if (mPhoneValid){
                        checkForgetPasswordVerif();
                    }else {
                        checkVerificationCodeBySms();
                    }

                } else {
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
                MobclickAgent.onEvent(activity, "LR0706");
                break;
            // Tapping the background only hides the keyboard.
            case R.id.forget_password_layout:
                if (null != peekDecorView) {
                    InputMethodManager mInputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    mInputMethodManager.hideSoftInputFromWindow(peekDecorView.getWindowToken(),
                            0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued countdown tick and dismisses open dialogs when the fragment is
        // destroyed.
        if (mHandler.hasMessages(1)) {
            mHandler.removeMessages(1);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (null != requestTask) {
            requestTask.dismiss();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // data is null when the picker closes without a result, and in that case the current code
        // is kept.
        if (requestCode == 10 && data != null) {
            // The picker returns the code under the countrycode key and it is shown as is, plus
            // sign included.
            mCountryCode = data.getExtras().getString("countrycode");
            mCountryCodeText.setText(mCountryCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends page timing for the screen and hides the keyboard whenever the fragment pauses.
        MobclickAgent.onPageEnd("LR07");
        View peekDecorView = activity.getWindow().peekDecorView();
        if (null != peekDecorView) {
            InputMethodManager mInputMethodManager = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mInputMethodManager.hideSoftInputFromWindow(peekDecorView.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LR07");
        if (null != activity) {
            // Reads countrycode from the language_code preferences, falling back to "+86". Every
            // resume replaces mCountryCode with the stored value and updates the label.
            SharedPreferences prefs = activity.getSharedPreferences("language_code", 0);
            mCountryCode = prefs.getString("countrycode", "+86");
            mCountryCodeText.setText(mCountryCode);
        }
    }
}
