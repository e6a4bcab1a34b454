/*
 * Asks the signed-in user to re-enter the current password before phone verification, and limits
 * wrong tries to five, followed by a ten-minute lockout. The title bar's next action stays
 * disabled until the field holds at least six characters. Tapping it checks the network and the
 * lock window, then sends the input to OauthApi.setAccountInfo with the saved access token. A
 * server status of 0 clears the try counter and swaps in PhoneVerifyFragment2; any other status
 * spends one try. The try count and the time it reached zero live in SharedPreferences named by
 * user id plus "OldPasswordFragment", loaded in initViews and written on each failure.
 */
package com.telnero.ecard.view.myself.password;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.datamanager.lock.UserInfoHelper;
import com.telnero.ecard.framework.messaging.fragment.BaseFragment;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.login.OauthApi;
import com.telnero.ecard.view.myself.activity.ModifyPasswordActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordFragment2 extends BaseFragment {
    private static String TAG = "ModifyPasswordActivity";
    private View rootView14;


    /**
     * User id that names the lock-state preferences file. onGroupClick sets it during initViews
     * and initDispatcher sets it again, so it is in place before any server reply is handled.
     */
    private String clientId;

    private ClearEditText oldPasswordEdit = null;

    /**
     * True once the field holds at least MIN_PASSWORD_LENGTH characters; updateNextButton reads it
     * to enable or disable next.
     */
    private boolean oldPwdOk = false;

    private final int MIN_PASSWORD_LENGTH = 6;
    private final int MAX_PASSWORD_LENGTH = 18;

    private ImageView passwordShowIcon;
    /**
     * Wrong tries left before lockout. It counts down from 5, is persisted on each failure and is
     * reloaded from preferences, defaulting to 5.
     */
    private int remainingAttempts = 5;
    private OraDialog.Builder dialog;

    private SimpleTitleBar titleBar = null;
    private boolean passwordVisible = false;
    /**
     * Milliseconds since the epoch when tries last ran out, or 0 if they never have. The lock
     * lasts 10 minutes (600000 ms) from this moment.
     */
    private long lastFailTime ;

    public ModifyPasswordFragment2() {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView14 = inflater.inflate(R.layout.ora_modify_password_fragment, container, false);
        titleBar = (SimpleTitleBar) rootView14.findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        titleBar.setRightText1(activity.getResources().getString(R.string.reg_next));
        titleBar.setRight1ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentSystemTime=System.currentTimeMillis();
                if (activity != null && !NetworkUtils.isNetworkAvailable(activity)) {// 网络错误
                    ToastUtils.showToast(activity, R.string.ora_on_network);
                } else if (activity != null) {
                    // Once more than ten minutes have passed since the last lockout, an exhausted
                    // counter is refilled in memory only; the persisted count stays until the next
                    // result is written.
                    if(remainingAttempts<=0 && (currentSystemTime - lastFailTime) > 10*60*1000){
                        remainingAttempts = 5;
                    }
                    // A check is sent only with tries left and outside the window. With
                    // lastFailTime 0 the elapsed time spans the whole epoch, so a user who was
                    // never locked out always passes this test.
                    if(remainingAttempts>0 && (currentSystemTime - lastFailTime) > 10*60*1000){

                        verifyOldPassword(oldPasswordEdit.getText().toString());
                    }
                    else {
                        // While locked, the dialog shows the minutes left and the server is not
                        // contacted.
                        showErrorDialog(0);
                    }
                }
            }
        });



        // initViews looks up the field and sets the title bar state, so it runs only when the
        // fragment is attached to an activity.
        if (activity != null) {
            initViews();
        }

        return rootView14;
    }

    /**
     * Builds a one-button tip dialog. num 0 means the user is still locked and shows minutes left.
     * Any other value reports a wrong try: the full 10-minute lock when tries reach 0, otherwise
     * the tries remaining.
     */
    private void showErrorDialog(int num) {

        dialog = new OraDialog.Builder(activity, R.style.OraDialogDefault);
        dialog.setTitle(R.string.tip);
        if (num == 0) {
            // Minutes left is 10 minus the whole minutes elapsed (mod 60). For example, 200000 ms
            // after the lockout is 200 s, or 3 minutes, so 7 is shown. The clamp keeps the value
            // in 1..10: a clock set back gives a negative elapsed time and shows 10, and exactly
            // 600000 ms still counts as locked and gives 0, shown as 1.
            long setNum=10-(System.currentTimeMillis()-lastFailTime)/(1000)/60%60;
            if (setNum > 10) {
                setNum = 10;
            } else if (setNum <= 0) {
                setNum = 1;
            }
            String text = String.format(getResources().getString(R.string.myself_old_password_input_error), setNum);
            dialog.setMessageLines(2);
            dialog.setMessage(text);
        } else {
            if (remainingAttempts == 0) {
                num = 10;
                String text = String.format(getResources().getString(R.string.myself_old_password_input_error), num);
                dialog.setMessageLines(2);
                dialog.setMessage(text);
            } else {
                String text = String.format(getResources().getString(
                        R.string.myself_old_password_input_num), remainingAttempts);
                dialog.setMessage(text);
            }
        }

        String okStr = getResources().getString(R.string.my_orange_ok);
        // The listener takes no action of its own.
        dialog.setNegativeButton(okStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.create(true).show();

    }

    /**
     * Password from the stored login data, read in initViews.
     */
    private String savedPassword;

    /**
     * Runs for a nonzero server status. It spends a try, persists the new count in the user's lock
     * file, starts the lockout through initDispatcher when the count hits zero, and then reports
     * the result.
     */
    private void onPasswordWrong() {
        remainingAttempts--;
        getActivity().getSharedPreferences(clientId+"OldPasswordFragment", 0).edit().putInt("remainingAttempts", remainingAttempts).apply();
        if (remainingAttempts == 0) {
            initDispatcher(); //错误次数用完，记录锁定开始时间
        }
        showErrorDialog(1);

    }

    /**
     * Binds the password field, the visibility toggle and the initial button state, and loads the
     * persisted lock state through onGroupClick.
     */
    private void initViews() {

        savedPassword = LoginDataReader.loadLoginData(activity).getPassword();
        oldPasswordEdit = (ClearEditText) rootView14.findViewById(R.id.et_password);
        oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        oldPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Next becomes possible at 6 or more characters. The upper limit is enforced
                // separately below.
                if (oldPasswordEdit.length() >= MIN_PASSWORD_LENGTH) {
                    oldPwdOk = true;
                    Logger.debug("===", " mETOldPwd.length() = " + oldPasswordEdit.length());
                }
                else {
                    oldPwdOk = false;
                }
                // 限制密码输入长度，同时提示用户
                if (s.length() > 18) {
                    // Setting the text fires this watcher again with 18 characters, which takes
                    // the else branch and updates the button. The cursor is moved to the end
                    // because setText resets it.
                    oldPasswordEdit.setText(s.toString().substring(0, 18));
                    oldPasswordEdit.setSelection(18);
                    ToastUtils.showToast(activity, R.string.max_text_length_tip);

                } else {
                    updateNextButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the clear icon after every edit.
                oldPasswordEdit.setEnableClearIcon(false);
            }
        });
        // Restores the lockout start and try count saved by earlier visits. It must run before the
        // first tap on next, which compares against both.
        lastFailTime=onGroupClick();
        // Starts with next disabled and gray, since the empty field leaves oldPwdOk false.
        updateNextButton();

        passwordShowIcon = (ImageView) rootView14.findViewById(R.id.password_show);
        passwordShowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between plain and masked text, and the cursor is put back at the
                // end after the transformation changes.
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordShowIcon.setImageResource(R.drawable.lr_icon_display_defaulf);
                    oldPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
                } else {
                    passwordShowIcon.setImageResource(R.drawable.lr_icon_no_display_defaulf);
                    oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    oldPasswordEdit.setSelection(oldPasswordEdit.getText().length());
                }
            }
        });
    }

    private void updateNextButton() {

        // Both branches set the enabled state and the text color together, so the two never
        // disagree.
        if (oldPwdOk) {
            Logger.debug("===", " isOldPwdOk = " + oldPwdOk);
            titleBar.setRight1Enable(true);
            titleBar.setRightText1Color(getResources().getColor(R.color.text_white));
        } else {
            titleBar.setRight1Enable(false);
            titleBar.setRightText1Color((getResources().getColor(R.color.text_gray)));
        }
    }

    @Override
    public void refresh() {
        // Refreshing closes the host activity rather than reloading the screen.
        if (activity != null) {
            activity.finish();

        }
    }

    public void initDispatcher(){
        // Marks the start of the ten-minute lockout as now, both in memory and under "systemTime"
        // in the user's preferences. apply writes asynchronously.
        lastFailTime=System.currentTimeMillis();
        clientId = UserInfoHelper.getUserId(BaseApplication.getAppContext());

        SharedPreferences mSettings1 =getActivity().getSharedPreferences(clientId+"OldPasswordFragment", 0);
        SharedPreferences.Editor editor = mSettings1.edit();
        editor.putLong("systemTime", lastFailTime);
        editor.apply();

    }

    /**
     * 验证原始密码是否正确
     */
    public void verifyOldPassword(String inputPassword){
        // Sends the typed password as the "password" parameter with the saved access token.
        // Nothing is sent if the fragment has no context.
        RequestParams params = new RequestParams();
        params.put("password", inputPassword);
        Context context= getContext();
        if (context!=null) {
            OauthApi.setAccountInfo(getContext(), LoginDataReader.loadLoginData(getContext()).getAccessToken(), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    JSONObject head;
                    if (getActivity() != null) {
                        try {
                            // Expects a reply shaped as {"head":{"status":...}}. A reply without
                            // head or status changes nothing, and status is read as a string, then
                            // parsed to an int.
                            if (response.has("head")) {
                                head = response.getJSONObject("head");
                                if (head.has("status")) {
                                    int status = Integer.parseInt(head.getString("status"));
                                    if (status == 0) {
                                        // Removing the key makes the next onGroupClick fall back
                                        // to 5 tries.
                                        getActivity().getSharedPreferences(clientId+"OldPasswordFragment", 0).edit().remove("remainingAttempts").apply();
                                        //跳转到验证手机号界面
                                        ((ModifyPasswordActivity) activity).changeFragment(new PhoneVerifyFragment2());

                                    } else {
                                        // Any status other than 0 counts as a wrong password.
                                        onPasswordWrong();
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // Transport or HTTP failures only show a toast and do not spend a try.
                if (activity != null) {
                    ToastUtils.showToast(activity, R.string.Validation_fails);
                }
            }
        });
        }
    }

    /**
     * Reads the user's lock state. It sets remainingAttempts (default 5) and returns the lockout
     * start (default 0), and it needs an attached activity for getSharedPreferences.
     */
    public long  onGroupClick() {

        clientId = UserInfoHelper.getUserId(BaseApplication.getAppContext());

        SharedPreferences mSettings =getActivity().getSharedPreferences(clientId+"OldPasswordFragment", 0);
       long systemTime= mSettings.getLong("systemTime",0);
        remainingAttempts = mSettings.getInt("remainingAttempts", 5);
        return systemTime;
    }


    @Override
    public void onPause() {
        super.onPause();
        if (activity != null) {
            // peekDecorView returns null when the window has no decor yet, hence the check before
            // hiding the keyboard with its window token.
            View view = activity.getWindow().peekDecorView();
            if (view != null) {
                InputMethodManager inputmanger = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // Ends the "ST05" analytics page, which onPageStart in onResume begins.
            MobclickAgent.onPageEnd("ST05");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ST05");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, " onStop");
    }


}
