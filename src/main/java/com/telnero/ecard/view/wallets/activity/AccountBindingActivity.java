/*
 * Shows the logged-in user's payment-account binding and lets them bind a new account or unbind
 * the current one. onCreate builds the loading dialog and the views, then loadBindingInfo asks the
 * server for the current binding. Its success handler sets the status text and posts the returned
 * account to BindingHandler, which stores it in boundAccount and locks both input fields when it
 * is non-blank. A tap on convertLayout uses boundAccount to choose between an unbind (type 2) and
 * a bind (type 1) request through updateBinding, then closes the screen without waiting for the
 * reply.
 */
package com.telnero.ecard.view.wallets.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.wallet.WalletApi;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBindingActivity extends EventBusActivity {

    private SimpleTitleBar titleBar = null;
    /**
     * Text read from the account field on each tap of convertLayout.
     */
    private String payAccount;
    /**
     * Account returned by the binding query, set only by BindingHandler; while it is blank the
     * next tap sends a bind instead of an unbind.
     */
    private String boundAccount;
    /**
     * Set to this activity in onCreate before any request, since getAccountInfo and both WalletApi
     * calls take it.
     */
    private Context context;

    /**
     * Created once in onCreate; showLoading and hideLoading do nothing while it is null.
     */
    private OraDialog loadingDialog;

    private LinearLayout contentLayout;
    protected LinearLayout convertLayout;

    private EditText accountEdit;
    private EditText nameEdit;
    private TextView statusText;
    private String payName;

    /**
     * Private final String fields with literal values are compile-time constants, which is what
     * lets updateBinding use them as switch case labels.
     */
    private final String errorCodeFirst = "999003";
    private final String errorCodeSecond = "999004";
    private final String errorCodeThird = "999033";

    /**
     * Created during construction on the main thread, so its messages are handled on the main
     * looper where view changes are allowed.
     */
    private BindingHandler handler = new BindingHandler(this);

    /**
     * Static with a weak reference so a queued message does not keep a finished activity alive;
     * once the activity is collected the message is dropped.
     */
    static class BindingHandler extends Handler {
        private WeakReference<AccountBindingActivity> activityRef;

        public BindingHandler(AccountBindingActivity activity) {
            activityRef = new WeakReference<AccountBindingActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountBindingActivity activity = activityRef.get();
            if (activity != null) {
                // The bundle key matches the one loadBindingInfo writes; a message without it
                // leaves boundAccount null.
                activity.boundAccount = msg.getData().getString("bindaccount");
                if (!StringUtils2.isBlank(activity.boundAccount)) {
                    //已绑定时账号输入框不可编辑
                    activity.accountEdit.setEnabled(false);
                    // One InputMethodManager from the application context serves both fields; each
                    // hide call uses that field's own window token.
                    InputMethodManager imm = (InputMethodManager)BaseApplication.getAppContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.accountEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    //设置edittext的状态为无光标状态
                    activity.accountEdit.setCursorVisible(false);

                    activity.nameEdit.setEnabled(false);
                    imm.hideSoftInputFromWindow(activity.nameEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    activity.nameEdit.setCursorVisible(false);
                }
            }
        }
    }

    /**
     * 查询绑定信息
     *
     * @param userId
     */
    private void queryBinding(String userId) {
        // Only forwards to loadBindingInfo.
        loadBindingInfo(userId);
    }

    /**
     * 更新绑定信息
     *
     * @param bindaccount :需要绑定的账号
     * @param type        1：绑定 2：解绑
     */
    private void updateBinding(final String bindaccount,final int type) {
        // Sends a bind (type 1) or unbind (type 2) request for bindaccount. Callers call finish()
        // right after, so the reply arrives while the screen is closing: every success branch just
        // returns, and the only visible result is the toast on a non-zero status.
        RequestParams params = new RequestParams();
        params.put("bindaccount", bindaccount);
        params.put("type", type);
        WalletApi.bindPaymentAccount(context, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // A response without "head" is ignored with no message.
                boolean success = response.has("head");

                try {
                    if (success) {
                        JSONObject headobj = response.getJSONObject("head");
                        // A status of "0" counts as success; any other number goes to the error
                        // branch, where a missing "error" or "errorcode" key throws JSONException,
                        // which the catch below only prints.
                        if (Integer.parseInt(headobj.getString("status")) == 0) {
                            //绑定成功
                            if (type == 1) {
                                return;
                            }
                            //解绑成功
                            if(type == 2) {
                                return;
                            }
                        } else {
                            String errorcode = headobj.getJSONObject("error").getString("errorcode");
                            // The screen has closed already: the toast tells the user the request failed.
                            ToastUtils.showToast(context, R.string.faq_fail_tips);
                            //错误
                            switch (errorcode) {
                                // Each listed code, and any other, returns with no handling beyond
                                // the toast already shown.
                                case errorCodeFirst:
                                    return;
                                case errorCodeSecond:
                                    return;
                                case errorCodeThird:
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }, true);
    }

    /**
     * 获取绑定信息
     */
    private void loadBindingInfo(final String userId) {
        // Hides contentLayout behind the dialog until one of the callbacks below calls
        // hideLoading.
        showLoading();
        RequestParams params = new RequestParams();
        // The user id is sent under the "bindaccount" key.
        params.put("bindaccount", userId);
        WalletApi.bindPaymentAccountAsync(context, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                hideLoading();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // Called before parsing, so the content is shown again even when the body is
                // malformed or the status is non-zero; those cases leave the status text and
                // fields unchanged.
                hideLoading();

                boolean success = response.has("head");
                try {
                    if (success) {

                        //请求格式状态正确
                        JSONObject headobj = response.getJSONObject("head");
                        if (Integer.parseInt(headobj.getString("status")) == 0) {
                            if (response.has("body")) {

                                JSONObject paramsobj = response.getJSONObject("body");
                                // getString throws JSONException when the key is absent, which
                                // skips the UI updates and the handler message.
                                String bindaccount = paramsobj.getString("bindaccount");

                                if (!StringUtils2.isBlank(bindaccount)) {
                                    //成功获取到绑定信息
                                    //解绑功能
                                    accountEdit.setText("xxxxxxxxxx");
                                    // Both fields get fixed literal text here, not the returned
                                    // account, and the status text switches to the unbinding
                                    // label.
                                    nameEdit.setText("xxxxxxxxxxx");
                                    statusText.setText(getResources().getString(R.string.wallet_unbinding));
                                } else {
                                    //尚未绑定
                                    //绑定功能
                                    statusText.setText(getResources().getString(R.string.wallet_binding));
                                }
                                // The message is posted even when bindaccount is blank, so
                                // BindingHandler always receives the latest value and resets
                                // boundAccount to it.
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("bindaccount", bindaccount);
                                message.setData(bundle);
                                handler.sendMessage(message);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // hideLoading already ran before the try; calling it again only dismisses the
                    // dialog and shows the content once more.
                    hideLoading();
                }

            }
        }, true);
    }

    /**
     * Paired with hideLoading: the content is hidden while the dialog shows and shown again when
     * it closes.
     */
    private void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
            contentLayout.setVisibility(View.GONE);
        }
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            contentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run before queryBinding, since the query callbacks and BindingHandler use accountEdit,
     * nameEdit and statusText.
     */
    public void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar back button returns RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        contentLayout = (LinearLayout) findViewById(R.id.bg_calendar_mark_select);

        accountEdit = (EditText) findViewById(R.id.et_pay_account);
        nameEdit = (EditText) findViewById(R.id.et_pay_name);
        convertLayout = (LinearLayout) findViewById(R.id.relat_convert);
        statusText = (TextView) findViewById(R.id.wallet_unbinding);
        // If an account is bound, an unbind request for it is sent and the screen closes. Otherwise,
        // if both fields are non-blank, a bind request is sent and the screen closes. With either
        // field blank the screen stays open.
        convertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed values are used only in the bind case; an unbind sends boundAccount
                // and ignores the fields.
                payAccount = accountEdit.getText().toString();
                payName = nameEdit.getText().toString();
                // Set before the checks, so the result stays RESULT_OK even when blank fields keep
                // the screen open, unless the title-bar button later replaces it.
                setResult(RESULT_OK, null);
                if (!StringUtils2.isBlank(boundAccount)) {
                    updateBinding(boundAccount, 2);
                    finish();
                } else if (!StringUtils2.isBlank(payAccount) && !StringUtils2.isBlank(payName)) {
                    updateBinding(payAccount, 1);
                    finish();
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_account_binding);

        // The logged-in user's id is the account whose binding is queried.
        String userId = LoginModel.getAccountInfo(context).getUserId();

        // Always null on a fresh onCreate; the dialog is built once and cannot be closed by
        // touching outside it.
        if (loadingDialog == null) {
            OraDialog.Builder builder = new OraDialog.Builder(this);
            builder.setProgress(true);
            loadingDialog = builder.create(true);
            loadingDialog.setCanceledOnTouchOutside(false);
        }

        initViews();
        queryBinding(userId);

    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing when the activity ends, since a pending query
        // may not have hidden it yet.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
