/*
 * Binds a phone number to the bindId passed in the fragment arguments. The user enters a number
 * and taps the code button. That starts a 60-second countdown on the button and runs
 * checkPhoneNumberValid, whose accepted result leads to getWechatVerifyCode, which stores the
 * returned messageId. The next button needs that messageId and calls checkWechatVerifyCode. An
 * isreg of 0 moves to password registration, while an isreg of 1 goes through getUserMessage into
 * saveLoginData. saveLoginData writes the login row, starts CoreService and opens the next screen.
 * The countdown state, the button styling and the token fields are shared fields that every
 * network callback reads or resets.
 */
package com.telnero.ecard.view.login.register;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.login.activity.OraCountryCodeActivity;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.activity.TelneroHtmlActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BindFragment extends BaseFragment implements View.OnClickListener {
    private static String TAG = BindFragment.class.getSimpleName();
    private View rootView;
    protected TextView registerHint;
    protected ImageView nameLine;
    protected ImageView userLine2;
    protected ImageView passLine1;
    protected ImageView passLine;
    private String countryCode;
    private String bindId;
    /**
     * Seconds shown on the resend button. Each tick of the handler decrements it. Every failure
     * path sets it back to 60, so the next tap starts a full countdown.
     */
    private int countdown = 60;
    protected String resendText;
    /**
     * Set only by a successful getWechatVerifyCode response. The next button refuses to continue
     * while it is empty, and checkWechatVerifyCode sends it back with the typed code.
     */
    private String messageId;
    private String verifyCode;
    private String registerPhone;
    /**
     * Token fields filled from the isreg == 1 branch of checkWechatVerifyCode, each only when its
     * key is present, otherwise keeping its initial value. getUserMessage and saveLoginData then
     * use them.
     */
    private String accessToken = "";
    private int expiration;
    private String clientId = "";
    private String password = "";
    private ItemEntity loginUser;
    /**
     * Seconds value from created_time. It stays 0 when the response lacks the key, and
     * saveLoginData multiplies it by 1000 before formatting.
     */
    private long createdTime;
    private Dialog progressDialog;
    private Button nextButton = null;
    private String email = "";
    /**
     * imId and passed stay at -1 until getUserMessage copies them from the loaded account. passed
     * == 1 is one of the two conditions that route saveLoginData to RegisterFragment4.
     */
    private int imId=-1;
    private int passed=-1;
    protected ImageView titleBar = null;
    private LinearLayout bindLayout;
    private OraDialog.Builder loader;
    private LinearLayout userNoteLayout;
    private TextView countryCodeView;
    private ImageView countryImage;
    private ClearEditText phoneInput;
    private ClearEditText codeInput;
    private Button getCodeButton;

    /**
     * The dialog is created on the first call only and reused afterwards. A later call with a
     * different msg shows the text from the first creation.
     */
    private void showLoadingDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = LoadingDialogs.showLoading(activity, msg);
        }
        progressDialog.show();
    }

    // Counts down the resend button once per second
    final Handler handler = new Handler(new Handler.Callback() {
        // Each what == 1 message decrements and then queues the next one a second later. The first
        // tick is sent one second after the tap and shows 59. The sixtieth tick reaches 0, takes
        // the else branch and restores the inputs and button, so the chain stops by itself.
        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() == null) {
                // fragment has been detached, ignore this message
                return false;
            }
            switch (msg.what) {
                case 1:
                    countdown--;
                    String format = activity.getResources().getString(R.string.resend_verif);
                    // The resource string is a format pattern that receives the remaining seconds,
                    // for example 42 on the eighteenth tick.
                    resendText = String.format(format, countdown);
                    getCodeButton.setEnabled(false);
                    getCodeButton.setText(resendText);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background2);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_40));
                    // Rescheduling happens only while the count is positive, which is what ends
                    // the loop.
                    if (countdown > 0) {
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 1000);
                    } else {
                        // Clears any other tick still queued, so a stray message cannot start
                        // counting down again from the fresh 60.
                        handler.removeMessages(1);
                        countdown = 60;
                        phoneInput.setEnabled(true);
                        countryCodeView.setEnabled(true);
                        codeInput.setEnabled(true);
                        getCodeButton.setEnabled(true);
                        getCodeButton.setBackgroundResource(R.drawable.verify_background);
                        getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                        if (isAdded()) {
                            codeInput.setHint(getResources().getString(R.string.phone_verif));
                            getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Reads the typed number and the country code shown in the view, with "+" removed, and posts a
     * detection request with type "basic" and the local IP. Status 0, or error code 999005,
     * continues to getWechatVerifyCode. Every other answer toasts and resets the countdown and
     * button. The view text and the countryCode field hold the same value, because onResume and
     * onActivityResult set both together.
     */
    private void checkPhoneNumberValid() {
        registerPhone = phoneInput.getText().toString().trim();
        Logger.debug(TAG, "checkPhoneNumberValid  mRegisterPhone =" + registerPhone);
        String country = countryCodeView.getText().toString().trim();
        country = country.replace("+", "");
        Logger.debug(TAG, "checkPhoneNumberRegister country =" + country);
        RequestParams params = new RequestParams();
        params.put("type", "basic");
        params.put("ip", DeviceUtil.getLocalIpAddress());
        params.put("mobile", registerPhone);
        params.put("mcode", country);
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "basic");
        map.put("ip",DeviceUtil.getLocalIpAddress());
        map.put("mobile", registerPhone);
        map.put("mcode", country);
        // Only the map is handed to ApiEndpoints, with the callbacks below deciding what happens
        // next.
        ApiEndpoints.requestDetection(activity, map,new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                Logger.debug(TAG, "getVerifiResetPassword()  responseString = " + s);
                // The response can arrive after the fragment is detached, and getResources would
                // then fail, so the callback stops here.
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                handler.removeMessages(1);
                countdown = 60;
                getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                getCodeButton.setEnabled(true);
                getCodeButton.setBackgroundResource(R.drawable.verify_background);
                getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                super.onFailure(i, headers, throwable, errorResponse);
                handler.removeMessages(1);
                countdown = 60;
                getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                getCodeButton.setEnabled(true);
                getCodeButton.setBackgroundResource(R.drawable.verify_background);
                getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                Logger.debug(TAG, "checkPhoneNumberValid response" + response.toString());
                if (getActivity() == null) return;
                // A response without "head" does nothing here. The countdown started by the tap
                // then runs on to 0, which re-enables the button.
                if (response.has("head")) {
                    try {
                        JSONObject headObj = response.getJSONObject("head");
                        String status = headObj.getString("status");
                        Logger.debug(TAG, "checkPhoneNumberValid status" + status);
                        if (Integer.parseInt(status) == 0) {
                            getWechatVerifyCode();
                            return;
                        }else {
                            JSONObject errorObj = headObj.getJSONObject("error");
                            String errorcode = errorObj.getString("errorcode");
                            Logger.debug(TAG, "isUserNameExist  errorcode = (" + errorcode + ")");
                            // 999005 is handled exactly like status 0 and goes on to send the
                            // code. 999023 gets its own toast, and any other code gets the generic
                            // check toast.
                            if (Integer.parseInt(errorcode) == 999005) {
                                getWechatVerifyCode();
                                return;
                            } else if (Integer.parseInt(errorcode) == 999023) {
                                ToastUtils.showToast(activity,getResources().getString(R.string.weixin_bind_fail));
                            } else {
                                ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                            }
                        }

                    } catch (JSONException e) {
                        ToastUtils.showToast(activity, getResources().getString(R.string.Validation_fails));
                        e.printStackTrace();
                    }
                    // Reached by every outcome that did not call getWechatVerifyCode, including
                    // JSON parse errors, so the user can tap again at once.
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setEnabled(true);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                }
            }
        });
    }

    /**
     * Asks the server to send the code, using the countryCode field with "+" removed. Only status
     * 0 with a body containing messageid counts as success. It stores messageId, toasts and
     * returns with the countdown still running. 999023 toasts and resets on its own, and every
     * other outcome falls through to the reset and error toast at the end.
     */
    private void getWechatVerifyCode() {
        registerPhone = phoneInput.getText().toString().trim();

        Logger.debug(TAG, "getWechatVerifyCode()  mRegisterPhone = " + registerPhone);
        RequestParams params = new RequestParams();
         params.put("mobile", registerPhone);
        // countryCode is filled in onResume from preferences, with "+86" as the default, or by the
        // country picker.
        params.put("mcode", countryCode.replace("+", ""));

        Map<String,String> map = new HashMap<String,String>();
        map.put("mobile", registerPhone);
        map.put("mcode", countryCode.replace("+", ""));
        ApiEndpoints.requestWebindSms(activity, map,new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                Logger.debug(TAG, "getWechatVerifyCode()  responseString = " + s);
                if (getActivity() != null) {
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setEnabled(true);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "getWechatVerifyCode()  errorResponse = " + errorResponse);
                if (getActivity() != null) {
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setEnabled(true);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                    super.onFailure(i, headers, throwable, errorResponse);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                if (getActivity() != null) {
                    try {
                        if (response.has("head")) {
                            JSONObject headObj = response.getJSONObject("head");
                            String status = headObj.getString("status");
                            Logger.debug(TAG, "getWechatVerifyCode()  status = " + status);
                            if (Integer.parseInt(status) == 0) {
                                // Status 0 without a body or without messageid does not return, so
                                // it ends in the generic error reset below.
                                if (response.has("body")) {
                                    JSONObject bodyObj = response.getJSONObject("body");
                                    if (bodyObj.has("messageid")) {
                                        messageId = bodyObj.getString("messageid");
                                        Logger.debug(TAG, "getWechatVerifyCode()  mMessageid = " + messageId);
                                        ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_ok));
                                        return;
                                    }
                                }
                            } else {
                                JSONObject errorObj = headObj.getJSONObject("error");
                                String errorcode = errorObj.getString("errorcode");
                                Logger.debug(TAG, "getWechatVerifyCode  errorcode = (" + errorcode + ")");

                                if (Integer.parseInt(errorcode) == 999023) {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.weixin_bind_fail));
                                    handler.removeMessages(1);
                                    countdown = 60;
                                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                                    getCodeButton.setEnabled(true);
                                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setEnabled(true);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                    ToastUtils.showToast(activity, getResources().getString(R.string.get_verifcode_error));
                }
            }
        });
    }

    /**
     * Submits bindId, phone, country code, typed code and messageId. Each callback first dismisses
     * the loading dialog shown by the next button. A status 1 maps the error code to a toast and
     * returns, leaving any running countdown alone. Otherwise the body's isreg decides between
     * logging in and going to registration.
     */
    private void checkWechatVerifyCode() {
        registerPhone = phoneInput.getText().toString().trim();
        verifyCode = codeInput.getText().toString().trim();
        Logger.debug(TAG, "checkWechatVerifyCode() bindid = " + bindId);
        RequestParams params = new RequestParams();
        params.put("bindid", bindId);
        params.put("mobile", registerPhone);
        params.put("mcode", countryCode.replace("+", ""));
        params.put("code", verifyCode);
        params.put("messageid", messageId);

        Map<String,String> map = new HashMap<String,String>();
        map.put("bindid", bindId);
        map.put("mobile", registerPhone);
        map.put("mcode", countryCode.replace("+", ""));
        map.put("code", verifyCode);
        map.put("messageid", messageId);
        ApiEndpoints.requestWebindMobile(activity,map, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                Logger.debug(TAG, "checkWechatVerifyCode()  responseString = " + s);
                if (getActivity() != null) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setEnabled(true);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "checkWechatVerifyCode()  errorResponse = " + errorResponse);
                if (getActivity() != null) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setEnabled(true);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                    super.onFailure(i, headers, throwable, errorResponse);
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject response) {
                super.onSuccess(i, headers, response);
                Logger.debug(TAG, "checkWechatVerifyCode response received");
                if (getActivity() != null) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        if (response.has("head")) {
                            JSONObject headObj = response.getJSONObject("head");
                            String status = headObj.getString("status");
                            // Only status 1 counts as an error here. Any other status continues to
                            // the body check.
                            if (Integer.parseInt(status) == 1) {
                                JSONObject errorObj = headObj.getJSONObject("error");
                                String errorcode = errorObj.getString("errorcode");
                                Logger.error(TAG, "checkWechatVerifyCode errorcode = (" + errorcode + ")");
                                // 999011 and 999003 show the same fill-error toast. 999010 gets
                                // the expired toast, and anything else the generic one.
                                if (999010 == Integer.parseInt(errorcode)) {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_code_expired));
                                } else if (999011 == Integer.parseInt(errorcode)) {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                                }else if (999003 == Integer.parseInt(errorcode)) {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                                } else {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.username_verif_error));
                                }
                                return;
                            }
                        }
                        if (response.has("body")) {
                            JSONObject bodyObj = response.getJSONObject("body");
                            String isreg = bodyObj.getString("isreg");
                            Logger.debug(TAG, "checkWechatVerifyCode() isreg = " + isreg);
                            // isreg 1 means an existing account. The token fields are copied when
                            // present, and the login then continues with getUserMessage. isreg 0
                            // hands the phone and bindId to the password registration step. Any
                            // other value, a missing body or a parse error ends with the generic
                            // toast below.
                            if (Integer.parseInt(isreg) == 1) {
                                if (bodyObj.has("accesstoken")) {
                                    accessToken = bodyObj.getString("accesstoken");
                                    Logger.debug(TAG, "checkWechatVerifyCode mAccesstoken received");
                                }
                                if (bodyObj.has("expiration")) {
                                    // expiration arrives as a string and is parsed. A non-numeric
                                    // value throws into the catch below and ends in the generic
                                    // failure path.
                                    expiration = Integer.parseInt(bodyObj.getString("expiration"));
                                    Logger.debug(TAG, "checkWechatVerifyCode mExpiration = (" + expiration + ")");
                                }
                                if (bodyObj.has("clientid")) {
                                    clientId = bodyObj.getString("clientid");
                                    Logger.debug(TAG, "checkWechatVerifyCode clientid = (" + clientId + ")");
                                }
                                if (bodyObj.has("created_time")) {
                                    createdTime = bodyObj.getLong("created_time");
                                    Logger.debug(TAG, "checkWechatVerifyCode mCreatedTime = (" + createdTime + ")");
                                }
                                if (bodyObj.has("password")) {
                                    password = bodyObj.getString("password");
                                    Logger.debug(TAG, "checkWechatVerifyCode mPasswd received");
                                }
                                AppUtil.checkEdition();
                                // Continues the login using the token fields copied above.
                                // saveLoginData only runs from there when the account loads with
                                // status 0.
                                getUserMessage();
                                return;
                            } else if (Integer.parseInt(isreg) == 0) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // The countdown is stopped before switching fragments, so no tick
                                // touches this fragment's views after it is replaced.
                                handler.removeMessages(1);
                                countdown = 60;
                                ToastUtils.showToast(activity, getResources().getString(R.string.no_acount));
                                // The password step receives the typed phone and bindId, so the
                                // new account can carry the same binding.
                                RegisterPasswordFragment rpf = new RegisterPasswordFragment();
                                ((OraRegLoginActivity) activity).showFragment(rpf, registerPhone,bindId);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Shared end for a missing body, an isreg other than 0 or 1, and any parse
                    // exception. It resets the button and shows the fill-error toast.
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setEnabled(true);
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                    Logger.debug(TAG, "checkWechatVerifyCode() onSuccess failed for response body.");
                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                }
            }
        });
    }

    /**
     * Loads the account with the accessToken, expiration and password obtained in
     * checkWechatVerifyCode. Login status 0 saves the login, 1 shows a login error and -1 a
     * network error. Any other status only updates the fields.
     */
    private void getUserMessage() {
        Logger.debug(TAG, "getUserMessage() mAccesstoken received");
        // This typed value is replaced by the account's own mobile number once the account loads.
        registerPhone = phoneInput.getText().toString().trim();
        LoginModel loginModel = new LoginModel();
        loginModel.loadUserMessage(activity, accessToken, expiration, password, new LoginModel.AccountCallback() {
            @Override
            public void onAccountLoaded(ItemEntity item) {
                loginUser = item;
                int loginStatus = loginUser.getLoginStatus();
                clientId = loginUser.getClientId();
                imId=loginUser.getImId();
                passed=loginUser.getPassed();
                registerPhone = loginUser.getMobilePhone();
                email = loginUser.getEmail();
                // Overwrites the country code with the account's value. saveLoginData still writes
                // the Country column from the view's text, not from this field.
                countryCode = loginUser.getCountryCode();
                Logger.debug(TAG, "getUserMessage() loginStatus = " + loginStatus);
                if (loginStatus == 0) {
                    saveLoginData();
                } else if (loginStatus == 1) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(activity,getResources().getString(R.string.login_error));
                } else if (loginStatus == -1) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(activity,getResources().getString(R.string.ora_on_network));
                }
            }
        });
    }

    /**
     * Persists the session and then hands off to the next screen. It builds one row of login data
     * and updates the existing row for this ClientID or inserts a new one. It then updates the
     * token service and analytics user id, starts CoreService with the login-success action,
     * prepares the AboutQr directory and contact cache, and after 200 ms opens either
     * RegisterFragment4 or the home screen.
     */
    private void saveLoginData() {
        // The logged summary holds the phone, expiration and client id only, without the password
        // or token.
        String loginReadable = "[mRegisterPhone=" + registerPhone + ", mExpiration=" + expiration + ", mClientid=" + clientId + "]";
        Logger.debug(TAG, "setSavedata() loginInfo= " + loginReadable);
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = LoginDataReader.LOGIN_URI;
        ContentValues values = new ContentValues();
        SimpleDateFormat loginTimeFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
        );
        // createdTime is in seconds and Date needs milliseconds. For example, 90 becomes 90000 ms.
        // A missing created_time leaves 0, which formats the epoch instant in the device's time
        // zone.
        String loginTime = loginTimeFormat.format(new Date(createdTime * 1000));
        // The view shows "+86" style text, and the stored Country value has the "+" removed,
        // giving "86".
        String countryCodeInput = countryCodeView.getText().toString().trim();
        countryCodeInput = countryCodeInput.replace("+", "");
        values.put("Country", countryCodeInput);
        values.put("Email", email);
        values.put("MobilePhone", registerPhone);
        values.put("UserName_string", registerPhone);
        values.put("Password", password);
        values.put("Token_string", accessToken);
        values.put("ClientID", clientId);
        // Stored as 0, the same value getUserMessage required before calling this method.
        values.put("Login_status", 0);
        values.put("Login_Time", loginTime);
        values.put("Token_expired", expiration);
        values.put("imid", imId);
        values.put("passed", passed);
        // If DeviceUtil already knows this ClientID, the matching row is updated instead of a
        // second one being inserted.
        if (DeviceUtil.containsClientId(clientId)) {
            String[] loginArgs = new String[]{
                    clientId
            };
            resolver.update(uri, values, "ClientID=?", loginArgs);
        } else {
            resolver.insert(uri, values);
        }
        TokenServiceManager.updateServerToken(System.currentTimeMillis(), loginUser);
        //set userid
        DeviceInfo.setUserId(clientId);
        Intent intent = new Intent(activity, CoreService.class);
        // CoreService receives the login-success action under the key_event extra.
        intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_SUCCESS");
        activity.startService(intent);
        //表示登录成功后，创建AboutQr路径
        FileUtils2.createCommonChildDir("AboutQr");
        ContactCardsCache.getInstance().init(activity);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // RegisterFragment4 opens only when the ShowBind preference is 1 and the account's passed
        // flag is 1. Every other combination goes to the home screen. Both paths wait 200 ms on
        // the same handler.
        if(SpUtils.getShowBind(activity)==1&&passed==1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        RegisterFragment4 ra4 = new RegisterFragment4();
                        ((OraRegLoginActivity) activity).showFragment(ra4, registerPhone);
                }
            }, 200);
        }else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtil.startHomeAfterLogin(activity);

                }
            }, 200);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ora_bind_fragment, container, false);
        titleBar = (ImageView) rootView.findViewById(R.id.title_bar);
        titleBar.setOnClickListener(this);
        initDispatcher();
        return rootView;

    }

    @Override
    public void refresh() {
        handler.removeMessages(1);
        countdown = 60;
        LoginFragment lf = new LoginFragment();
        ((OraRegLoginActivity) activity).showFragment(lf, phoneInput.getText().toString().trim());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    /**
     * Expects fragment arguments whose "UserInfo" array holds the phone at index 0 and the bindId
     * at index 1. Without the array, both fields stay null. It then finds the views and attaches
     * the watchers, focus animations and click listeners.
     */
    public void initDispatcher() {
        Bundle args = getArguments();
        String[] userInfo = args.getStringArray("UserInfo");
        if (userInfo != null){
            registerPhone = userInfo[0];
            bindId = userInfo[1];
        }
        Logger.info(TAG, "mRegisterPhone = " + registerPhone);
        Logger.info(TAG, "mBindId = " + bindId);
        bindLayout = (LinearLayout) rootView.findViewById(R.id.bindlayout);
        bindLayout.setOnClickListener(this);
        nameLine = (ImageView) rootView.findViewById(R.id.et_user_line1);
        userLine2 = (ImageView) rootView.findViewById(R.id.et_user_line2);
        passLine1 = (ImageView) rootView.findViewById(R.id.et_pass_line1);
        passLine = (ImageView) rootView.findViewById(R.id.et_pass_line);
        registerHint = (TextView) rootView.findViewById(R.id.register_hip);
        getCodeButton = (Button) rootView.findViewById(R.id.creGetVerifCode_input);
        nextButton = (Button) rootView.findViewById(R.id.register_next);
        phoneInput = (ClearEditText) rootView.findViewById(R.id.et_user_name_input);
        // Every edit re-enables the code button. An invalid number for the current countryCode
        // also stops the countdown and restores the label. A valid number leaves a running
        // countdown alone, and its next tick disables the button again.
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                registerPhone = phoneInput.getText().toString().trim();
                Logger.debug(TAG, "onTextChanged  mRegisterPhone =" + registerPhone);
                getCodeButton.setEnabled(true);
                if (!StringUtils2.isValidPhoneNumber(countryCode, registerPhone)) {
                    handler.removeMessages(1);
                    countdown = 60;
                    getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                    getCodeButton.setBackgroundResource(R.drawable.verify_background);
                    getCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        // setText fires the watcher above, so the number from the arguments is checked straight
        // away.
        phoneInput.setText(registerPhone);
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Passes the focus change to the ClearEditText itself before running the underline
                // animation.
                phoneInput.onFocusChange(phoneInput, hasFocus);
                if (hasFocus) {
                    nameLine.setVisibility(View.VISIBLE);
                    // The underline grows from zero to full width over 500 ms while the field has
                    // focus, and is hidden when focus leaves.
                    ObjectAnimator anım = ObjectAnimator.ofFloat(nameLine, "scaleX", 0F, 1F);
                    anım.setDuration(500);
                    anım.setInterpolator(new LinearInterpolator());
                    anım.setRepeatCount(0);
                    anım.start();
                } else {

                    nameLine.setVisibility(View.INVISIBLE);

                }
            }
        });
        phoneInput.setFocusable(true);
        phoneInput.setFocusableInTouchMode(true);
        phoneInput.requestFocus();
        // The keyboard is requested 300 ms later, and only while the activity and field still
        // exist.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null && phoneInput != null) {
                    InputMethodManager inputManager =
                            (InputMethodManager) activity.getApplicationContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(phoneInput, 0);
                }
            }
        }, 300);

        countryCodeView = (TextView) rootView.findViewById(R.id.creCountryCode_input);
        countryCodeView.setOnClickListener(this);
        countryImage = (ImageView) rootView.findViewById(R.id.et_user_image);
        countryImage.setOnClickListener(this);
        codeInput = (ClearEditText) rootView.findViewById(R.id.crePhoneVerif_input);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                codeInput.onFocusChange(codeInput, hasFocus);
                if (hasFocus) {
                    passLine1.setVisibility(View.VISIBLE);
                    // Same grow-in underline for the code field, using its own line view.
                    ObjectAnimator anım2 = ObjectAnimator.ofFloat(passLine1, "scaleX", 0F, 1F);
                    anım2.setDuration(500);
                    anım2.setInterpolator(new LinearInterpolator());
                    anım2.setRepeatCount(0);
                    anım2.start();
                } else {

                    passLine1.setVisibility(View.INVISIBLE);

                }
            }
        });
        // Both buttons start enabled. The code button is disabled later by the tap handler and the
        // countdown ticks.
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(true);
        getCodeButton.setOnClickListener(this);
        getCodeButton.setEnabled(true);
        getCodeButton.setText(getResources().getString(R.string.get_phone_verif));
        userNoteLayout = (LinearLayout) rootView.findViewById(R.id.user_note_input);
        userNoteLayout.setOnClickListener(this);

    }

    /**
     * Request code 10 is the country picker started from onClick, and its result updates both the
     * countryCode field and its view. A null data leaves both unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && data != null) {
            countryCode = data.getExtras().getString("countrycode");
            countryCodeView.setText(countryCode);
        } else if (requestCode == 11) {
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any branch runs.
        if (DimenUtil.isFastClick(v)) return;
        // peekDecorView can return null, so each branch that hides the keyboard checks it first.
        View view = activity.getWindow().peekDecorView();
        switch (v.getId()) {
            case R.id.bindlayout:
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            case R.id.user_note_input:
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if(NetworkUtils.isNetworkAvailable(activity)) {
                    Intent intent = new Intent(activity, TelneroHtmlActivity.class);
                    intent.putExtra("AboutHtmlType", "userregister");
                    intent.putExtra("Login","Login");
                    startActivity(intent);
                }else{
                    ToastUtils.showToast(activity,getResources().getString(R.string.ora_on_network));
                }
                break;
            case R.id.creGetVerifCode_input:
                // The button is disabled first, so a second tap cannot send twice. Each validation
                // failure below turns it back on.
                getCodeButton.setEnabled(false);
                registerPhone = phoneInput.getText().toString().trim();
                if (TextUtils.isEmpty(registerPhone)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.phone_input_hint));
                    getCodeButton.setEnabled(true);
                } else if (!StringUtils2.isValidPhoneNumber(countryCode, registerPhone)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                    getCodeButton.setEnabled(true);
                } else {
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        // The first countdown tick is queued one second ahead while the detection
                        // request runs in parallel, and failure callbacks cancel it.
                        Message message = handler.obtainMessage(1);
                        handler.sendMessageDelayed(message, 1000);
                        checkPhoneNumberValid();
                    } else {
                        phoneInput.setEnabled(true);
                        getCodeButton.setEnabled(true);
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                }
                // The analytics event is recorded whatever the outcome of the tap.
                MobclickAgent.onEvent(activity,"LR1105");
                break;
            case R.id.register_next:
                registerPhone = phoneInput.getText().toString().trim();
                // A local variable shadows the verifyCode field. checkWechatVerifyCode reads the
                // input again itself.
                String verifyCode = codeInput.getText().toString().trim();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The checks run in order: empty phone, invalid phone, empty code, then a missing
                // messageId, which means no code was sent successfully. Only when all pass does
                // the loading dialog appear and the verification request go out.
                if (TextUtils.isEmpty(registerPhone)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.phone_input_hint));
                } else if (!StringUtils2.isValidPhoneNumber(countryCode, registerPhone)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                } else if (TextUtils.isEmpty(verifyCode)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.phone_verif));
                } else if (TextUtils.isEmpty(messageId)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_fill_error));
                } else {
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        showLoadingDialog(getResources().getString(R.string.register_check_verif_now));
                        checkWechatVerifyCode();
                    } else {
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                }
                MobclickAgent.onEvent(activity,"LR1106");
                break;
            case R.id.title_bar:
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The back control returns to LoginFragment with the typed number, like refresh.
                LoginFragment lf = new LoginFragment();
                ((OraRegLoginActivity) activity).showFragment(lf, phoneInput.getText().toString().trim());
                MobclickAgent.onEvent(activity,"LR1101");
                break;
            case R.id.creCountryCode_input:
            case R.id.et_user_image:
                // Both the country text and its flag image open the picker with the current code.
                // The result returns under request code 10.
                Intent intent = new Intent(getActivity(), OraCountryCodeActivity.class);
                intent.putExtra("country_code",countryCode);
                startActivityForResult(intent, 10);
                MobclickAgent.onEvent(activity,"LR1102");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending tick and closes open dialogs, so nothing updates views of a destroyed
        // fragment.
        if (handler.hasMessages(1)) handler.removeMessages(1);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (loader != null) {
            loader.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the LR11 analytics page that onResume started, and hides the keyboard when a window
        // exists.
        MobclickAgent.onPageEnd("LR11");
        View view = activity.getWindow().peekDecorView();
        if (null != view) {
            InputMethodManager inputManager =
                    (InputMethodManager) activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LR11");
        if (activity != null) {
            SharedPreferences sp = activity.getSharedPreferences("language_code", Context.MODE_PRIVATE);
            // Reloads the country code from the "language_code" preferences on every resume,
            // defaulting to "+86", and replaces whatever value the field held before.
            countryCode = sp.getString("countrycode", "+86");
            countryCodeView.setText(countryCode);
        }
    }
}
