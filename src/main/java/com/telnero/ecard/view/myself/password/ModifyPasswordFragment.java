/*
 * Lets a signed-in user set a new password: the title bar's finish button is enabled only while
 * the field holds non-blank text, and tapping it hides the keyboard, checks the network, shows a
 * loading dialog and calls resetPassword. resetPassword checks the text locally, then posts
 * clientId, the stored old password and the new one through ApiClient.modifyPassword. On a status
 * of 0 it writes the new value into the login content provider, finishes the activity, tells
 * BluetoothBGService and logs an analytics event. Every other outcome dismisses the dialog and
 * shows a toast. Going back or refresh swaps in PhoneVerifyFragment2.
 */
package com.telnero.ecard.view.myself.password;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.MaxLengthInputFilter;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.view.myself.activity.ModifyPasswordActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyPasswordFragment extends BaseFragment {
    private static String TAG ="ModifyPasswordFragment";
    private View rootView12;
    private ClearEditText passwordEdit = null;
    private ImageView passwordShowIcon;
    protected TextView tipText = null;
    private boolean hasInput = false;
    protected SimpleTitleBar titleBar = null;
    /**
     * Raised only inside resetPassword's short-password branch and never reset in this class.
     */
    private int wrongCount = 0;
    /**
     * Sent as "clientid" and used as the ClientID key when the login row is updated, so it must be
     * loaded by initDispatcher before any request.
     */
    private String clientId = "";
    private String loginUserName;// login username
    private String userIdentity;// login user identity
    private String storedPassword;
    /**
     * Taken from the saved login data and sent as "passwd" beside the new password.
     */
    private String oldPassword;// from login data
    /**
     * Replaced on every showProgressDialog call; each failure path and onStop dismiss whichever
     * dialog is held here.
     */
    private Dialog loadingDialog;
    private boolean passwordVisible = false;

    /**
     * Builds a fresh loading dialog with the given message and shows it at once.
     */
    private void showProgressDialog(String msg){
        loadingDialog = LoadingDialogs.showLoading(getContext(),msg);
        loadingDialog.show();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle save) {
        // The root is kept because initDispatcher looks up the password field and eye icon through
        // it, so inflation must come first.
        rootView12 = inflater.inflate(R.layout.modify_password_fragment, container, false);
        titleBar = (SimpleTitleBar) rootView12.findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PhoneVerifyFragment2 verifyCodeFragment = new PhoneVerifyFragment2();
                ((ModifyPasswordActivity) activity).changeFragment(verifyCodeFragment);

            }
        });
        titleBar.setRightText1(activity.getResources().getString(R.string.finish));
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fast-click guard stops repeated taps from firing several requests and
                // dialogs.
                if (!DimenUtil.isFastClick(v)) {
                    View view = activity.getWindow().peekDecorView();
                    if (view != null) {
                        InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // The dialog is shown only when a network is present; offline, the user just
                    // gets a toast and nothing is sent.
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        String msg = getResources().getString(R.string.register_check_verif_now);
                        showProgressDialog(msg);
                        newPassword = passwordEdit.getText().toString().trim();
                        resetPassword();
                    } else {
                        ToastUtils.showToast(activity, getResources().getString(R.string.ora_on_network));
                    }
                }
            }
        });
        // initDispatcher must run after inflation because it finds views in rootView12;
        // onGroupClick then sets the finish button's first state, disabled while hasInput is
        // false.
        initDispatcher();
        onGroupClick();
        return rootView12;
    }

    @Override
    public void refresh() {
        // Hides the keyboard before the swap so it does not stay open over the verify screen.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        PhoneVerifyFragment2 verifyCodeFragment = new PhoneVerifyFragment2();
        ((ModifyPasswordActivity) activity).changeFragment(verifyCodeFragment);
    }

    @Override
    protected void initViews(Bundle save) {
    }

    public void initDispatcher() {

        // Expects an arguments bundle; a "UserInfo" array, when present, needs at least two
        // entries (user name, then identity).
        Bundle b = getArguments();
        String[] data = b.getStringArray("UserInfo");
        if (null != data) {
            loginUserName = data[0];
            userIdentity = data[1];
        }
        Logger.info(TAG, "mLoginuserName = " + loginUserName);

        // Assumes saved login data exists; its client id and password feed every later request.
        ItemEntity itemEntity = LoginDataReader.loadLoginData(activity);
        storedPassword = itemEntity.getMPhone();
        clientId = itemEntity.getMUserName();
        oldPassword = itemEntity.getPassword();

        passwordEdit = (ClearEditText) rootView12.findViewById(R.id.et_forget_password);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // Keeps hasInput in step with the field on each edit and re-applies the button state, so
        // whitespace-only text counts as empty after trim.
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String pwd = passwordEdit.getText().toString().trim();
                Logger.debug(TAG, "onTextChanged  password length =" + pwd.length());
                if (!TextUtils.isEmpty(pwd)) {
                    Logger.debug(TAG, "onTextChanged  xxxxxxx");
                    hasInput = true;
                    onGroupClick();
                } else {
                    hasInput = false;
                    onGroupClick();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Turns the clear icon off after each edit.
                passwordEdit.setEnableClearIcon(false);
            }
        });

        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Passes focus changes on to passwordEdit's own onFocusChange handler.
                passwordEdit.onFocusChange(passwordEdit, hasFocus);
            }
        });

        passwordShowIcon = (ImageView)rootView12.findViewById(R.id.password_show);
        passwordShowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag: true shows plain text with the open-eye icon, false
                // masks it with the closed-eye icon.
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordShowIcon.setImageResource(R.drawable.lr_icon_display_defaulf);
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Moves the cursor back to the end after the transformation changes.
                    passwordEdit.setSelection(passwordEdit.getText().length());
                } else {
                    passwordShowIcon.setImageResource(R.drawable.lr_icon_no_display_defaulf);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }
            }
        });
        // setFilters replaces any filters already on the field, so this length filter built with
        // 18 is the only one.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new MaxLengthInputFilter(18, getContext());
        passwordEdit.setFilters(filters);
    }

    /**
     * 判断密码格式如 检测密码是否含有数字和大写字母
     */
    public boolean isValidPassword(String password) {
        Pattern numberRex = Pattern.compile("[0-9]+?");
        Matcher numberMatcher = numberRex.matcher(password);//数字匹配
        Pattern capitalLETRex = Pattern.compile("[A-Z]+?");
        Matcher capitalLetMatcher = capitalLETRex.matcher(password);//大写字母匹配
        // The reluctant patterns match a single character, so find() succeeds on the first digit
        // or capital it meets.
        if (numberMatcher.find() && capitalLetMatcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * Enables the finish button with white text while hasInput is true, otherwise disables it with
     * gray text.
     */
    public void onGroupClick() {//按钮是否可点击

        if (hasInput) {
            titleBar.setRight1Enable(true);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
        } else {
            titleBar.setRight1Enable(false);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_gray));
        }
    }

    private String newPassword;

    /**
     * Format is checked before length: "abcdef" gets the format toast, "Ab1" passes format but
     * gets the minimum-length toast, and "Abcde1" is sent.
     */
    public void resetPassword() {
        newPassword = passwordEdit.getText().toString().trim();
        // Each local rejection dismisses the dialog shown by the click handler before the toast,
        // so the screen is usable again.
        if (!isValidPassword(newPassword)) {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
            ToastUtils.showToast(activity, getResources().getString(R.string.password_format));
        } else if (newPassword.length() < 6) {
            if (null != loadingDialog) {
                loadingDialog.dismiss();
            }
            if (newPassword.length() < 6) {
                ToastUtils.showToast(activity, getResources().getString(R.string.password_min));
            } else if (wrongCount < 5) {
                wrongCount++;
                ToastUtils.showToast(activity, getResources().getString(R.string.two_password_diff));
            } else {
                passwordEdit.setText("");
                ToastUtils.showToast(activity, getResources().getString(R.string.myself_new_password_input_num));
            }
        } else {
            RequestParams params = new RequestParams();
            params.put("clientid", clientId);
            params.put("passwd", oldPassword);
            params.put("newpasswd", newPassword);

            // "bluestatus" is set to 1 whenever the stored connect state is anything but 2; at 2
            // the key is left out.
            if (SpUtils.getConnectDeviceState(getActivity()) != 2) {
                params.put("bluestatus", 1);
            }

            Logger.debug(TAG, "resetPassword()  clientid = " + clientId);
            ApiClient.modifyPassword(activity, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A response with no "head" object gets no toast and leaves the dialog
                        // showing until onStop.
                        if (response.has("head")) {
                            String status;
                            Logger.debug(TAG, "resetPassword()  response = " + response);
                            JSONObject head = response.getJSONObject("head");
                            status = head.getString("status");
                            Logger.debug(TAG, "resetPassword()  status = " + status);
                            // A non-numeric status throws NumberFormatException, which the catch
                            // below turns into a dismissed dialog and the generic error toast.
                            if (Integer.parseInt(status) == 0) {
                                // updatePasswordInDb calls activity.finish(), but the rest of this
                                // block still runs, so the toast, service start and event still
                                // happen. The dialog on this path is dismissed later in onStop.
                                updatePasswordInDb();
                                ToastUtils.showToast(activity, getResources().getString(R.string.resetpassword_ok));
                                // Tells BluetoothBGService, through an action string and the
                                // ChangePasswordState value, that the password changed.
                                Intent it = new Intent(activity, BluetoothBGService.class);
                                it.putExtra("key_event", "com.telnero.ecard.action.ACTION_SEND_NEW_PASSWORD_TO_ORANGE");
                                it.putExtra("data", BluetoothBGService.ChangePasswordState);
                                activity.startService(it);
                                MobclickAgent.onEvent(activity, "ST0701");
                            } else {
                                if (null != loadingDialog) {
                                    loadingDialog.dismiss();
                                }
                                JSONObject jerror = head.getJSONObject("error");
                                String errorcode = jerror.getString("errorcode");
                                Logger.error(TAG, "resetPassword errorcode = (" + errorcode + ")");
                                // Error code 400003 maps to the expired-code message, 400005 and
                                // 999003 to the wrong-code message, and any other code to the
                                // generic failure message.
                                if (400003 == Integer.parseInt(errorcode)) {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_code_expired));
                                } else if ((400005 == Integer.parseInt(errorcode)) || (999003 == Integer.parseInt(errorcode))) {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.verification_code_error));
                                } else {
                                    ToastUtils.showToast(activity, getResources().getString(R.string.resetpassword_error));
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }
                        Logger.error(TAG, "resetPassword e = (" + e + ")");
                        e.printStackTrace();
                        ToastUtils.showToast(activity, getResources().getString(R.string.resetpassword_error));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.debug(TAG, "resetPassword()  responseString = " + responseString);
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.showToast(activity, getResources().getString(R.string.resetpassword_error));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Logger.debug(TAG, "resetPassword()  statusCode = " + statusCode);
                    Logger.debug(TAG, "resetPassword()  errorResponse = " + errorResponse);
                    if (null != loadingDialog) {
                        loadingDialog.dismiss();
                    }
                    ToastUtils.showToast(activity, getResources().getString(R.string.resetpassword_error));
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });
        }
    }


    /**
     * update login data
     */
    public void updatePasswordInDb() {
        String forgetPsg = passwordEdit.getText().toString().trim();
        ContentResolver cr = activity.getContentResolver();
        Uri loginData = LoginDataReader.LOGIN_URI;
        ContentValues loginInfo = new ContentValues();
        loginInfo.put("Password", DeviceUtil.decodeString(forgetPsg));
        loginInfo.put("Login_status", 0);
        cr.update(loginData, loginInfo, "ClientID=?", new String[]{clientId});
        activity.finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen loses the foreground.
        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Closes the "ST07" analytics page that onResume opens, so the two calls stay paired.
        MobclickAgent.onPageEnd("ST07");
    }

    @Override
    public void onResume() {
        // Re-applies the finish button state from hasInput each time the screen returns.
        onGroupClick();
        super.onResume();
        MobclickAgent.onPageStart("ST07");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any dialog still open, including the one left showing after a successful reset
        // finishes the activity.
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
        Logger.debug(TAG," onStop");
    }
}
