/*
 * Lets a signed-in user replace the account's mobile number. The user types an eleven-digit
 * number, asks VerifyCodeHelper to send a code, types the six-digit code, then taps the title
 * bar's finish button. Text watchers keep phoneValid and codeValid current, and those flags enable
 * or disable the finish and get-code buttons. A Handler driven by message 1 counts down once per
 * second while the get-code button is locked. After a successful code check, requestChangeAccount
 * sends a PUT to the account endpoint; a head status of 0 makes updateLocalAccount save the new
 * number and country locally, and a Bluetooth background service is then started.
 */
package com.telnero.ecard.view.myself.password;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.verifycode.VerifyCodeHelper;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.view.login.activity.OraCountryCodeActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.activity.TelneroHtmlActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Serves both as click listener for the country and get-code views and as the VerifyCodeHelper
 * callback, which delivers the message id of a code request and the outcome of a code check.
 */
public class ModifyPhoneFragment extends BaseFragment implements View.OnClickListener , VerifyCodeHelper.VerifyCallback {
    private View rootView11;
    /**
     * Tag passed to every Logger call in this class.
     */
    private static String TAG = "AccountPhoneFragment2";
    /**
     * Id returned by the code request through onMessageId and handed back to checkVerifyCode when
     * the user taps finish; null means the request produced no id.
     */
    private String verifyToken;
    /**
     * Account user name from the stored login data; it is sent as the clientid parameter and used
     * as the ClientID key when the local login row is updated.
     */
    private String clientId;
    private ClearEditText phoneEditText = null;
    private ClearEditText verifyCodeEditText = null;
    /**
     * True only while the phone field holds exactly phoneLength characters; alone it gates the
     * get-code button, and together with codeValid it gates the finish button.
     */
    private boolean phoneValid = false;
    private boolean codeValid = false;
    private int phoneLength = 11;
    private int codeLength = 6;
    /**
     * Typed or pasted text longer than this is cut back to it by the phone watcher.
     */
    private int phoneMaxLength = 11;

    /**
     * Seconds left before another code may be requested; each place that stops the countdown sets
     * it back to 60.
     */
    private int countdownSeconds = 60;
    private Button getVerifyCodeButton;
    /**
     * Holds only the latest dialog from showLoadingDialog; it is dismissed on a verify result, on
     * request failures or error statuses, and in onStop.
     */
    private Dialog loadingDialog;

    private SimpleTitleBar titleBar = null;
    protected TextView hintView = null;
    private ItemEntity userInfo;



    /**
     * Builds a new dialog on every call rather than reusing the previous one.
     */
    private void showLoadingDialog(String message) {
        loadingDialog = LoadingDialogs.showLoading(getContext(), message);
        loadingDialog.show();
    }

