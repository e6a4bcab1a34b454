/*
 * Registration step where the user sets a password: the input is checked locally, then sent with
 * the phone number and country code to the account-registration endpoint. When the server reports
 * status 0 with a client id, access token and expiration, those values are written to the login
 * content provider, handed to the token manager and core service, and then either a bind request
 * runs (when a bind id was passed in) or the plain success path follows. Once login data is saved,
 * the bind-success, bind-failure and no-bind paths each dismiss the shared progress dialog and
 * show RegisterFragment3. Navigation casts the host to OraRegLoginActivity, so the fragment must
 * live in that activity.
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
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.settings.activity.TelneroHtmlActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面-设置密码
 */
public class RegisterPasswordFragment extends BaseFragment implements View.OnClickListener {

    private static String TAG = "RegisterFragment2";
    private View rootView6;
    /**
     * Rebuilt on every call to showExitDialog and kept in a field so onStop can dismiss whichever
     * dialog was built last.
     */
    private OraDialog.Builder exitDialog;
    /**
     * Used after saving to set the location and, on the bind path, to load the user's account
     * data.
     */
    private LoginModel loginModel = new LoginModel();
    /**
     * Created once by showProgressDialog and reused; every error path, the bind and account
     * callbacks, the delayed success task and onStop dismiss it.
     */
    private Dialog progressDialog;
    //注册
    private Button registerButton = null;

    protected TextView titleText = null;
    protected ImageView titleBar = null;

    private CheckBox showPasswordCheck;//是否显示密码
    private LinearLayout passwordLayout;
    protected ImageView passLine;
    protected ImageView passLineHighlight;
    private ClearEditText passwordEdit;
    protected TextView registerTip;
    private LinearLayout userNoteInput;

    /**
     * The registration response fills accessToken, clientId and expiration; saveLoginData and
     * bindWechatUser then read them.
     */
    private String accessToken = "";
    /**
     * Set only in saveLoginData from the trimmed edit text, so getLoginAccount sees the password
     * only after data has been saved.
     */
    private String password = "";
    private String clientId = "";
    private String phoneNumber = "";
    /**
     * Read in onResume with "+86" as the default; registerUser and saveLoginData call replace on
     * it, so they rely on onResume having run with a non-null activity. Example: "+86" is sent and
     * stored as "86".
     */
    private String countryCode;
    /**
     * Empty means plain registration; non-empty selects the bind request after saving and makes
     * the back arrow open BindFragment instead of RegisterFragment.
     */
    private String bindId = "";
    /**
     * email, avatar and imid keep their initial values ("", "", -1) in this class and are written
     * or logged as they are.
     */
    private String email = "";
    private String avatar = "";
    private int imid = -1;
    private ItemEntity userBean;
    private int expiration;
    /**
     * Kept up to date by the text watcher: true once the trimmed input is at least 6 characters
     * long.
     */
    private boolean passwordValid = false;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null here. The "UserInfo" array is read as [phone number,
        // bind id]; without it, both fields keep their empty defaults.
        Bundle bundle = getArguments();
        String[] userInfo = bundle.getStringArray("UserInfo");
        if (userInfo != null) {
            phoneNumber = userInfo[0];
            bindId = userInfo[1];
        }
        Logger.info(TAG, "mPhoneNumber = " + phoneNumber);
        Logger.info(TAG, "mBindId = " + bindId);
        // Inflated before initDispatcher because every view lookup there goes through rootView6.
        rootView6 = inflater.inflate(R.layout.ora_register_fragment2, container, false);
        titleBar = (ImageView) rootView6.findViewById(R.id.title_bar);
        titleBar.setOnClickListener(this);
        initDispatcher();
        // Analytics event for entering this screen; the same key is used as the page name in
        // onResume and onPause.
        MobclickAgent.onEvent(activity, "LR06");
        PinyinHelper.toHanyuPinyinStringArray(' ');
        return rootView6;
    }


    @Override
    public void refresh() {
        // peekDecorView returns null if the window's decor has not been created yet, so the
        // keyboard is hidden only when there is a view to take the token from.
        View parentView = activity.getWindow().peekDecorView();
        if (null != parentView) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
        }

