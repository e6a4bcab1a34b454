/*
 * Checks that the signed-in user can receive a verification code on the phone number saved in
 * their login data before the password flow goes on. onResume loads the mobile number and country
 * code. Tapping the resend button starts a once-per-second countdown on the Handler and calls
 * initDispatcher to request a code; a good reply stores the message id. Once six characters are
 * typed, the title bar's right button is enabled and onGroupClick sends the code, number and
 * message id for checking. A passing check opens ModifyPasswordFragment with the message id and
 * code. The back button and refresh return to ModifyPasswordFragment2, and every exit or failure
 * path sets countdownSeconds back to 60 and drops queued countdown messages.
 */
package com.telnero.ecard.view.myself.password;

import android.app.Dialog;
import android.content.Context;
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.view.myself.activity.ModifyPasswordActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.Header;
import org.json.JSONObject;

public class PhoneVerifyFragment2 extends BaseFragment implements View.OnClickListener {
    private static String TAG = "MyselfPhoneVerifi";
    private String loginUserName;
    private String countryCode;
    private TextView phoneTextView = null;
    private ClearEditText codeEditText = null;
    /**
     * Only read by updateResendButton and never reassigned in this class, so setup always ends
     * with the resend button enabled.
     */
    private boolean resendEnabled = true;
    /**
     * Set by the text watcher when the typed code is exactly maxCodeLength long; updateRightButton
     * reads it to gate the Next action.
     */
    private boolean codeComplete = false;
    private int maxCodeLength = 6;
    /**
     * Seconds left before a code may be requested again; the Handler counts it down, and every
     * reset path restores it to 60.
     */
    private int countdownSeconds = 60;
    protected String resendText;
    private Button resendButton;
    /**
     * Server id of the last code sent, filled in by initDispatcher's success handler and sent back
     * with the code in onGroupClick.
     */
    private String messageId;
    private SimpleTitleBar titleBar = null;
    protected TextView tipTextView = null;

    private View rootView13;
    private Dialog progressDialog;

