/*
 * Drives the phone-and-password login screen. It validates the typed number, asks the server
 * whether that number has an account, requests an OAuth token, loads the user profile through
 * LoginModel, then saves the session and moves to the next screen. Control passes along a fixed
 * chain: onClick (login button) → checkPhoneValid → loginWithAccount → loadUserMessage →
 * saveLoginData, and each step starts from the success callback of the previous asynchronous
 * request. The steps share the fragment's fields: token data from loginWithAccount, profile data
 * from loadUserMessage, and one loading dialog created on first use that the failure branches
 * close. A separate path starts a Weixin authorization request, and a lookup (onGroupClick) run on
 * focus or on a tap decides whether the register hint is shown.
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
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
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
import com.telnero.ecard.model.event.LoginEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.login.activity.OraCountryCodeActivity;
import com.telnero.ecard.view.login.activity.OraRegLoginActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.telnero.ecard.view.wallets.cache.WalletManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by OraRegLoginActivity: each showFragment navigation here casts activity to that type and
 * passes the trimmed phone number, so a different host activity would need those casts changed.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    private static String TAG = LoginFragment.class.getSimpleName();
    protected TextView headerText;
    private TextView countryText;
    private ImageView countryImage;
    private ClearEditText phoneEdit;
    private ClearEditText passwordEdit;

    /**
     * Dial code as shown in countryText, with a leading plus such as "+86". onResume loads it from
     * preferences, the country picker result replaces it, and loadUserMessage overwrites it with
     * the profile's country. isValidPhoneNumber checks numbers against it.
     */
    private String countryCode;
    /**
     * Working copy of the trimmed phone field, read again from phoneEdit at the start of each
     * check or lookup rather than reused from an earlier read.
     */
    private String registerPhone;
    private final String unusedText1 = "";
    private final String unusedText2 = "";
    private final String unusedText3 = "";
    private final String unusedText4 = "";

    private Button loginButton = null;
    private ImageView newUserImage;
    private TextView forgetPasswordText;
    protected ImageView weixinImage;

    private CheckBox showPasswordCheck;
    private LinearLayout loginLayout;
    protected ImageView phoneUnderline1;
    protected ImageView passwordUnderline1;
    protected ImageView phoneUnderline2;
    protected ImageView passwordUnderline2;
    protected TextView loginHint;
    private LinearLayout registerLayout;
    //基础信息
    private String phoneNumber = "";
    /**
     * Token lifetime parsed from the "expiration" string in the OAuth body, passed to LoginModel
     * and stored as Token_expired.
     */
    private int expiration;
    /**
     * Set only when the OAuth body contains "accesstoken". Logs show it masked as "***", and it is
     * passed to LoginModel and written as Token_string.
     */
    private String accessToken = "";
    /**
     * Account key taken from the profile's getMUserName. It decides between updating and inserting
     * the login row and is also set as the DeviceInfo user id.
     */
    private String clientId = "";
    /**
     * Card id from the profile. When it is empty, saveLoginData sends the user to
     * RegisterFragment3 instead of the home screen.
     */
    private String vCardId = "";
    /**
     * Trimmed password text. It is read in onClick, again in loginWithAccount and loadUserMessage,
     * and saved through DeviceUtil.decodeString.
     */
    private String password = "";
    private String email = "";
    private String alias = "";
    /**
     * Profile values that stay -1 until loadUserMessage fills them. passedFlag equal to 1 is one
     * of the two conditions for the RegisterFragment4 route.
     */
    private int imId = -1;
    private int passedFlag = -1;
    /**
     * Created in onClick for the Weixin icon before showWeixinDialog runs, so the dialog's confirm
     * button finds it set.
     */
    private IWXAPI wxApi;
    /**
     * Inflated layout root. initDispatcher looks up its views through it, so it must be assigned
     * before that call.
     */
    private View rootView5;
    /**
     * Profile returned by LoginModel; saveLoginData hands it to TokenServiceManager.
     */
    private ItemEntity userBean;
    /**
     * Account creation time from the OAuth body, counted in seconds: saveLoginData multiplies it
     * by 1000 before building a Date.
     */
    private long createdTime;
    private WalletManager walletManager;
    /**
     * One loading dialog, created on first use and reused. onStop dismisses and clears it, so the
     * next login creates a new one.
     */
    private Dialog loadingDialog;

    /**
     * Static, so callers need only a Context. Shows the account-lock message over the
     * dialog_contact_login_error layout, and the OK button closes it through the builder.
     */
    public static void showAccountLockDialog(Context context) {
        final OraDialog.Builder builder = new OraDialog.Builder(context);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_contact_login_error, null);
        builder.setCustomView(view);
        builder.setMessage(context.getResources().getString(R.string.login_account_lock));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.dismiss();
            }
        });

        builder.create(true).show();
    }

    /**
     * The text is used only when the dialog is first created. While loadingDialog is non-null,
     * later calls show the same dialog again with its original text.
     */
    private void showLoadingDialog(String text) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(activity, text);
        }
        loadingDialog.show();
    }

    /**
     * Asks the user to confirm before sending the Weixin authorization request. Cancel passes a
     * null listener, so it only closes the dialog.
     */
    private void showWeixinDialog() {
        final OraDialog.Builder builder = new OraDialog.Builder(activity, R.style.OraDialogDefault);

        View view = LayoutInflater.from(activity).inflate(R.layout.card_delete_dialog, null);
        builder.setCustomView(view);
        TextView messageText = (TextView) view.findViewById(R.id.dialog_message);
        messageText.setText(R.string.weixin_dialog);

        builder.setPositiveButton(R.string.weixin_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(TAG, "show Weixin dialog.");
                // A LoginEvent carrying the current trimmed phone number is posted on RxBus before
                // the auth request is sent.
                RxBus.getInstance().post(new LoginEvent(1L, phoneEdit.getText().toString().trim()));
                // A SendAuth.Req with scope snsapi_userinfo asks for user-info authorization. The
                // fragment registers no callback, so no result is handled here.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "none";
                wxApi.sendReq(req);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create(true).show();
    }

    /**
     * Inflates the login layout and wires the views through initDispatcher before returning the
     * root.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView5 = inflater.inflate(R.layout.ora_login_fragment, container, false);
        initDispatcher();

        MobclickAgent.onEvent(activity, "");
        return rootView5;
    }

    /**
     * Closes the host activity rather than reloading anything.
     */
    @Override
    public void refresh() {
        activity.finish();
    }

    /**
     * Left empty; view lookups and listeners are set in initDispatcher, which createView calls.
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
    }

    /**
     * Looks up and wires the form: the phone and password fields, the show-password toggle, the
     * country selector and the action links, and prefills the phone from the fragment arguments.
     * It reads getArguments() directly, so the fragment must be created with an arguments Bundle.
     */
    public void initDispatcher() {

        Bundle extras = this.getArguments();
        // The "UserInfo" array is optional. When it is present, its first element is the phone
        // number to prefill and any later elements are ignored.
        String[] infos = extras.getStringArray("UserInfo");

        if (infos != null) {
            phoneNumber = infos[0];
        }

        Logger.info(TAG, "mPhoneNumber = " + phoneNumber);
        loginLayout = (LinearLayout) rootView5.findViewById(R.id.login_all_layout);
        loginLayout.setOnClickListener(this);

        phoneUnderline1 = (ImageView) rootView5.findViewById(R.id.et_user_line1);
        phoneUnderline2 = (ImageView) rootView5.findViewById(R.id.et_user_line2);
        passwordUnderline1 = (ImageView) rootView5.findViewById(R.id.et_pass_line1);
        passwordUnderline2 = (ImageView) rootView5.findViewById(R.id.et_pass_line);
        loginHint = (TextView) rootView5.findViewById(R.id.login_hip);

        registerLayout = (LinearLayout) rootView5.findViewById(R.id.user_register);
        weixinImage = (ImageView) rootView5.findViewById(R.id.weixin_image);
        weixinImage.setOnClickListener(this);

        countryText = (TextView) rootView5.findViewById(R.id.et_user_country);
        countryText.setOnClickListener(this);
        countryImage = (ImageView) rootView5.findViewById(R.id.et_user_image);
        countryImage.setOnClickListener(this);
        newUserImage = (ImageView) rootView5.findViewById(R.id.new_user);
        newUserImage.setOnClickListener(this);
        forgetPasswordText = (TextView) rootView5.findViewById(R.id.forget_password);
        forgetPasswordText.setOnClickListener(this);
        loginButton = (Button) rootView5.findViewById(R.id.login_bt);
        // Enabled here. loginWithAccount disables it during a request, and its failure branches
        // enable it again.
        loginButton.setEnabled(true);

        phoneEdit = (ClearEditText) rootView5.findViewById(R.id.et_user_phone);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The register hint is hidden whenever the phone text becomes empty. For non-empty
                // text, onGroupClick's lookup decides.
                registerPhone = phoneEdit.getText().toString().trim();
                Logger.debug(TAG, "onTextChanged  strCrePhone =" + registerPhone);
                if (TextUtils.isEmpty(registerPhone)) {
                    registerLayout.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        // Set after the watcher is attached, so the prefilled number also passes through
        // onTextChanged and updates registerPhone. An empty prefill hides the register hint.
        phoneEdit.setText(phoneNumber);
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A view holds only one focus listener, so this one passes the event on to
                // ClearEditText's own onFocusChange before adding the underline effect.
                phoneEdit.onFocusChange(phoneEdit, hasFocus);
                Logger.debug(TAG, "mET_UserPhone onFocusChange : " + hasFocus);
                if (hasFocus) {
                    phoneUnderline1.setVisibility(View.VISIBLE);

                    // Grows the focus underline horizontally from scale 0 to full width over 500
                    // ms at a constant rate, playing once. Losing focus just hides it.
                    ObjectAnimator oa = ObjectAnimator.ofFloat(phoneUnderline1, "scaleX", 0f, 1f);
                    oa.setDuration(500);
                    oa.setInterpolator(new LinearInterpolator());
                    oa.setRepeatCount(0);
                    oa.start();
                }
                if (!hasFocus) {
                    phoneUnderline1.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordEdit = (ClearEditText) rootView5.findViewById(R.id.et_login_password);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });
        // Starts masked; the show-password checkbox switches between this and
        // HideReturnsTransformationMethod.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordEdit.onFocusChange(passwordEdit, hasFocus);
                Logger.debug(TAG, "mUserPassWord onFocusChange : " + hasFocus);
                if (hasFocus) {
                    passwordUnderline1.setVisibility(View.VISIBLE);

                    ObjectAnimator oa = ObjectAnimator.ofFloat(passwordUnderline1, "scaleX", 0f, 1f);
                    oa.setDuration(500);
                    oa.setInterpolator(new LinearInterpolator());
                    oa.setRepeatCount(0);
                    oa.start();

                    // Moving into the password field runs the account lookup for the typed number,
                    // but only when the device is online and the number is valid for countryCode.
                    // Offline, nothing happens.
                    if (NetworkUtils.isConnected(activity)) {
                        registerPhone = phoneEdit.getText().toString().trim();

                        if (StringUtils2.isValidPhoneNumber(countryCode, registerPhone)) {
                            onGroupClick();
                        } else {
                            // An invalid but non-empty number gets a toast; an empty field stays
                            // silent.
                            if (!TextUtils.isEmpty(registerPhone)) {
                                ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                            }
                        }
                    }

                } else {
                    passwordUnderline1.setVisibility(View.INVISIBLE);
                }
            }
        });

        showPasswordCheck = (CheckBox) rootView5.findViewById(R.id.show_password_bt);
        // The password's visibility follows the checkbox state only: checked shows plain text,
        // unchecked masks it again.
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //显示为普通文本以显示密码
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    //把输入的字符显示为特殊文本
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                //光标移到最末端
                passwordEdit.setSelection(passwordEdit.length());
            }
        });

        loginButton.setOnClickListener(this);

        loginLayout.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                    }
                });

        // Shared wallet store; loadUserMessage writes the account's client id into it under
        // "clientid".
        walletManager = WalletManager.getInstance(getActivity());
    }

    /**
     * Saves the logged-in session and moves on. It is called only from loadUserMessage when the
     * profile status is 0, after the token and profile fields are set. The login row, the server
     * token, the CoreService start and the cache setup all happen before the delayed navigation.
     */
    public void saveLoginData(String loginStatus) {
        String loginInfo = "";

        // The token appears as "***" when present and as empty otherwise, so the log shows whether
        // one exists without showing it.
        loginInfo = "[mPhoneNumber=" + phoneNumber + ", mExpiration=" + expiration + ", mAccesstoken=" + (TextUtils.isEmpty(accessToken) ? "" : "***") + ", mClientid=" + clientId
                + ", mAvatar=" + alias + ", mImid=" + imId + "]";
        Logger.debug(TAG, "setSavedata() loginInfo= " + loginInfo);

        ContentResolver resolver = activity.getContentResolver();

        Uri uri = LoginDataReader.LOGIN_URI;
        ContentValues values = new ContentValues();

        // Formats as yyyy-MM-dd HH:mm:ss in the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // createdTime counts seconds, so it is scaled for the Date constructor; for example, 90
        // becomes 90000 milliseconds.
        String strTime = sdf.format(new Date(createdTime * 1000L));

        // Saved without the plus sign: "+86" is stored as "86", the same form sent as mcode in the
        // requests.
        values.put("Country", countryText.getText().toString().trim().replace("+",""));
        values.put("Email", email);
        values.put("MobilePhone", phoneNumber);
        values.put("UserName_string", phoneNumber);
        // The Password column holds the result of DeviceUtil.decodeString applied to the trimmed
        // text.
        values.put("Password", DeviceUtil.decodeString(password));
        values.put("Token_string", accessToken);
        values.put("ClientID", clientId);
        values.put("Login_status", Integer.valueOf(0));
        values.put("UserName_string", phoneNumber);
        values.put("Login_Time", strTime);
        values.put("Token_expired", expiration);
        values.put("imid", imId);
        values.put("passed", passedFlag);

        // When DeviceUtil.containsClientId reports this client id, the row matched by ClientID is
        // updated in place. Otherwise a new row is inserted.
        if (DeviceUtil.containsClientId(clientId)) {
            resolver.update(uri, values, "ClientID=?", new String[]{clientId});
        } else {
            resolver.insert(uri, values);
        }

        // Records the token state using the current time in milliseconds and the loaded profile.
        TokenServiceManager.updateServerToken(System.currentTimeMillis(), userBean);

        DeviceInfo.setUserId(clientId);
        // Tells CoreService that login succeeded through the key_event extra. The service is
        // started, not bound.
        Intent intent = new Intent(activity, CoreService.class);
        intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_SUCCESS");
        activity.startService(intent);
        // Prepares the AboutQr directory and the contact card cache before any next screen is
        // shown.
        FileUtils2.createCommonChildDir("AboutQr");
        ContactCardsCache.getInstance().init(activity);


        // Route choice: with no card id, go to RegisterFragment3. With a card id,
        // SpUtils.getShowBind equal to 1 and passedFlag 1, start a card sync and go to
        // RegisterFragment4. In any other case, go to the home screen. For example, an empty
        // vCardId leads to RegisterFragment3 whatever passedFlag is. Each route runs 200 ms later
        // through listener.postDelayed and closes the loading dialog first.
        if (TextUtils.isEmpty(vCardId)) {
            listener.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    RegisterFragment3 fragment3 = new RegisterFragment3();
                    ((OraRegLoginActivity) activity).showFragment(fragment3, phoneNumber);
                }
            }, 200);
        } else {
            if (SpUtils.getShowBind(activity) == 1 && passedFlag == 1) {
                // Starts a "mycard" sync right away, before the delayed switch to
                // RegisterFragment4.
                SyncLauncher.startSyncType(activity.getApplicationContext(), "mycard");
                listener.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        RegisterFragment4 fragment4 = new RegisterFragment4();
                        ((OraRegLoginActivity) activity).showFragment(fragment4, phoneNumber);
                    }
                }, 200);
            } else {

                listener.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        AppUtil.startHomeAfterLogin(activity);
                    }
                }, 200);
            }
        }
    }

    /**
     * Asks whether the typed number already has an account, and shows the register hint only when
     * the server returns an empty clientid. It opens no loading dialog of its own. On failure it
     * shows a network toast, and the JSON failure branch also closes loadingDialog if one exists.
     */
    public void onGroupClick() {
        registerPhone = phoneEdit.getText().toString().trim();
        Logger.debug(TAG, "checkPhoneNumberRegister2  mRegisterPhone =" + registerPhone);

        String country = countryText.getText().toString().trim();
        // The server takes the dial code without its plus sign: "+86" is sent as "86".
        country = country.replace("+", "");
        Map<String, String> params = new HashMap<>();
        params.put("mobile", registerPhone);
        params.put("mcode", country);

        ApiEndpoints.requestCheckAccount(activity, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "checkPhoneNumberRegister2()  responseString = " + responseString);
                // Responses can arrive after the fragment is detached. Without an activity
                // getResources would throw, so the toast is skipped.
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Logger.debug(TAG, "checkPhoneNumberRegister2()  errorResponse = " + errorResponse);
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(TAG, "checkPhoneNumberRegister2  response" + response.toString());

                String clientid;

                // An empty clientid in the body means no account exists for this number, so the
                // register hint appears; a non-empty id hides it. A response with no body, or a
                // body without clientid, changes nothing because the JSONException is only
                // printed.
                if (response.has("body")) {
                    try {
                        JSONObject json = response.getJSONObject("body");
                        clientid = json.getString("clientid");
                        if (TextUtils.isEmpty(clientid)) {
                            registerLayout.setVisibility(View.VISIBLE);
                        } else {
                            registerLayout.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, true);

    }

    /**
     * First network step of the login button flow: it confirms the number is registered before
     * asking for a token. An empty clientid ends the flow with a toast and a jump to
     * RegisterFragment. Any other successful response continues with AppUtil.checkEdition and
     * loginWithAccount while the loading dialog stays open.
     */
    public void checkPhoneValid() {
        registerPhone = phoneEdit.getText().toString().trim();
        Logger.debug(TAG, "checkPhoneNumberValid  mRegisterPhone =" + registerPhone);

        String country = countryText.getText().toString().trim();
        country = country.replace("+", "");
        Logger.debug(TAG, "checkPhoneNumberValid country =" + country);

        RequestParams params = new RequestParams();
        params.put("mobile", registerPhone);
        params.put("mcode", country);

        Map<String, String> map = new HashMap<>();
        map.put("mobile", registerPhone);
        map.put("mcode", country);

        ApiEndpoints.requestCheckAccount(activity, map, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "checkPhoneNumberValid()  responseString = " + responseString);
                // Each failure closes the loading dialog opened by onClick before the activity
                // check, so the dialog closes even if the fragment is detached.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                Logger.debug(TAG, "checkPhoneNumberValid()  errorResponse = " + errorResponse);
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(TAG, "checkPhoneNumberValid  response" + response.toString());

                String clientid;

                if (response.has("body")) {
                    try {
                        JSONObject json = response.getJSONObject("body");
                        clientid = json.getString("clientid");

                        if (TextUtils.isEmpty(clientid)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if (getActivity() == null) return;
                            // The dialog is closed before leaving. The jump to RegisterFragment
                            // waits 200 ms after the toast and carries the current phone text, and
                            // the return keeps loginWithAccount from running.
                            ToastUtils.showToast(activity, getResources().getString(R.string.not_register_account));
                            //跳转到注册界面
                            listener.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    RegisterFragment fragment = new RegisterFragment();
                                    ((OraRegLoginActivity) activity).showFragment(fragment, phoneEdit.getText().toString().trim());
                                }
                            }, 200);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on a non-empty clientid, and also when the body or clientid is missing,
                // since that JSONException is only printed.
                AppUtil.checkEdition();
                loginWithAccount();
            }
        }, true);
    }

    /**
     * Requests a token with type basic for the trimmed phone, password and dial code, plus a
     * generated device UUID and device "Android". When head.status is 0, it copies the body's
     * token fields into the fragment and calls loadUserMessage. Any other status maps the server
     * error code to a message.
     */
    public void loginWithAccount() {
        // Disabled for the length of the request so a second tap can't start another one; the
        // failure and error branches below enable it again.
        loginButton.setEnabled(false);
        phoneNumber = phoneEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        String country = countryText.getText().toString().trim();
        country = country.replace("+", "");

        Logger.debug(TAG, "LoginUserAccount mPhoneNumber = " + phoneNumber);

        Map<String, String> map = new HashMap<>();
        map.put("user", phoneNumber);
        map.put("passwd", password);
        map.put("type", "basic");
        map.put("mcode", country);
        map.put("", DeviceUtil.generateUuid());
        map.put("device", "Android");


        ApiEndpoints.requestOauth(activity, map, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "LoginUserAccount()  statusCode = " + statusCode);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                loginButton.setEnabled(true);
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "LoginUserAccount()  statusCode = " + statusCode);
                Logger.debug(TAG, "LoginUserAccount()  errorResponse = " + errorResponse);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                loginButton.setEnabled(true);
                if (getActivity() == null) return;
                ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network_fail));
                super.onFailure(statusCode, headers, throwable, errorResponse);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                String errorcode;
                JSONObject json;
                JSONObject head;

                try {
                    if (response.has("head")) {
                        Logger.debug(TAG, "login  response" + response.optJSONObject("head"));
                        head = response.getJSONObject("head");
                        // status arrives as a string and is parsed to an int; 0 means success.
                        int status = Integer.parseInt(head.getString("status"));
                        if (status == 0) {
                            if (response.has("body")) {
                                json = response.getJSONObject("body");
                                // Each body field is read only if present, so a missing field
                                // keeps its earlier value in the fragment.
                                if (json.has("accesstoken")) {
                                    accessToken = json.getString("accesstoken");
                                    Logger.debug(TAG, "LoginUserAccount mAccesstoken = (" + (TextUtils.isEmpty(accessToken) ? "" : "***") + ")");
                                }
                                if (json.has("expiration")) {
                                    // expiration arrives as a string and is converted here; for
                                    // example, "7200" becomes 7200.
                                    expiration = Integer.parseInt(json.getString("expiration"));
                                    Logger.debug(TAG, "LoginUserAccount mExpiration = (" + expiration + ")");
                                }
                                if (json.has("accountstate")) {
                                    String accountstate = json.getString("accountstate");
                                    Logger.debug(TAG, "LoginUserAccount mAccountstate = (" + accountstate + ")");
                                }
                                if (json.has("created_time")) {
                                    createdTime = json.getLong("created_time");
                                    Logger.debug(TAG, "LoginUserAccount mCreatedTime = (" + createdTime + ")");
                                }
                            }
                            // Called even when the body is missing; in that case it runs with
                            // whatever token fields are already set.
                            loadUserMessage();
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            loginButton.setEnabled(true);
                            // The error object sits at head.error. If it is missing, a
                            // JSONException is thrown and the catch below shows the password-error
                            // toast.
                            errorcode = head.getJSONObject("error").getString("errorcode");
                            Logger.debug(TAG, "LoginUserAccount errorcode = (" + errorcode + ")");

                            if (getActivity() == null) return;
                            // Code-to-message mapping: 100010 and any unlisted code show
                            // login_password_error; 100012 shows login_count and hides the
                            // register hint; 100017 hides the hint and opens the account-lock
                            // dialog; 100013 shows login_count_lock.
                            switch (errorcode) {
                                case "100010":
                                    ToastUtils.showToast(activity, getResources().getString(R.string.login_password_error));
                                    break;
                                case "100012":
                                    ToastUtils.showToast(activity, getResources().getString(R.string.login_count));
                                    registerLayout.setVisibility(View.INVISIBLE);
                                    break;
                                case "100017":
                                    registerLayout.setVisibility(View.INVISIBLE);
                                    showAccountLockDialog(getActivity());
                                    break;
                                case "100013":
                                    ToastUtils.showToast(activity, getResources().getString(R.string.login_count_lock));
                                    break;
                                default:
                                    ToastUtils.showToast(activity, getResources().getString(R.string.login_password_error));
                                    break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON anywhere in the success handling is treated like a wrong
                    // password, after the dialog is closed and the button is enabled again.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loginButton.setEnabled(true);
                    Logger.debug(TAG, "LoginUserAccount e = (" + e + ")");
                    ToastUtils.showToast(activity, getResources().getString(R.string.login_password_error));
                }
            }
        });
    }

    /**
     * Loads the profile for the new token through LoginModel and copies it into the fields that
     * saveLoginData stores. The callback's getStatus decides the outcome: 0 saves and navigates, 1
     * shows login_error, and -1 shows ora_on_network. The last two also close the dialog and
     * enable the button again.
     */
    public void loadUserMessage() {
        Logger.debug(TAG, "getUserMessage()  mAccesstoken = " + (TextUtils.isEmpty(accessToken) ? "" : "***"));
        // Phone and password are read from the fields again here, so the values sent to LoginModel
        // match what is on screen.
        phoneNumber = phoneEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        LoginModel loginModel = new LoginModel();
        loginModel.loadUserMessage(activity, accessToken, expiration, password, new LoginModel.AccountCallback() {
            @Override
            public void onAccountLoaded(ItemEntity itemInfo) {
                userBean = itemInfo;
                int loginStatus = userBean.getStatus();
                // These assignments must all happen before saveLoginData, which reads clientId,
                // imId, passedFlag, phoneNumber, email, alias and vCardId.
                clientId = userBean.getMUserName();

                walletManager.put("clientid", clientId);

                imId = userBean.getImid();
                passedFlag = userBean.getPassed();
                // From here on, phoneNumber holds the profile's number rather than the typed text;
                // that value is stored and passed to the next screen.
                phoneNumber = userBean.getPhoneNumber();
                email = userBean.getEmail();
                alias = userBean.getAvatar();
                countryCode = userBean.getCountry();
                vCardId = userBean.getVCardId();

                Logger.debug(TAG, "getUserMessage()  mVCardId = " + vCardId);
                Logger.debug(TAG, "getUserMessage()  loginStatus = " + loginStatus);
                if (loginStatus == 0) {
                    //保存数据库
                    saveLoginData(accessToken);
                } else if (loginStatus == 1) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loginButton.setEnabled(true);
                    if (getActivity() == null) return;
                    ToastUtils.showToast(activity, getResources().getString(R.string.login_error));
                } else if (loginStatus == -1) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loginButton.setEnabled(true);
                    if (getActivity() == null) return;
                    ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                }
            }
        });
    }

    //处理返回的值
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the country picker started from onClick. Other codes and a null
        // Intent are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult  : " + new Boolean(requestCode == 10).toString());
        if (requestCode == 10 && data != null) {
            Bundle b = data.getExtras();
            String strCountryName = b.getString("countryName"); //获得国家的名称
            countryCode = b.getString("countrycode"); //获得国家的代码
            Logger.debug(TAG, "strCountryName  : " + strCountryName);
            Logger.debug(TAG, "mCountryCode  : " + countryCode);
            // The picker's countrycode is shown as returned; the requests later strip any plus
            // sign from this text.
            countryText.setText(countryCode);
        }
    }

    /**
     * Shared click handler for the tappable views. A tap is handled only when
     * DimenUtil.isFastClick returns false, and most branches hide the soft keyboard before acting.
     */
    @Override
    public void onClick(View v) {

        if (!DimenUtil.isFastClick(v)) {

            Intent intent;

            // peekDecorView returns null while the window has no decor view, and keyboard hiding
            // is skipped in that case.
            View focusView = activity.getWindow().peekDecorView();

            switch (v.getId()) {
                case R.id.weixin_image:
                    // A new Weixin API object is created on each tap and replaces the previous one
                    // in wxApi.
                    wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "", false);
                    // The installed-app check comes before the network check. Each failing check
                    // shows its own toast and no dialog.
                    if (wxApi.isWXAppInstalled()) {
                        if (NetworkUtils.isConnected(activity)) {
                            showWeixinDialog();
                            MobclickAgent.onEvent(activity, "");
                        } else {
                            ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                        }
                    } else {
                        ToastUtils.showToast(activity, getResources().getString(R.string.weixin_install));
                    }
                    break;

                case R.id.et_user_image:
                case R.id.et_user_country:
                    // Opens the picker with the current code and request code 10, which
                    // onActivityResult matches.
                    intent = new Intent(this.getActivity(), OraCountryCodeActivity.class);
                    intent.putExtra("country_code", countryCode);
                    startActivityForResult(intent, 10);
                    break;

                // Tapping the background hides the keyboard and, when online with a valid number,
                // runs the same account lookup as focusing the password field.
                case R.id.login_all_layout:

                    if (focusView != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

                    }
                    if (NetworkUtils.isConnected(activity)) {
                        registerPhone = phoneEdit.getText().toString().trim();
                        if (StringUtils2.isValidPhoneNumber(countryCode, registerPhone)) {
                            onGroupClick();
                        } else {
                            if (!TextUtils.isEmpty(registerPhone)) {
                                ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                            }
                        }
                    }
                    break;

                // Any loading dialog is closed before switching to RegisterFragment with the typed
                // phone number.
                case R.id.new_user:

                    if (focusView != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

                    }

                    if (null != loadingDialog)
                        loadingDialog.dismiss();

                    RegisterFragment registerFragment = new RegisterFragment();
                    ((OraRegLoginActivity) activity).showFragment(registerFragment, phoneEdit.getText().toString().trim());

                    MobclickAgent.onEvent(activity, "");
                    break;

                // Same pattern as new_user: hide the keyboard, close any loading dialog, then show
                // ForgetPasswordFragment with the typed number.
                case R.id.forget_password:

                    if (focusView != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

                    }
                    if (null != loadingDialog)
                        loadingDialog.dismiss();

                    //点击忘记密码
                    ForgetPasswordFragment forgetPasswordFragment = new ForgetPasswordFragment();
                    ((OraRegLoginActivity) activity).showFragment(forgetPasswordFragment, phoneEdit.getText().toString().trim());

                    MobclickAgent.onEvent(activity, "");
                    break;

                // Checks run in this order: empty phone, then a number invalid for countryCode,
                // then an empty password; only the first failing check shows a toast. When all
                // pass and the device is online, the loading dialog appears and checkPhoneValid
                // starts the login chain.
                case R.id.login_bt:

                    registerPhone = phoneEdit.getText().toString().trim();

                    if (focusView != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    }

                    password = passwordEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(registerPhone)) {
                        ToastUtils.showToast(activity, getResources().getString(R.string.phone_input_hint));
                    } else if (!StringUtils2.isValidPhoneNumber(countryCode, registerPhone)) {
                        ToastUtils.showToast(activity, getResources().getString(R.string.get_phone_check));
                    } else if (TextUtils.isEmpty(password)) {
                        ToastUtils.showToast(activity, getResources().getString(R.string.login_password));
                    } else {

                        // Offline, no request is made and a long toast is shown instead.
                        if (NetworkUtils.isConnected(activity)) {
                            showLoadingDialog(getResources().getString(R.string.login_accounting));
                            //发起请求，查询手机号码是否合法
                            checkPhoneValid();
                        } else {
                            ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network), Toast.LENGTH_LONG);
                        }
                    }
                    MobclickAgent.onEvent(activity, "");
                    break;
            }
        }
    }

    /**
     * Ends the analytics page and hides the soft keyboard whenever the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("");

        //键盘隐藏
        View focusView = activity.getWindow().peekDecorView();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Each resume reloads the dial code from the language_code preferences, defaulting to "+86",
     * and writes it to countryText, replacing whatever the field showed.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("");
        if (activity != null) {
            SharedPreferences sp = activity.getSharedPreferences("language_code", Context.MODE_PRIVATE);
            countryCode = sp.getString("countrycode", "+86");
            countryText.setText(countryCode);
        }
    }

    /**
     * Dismissing and clearing the dialog here makes showLoadingDialog build a new one next time,
     * using the current activity.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        Logger.debug(TAG, " onStop");
    }
}
