/*
 * Hosts the login and registration fragments in one container and runs a token-based sign-in.
 * onCreate picks the first fragment from the launching intent and subscribes to LoginEvent on the
 * RxBus. A type 2 event stores wechatToken and calls checkPhoneWechatBind, which either switches
 * to BindFragment or copies the returned token fields into this activity's fields and calls
 * getUserMessage. The account callback there overwrites the account fields and, on status 0, calls
 * saveLoginData, which persists them through a content provider, starts the core service and
 * routes to a registration fragment or the home screen. Failure paths dismiss the shared progress
 * dialog and show a toast.
 */
package com.telnero.ecard.view.login.activity;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.messaging.fragment.Refreshable;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.event.LoginEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.view.login.register.BindFragment;
import com.telnero.ecard.view.login.register.LoginFragment;
import com.telnero.ecard.view.login.register.RegisterFragment3;
import com.telnero.ecard.view.login.register.RegisterFragment4;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import net.sourceforge.pinyin4j.PinyinHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below hold the state of one sign-in attempt: checkPhoneWechatBind fills the token
 * fields, getUserMessage replaces the account fields from the loaded user, and saveLoginData reads
 * all of them.
 */
public class OraRegLoginActivity extends EventBusActivity {

    private static String TAG = "OraRegLoginActivity";
    /**
     * Registered in onCreate and removed again in onDestroy, so the stack only holds this activity
     * while it is alive.
     */
    private ActivityStack busHelper;
    private Context context;
    protected TextView titleView = null;
    /**
     * The back key goes to backListener only while backEnabled is true; fragments set both through
     * the public setters below.
     */
    private Refreshable backListener;
    private boolean backEnabled = false;
    private FragmentManager fragmentManager;
    private String wechatToken = "";
    private String phoneNumber = "";
    private Disposable loginSubscription;
    private ItemEntity loginUser;
    private String country;
    private String accessToken = "";
    private int expiration = 0;
    private long createdTime = 0;
    private String password = "";
    private String clientId = "";
    private String vCardId = "";
    private String email = "";
    private String avatar = "";
    /**
     * -1 means not yet loaded; getUserMessage replaces imId and passed with the account's values
     * before saveLoginData writes them.
     */
    private int imId = -1;
    private int passed = -1;
    private Dialog progressDialog;
    /**
     * Set to each fragment this class shows, except RegisterFragment4 in saveLoginData, which is
     * shown without updating it.
     */
    Fragment currentFragment;


    /**
     * The dialog is created once and reused, so every later dismiss call in the network callbacks
     * acts on this same instance.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = LoadingDialogs.showLoading(context, getResources().getString(R.string.weixin_login));
        }
        progressDialog.show();
    }


    /**
     * Each vararg becomes one entry of the "UserInfo" string array, in order; for example
     * showFragment(bind, phoneNumber, bindid) gives UserInfo[0] = phoneNumber and UserInfo[1] =
     * bindid.
     */
    public void showFragment(Fragment targetFragment, String... strings) {

        Bundle data = new Bundle();
        data.putStringArray("UserInfo", strings);
        targetFragment.setArguments(data);
        try {
            fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragmentPager, targetFragment);
            // Allowing state loss lets this run from network callbacks that may arrive after the
            // activity has saved its state.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (IllegalStateException localIllegalStateException) {
            localIllegalStateException.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ora_reg_login_activity);