    /**
     * Drives the resend countdown: each what-1 message takes one second off, shows the remaining
     * time on the button and queues the next message a second later. For example, 60 becomes 59
     * one second after the tap, and the chain stops when the count reaches 0.
     */
    final Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    countdownSeconds = countdownSeconds - 1;
                    String strResendId = activity.getResources().getString(R.string.resend_verif);
                    resendText = String.format(strResendId, countdownSeconds);
                    resendButton.setText(resendText);
                    resendButton.setTextColor(getResources().getColor(R.color.myself_numberpicker_updown_textcolor));
                    // Re-queues only while time remains, so the chain ends by itself; reaching 0
                    // restores the button's label and colour and sets the counter back to 60.
                    if (countdownSeconds > 0) {
                        Message msg2 = countdownHandler.obtainMessage(1);
                        countdownHandler.sendMessageDelayed(msg2, 1000);
                    } else {
                        countdownHandler.removeMessages(1);
                        countdownSeconds = 60;
                        updateRightButton();
                        resendButton.setEnabled(true);
                        // The label and colour are reset only while the fragment is attached, so a
                        // countdown that ends after detach does not touch resources.
                        if (isAdded()) {
                            resendButton.setText(getResources().getString(R.string.get_phone_verif));
                            resendButton.setTextColor(getResources().getColor(R.color.public_orange));
                        }
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run, but this Handler is not
            // subclassed, so nothing else happens.
            return false;
        }
    });

    /**
     * Keeps the dialog in a field so the verify callbacks and onStop can dismiss it.
     */
    private void showProgressDialog(String msgText) {
        progressDialog = LoadingDialogs.showLoading(getContext(), msgText);
        progressDialog.show();
    }

    /**
     * Must run after titleBar is assigned, because it ends by calling updateRightButton, which
     * uses the title bar.
     */
    private void setupInputViews() {

        resendButton = (Button) rootView13.findViewById(R.id.creGetVerifCode_input);
        resendButton.setOnClickListener(this);
        // Disabled here and then re-enabled at once by updateResendButton below, because
        // resendEnabled stays true.
        resendButton.setEnabled(false);
        resendButton.setText(getResources().getString(R.string.get_phone_verif));

        phoneTextView = (TextView) rootView13.findViewById(R.id.et_user_phone);

        codeEditText = (ClearEditText) rootView13.findViewById(R.id.crePhoneVerif_input);
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the field's current length, so an over-long paste first gives false; the
                // truncating setText below fires this watcher again with exactly six characters.
                codeComplete = codeEditText.length() == maxCodeLength;
                // Example: pasting seven characters leaves the first six with the cursor at the
                // end, and the re-entrant call sets codeComplete to true and enables Next.
                if (s.length() > maxCodeLength) {
                    codeEditText.setText(s.toString().substring(0, maxCodeLength));
                    codeEditText.setSelection(maxCodeLength);
                    ToastUtils.showToast(getContext(), R.string.max_text_length_tip);
                } else {
                    updateRightButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        updateRightButton();
        updateResendButton();
    }

    /**
     * Enables the Next action only for a full-length code and greys it otherwise; it is called
     * after edits and when the countdown ends.
     */
    private void updateRightButton() {

        if (codeComplete) {
            titleBar.setRight1Enable(true);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
        } else {
            titleBar.setRight1Enable(false);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // createView builds the title bar first, because setupInputViews updates its right button.
        rootView13 = inflater.inflate(R.layout.ora_phone_verifi_fragment, container, false);
        titleBar = (SimpleTitleBar) rootView13.findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.setting_modify_phone_account);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing queued countdown messages before swapping fragments stops the Handler
                // from updating this fragment's button after it has been replaced.
                countdownHandler.removeMessages(1);
                countdownSeconds = 60;
                ModifyPasswordFragment2 createFragment = new ModifyPasswordFragment2();
                ((ModifyPasswordActivity) activity).changeFragment(createFragment);
            }

        });

        titleBar.setRightText1(activity.getResources().getString(R.string.reg_next));
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps flagged by DimenUtil.isFastClick are ignored, so one press sends one check.
                // The keyboard is hidden before the request.
                if (!DimenUtil.isFastClick(view)) {
                    View focusedView = activity.getWindow().peekDecorView();
                    if (focusedView != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                    // The loading dialog opens before the request; the callbacks in onGroupClick
                    // dismiss it on failure, and onStop dismisses it after a passing check moves
                    // away.
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        String strLoadingText = getResources().getString(R.string.register_check_verif_now);
                        showProgressDialog(strLoadingText);
                        onGroupClick();
                    } else {
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                }
            }
        });

        setupInputViews();

        return rootView13;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    /**
     * Same exit as the back button: stop the countdown, reset it, and return to
     * ModifyPasswordFragment2.
     */
    @Override
    public void refresh() {
        countdownHandler.removeMessages(1);
        countdownSeconds = 60;
        ModifyPasswordFragment2 createFragment = new ModifyPasswordFragment2();
        ((ModifyPasswordActivity) activity).changeFragment(createFragment);
    }
    /**
     * Returns false for a null context or when no active network is reported, otherwise whether
     * the active network is available.
     */
    public boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * Asks the server to send a code to the stored number; loginUserName and countryCode must
     * already be set by onResume. The countdown is already running when this is called.
     */
    public void initDispatcher() {
        final RequestParams params = new RequestParams();
        params.put("mobile", loginUserName);
        params.put("mcode", countryCode);

        Logger.debug(TAG, "getVerifiResetPassword()  mLoginuserName = " + loginUserName);

        params.put("module", "basic");
        params.put("", getLocalIp());
        // Every failure path (transport error, non-zero status, or a parse exception) stops the
        // countdown, restores the button so the user can ask again, and shows an error toast.
        ApiClient.getVerifyCode(activity, null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "getVerifiResetPassword()  responseString = " + responseString);
                // The reply can arrive after the fragment has left its activity; returning early
                // avoids touching views or resources then.
                if (getActivity() == null) {
                    return;
                }
                countdownHandler.removeMessages(1);
                countdownSeconds = 60;
                resendButton.setText(getResources().getString(R.string.get_phone_verif));
                resendButton.setEnabled(true);
                ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "getVerifiResetPassword()  statusCode = " + statusCode);
                Logger.debug(TAG, "getVerifiResetPassword()  errorResponse = " + errorResponse);
                if (getActivity() == null) {
                    return;
                }
                countdownHandler.removeMessages(1);
                countdownSeconds = 60;
                resendButton.setText(getResources().getString(R.string.get_phone_verif));
                resendButton.setEnabled(true);
                ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() == null) {
                    return;
                }
                try {
                    // A reply without a head changes nothing, so the countdown keeps running; a
                    // status of "0" counts as success, and the message id is kept only when the
                    // body carries one.
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        String status = head.getString("status");
                        Logger.debug(TAG, "getVerifiResetPassword()  status = " + status);
                        Logger.debug(TAG, "getVerifiResetPassword()  head = " + head.toString());
                        if (Integer.parseInt(status) == 0) {
                            if (response.has("body")) {
                                JSONObject body = response.getJSONObject("body");
                                if (body.has("messageid")) {
                                    messageId = body.getString("messageid");
                                    ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_ok));
                                }
                            }
                        } else {
                            countdownHandler.removeMessages(1);
                            countdownSeconds = 60;
                            resendButton.setText(getResources().getString(R.string.get_phone_verif));
                            resendButton.setEnabled(true);
                            ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));
                        }
                    }
                } catch (Exception e) {
                    // Reached when head or status is missing or status is not an integer; it is
                    // treated the same as a refused request.
                    countdownHandler.removeMessages(1);
                    countdownSeconds = 60;
                    resendButton.setText(getResources().getString(R.string.get_phone_verif));
                    resendButton.setEnabled(true);
                    Logger.debug(TAG, "getVerifiResetPassword()  e = " + e);
                    ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));
                }
            }
        });

    }

    /**
     * Sends the typed code with the message id from the last successful send; if no send
     * succeeded, messageId still holds its earlier value.
     */
    public void onGroupClick() {

        final String mVerify = codeEditText.getText().toString().trim();
        final RequestParams params = new RequestParams();
        params.put("mobile", loginUserName);
        params.put("mcode", countryCode);
        params.put("code", mVerify);
        params.put("messageid", messageId);


        Logger.debug(TAG, "checkForgetPassWordVerif()  mLoginuserName = " + loginUserName);
        Logger.debug(TAG, "checkForgetPassWordVerif()  mVerify = ***");
        Logger.debug(TAG, "checkForgetPassWordVerif()  mMessageid = " + messageId);
        // The request includes the access token from TokenServiceManager, unlike the send request
        // above.
        ApiClient.checkVerifyCode(activity, TokenServiceManager.getAccessToken(), null, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The dialog is dismissed before the attachment check, so it also closes when the
                // fragment has already left its activity.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getActivity() == null) {
                    return;
                }
                ToastUtils.showToast(activity, getResources().getString(R.string.username_verif_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Logger.debug(TAG, "checkForgetPassWordVerif()  statusCode = " + statusCode);
                Logger.debug(TAG, "checkForgetPassWordVerif()  errorResponse = " + errorResponse);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (getActivity() == null) {
                    return;
                }

                ToastUtils.showToast(activity, getResources().getString(R.string.username_verif_error));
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
                        Logger.debug(TAG, "getVerifiResetPassword()  status = " + status);
                        // On success the countdown is stopped and the activity shows
                        // ModifyPasswordFragment with the message id and code; the loading dialog
                        // stays up until onStop.
                        if (Integer.parseInt(status) == 0) {
                            Logger.debug(TAG, "");
                            countdownHandler.removeMessages(1);
                            countdownSeconds = 60;
                            ModifyPasswordFragment modfyPasFragment = new ModifyPasswordFragment();
                            ((ModifyPasswordActivity) activity).showFragmentWithArgs(modfyPasFragment, messageId, mVerify);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // On a non-zero status the error code is read from head.error; if it
                            // is missing or not numeric, the catch below shows the general error
                            // toast.
                            String strErrorCode = head.getJSONObject("error").getString("errorcode");
                            Logger.error(TAG, "resetPassword errorcode = (" + strErrorCode + ")");
                            // The error code only chooses the toast: one value gives the expired
                            // message, two others give the wrong-code message, and anything else
                            // gives the general message.
                            if (999010 == Integer.parseInt(strErrorCode)) {    //验证码过期
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_code_expired));
                            } else if (999011 == Integer.parseInt(strErrorCode)
                                    || 999003 == Integer.parseInt(strErrorCode)) {    //验证码错误
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_code_error));
                            } else {
                                ToastUtils.showToast(activity, getResources().getString(R.string.username_verif_error));
                            }
                        }

                    } else {
                        // A reply with no head is treated as a failed check.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showToast(activity, getResources().getString(R.string.username_verif_error));
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "checkForgetPassWordVerif()  e = " + e);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(activity, getResources().getString(R.string.username_verif_error));
                }
            }
        });

    }


    /**
     * Walks the interfaces in the order the platform lists them and returns the first IPv4 address
     * that is not loopback; it returns an empty string when there is none or when the lookup
     * throws.
     */
    public String getLocalIp() {

        String strIP = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIPAddr = intf.getInetAddresses(); enumIPAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIPAddr.nextElement();
                    // IPv6 addresses are skipped even when they are the only non-loopback ones, so
                    // such a device yields an empty string.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        strIP = inetAddress.getHostAddress();
                        Logger.debug(TAG, "getPhoneIp()  strIP = " + strIP);
                        return strIP;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.debug(TAG, "getPhoneIp()  strIP = " + strIP);
        return strIP;
    }

    /**
     * Sets the resend button's enabled state and colour from resendEnabled.
     */
    public void updateResendButton() {
        if (resendEnabled) {
            resendButton.setEnabled(true);
            resendButton.setTextColor(getResources().getColor(R.color.public_orange));
        } else {
            resendButton.setEnabled(false);
            resendButton.setTextColor(getResources().getColor(R.color.login_button_no_enable_color));
        }

    }

    /**
     * Handles only the resend button. It disables the button, starts the countdown one second
     * later and requests a code; when offline it re-enables the button and clears codeComplete
     * instead.
     */
    @Override
    public void onClick(View view) {
        if (!DimenUtil.isFastClick(view)) {
            activity.getWindow().peekDecorView();
            Logger.debug(TAG, " onClick ");
            switch (view.getId()) {
                case R.id.creGetVerifCode_input:
                    codeEditText.requestFocus();
                    resendButton.setEnabled(false);
                    if (isNetworkAvailable(activity)) {
                        // The first tick comes one second after the tap, so the button first shows
                        // 59.
                        Message msg = countdownHandler.obtainMessage(1);
                        countdownHandler.sendMessageDelayed(msg, 1000);
                        resendButton.setEnabled(false);
                        initDispatcher();
                    } else {
                        // No countdown is queued offline, so the button can be tapped again at
                        // once.
                        resendButton.setEnabled(true);
                        resendButton.setTextColor(getResources().getColor(R.color.login_button_enable_color1));
                        codeComplete = false;
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment pauses, using the window's decor view when it
        // exists.
        View focusedView = activity.getWindow().peekDecorView();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        com.umeng.analytics.MobclickAgent.onPageEnd("");
    }

    @Override
    public void onResume() {
        // Loaded on every resume, so the number and country code used by both requests follow the
        // saved login data; an empty country code falls back to 86.
        ItemEntity dbCardOnline = LoginDataReader.loadLoginData(activity);
        countryCode = dbCardOnline.getMobileCode();
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = "86";
        }
        loginUserName = dbCardOnline.getMobile();
        String mLabalText = String.format(getResources().getString(R.string.setting_binding_phone_label), loginUserName);
        phoneTextView.setText(mLabalText);

        // phoneTextView must already exist, so this relies on createView having run first.
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("");
    }


    @Override
    public void onStop() {
        super.onStop();
        // Dismisses a loading dialog left open by a passing check or a pending request when the
        // fragment stops.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Logger.debug(TAG, " onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending countdown message, so none reaches the views after the fragment is
        // destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
    }
}
