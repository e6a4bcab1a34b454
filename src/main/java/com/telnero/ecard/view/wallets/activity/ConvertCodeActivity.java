/*
 * Lets the user type a redemption code and submit it to the server, then reports the result with a
 * toast. onCreate sets the context and then wires the title bar and the submit area in initViews.
 * Tapping the submit area sends the code through exchangeCode when the input is not empty.
 * exchangeCode shows a loading dialog first, and the reply callbacks close it and choose which
 * message to show. The title bar's second right button opens a web page with TYPE "exchange_code".
 */
package com.telnero.ecard.view.wallets.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.editext.ClearEditText;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.myself.activity.OraRecommendPoliteH5Activity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertCodeActivity extends EventBusActivity {
    /**
     * The layout acts as the submit button and reads the code field when tapped.
     */
    protected LinearLayout convertLayout;
    private Context context;
    /**
     * Replaced with a new builder on each showLoadingDialog call. The reply callbacks dismiss
     * whichever builder is stored at that moment.
     */
    private OraDialog.Builder loadingDialog;
    private ClearEditText codeInput;

    private void initViews() {
        SimpleTitleBar simple = (SimpleTitleBar) findViewById(R.id.title_bar);
        simple.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        simple.setRight2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context is set in onCreate before initViews, so it is ready by the time this can
                // be clicked.
                Intent intent = new Intent(context, OraRecommendPoliteH5Activity.class);
                intent.putExtra("TYPE","exchange_code");
                startActivity(intent);
                MobclickAgent.onEvent(ConvertCodeActivity.this, "W2504");
            }
        });

        codeInput = (ClearEditText) findViewById(R.id.et_convert_code);
        convertLayout = (LinearLayout) findViewById(R.id.relat_convert);
        convertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = codeInput.getText().toString();
                // An empty field sends no request, but the analytics event below is still logged.
                if (!TextUtils.isEmpty(input)) {
                    exchangeCode(input);
                }
                MobclickAgent.onEvent(ConvertCodeActivity.this, "W2503");
            }
        });
    }

    /**
     * 显示正在加载的进度条
     */
    private void showLoadingDialog() {
        loadingDialog = new OraDialog.Builder(this, R.style.OraDialogProgressBar);
        final View view = View.inflate(this, R.layout.dialog_progressbar, null);
        ImageView loadingImg = (ImageView) view.findViewById(R.id.progressBar);
        // Assumes the progressBar image's drawable is an AnimationDrawable. Any other drawable
        // type would make this cast throw.
        AnimationDrawable animationDrawable = (AnimationDrawable) loadingImg.getDrawable();
        if (!animationDrawable.isRunning()) {
            animationDrawable.start();
        }
        loadingDialog.setCustomView(view);
        ((TextView) view.findViewById(R.id.dialog_message)).setVisibility(View.GONE);
        loadingDialog.create(false).show();
    }

    /**
     * Shows the loading dialog before the request. The dialog is dismissed in the failure
     * callbacks and on every success below.
     */
    public void exchangeCode(String redeemcode) {
        showLoadingDialog();
        Logger.debug("ConvertCodeActivity", "getConvertCode redeemcod" + redeemcode);
        RequestParams requestParams = new RequestParams();
        requestParams.put("redeemcode", redeemcode);
        ApiClient.redeemCode(context,
                TokenServiceManager.getAccessToken(), null, requestParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Logger.debug("ConvertCodeActivity", "getredeemCode()  responseString = " + responseString);
                        ToastUtils.showToast(context, getResources().getString(R.string.faq_fail_tips));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Logger.debug("ConvertCodeActivity", "getredeemCode errorResponse = " + errorResponse);
                        Logger.debug("ConvertCodeActivity", "getredeemCode throwable = " + throwable);
                        ToastUtils.showToast(context, getResources().getString(R.string.faq_fail_tips));
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The dialog is dismissed for every successful reply, whatever its content.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        // A reply without "head" closes the dialog and shows no message.
                        if (response.has("head")) {
                            try {
                                JSONObject head = response.getJSONObject("head");
                                Logger.debug("ConvertCodeActivity", "getConvertCode()  head = " + head);
                                // Status 0 with a body shows the success message. Status 0 without
                                // a body shows nothing. Any non-zero status shows the same single
                                // error message, whatever the code.
                                if (Integer.parseInt(head.getString("status")) == 0) {
                                    if (response.has("body")) {
                                        if (loadingDialog != null) {
                                            loadingDialog.dismiss();
                                        }
                                        JSONObject body = response.getJSONObject("body");
                                        Logger.debug("ConvertCodeActivity", "getConvertCode()  body = " + body);
                                        ToastUtils.showToast(ConvertCodeActivity.this, R.string.convert_code_tips, 1);
                                    }

                                } else {
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    ToastUtils.showToast(ConvertCodeActivity.this, R.string.convert_code_999001, 1);

                                }
                            } catch (JSONException e) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                Logger.debug("ConvertCodeActivity", "getConvertCode JSONException" + e);
                            }
                        }
                    }
                });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.convert_code_activity);
        // Set before initViews because the click handlers use it to build intents and toasts.
        context = this;
        initViews();
    }
}