    /**
     * The finish button is enabled and white only when both the code and the phone are valid;
     * otherwise it is disabled and gray.
     */
    private void updateConfirmButton() {
        if (codeValid && phoneValid) {
            titleBar.setRight1Enable(true);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
        } else {
            titleBar.setRight1Enable(false);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated first because initDispatcher and every findViewById call
        // read from rootView11.
        rootView11 = inflater.inflate(R.layout.ora_modify_phone_fragment, container, false);
        titleBar = (SimpleTitleBar) rootView11.findViewById(R.id.title_bar);
        titleBar.setTitleText(activity.getResources().getString(R.string.modify_phone));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard, when the window has a decor view, before closing the
                // activity.
                View view = activity.getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                activity.finish();
            }
        });
        titleBar.setRightText1(activity.getResources().getString(R.string.finish));
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps so that one press does not start two code checks.
                if (DimenUtil.isFastClick(v)) return;
                View view = activity.getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // With a connection, shows the loading dialog and asks VerifyCodeHelper to check
                // the typed code against verifyToken; the answer arrives in onVerifyResult, which
                // dismisses the dialog.
                if (NetworkUtils.isNetworkConnected(activity)) {
                    String strHint = getResources().getString(R.string.register_check_verif_now);
                    showLoadingDialog(strHint);
                    String phoneNum = phoneEditText.getText().toString().trim();
                    String codeNum = verifyCodeEditText.getText().toString().trim();
                    VerifyCodeHelper.checkVerifyCode(ModifyPhoneFragment.this,activity, phoneNum, codeNum, verifyToken);
                } else {
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
            }
        });
        // Must run before updateGetCodeButton, because initDispatcher is what assigns
        // getVerifyCodeButton and the two edit texts.
        initDispatcher();
        updateConfirmButton();
        updateGetCodeButton();
        return rootView11;
    }

    @Override
    public void refresh() {
        // Drops pending countdown ticks before finishing, so the handler does not keep updating
        // this fragment's views afterwards.
        countdownHandler.removeCallbacksAndMessages(null);
        activity.finish();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }


    @Override
    public void onVerifyResult(boolean isSuccess) {
        Logger.debug(TAG, "isMatchVerifyOK  isVerify =" + isSuccess);
        if (!isSuccess) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // Removes the pending tick; without this, the next tick would keep counting down and
            // relabel the button during the account request.
            countdownHandler.removeMessages(1);
            countdownSeconds = 60;
            updateGetCodeButton();
            requestChangeAccount();
        }
        getVerifyCodeButton.setText(getResources().getString(R.string.get_phone_verif));
        MobclickAgent.onEvent(getActivity(), "ST0401");
    }

    @Override
    public void onMessageId(final String msgId) {
        verifyToken = msgId;
        if (verifyToken == null) {
            if (getActivity() == null) {
                return;
            }
            countdownHandler.removeMessages(1);
            countdownSeconds = 60;
            getVerifyCodeButton.setText(getResources().getString(R.string.get_phone_verif));
            getVerifyCodeButton.setEnabled(true);
        }
    }

    /**
     * Each message 1 lowers the count by one, shows it on the disabled button, and posts itself
     * again 1000 ms later while the count is above zero. For example, a tap at 0 s shows 59 at 1 s
     * and 0 at 60 s, and that last tick unlocks the inputs. Returning false lets the Handler's own
     * handleMessage run as well.
     */
    final Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    countdownSeconds--;
                    String resendFormat = activity.getResources().getString(R.string.resend_verif);
                    // The resend_verif string is a format that takes the remaining seconds as its
                    // argument.
                    resendText = String.format(resendFormat, countdownSeconds);
                    getVerifyCodeButton.setEnabled(false);
                    getVerifyCodeButton.setText(resendText);
                    getVerifyCodeButton.setTextColor(getResources().getColor(R.color.myself_numberpicker_updown_textcolor));
                    if (countdownSeconds > 0) {
                        Message ms = countdownHandler.obtainMessage(1);
                        countdownHandler.sendMessageDelayed(ms, 1000);
                    } else {
                        countdownHandler.removeMessages(1);
                        countdownSeconds = 60;
                        updateConfirmButton();
                        verifyCodeEditText.setEnabled(true);
                        getVerifyCodeButton.setEnabled(true);
                        if (isAdded()) {
                            verifyCodeEditText.setHint(getResources().getString(R.string.phone_verif));
                            getVerifyCodeButton.setText(getResources().getString(R.string.get_phone_verif));
                            if (phoneEditText.getText().length() == 11) {
                                getVerifyCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
                            }
                        }
                    }
                    break;
            }
            return false;
        }
    });;
    /**
     * Label from the latest countdown tick, rebuilt on every tick.
     */
    protected String resendText;
    /**
     * Current country code text; it is set on resume from shared preferences or from the picker
     * result, and passed to the picker as its starting value.
     */
    private String countryCode;
    private TextView countryCodeView;

    public void initDispatcher() {

        // userInfo is also used in onClick to reject a new number equal to the stored one.
        userInfo = LoginDataReader.loadLoginData(activity);
        clientId = userInfo.getMUserName();

        getVerifyCodeButton = (Button) rootView11.findViewById(R.id.creGetVerifCode_input);
        getVerifyCodeButton.setOnClickListener(this);
        countryCodeView = (TextView) rootView11.findViewById(R.id.et_user_country);
        countryCodeView.setOnClickListener(this);
        phoneEditText = (ClearEditText) rootView11.findViewById(R.id.et_user_phone);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int position, int before, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int position, int before, int after) {

                // Any length other than 11 cancels the pending tick and resets the count. For
                // example, deleting one digit from a full number stops the countdown, and
                // updateGetCodeButton then disables the button.
                if (phoneEditText.length() == phoneLength) {
                    phoneValid = true;
                } else {
                    countdownHandler.removeMessages(1);
                    countdownSeconds = 60;
                    phoneValid = false;
                }
                // setText with the truncated text fires this watcher again with 11 characters, and
                // that second pass updates the flags and buttons. For example, a pasted 13-digit
                // string keeps its first 11 digits, with the cursor placed at the end.
                if (charSequence.length() > phoneMaxLength) {
                    phoneEditText.setText(charSequence.toString().substring(0, phoneMaxLength));
                    phoneEditText.setSelection(phoneMaxLength);
                    ToastUtils.showToast(getContext(), R.string.max_text_length_tip);
                } else {
                    updateConfirmButton();
                    updateGetCodeButton();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyCodeEditText = (ClearEditText) rootView11.findViewById(R.id.crePhoneVerif_input);
        verifyCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int position, int before, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int position, int before, int after) {
                // The same rule as the phone watcher, for a six-character code: overlong text is
                // cut back, which re-enters the watcher with a valid length.
                codeValid = (verifyCodeEditText.length() == codeLength);
                if (charSequence.length() > codeLength) {
                    verifyCodeEditText.setText(charSequence.toString().substring(0, codeLength));
                    verifyCodeEditText.setSelection(codeLength);
                    ToastUtils.showToast(getContext(), R.string.max_text_length_tip);
                } else updateConfirmButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Returns false for empty input, for a length other than 11, for any character that is not an
     * ISO digit, or when isLiveNumber rejects the number. For example, a 10-character string fails
     * at the length check before any regex runs.
     */
    public boolean isValidPhone(String number) {
        boolean result = true;
        if (TextUtils.isEmpty(number)) {
            result = false;
        } else {
            if (number.length() != 11) {
                result = false;
            } else {
                for (int i = 0; i < number.length(); i++) {
                    if (!PhoneNumberUtils.isISODigit(number.charAt(i))) {
                        result = false;
                        break;
                    }
                }
                if (result) {
                    if (isLiveNumber(number)) {
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    private static boolean isLiveNumber(String str) {
        // Anchored with ^ and $, so the whole string must match one of the listed prefixes
        // followed by exactly eight digits; the pattern is compiled again on every call.
        String regex = "^((13[^4,\\D])|(134[^9,\\D])|(14[5,7])|(15[^4,\\D])|(17[3,6-8])|(18[0-9]))\\d{8}$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    // 获取ip地址
    public String onGroupClick() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                // 获取所有分配给这个网卡的地址
                for (Enumeration<InetAddress> enIpAddress = ni.getInetAddresses(); enIpAddress
                        .hasMoreElements(); ) {
                    InetAddress i = enIpAddress.nextElement();
                    // 滤出无用地址
                    if (i.isLoopbackAddress()
                            || !(i instanceof Inet4Address)) continue;
                    return i.getHostAddress();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "192.168.1.1";
    }

    /**
     * Enabled and orange when phoneValid is true, disabled and gray otherwise; in both cases the
     * label goes back to the default get-code text.
     */
    public void updateGetCodeButton() {
        if (phoneValid) {
            getVerifyCodeButton.setEnabled(true);
            getVerifyCodeButton.setTextColor(getResources().getColor(R.color.public_orange));
        } else {
            getVerifyCodeButton.setEnabled(false);
            getVerifyCodeButton.setTextColor(getResources().getColor(R.color.myself_numberpicker_updown_textcolor));
        }
        getVerifyCodeButton.setText(getResources().getString(R.string.get_phone_verif));
    }

    /**
     * True only when a ConnectivityManager exists and its active network info is non-null and
     * reports available. The finish button uses NetworkUtils.isNetworkConnected instead.
     */
    public boolean isNetworkAvailable() {
        boolean isAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }


    public void requestChangeAccount() {
        // Normalizes the shown country code: "+44" becomes "44", and an empty field becomes "86".
        // onClick and updateLocalAccount repeat the same steps.
        String countryCodeStr = countryCodeView.getText().toString().trim();
        countryCodeStr = countryCodeStr.replace("+", "");
        if (TextUtils.isEmpty(countryCodeStr)) {
            countryCodeStr = "86";
        }
        final String mobile = phoneEditText.getText().toString().trim();


        // Parameters sent with the PUT: client id, new mobile, fixed type "basic", country code,
        // local IP, and, depending on the saved device state, bluestatus.
        RequestParams params = new RequestParams();

        params.put("clientid", clientId);
        params.put("mobile", mobile);
        params.put("type", "basic");
        params.put("mcode",countryCodeStr);
        String ip = onGroupClick();
        params.put("ip", ip);
        // bluetooth status is reported only while no device is connected
        if(SpUtils.getConnectDeviceState(getActivity()) != 2){
            params.put("bluestatus", 1);
        }

        Logger.debug(TAG, "changeAccountMessage()  mobile = " + mobile);
        // Each callback checks getActivity before touching resources or dialogs, so a response
        // that arrives after the fragment detaches does no UI work.
        ApiClient.sendPut(activity, ApiClient.accountUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (getActivity() != null) {
                    Logger.debug(TAG, "changeAccountMessage()  responseString = " + responseString);
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.showToast(activity, getResources().getString(R.string.mobile_modify_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "changeAccountMessage()  statusCode = " + statusCode);
                Logger.debug(TAG, "changeAccountMessage()  errorResponse = " + errorResponse);

                if (getActivity() != null) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.showToast(activity, getResources().getString(R.string.mobile_modify_error));
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (getActivity() != null) {
                    try {
                        if (response.has("head")) {
                            Logger.debug(TAG, "changeAccountMessage()  response = " + response);
                            JSONObject head = response.getJSONObject("head");
                            String status = head.getString("status");
                            Logger.debug(TAG, "changeAccountMessage()  status = " + status);
                            // A non-numeric status throws NumberFormatException, which the catch
                            // below turns into the generic error toast.
                            int statusCode11 = Integer.parseInt(status);
                            if (statusCode11 == 0) {
                                updateLocalAccount();
                                ToastUtils.showToast(activity, getResources().getString(R.string.modify_phone_ok));
                                // Tells BluetoothBGService of the phone change through the
                                // key_event and data extras.
                                Intent service = new Intent(activity, BluetoothBGService.class);
                                service.putExtra("key_event", "com.telnero.ecard.action.ACTION_SEND_NEW_PASSWORD_TO_ORANGE");
                                service.putExtra("data", BluetoothBGService.ChangePhoneState);
                                activity.startService(service);

                            } else {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                JSONObject errorObject = head.getJSONObject("error");
                                String errorCode = errorObject.getString("errorcode");
                                Logger.error(TAG, "changeAccountMessage errorcode = (" + errorCode + ")");
                                if ("999022".equals(errorCode)) {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.mobile_already_registered));
                                } else {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.mobile_modify_error));
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Logger.error(TAG, "changeAccountMessage e = (" + e + ")");
                        e.printStackTrace();
                        ToastUtils.showToast(activity, getResources().getString(R.string.mobile_modify_error));
                    }
                }
            }

        });

    }

    /**
     * Sets MobilePhone and the normalized Country on the login provider rows whose ClientID equals
     * clientId, then closes the activity. Both values are read from the views at the moment it
     * runs.
     */
    public void updateLocalAccount() {
        String mobile = phoneEditText.getText().toString().trim();
        ContentResolver ctx = activity.getContentResolver();
        Uri uri = LoginDataReader.LOGIN_URI;
        ContentValues values = new ContentValues();
        values.put("MobilePhone", mobile);
        String countryCodeStr = countryCodeView.getText().toString().trim();
        countryCodeStr = countryCodeStr.replace("+","");
        if(TextUtils.isEmpty(countryCodeStr)){
            countryCodeStr = "86";
        }
        values.put("Country", countryCodeStr);
        ctx.update(uri, values, "ClientID=?", new String[]{clientId});
        activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult  : " + (requestCode == 10) );

        if (requestCode == 10 && data != null) {
            Bundle bundle = data.getExtras();
            String strCountryName = bundle.getString("CountryName");
            countryCode = bundle.getString("countrycode");

            Logger.debug(TAG, "strCountryName  : " + strCountryName);
            Logger.debug(TAG, "mCountryCode  : " + countryCode);
            countryCodeView.setText(countryCode);

        }
    }


    @Override
    public void onClick(View v) {
        // The fast-click guard applies to every view handled here.
        if (DimenUtil.isFastClick(v)) return;
        View view = activity.getWindow().peekDecorView();
        switch (v.getId()) {
            // Opens the HTML page with the user_not type only when a network is available, hiding
            // the keyboard first.
            case R.id.user_note_input:
                if (isNetworkAvailable()) {
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    Intent intent = new Intent(activity, TelneroHtmlActivity.class);
                    intent.putExtra("AboutHtmlType", "user_not");
                    intent.putExtra("Login", "Login");
                    startActivity(intent);
                } else {
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
                break;
            case R.id.et_user_country:
                // Passes the current code to the picker; the choice comes back through
                // onActivityResult with request code 10.
                Intent countryIntent = new Intent(getActivity(), OraCountryCodeActivity.class);
                countryIntent.putExtra("country_code", countryCode);
                startActivityForResult(countryIntent, 10);
                break;

            case R.id.creGetVerifCode_input:
                // Checks run in order: same as the stored number, then isValidPhone, then network.
                // Each failed check shows a toast, and the first two stop the handler before a
                // code is requested.
                String phoneNum = phoneEditText.getText().toString();
                if(userInfo != null && userInfo.getMobile().equals(phoneNum)){
                    ToastUtils.showToast(activity, getResources().getString(R.string.new_phone_old_phone_error));
                    return;
                }
                if(!isValidPhone(phoneNum)){
                    ToastUtils.showToast(activity, getResources().getString(R.string.new_phone_error));
                    return;
                }
                if (isNetworkAvailable()) {
                    // Starts the countdown before the request is sent; the first tick lands 1000
                    // ms later, and onMessageId cancels it if no id comes back.
                    Message msg = countdownHandler.obtainMessage(1);
                    countdownHandler.sendMessageDelayed(msg, 1000);
                    verifyCodeEditText.requestFocus();
                    String acode = countryCodeView.getText().toString().trim();
                    acode = acode.replace("+","");
                    if(TextUtils.isEmpty(acode)){
                        acode = "86";
                    }
                    // Requests the code with the purpose "account" and the normalized country
                    // code; the message id arrives in onMessageId.
                    VerifyCodeHelper.requestVerifyCode(this, activity, phoneNum, "account", acode);
                } else {
                    // Without a network the code is marked invalid, which keeps the finish button
                    // disabled at the next refresh.
                    codeValid = false;
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
                break;
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard and ends the ST04 analytics page, which onResume starts.
        super.onPause();
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        MobclickAgent.onPageEnd("ST04");
    }

    @Override
    public void onResume() {
        // Refreshes the finish button, then shows the saved "countrycode" from the language_code
        // preferences, defaulting to "+86".
        updateConfirmButton();
        super.onResume();
        if(getActivity() != null){
            countryCode =  getActivity().getSharedPreferences("language_code",0).getString("countrycode","+86");
            countryCodeView.setText(countryCode);
        }
        MobclickAgent.onPageStart("ST04");

    }
    @Override
    public void onStop() {
        // Dismisses any loading dialog so it does not stay attached once the screen is no longer
        // visible.
        super.onStop();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        Logger.debug(TAG, " onStop");
    }

    @Override
    public void onDestroyView() {
        // Clears every pending tick before the views go away, so the handler never updates
        // destroyed views, and resets the count.
        countdownHandler.removeCallbacksAndMessages(null);
        countdownSeconds = 60;
        super.onDestroyView();
    }
}
