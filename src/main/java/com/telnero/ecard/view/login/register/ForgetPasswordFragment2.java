/*
 * Lets a user who has passed phone verification set a new password and, on success, be signed in
 * at once. The fragment arguments carry the phone, message id and verification code. Tapping the
 * confirm button checks the typed password, shows a loading dialog and posts the reset request.
 * Its JSON reply fills the token, expiration, client id, IM id and passed fields, which
 * saveLoginData writes to the login content provider and the token manager before it starts the
 * core service and, after 200 ms, opens RegisterFragment4 or the home screen. The country code
 * read in onResume is both sent with the request and stored with the login record.
 */
package com.telnero.ecard.view.login.register;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fields are filled at different stages: views in initDispatcher, phone, message id and code from
 * the arguments, country code in onResume, and token, expiry, client id, IM id and passed flag
 * from a successful reply. saveLoginData then reads all of them together.
 */
public class ForgetPasswordFragment2 extends BaseFragment implements View.OnClickListener{
    private static String TAG = "ForgetPasswordFragment1";
    private ClearEditText passwordEditText = null;
    protected TextView titleTextView = null;
    /**
     * Holds "+86" until onResume reads the saved country code. The "+" is stripped wherever it is
     * used, so "+86" is sent and stored as "86".
     */
    private String countryCode = "+86";//手机号国家代码
    private Button forgetPasswordButton;//确定更改按钮
    /**
     * Set by the text watcher: true once the trimmed text is at least 6 characters, false
     * otherwise.
     */
    private boolean passwordValid = false;//密码格式是否正确
    protected ImageView titleBar = null;
    private View rootView4;
    private CheckBox showPasswordCheckBox;
    private String userPhone;
    /**
     * Parsed from the reply's string "expiration"; stays 0 if the reply has no such key.
     */
    private int expiration;
    private ItemEntity userInfo;
    private String accessToken = "";
    private String avatarPath = "";
    private String clientId = "";
    /**
     * Copied from the reply's "ispassed". Together with SpUtils.getShowBind it decides which
     * screen follows a successful reset.
     */
    private int isPassed = 0;
    private String email = "";
    private String avatarUrl = "";
    /**
     * Stays -1 unless the reply carries "imid", and is stored as-is either way.
     */
    private int imId = -1;
    /**
     * Index 1 of the "UserInfo" argument array; verifyCode below is index 2.
     */
    private String messageId;
    private String password;
    private String verifyCode;
    private LinearLayout forgetPasswordLayout;
    /**
     * Created per request in showLoadingDialog and dismissed by the response callbacks,
     * saveLoginData, the confirm handler and onStop. Each of those checks for null, because
     * nothing exists before the first confirm tap.
     */
    private Dialog loadingDialog;
    private OraDialog.Builder exitDialog;
    protected ImageView passLineImage;
    protected ImageView passLine1Image;
    private ImageView titleImageView;

    /**
     * 显示登录dialog
     */
    private void showLoadingDialog(String text) {
        // Each call replaces the field, so only the newest dialog can be dismissed through it. The
        // confirm handler therefore dismisses any older one before calling this.
        loadingDialog = LoadingDialogs.showLoading(activity, text);
        loadingDialog.show();
    }