        Intent intent = getIntent();
        // A missing intent or a false or absent "is_register" extra both lead to the login
        // fragment.
        if (intent != null && intent.getBooleanExtra("is_register", false)) {
            String phoneNumber = intent.getStringExtra("PHONENUMBER");

            Logger.debug(TAG, "Register for new card by phoneNumber = " + phoneNumber);
            currentFragment = new RegisterFragment3();
            // If the "PHONENUMBER" extra is absent, getStringExtra returns null and that null
            // becomes UserInfo[0].
            showFragment(currentFragment, phoneNumber);
        } else {

            currentFragment = new LoginFragment();
            showFragment(currentFragment, "");
        }
        // Assigned after the first fragment is shown; showFragment does not read it, but the
        // dialog, toasts and requests that follow do.
        context = this;
        busHelper = ActivityStack.getInstance(this);
        busHelper.addActivity(this);
        // Only LoginEvent instances reach the consumer; the subscription is disposed in onDestroy
        // so events stop after the activity is gone.
        loginSubscription = RxBus.getInstance().ofType(LoginEvent.class)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<LoginEvent>() {
                    @Override
                    public void accept(LoginEvent event) throws Exception {
                        if (event == null) {
                            Logger.error(TAG, "loginSubscription event is null??");
                            return;
                        }
                        // Type 1 only records the phone number for a later BindFragment, type 2
                        // starts the bind check, and types 3 and 4 just show a toast; other types
                        // are ignored.
                        if (event.getType() == 1L) {
                            phoneNumber = event.getData();
                            Logger.debug(TAG, "loginSubscription get phoneNumber = " + phoneNumber);
                        } else if (event.getType() == 2L) {
                            wechatToken = event.getData();
                            // The dialog is opened before the request so that checkPhoneWechatBind
                            // and its callbacks can dismiss it.
                            showProgressDialog();
                            checkPhoneWechatBind();
                        } else if (event.getType() == 3L) {
                            ToastUtils.showToast(context, R.string.weixin_cancel);
                        } else if (event.getType() == 4L) {
                            ToastUtils.showToast(context, R.string.weixin_error);
                        }

                    }
                });
        PinyinHelper.toHanyuPinyinStringArray(' ');
    }

    @Override
    public void onDestroy() {
        // Clearing the reference after disposing keeps a second onDestroy pass from disposing
        // again.
        if (loginSubscription != null && !loginSubscription.isDisposed()) {
            loginSubscription.dispose();
            loginSubscription = null;
        }
        busHelper.removeActivity(this);
        super.onDestroy();
    }

    public String getWechatToken() {
        return wechatToken;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // All three conditions are needed; with no listener set, back keeps its default behavior
        // even when enabled.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackEnabled() && backListener != null) {
            backListener.refresh();
            // super is skipped here, so the default back handling does not run and the listener
            // decides what back does.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void setBackListener(Refreshable backListener) {
        this.backListener = backListener;
    }

    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the onResume call so the Umeng analytics session covers only the time this
        // screen is visible.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Sends wechatToken to the login endpoint; an empty token fails at once with a toast and no
     * request is made.
     */
    public void checkPhoneWechatBind() {
        Logger.debug(TAG, "checkPhoneWechatBind wechatToken = " + wechatToken);
        if (TextUtils.isEmpty(wechatToken)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Logger.error(TAG, "checkPhoneWechatBind wechat Token is null??");
            ToastUtils.showToast(context, R.string.weixin_login_fail);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("wecode", wechatToken);
        params.put("ip", DeviceUtil.getLocalIpAddress());
        params.put("device", "Android");

        // This map is the payload passed to requestWeLogin; it carries the same three values as
        // the params above.
        Map<String, String> postParam = new HashMap<>();
        postParam.put("wecode", wechatToken);
        postParam.put("ip", DeviceUtil.getLocalIpAddress());
        postParam.put("device", "Android");

        ApiEndpoints.requestWeLogin(context, postParam, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(context, getResources().getString(R.string.weixin_login_fail));
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(TAG, "checkWechatBindStatus()  responseString = " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(context, getResources().getString(R.string.weixin_login_fail));
                Logger.debug(TAG, "checkWechatBindStatus()  errorResponse = " + errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(TAG, "checkPhoneWechatBind response received");
                try {
                    if (response.has("body")) {
                        JSONObject body = response.getJSONObject("body");
                        // "isbind" is read as a string and parsed, so "0" becomes 0; a non-numeric
                        // value throws NumberFormatException, which this catch block does not
                        // handle.
                        int isBind = Integer.parseInt(body.getString("isbind"));

                        // An unbound token stops the sign-in here and hands the phone number from
                        // a type 1 event and the server's bindid to BindFragment.
                        if (isBind == 0) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            String bindid = body.getString("bindid");
                            Logger.debug(TAG, "checkPhoneWechatBind bindid= " + bindid);
                            currentFragment = new BindFragment();
                            showFragment(currentFragment, phoneNumber, bindid);
                            return;
                        }

                        // Each key below is optional; an absent key leaves the field at its
                        // previous value, such as "" for strings and 0 for numbers.
                        if (body.has("accesstoken")) {
                            accessToken = body.getString("accesstoken");
                            Logger.debug(TAG, "checkWechatBindStatus mAccesstoken received");
                        }

                        if (body.has("clientid")) {
                            clientId = body.getString("clientid");
                            Logger.debug(TAG, "checkWechatBindStatus clientid = (" + clientId + ")");
                        }

                        if (body.has("expiration")) {
                            expiration = Integer.parseInt(body.getString("expiration"));
                            Logger.debug(TAG, "checkWechatBindStatus mExpiration = (" + expiration + ")");
                        }

                        if (body.has("accountstate")) {
                            String accountstate = body.getString("accountstate");
                            Logger.debug(TAG, "checkWechatBindStatus mAccountstate = (" + accountstate + ")");
                        }

                        if (body.has("created_time")) {
                            createdTime = body.getLong("created_time");
                            Logger.debug(TAG, "checkWechatBindStatus mCreatedTime = (" + createdTime + ")");
                        }

                        if (body.has("password")) {
                            password = body.getString("password");
                            Logger.debug(TAG, "checkWechatBindStatus mPasswd received");
                        }

                        // The token, expiration and other fields above must be stored before
                        // getUserMessage, which reads accessToken and expiration from them.
                        AppUtil.checkEdition();

                        // The dialog stays open here; getUserMessage or saveLoginData dismisses it
                        // later.
                        getUserMessage();

                        // Returning skips the failure handling below, which is reached only when
                        // there is no body or a JSONException is thrown.
                        return;

                    } else {
                        Logger.error(TAG, "checkPhoneWechatBind onSuccess does not have body??");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(context, getResources().getString(R.string.weixin_login_fail));

            }
        });

    }

    /**
     * Loads the account for accessToken and expiration, copies it into the shared fields, and
     * branches on its login status.
     */
    public void getUserMessage() {

        Logger.debug(TAG, "getUserMessage()  mAccesstoken present = " + !TextUtils.isEmpty(accessToken));
        LoginModel model = new LoginModel();
        model.loadUserMessage(context, accessToken, expiration, "", new LoginModel.AccountCallback() {
            @Override
            public void onAccountLoaded(ItemEntity loginItemEntity) {
                loginUser = loginItemEntity;
                final int loginStatus = loginUser.getLoginStatus();

                // These values replace the ones from the bind response, so clientId and
                // phoneNumber now come from the loaded account.
                clientId = loginUser.getClientId();
                imId = loginUser.getImid();
                passed = loginUser.getPassed();
                phoneNumber = loginUser.getPhoneNumber();
                email = loginUser.getEmail();
                avatar = loginUser.getAvatar();
                country = loginUser.getCountry();
                vCardId = loginUser.getVCardId();
                Logger.debug(TAG, "getUserMessage()  mVCardId = " + vCardId);
                Logger.debug(TAG, "getUserMessage()  loginStatus = " + loginStatus);
                // 0 continues to saveLoginData, 1 and -1 end with different toasts; any other
                // status takes none of these branches.
                if (loginStatus == 0) {
                    saveLoginData();

                } else if (loginStatus == 1) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(context, getResources().getString(R.string.login_error));
                } else if (loginStatus == -1) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                }
            }
        });
    }


    /**
     * Persists the loaded account, notifies the token service and core service, then routes to the
     * next screen.
     */
    public void saveLoginData() {

        String loginInfo = "[mPhoneNumber=" + phoneNumber
                + ", mExpiration=" + expiration
                + ", mClientid=" + clientId
                + ", mAvatar=" + avatar
                + ", mImid=" + imId
                + "]";
        Logger.debug(TAG, "setSavedata() loginInfo= " + loginInfo);


        ContentResolver cr = getContentResolver();
        // ContentResolver为我们提供的ContentProvider的URI
        Uri uri = LoginDataReader.LOGIN_URI;
        ContentValues values = new ContentValues();

        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // created_time is treated as seconds and scaled to milliseconds, so 1000 becomes 1000000
        // ms; if the key never came, 0 is formatted.
        Date d = new Date(createdTime * 1000);
        String created = dateformat.format(d);

        // Any plus sign is dropped, so "+44" is stored as "44".
        values.put("Country", country.replace("+", ""));
        values.put("Email", email);
        values.put("MobilePhone", phoneNumber);
        values.put("UserName_string", phoneNumber);
        values.put("Password", password);
        values.put("Token_string", accessToken);
        values.put("ClientID", clientId);
        // A status of 0 is written here, the same value that getUserMessage treats as a
        // successful login.
        values.put("Login_status", 0);
        values.put("Login_Time", created);
        values.put("Token_expired", expiration);
        values.put("imid", imId);
        values.put("passed", passed);

        // Updates the row for this client id when one exists, otherwise inserts, so a repeat
        // sign-in reuses the same row.
        if (DeviceUtil.containsClientId(clientId)) {
            cr.update(uri, values, "ClientID=?", new String[]{clientId});
        } else {
            cr.insert(uri, values);
        }

        // Passes the current wall-clock time in milliseconds with the loaded user.
        TokenServiceManager.updateServerToken(System.currentTimeMillis(), loginUser);

        DeviceInfo.setUserId(clientId);


        // The core service receives the login-success action through the "key_event" extra.
        Intent intent = new Intent(context, CoreService.class);
        intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_SUCCESS");
        context.startService(intent);
        FileUtils2.createCommonChildDir("AboutQr");

        /*** init caches in memory ***/
        ContactCardsCache.getInstance().init(context);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // An account without a vCardId goes back to card registration; with one, the show-bind
        // flag set to 1 and passed equal to 1 together start a "mycard" sync and open
        // RegisterFragment4, and any other case opens the home screen.
        if (TextUtils.isEmpty(vCardId)) {

            currentFragment = new RegisterFragment3();
            showFragment(currentFragment, phoneNumber);

        } else if (SpUtils.getShowBind(context) == 1 && passed == 1) {
            SyncLauncher.startSyncType(context.getApplicationContext(), "mycard");

            showFragment(new RegisterFragment4(), phoneNumber);
        } else {
            AppUtil.startHomeAfterLogin(context);
        }
    }
}