        // The exit confirmation's OK button leads to LoginFragment with the phone number.
        showExitDialog();

    }


    /**
     * Left empty; all view setup happens in initDispatcher, which createView calls after
     * inflating.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {

    }


    /**
     * Looks up the password row, the underline images, the show-password checkbox, the register
     * button and the user-terms row, and attaches the listeners that drive this screen.
     */
    public void initDispatcher() {
        passwordLayout = (LinearLayout) rootView6.findViewById(R.id.reg_password_layout);
        passwordLayout.setOnClickListener(this);
        registerTip = (TextView) rootView6.findViewById(R.id.register_tip);
        registerButton = (Button) rootView6.findViewById(R.id.register_button);
        passLine = (ImageView) rootView6.findViewById(R.id.et_pass_line);
        passLineHighlight = (ImageView) rootView6.findViewById(R.id.et_pass_line1);
        passwordEdit = (ClearEditText) rootView6.findViewById(R.id.et_password);
        // The field starts masked; the checkbox below switches between masked and plain text.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself instead of s and trims it first, so "  abc123 " counts as
                // 6 characters and makes passwordValid true.
                String password = passwordEdit.getText().toString().trim();
                passwordValid = (!TextUtils.isEmpty(password) && password.length() >= 6);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Passes the focus change on to the ClearEditText's own onFocusChange, so its
                // handling still runs now that this listener is set.
                passwordEdit.onFocusChange(passwordEdit, hasFocus);
                if (hasFocus) {
                    passLineHighlight.setVisibility(View.VISIBLE);
                    // Grows the highlight underline from zero width to full width along X over 500
                    // ms at constant speed, once; losing focus hides it again.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(passLineHighlight, "scaleX", 0f, 1f);
                    animator.setDuration(500);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setRepeatCount(0);
                    animator.start();
                } else {
                    passLineHighlight.setVisibility(View.INVISIBLE);
                }
            }
        });

        showPasswordCheck = (CheckBox) rootView6.findViewById(R.id.show_password_bt);
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //显示密码
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //隐藏密码
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //光标置于末尾
                passwordEdit.setSelection(passwordEdit.length());
            }
        });
        registerButton.setOnClickListener(this);
        // Always enabled; the password rules are checked in onClick rather than by disabling the
        // button.
        registerButton.setEnabled(true);
        userNoteInput = (LinearLayout) rootView6.findViewById(R.id.user_note_input);
        userNoteInput.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // When DimenUtil.isFastClick(v) returns true, the method stops here and none of the
        // branches below run for that tap.
        if (DimenUtil.isFastClick(v)) {
            return;
        }
        // May be null; each branch checks it before hiding the keyboard.
        View view = activity.getWindow().peekDecorView();
        InputMethodManager imm = null;
        switch (v.getId()) {
            case R.id.title_bar:
                //隐藏键盘
                if (view != null) {
                    imm = (InputMethodManager) activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The back arrow goes to the screen that matches the flow: RegisterFragment with
                // the phone number when there is no bind id, otherwise BindFragment with both
                // phone number and bind id.
                if (TextUtils.isEmpty(bindId)) {
                    RegisterFragment registerFragment = new RegisterFragment();
                    ((OraRegLoginActivity) activity).showFragment(registerFragment, phoneNumber);
                } else {
                    BindFragment bindFragment = new BindFragment();
                    ((OraRegLoginActivity) activity).showFragment(bindFragment, phoneNumber, bindId);
                }
                MobclickAgent.onEvent(activity, "LR0601");
                break;

            case R.id.register_button:
                //隐藏键盘
                if (view != null) {
                    imm = (InputMethodManager) activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Checks run in order and the first failure shows its toast: empty input, then
                // length outside 6 to 18 or a failed StringUtils2.isNotRepetitive check, then no
                // network. Example: "abc12" (5 characters) gets the password_format toast and no
                // request is sent.
                String password = passwordEdit.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.login_password));
                } else if (password.length() < 6 || password.length() > 18 || !StringUtils2.isNotRepetitive(password)) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.password_format));
                } else if (!NetworkUtils.isNetworkAvailable(activity)) {
                    //没有网络
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                } else {
                    String message = getResources().getString(R.string.register_account);
                    String showName = getResources().getString(R.string.log_dailog_message, message);
                    // The loading message is formatted from register_account; it is shown before
                    // the request so that every response path has a dialog to dismiss.
                    showProgressDialog(showName);
                    AppUtil.checkEdition();
                    registerUser(password);
                }
                // Logged for every tap that gets past the fast-click check, including taps that
                // fail validation.
                MobclickAgent.onEvent(activity, "LR0605");
                break;

            case R.id.reg_password_layout:
                //隐藏键盘
                if (view != null) {
                    imm = (InputMethodManager) activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;

            case R.id.user_note_input:
                //隐藏键盘
                if (view != null) {
                    imm = (InputMethodManager) activity.getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // The user-terms page opens only when a network is available; otherwise the
                // no-network toast is shown.
                if (NetworkUtils.isNetworkAvailable(getActivity()) == false) {
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                } else {
                    Intent intent = new Intent(activity, TelneroHtmlActivity.class);
                    // The extras tell TelneroHtmlActivity which page to show ("userregister") and
                    // that it was opened from the login flow.
                    intent.putExtra("AboutHtmlType", "userregister");
                    intent.putExtra("Login", "Login");
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * The message applies only when the dialog is first created; later calls reuse the existing
     * dialog and ignore progressMsg.
     */
    private void showProgressDialog(String progressMsg) {
        if (progressDialog == null) {
            progressDialog = LoadingDialogs.showLoading(activity, progressMsg);
        }
        progressDialog.show();
    }

    private void showExitDialog() {
        // A new builder is made on each call. Cancel has an empty listener, and OK replaces this
        // screen with LoginFragment carrying the phone number.
        exitDialog = new OraDialog.Builder(activity, R.style.OraDialogDefault);
        exitDialog.setMessage(R.string.register_out);
        exitDialog.setNegativeButton(R.string.ora_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        exitDialog.setPositiveButton(R.string.ora_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoginFragment loginFragment = new LoginFragment();
                ((OraRegLoginActivity) activity).showFragment(loginFragment, phoneNumber);
            }
        });
        exitDialog.create(true).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onPageStart in onResume so the analytics page time for this screen covers
        // only the resumed period.
        MobclickAgent.onPageEnd("LR06");
        // The keyboard is hidden on pause so it does not stay open over whatever comes next.
        View parentView = activity.getWindow().peekDecorView();
        if (null != parentView) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LR06");
        if (activity != null) {
            // Re-read on every resume, so a country code changed on another screen applies to the
            // next registration.
            SharedPreferences pref = activity.getSharedPreferences("language_code", 0);
            countryCode = pref.getString("countrycode", "+86");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both dialogs are dismissed so neither stays on screen once the fragment is stopped.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
        Logger.debug(TAG, " onStop");
    }

    /**
     * 注册
     */
    private void registerUser(String passwd) {
        // Only the map is handed to ApiEndpoints.requestAccountDefault. Besides the password,
        // phone and fixed device/source values, the map carries the app version, the channel name
        // and the country code without its "+".
        RequestParams requestParams = new RequestParams();
        requestParams.put("passwd", passwd);
        requestParams.put("mobile", phoneNumber);
        requestParams.put("device", "Android");
        requestParams.put("regfrom", "android");
        requestParams.put("mcode", countryCode.replace("+", ""));
        Map<String, String> map = new HashMap<String, String>();
        map.put("passwd", passwd);
        map.put("mobile", phoneNumber);
        map.put("device", "Android");
        map.put("regfrom", "android");
        map.put("versionnum", AppUtil.getAppVersion2());
        map.put("downloads", AppUtil.getUmengChannel(activity.getApplicationContext()));
        map.put("mcode", countryCode.replace("+", ""));
        ApiEndpoints.requestAccountDefault(activity, map, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only a response with "head" is handled further. Inside it, status "0" means
                // success and any other value is treated as an error.
                if (response.has("head")) {
                    try {
                        JSONObject responseHead = response.getJSONObject("head");
                        String status = responseHead.getString("status");
                        Logger.debug(TAG, "onClick  status= " + status);
                        if (Integer.parseInt(status) == 0) {
                            //处理body
                            if (response.has("body")) {
                                JSONObject responseBody = response.getJSONObject("body");
                                // The saved state continues only when all three fields are
                                // present; expiration arrives as a string and is parsed, e.g.
                                // "7200" becomes 7200, before saveLoginData takes over the flow.
                                if (responseBody.has("clientid") && responseBody.has("accesstoken") && responseBody.has("expiration")) {
                                    clientId = responseBody.getString("clientid");
                                    accessToken = responseBody.getString("accesstoken");
                                    expiration = Integer.parseInt(responseBody.getString("expiration"));
                                    Logger.debug(TAG, "registerUser  mclientid= " + clientId + " mAccesstoken=***" + " mExpiration=" + expiration);
                                    saveLoginData(accessToken);
                                }
                            }
                        } else {
                            //错误码
                            JSONObject err = responseHead.getJSONObject("error");
                            // The error code is only logged; every non-zero status shows the same
                            // generic register_error toast.
                            String errorCode = err.getString("errorcode");
                            Logger.debug(TAG, "registerUser  errorcode = (" + errorCode + ")");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ToastUtils.showToast(BaseApplication.getAppContext(), R.string.register_error);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is handled like a server error: the dialog is dismissed
                        // and register_error is shown.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showToast(BaseApplication.getAppContext(), R.string.register_error);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Both onFailure overloads (JSON body and plain-text body) dismiss the dialog and
                // show the no-network toast.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.ora_on_network);
                super.onFailure(statusCode, headers, throwable, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "registerUser()  responseString = " + responseString);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.ora_on_network);
            }
        });
    }

    /**
     * 微信绑定用户
     */
    private void bindWechatUser(String bodyBindId, String bodyWecode) {
        // Sends the bind id and token from the host activity, authorised with the access token
        // just received from registration. Status 0 shows a success toast and moves on to loading
        // the account. A missing head, a non-zero status, bad JSON or an HTTP failure all show the
        // bind-error toast and still go to RegisterFragment3, so registration is kept even when
        // binding fails.
        final RequestParams requestParams = new RequestParams();
        requestParams.put("bindid", bodyBindId);
        requestParams.put("wecode", bodyWecode);
        Logger.debug(TAG, "bindWechatUser bindid = " + bodyBindId);
        Logger.debug(TAG, "bindWechatUser wecode = ***");
        Map<String, String> map = new HashMap<String, String>();
        map.put("bindid", bodyBindId);
        map.put("wecode", bodyWecode);
        ApiEndpoints.requestUserBindWe(activity, accessToken, map, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(TAG, "bindWechatUser response = " + response.toString());
                String weixinstatus = "";
                if (response.has("head")) {
                    try {
                        JSONObject head = response.getJSONObject("head");
                        weixinstatus = head.getString("status");
                        Logger.debug(TAG, "bindWechatUser status = " + weixinstatus);
                        if (Integer.parseInt(weixinstatus) == 0) {
                            ToastUtils.showToast(BaseApplication.getAppContext(), R.string.weixin_bind_ok);
                            getLoginAccount(accessToken);
                            // Returning here skips the failure handling that follows, which runs
                            // for every other outcome of onSuccess.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.weixin_bind_error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                RegisterFragment3 registerFragment3 = new RegisterFragment3();
                ((OraRegLoginActivity) activity).showFragment(registerFragment3, phoneNumber);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                Logger.debug(TAG, "bindWechatUser()  responseString = " + response);
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.weixin_bind_error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Same outcome as a failed bind in onSuccess: error toast, dismiss the dialog,
                // continue to RegisterFragment3.
                RegisterFragment3 registerFragment3 = new RegisterFragment3();
                ((OraRegLoginActivity) activity).showFragment(registerFragment3, phoneNumber);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "bindWechatUser()  responseString = " + responseString);
                ToastUtils.showToast(BaseApplication.getAppContext(), R.string.weixin_bind_error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                RegisterFragment3 registerFragment3 = new RegisterFragment3();
                ((OraRegLoginActivity) activity).showFragment(registerFragment3, phoneNumber);
            }
        });
    }

    /**
     * 获取登陆用户的数据
     */
    private void getLoginAccount(String accesstoken) {
        Logger.debug(TAG, "getLoginAccount() mAccesstoken = ***");
        // Passes the token, the expiration and the password stored by saveLoginData; when the
        // account is loaded, the callback only dismisses the dialog and navigates, and does not
        // use the returned item.
        loginModel.loadUserMessage(BaseApplication.getAppContext(), accesstoken, expiration, password, new LoginModel.AccountCallback() {
            @Override
            public void onAccountLoaded(ItemEntity item) {
                Logger.debug(TAG, "getLoginCallback() after register.");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                RegisterFragment3 registerFragment3 = new RegisterFragment3();
                ((OraRegLoginActivity) activity).showFragment(registerFragment3, phoneNumber);
            }
        });
    }

    /***
     * 保存登录数据
     */
    private void saveLoginData(String accesstoken) {
        // Reads the password from the edit text again, trimmed as in onClick, and keeps it in the
        // field for getLoginAccount.
        password = passwordEdit.getText().toString().trim();
        // Token and password are masked as *** in this log string; the other values are logged as
        // they are.
        String edit = "[mPhoneNumber=" + phoneNumber + ", mExpiration=" + expiration + ", mAccesstoken=***"
                + ", mClientid=" + clientId + ", mAvatar=" + avatar + ", mImid=" + imid +
                ", mPasswd=***]";
        Logger.debug(TAG, "setSavedata() loginInfo= " + edit);
        Context mContext = activity;
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = LoginDataReader.LOGIN_URI;
        ContentValues values = new ContentValues();
        // Login time is stored as local time in the pattern yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = sdf.format(new Date());
        // Country is stored without "+", in the same form the request used; Login_status is
        // written as 0 and Token_expired as the parsed expiration.
        values.put("Country", countryCode.replace("+", ""));
        values.put("Email", email);
        values.put("MobilePhone", phoneNumber);
        values.put("UserName_string", phoneNumber);
        values.put("Password", DeviceUtil.decodeString(password));
        values.put("Token_string", accesstoken);
        values.put("ClientID", clientId);
        values.put("Login_status", 0);
        values.put("Login_Time", date);
        values.put("Token_expired", expiration);
        values.put("imid", imid);

        // Updates the row whose ClientID matches when DeviceUtil.containsClientId reports one;
        // otherwise inserts a new row, so registering again with the same client id does not add a
        // second row.
        if (DeviceUtil.containsClientId(clientId)) {
            cr.update(uri, values, "ClientID=?", new String[]{clientId});
        } else {
            cr.insert(uri, values);
        }
        //保存更新Session
        userBean = new ItemEntity();
        userBean.setAccessToken(accesstoken);
        userBean.setExpiration(expiration);
        userBean.setMobile(phoneNumber);
        long lastSaveTime_long = System.currentTimeMillis();
        TokenServiceManager.updateServerToken(lastSaveTime_long, userBean);
        DeviceInfo.setUserId(clientId);
        // 启动核心服务中的登陆成功事件的回调
        Intent serviceIntent = new Intent(activity, CoreService.class);
        serviceIntent.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_SUCCESS");
        activity.startService(serviceIntent);
        // Sets the location, creates the "AboutQr" directory and initialises the contact-card
        // cache before navigation, so they are ready whichever path runs next.
        loginModel.setLocation(activity, accesstoken);
        FileUtils2.createCommonChildDir("AboutQr");
        ContactCardsCache.getInstance().init(activity);
        //绑定微信
        if (!TextUtils.isEmpty(bindId)) {
            String wechatToken = ((OraRegLoginActivity) activity).getWechatToken();
            Logger.debug(TAG, "registerWechatUser wechatToken = ***");
            bindWechatUser(bindId, wechatToken);
        } else {
            //注册成功
            ToastUtils.showToast(BaseApplication.getAppContext(), R.string.register_success);
            listener.postDelayed(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (progressDialog != null) {
                                             progressDialog.dismiss();
                                         }
                                         RegisterFragment3 registerFragment3 = new RegisterFragment3();
                                         ((OraRegLoginActivity) activity).showFragment(registerFragment3, phoneNumber);
                                     }
                                 },
                    200);
        }
    }
}