    /**
     * 退出 活动 内容 判断
     */
    private void showExitDialog() {
        // The builder is kept in a field so that onStop can dismiss the dialog it shows.
        exitDialog = new OraDialog.Builder(activity, R.style.OraDialogDefault);
        exitDialog.setMessage(R.string.resetpassword_out);
        // Cancel runs no code of its own.
        exitDialog.setNegativeButton(R.string.ora_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        exitDialog.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming gives up the reset and shows LoginFragment, passing the phone number
                // along.
                LoginFragment loginFragment = new LoginFragment();
                ((OraRegLoginActivity) activity).showFragment(loginFragment,userPhone);
            }
        });
        exitDialog.create(true).show();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The root view is stored before initDispatcher runs, because every view lookup there goes
        // through rootView4.
        rootView4 = inflater.inflate(R.layout.ora_forget_password_fragment1, container, false);
        titleBar = (ImageView)rootView4.findViewById(R.id.title_bar);
        titleBar.setOnClickListener(this);
        // Must come after the inflate: it reads the arguments and binds all other views and
        // listeners.
        initDispatcher();
        return rootView4;
    }

    /**
     * Hides the soft keyboard first, then asks whether to leave the reset. Unlike the title bar,
     * this path needs confirmation before it navigates.
     */
    @Override
    public void refresh() {
        //隐藏软键盘
        View view = activity.getWindow().peekDecorView();
        // peekDecorView returns null when the window has no decor view yet; the keyboard step is
        // then skipped.
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        showExitDialog();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    public void initDispatcher() {
        // The arguments must contain "UserInfo" as a string array of at least three entries:
        // phone, message id and code, in that order. If the array is absent, the three fields stay
        // null.
        String[] userInfoList = getArguments().getStringArray("UserInfo");
        if(userInfoList != null) {
            userPhone = userInfoList[0];
            messageId = userInfoList[1];
            verifyCode = userInfoList[2];
        }
        Logger.info(TAG,"mLoginuserName = " + messageId);
        forgetPasswordLayout = (LinearLayout)rootView4.findViewById(R.id.forget_password_layout);
        forgetPasswordLayout.setOnClickListener(this);
        titleImageView = (ImageView)rootView4.findViewById(R.id.title_imageview);
        forgetPasswordButton = (Button)rootView4.findViewById(R.id.forget_password);
        passLine1Image = (ImageView)rootView4.findViewById(R.id.et_pass_line1);
        passLineImage = (ImageView)rootView4.findViewById(R.id.et_pass_line);
        passwordEditText = (ClearEditText)rootView4.findViewById(R.id.et_forget_password);
        // Starts masked; the show-password checkbox switches between masked and plain text.
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reads the field's current text rather than s and trims it, so "  abc123 " counts
                // as 6 characters.
                String psw = passwordEditText.getText().toString().trim();
                Logger.debug(TAG, "onTextChanged  password length =" + psw.length());
                // For example, "12345" gives false and "123456" gives true. No upper bound is
                // applied here; the confirm handler checks both bounds itself.
                if (TextUtils.isEmpty(psw) || psw.length() < 6) {
                    passwordValid = false;
                } else {
                    Logger.debug(TAG, "onTextChanged  xxxxxxx =" + psw.length());
                    passwordValid = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Forwards the change to ClearEditText's own onFocusChange, so its handling still
                // runs next to the underline animation below.
                passwordEditText.onFocusChange(passwordEditText, hasFocus);
                if (hasFocus) {
                    passLine1Image.setVisibility(View.VISIBLE);
                    // Scales the underline horizontally from 0 to full width over 500 ms at a
                    // constant rate and plays it once. Losing focus hides it at once, with no
                    // animation.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(passLine1Image, "scaleX", 0, 1);//是用动画使线渐变显示
                    anim.setDuration(500);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount(0);
                    anim.start();
                } else {
                    passLine1Image.setVisibility(View.INVISIBLE);
                }
            }
        });
        forgetPasswordButton.setOnClickListener(this);
        showPasswordCheckBox = (CheckBox)rootView4.findViewById(R.id.show_password_bt);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // Plain text while checked; unchecking brings back the dot masking.
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //使光标保持在可见文字结尾处
                passwordEditText.setSelection(passwordEditText.length());
            }
        });
        forgetPasswordLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
    }

    /**
     * Builds and sends the reset request from the fields. The password is read again from the edit
     * text, so the value sent matches what the confirm handler just validated. The caller is
     * expected to have shown the loading dialog, which every callback dismisses.
     */
    public void onGroupClick() {
        password = passwordEditText.getText().toString().trim();

        RequestParams params = new RequestParams();
        params.put("mobile", userPhone);
        params.put("device", "Android");
        params.put("passwd", password);
        params.put("messageid", messageId);
        params.put("code", verifyCode);
        params.put("type", "basic");
        params.put("mcode", countryCode.replace("+", ""));
        params.put("islogin", 1);
        params.put("ip", DeviceUtil.getLocalIpAddress());
        Logger.debug(TAG, "resetPassword()  mUserPhonne = " + userPhone);
        Logger.debug(TAG, "resetPassword()  mMessageid = " + messageId);
        Map<String, String> resetPasswordParamsMap = new HashMap<String, String>();
        resetPasswordParamsMap.put("mobile", userPhone);
        resetPasswordParamsMap.put("device", "Android");
        resetPasswordParamsMap.put("passwd", password);
        resetPasswordParamsMap.put("messageid", messageId);
        resetPasswordParamsMap.put("code", verifyCode);
        resetPasswordParamsMap.put("type", "basic");
        // For a saved code of "+852" this sends "852". "islogin" goes as the string "1".
        resetPasswordParamsMap.put("mcode", countryCode.replace("+", ""));
        resetPasswordParamsMap.put("islogin", String.valueOf(1));
        resetPasswordParamsMap.put("ip", DeviceUtil.getLocalIpAddress());
        // The reset request goes out asynchronously. The callbacks below can run after the user
        // has left this screen, which is why each checks getActivity before using resources.
        ApiEndpoints.requestResetPasswdSmsAlt(activity, resetPasswordParamsMap, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                try {
                    // A reply without "head" only dismisses the dialog; no toast or navigation
                    // follows.
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        String status = head.getString("status");
                        Logger.debug(TAG, "resetPassword()  status = " + status);

                        // A status of "0" means success. A non-numeric status throws
                        // NumberFormatException, which the catch below turns into the verification
                        // error toast.
                        if (Integer.parseInt(status) == 0) {
                            JSONObject body = response.getJSONObject("body");

                            // Each body key is optional. A missing key leaves the field at its
                            // current value, for example expiration 0 or imId -1.
                            if (body.has("accesstoken")) {
                                String accesstoken = body.getString("accesstoken");
                                accessToken = accesstoken;
                            }
                            if (body.has("expiration")) {
                                // Expiration arrives as a string, so "7200" becomes 7200. A
                                // non-numeric value throws, and the exception goes to the catch.
                                String expitaion = body.getString("expiration");
                                expiration = Integer.parseInt(expitaion);
                                Logger.debug(TAG, "LoginUserAccount mExpiration = (" + expiration + ")");
                            }
                            if (body.has("accountstate")) {
                                String accountState = body.getString("accountstate");
                                Logger.debug(TAG, "LoginUserAccount mAccountstate = (" + accountState + ")");
                            }
                            if (body.has("clientid")) {
                                String clientid = body.getString("clientid");
                                clientId = clientid;
                                Logger.debug(TAG, "LoginUserAccount mClientid = (" + clientId + ")");
                            }
                            if (body.has("imid")) {
                                imId = body.getInt("imid");
                                Logger.debug(TAG, "LoginUserAccount mImid = (" + imId + ")");
                            }
                            if(body.has("ispassed")) {
                                isPassed = body.getInt("ispassed");
                                Logger.debug(TAG, "LoginUserAccount ispassed = (" + isPassed + ")");
                            }
                            // Runs before the detached check below and uses activity itself. Any
                            // exception it throws also goes to the catch.
                            saveLoginData();
                            // getActivity is null once the fragment has been detached;
                            // getResources would then throw, so the toast is skipped.
                            if (getActivity() == null) return;
                            ToastUtils.showToast(activity, getResources().getString(R.string.resetpassword_ok));
                        } else {
                            // The error branch expects head.error.errorcode. If either is missing,
                            // a JSONException goes to the catch.
                            JSONObject errorObject = head.getJSONObject("error");
                            String errorcode = errorObject.getString("errorcode");
                            Logger.error(TAG, "resetPassword errorcode = (" + errorcode + ")");
                            if (getActivity() == null) return;
                            // Code "400001" gets the verification reset error message; any other
                            // code gets the generic server failure text.
                            if ("400001".equals(errorcode)) {
                                ToastUtils.showToast(activity, getResources().getString(R.string.verification_reset_error));
                            } else {
                                ToastUtils.showToast(activity, getResources().getString(R.string.ora_server_fail));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any JSON, parsing or saving failure in the success path ends here and is
                    // shown as a verification reset error.
                    Logger.error(TAG, "resetPassword e = (" + e + ")");
                    e.printStackTrace();
                    if (getActivity() == null) return;
                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_reset_error));
                }
            }

            // Called when the server answers with an error status and a JSON body; shows the same
            // network failure toast as the string variant below.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                Logger.debug(TAG, "resetPassword()  statusCode = " + statusCode);
                Logger.debug(TAG, "resetPassword()  errorResponse = " + errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                Logger.debug(TAG, "resetPassword()  responseString = " + responseString);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
            }
        });
    }
    /**
     * Stores the new session as the local login record, hands the token to TokenServiceManager,
     * tells CoreService that login succeeded, then navigates. Login_status is always written as 0
     * from the local status variable.
     */
    public void saveLoginData() {
        int status = 0;
        String loginInfo = "[mUserPhonne=" + userPhone + ", mExpiration=" + expiration + ", mClientid=" + clientId + ", mAvatar=" + avatarUrl + ", mImid="
                + imId + "]";
        Logger.debug(TAG, "setSavedata() loginInfo= " + loginInfo);

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = LoginDataReader.LOGIN_URI;
        ContentValues values = new ContentValues();

        // The pattern is copied into a formatter for the default locale, so Login_Time holds the
        // current time as "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdf = new SimpleDateFormat(format.toPattern(), locale);
        Date currentDate = new Date(System.currentTimeMillis());
        String curTime = sdf.format(currentDate);

        values.put("Country", countryCode.replace("+", ""));
        values.put("Email", email);
        values.put("MobilePhone", userPhone);
        values.put("UserName_string", userPhone);
        values.put("Password", DeviceUtil.decodeString(password));
        values.put("Token_string", accessToken);
        values.put("ClientID", clientId);
        values.put("Login_status", status);
        values.put("Login_Time", curTime);
        values.put("Token_expired", expiration);
        values.put("imid", imId);
        values.put("passed",isPassed);
        // Upsert keyed on client id: when DeviceUtil.containsClientId finds this id, the row whose
        // ClientID matches is updated; otherwise a new row is inserted.
        if (DeviceUtil.containsClientId(clientId)) {
            resolver.update(uri, values, "ClientID=?", new String[] { clientId });
        } else {
            resolver.insert(uri, values);
        }
        // The entity carries phone, token, expiry and an empty avatar path. updateServerToken
        // receives the current time in milliseconds together with it.
        userInfo = new ItemEntity();
        userInfo.setMPhone(userPhone);
        userInfo.setAccessToken(accessToken);
        userInfo.setExpiration(expiration);
        userInfo.setAvatarPath(avatarPath);
        TokenServiceManager.updateServerToken(System.currentTimeMillis(),userInfo);
        DeviceInfo.setUserId(clientId);
        // Starts CoreService with "key_event" set to the login-success action.
        Intent service = new Intent(activity, CoreService.class);
        service.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_SUCCESS");
        activity.startService(service);
        // Creates the "AboutQr" child directory through FileUtils2.
        FileUtils2.createCommonChildDir("AboutQr");
        // onSuccess has already dismissed the dialog by this point; this repeats it without harm,
        // because dismissing a dialog twice is allowed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        // Both conditions must hold to open RegisterFragment4. For example, a show-bind value of 1
        // with isPassed 0 goes to the home screen.
        if(SpUtils.getShowBind(activity) == 1 && isPassed == 1)
        {
            // Navigation is posted with a 200 ms delay through the base class's listener rather
            // than run directly inside the response callback.
            listener.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RegisterFragment4 registerFragment = new RegisterFragment4();
                    ((OraRegLoginActivity) activity).showFragment(registerFragment, userPhone);
                }
            }, 200);
        }
        else
        {
            listener.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtil.startHomeAfterLogin(activity);
                }
            }, 200);
        }
    }

    @Override
    public void onClick(View v) {
        // DimenUtil.isFastClick filters rapid repeated taps, so a double tap on confirm cannot
        // send two requests.
        if (!DimenUtil.isFastClick(v)) {
            // The decor view is looked up once and reused by each case below to hide the keyboard.
            View view = activity.getWindow().peekDecorView();
            switch (v.getId()) {
                // Tapping the background only closes the keyboard.
                case R.id.forget_password_layout:
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    break;
                // Goes straight back to ForgetPasswordFragment without the confirmation that
                // refresh asks for, and logs an analytics event.
                case R.id.title_bar:
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    ForgetPasswordFragment fragment = new ForgetPasswordFragment();
                    ((OraRegLoginActivity) activity).showFragment(fragment,userPhone);
                    MobclickAgent.onEvent(activity, "LR0801");
                    break;
                case R.id.forget_password:
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Closes any earlier loading dialog before a new one may be created below.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    password = passwordEditText.getText().toString().trim();
                    // Checks run in order. Empty input asks for a password. A length outside 6 to
                    // 18, or input that StringUtils2.isNotRepetitive rejects, shows the format
                    // message; for example, "12345" and a 19-character string both fail. Only then
                    // is the network checked before sending.
                    if (TextUtils.isEmpty(password)) {
                        ToastUtils.showToast(activity, getResources().getString(R.string.login_password));
                    } else if (password.length() < 6 || password.length() > 18 || !StringUtils2.isNotRepetitive(password)) {
                        ToastUtils.showToast(activity, getResources().getString(R.string.password_format));
                    } else if (NetworkUtils.isNetworkConnected(activity)) {
                        // The loading text is built from the log_dailog_message template with the
                        // reset-password label filled in.
                        String requestType = getResources().getString(R.string.resetpassword);
                        showLoadingDialog(getResources().getString(R.string.log_dailog_message, requestType));
                        //Store the login password
                        password = passwordEditText.getText().toString().trim();
                        AppUtil.checkEdition();
                        onGroupClick();
                    } else {
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                    // Logged on every confirm tap whatever the outcome, including failed
                    // validation and offline cases.
                    MobclickAgent.onEvent(activity, "LR0805");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ends the "LR08" analytics page started in onResume and hides the keyboard so it does not
     * stay open over the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LR08");
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LR08");
        if (activity != null) {
            // Reads "countrycode" from the "language_code" preferences in private mode, falling
            // back to "+86". This runs on every resume, so a code changed elsewhere is used by the
            // next request.
            SharedPreferences shareParams = activity.getSharedPreferences("language_code", 0);
            countryCode = shareParams.getString("countrycode", "+86");
        }
    }

    /**
     * Dismisses both dialogs so neither is left showing over a screen the user has left. A late
     * response may still call dismiss again, which is guarded only by the null check.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        Logger.debug(TAG, " onStop");
    }
}
