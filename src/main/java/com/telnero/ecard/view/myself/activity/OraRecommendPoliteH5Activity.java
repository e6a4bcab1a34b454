/*
 * Shows one of two rule pages in a WebView, picked by the "TYPE" intent extra: "exchange_code"
 * loads the exchange-code rules under a matching title, and any other value or no value loads the
 * activity rules. onCreate registers the activity with ActivityStack, sets up the title bar and
 * the WebView, opens a progress dialog and then calls setUpWebView to load the chosen address. The
 * WebViewClient closes that dialog when the page finishes or fails to load. onDestroy removes the
 * activity from the stack, balancing the registration in onCreate.
 */
package com.telnero.ecard.view.myself.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.myself.util.WebUrls;
import com.telnero.ecard.view.settings.activity.SettingsBaseActivity;

public class OraRecommendPoliteH5Activity extends SettingsBaseActivity {

    private ActivityStack registry;
    private SimpleTitleBar titleBar = null;
    /**
     * Stored in a field so the WebViewClient callbacks can dismiss it; it is set by
     * showLoadingDialog before setUpWebView attaches those callbacks.
     */
    private OraDialog.Builder loadingDialog;
    private WebView webView = null;
    private String url = null;
    private static String TAG = "RecommendPoliteH5";

    private void showLoadingDialog(String string) {
        AnimationUtils.loadAnimation(this, R.anim.anim_settings_tip).setInterpolator(new LinearInterpolator());
        // Builds a progress-style OraDialog, shows it, and keeps the builder in loadingDialog for
        // the later dismiss.
        loadingDialog = new OraDialog.Builder(this);
        loadingDialog.setProgress(true);
        loadingDialog.create(false).show();
    }

    private void setUpWebView() {
        Logger.debug(TAG,"setWebView uir = "+url);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);


        // Both callbacks dismiss the dialog, so it closes whether the page loads or fails; the
        // null check covers the case where no dialog was created.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingDialog != null) loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (loadingDialog != null) loadingDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telnero_protocol_note);
        // Registered with the shared activity stack here; onDestroy removes it again.
        registry = ActivityStack.getInstance((Context) this);
        registry.addActivity(this);

        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands RESULT_OK back to the caller before closing.
                setResult(RESULT_OK);
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.ora_background));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // The dialog is created before setUpWebView runs, so it already exists when the page
        // callbacks fire.
        showLoadingDialog(getResources().getString(R.string.settings_loading_h5));

        String type = getIntent().getStringExtra("TYPE");
        Logger.debug("xxx","xxx type = "+type);
        // The isEmpty check also covers a missing extra. For example, "exchange_code" selects
        // EXCHANGE_RULE_URL, while null or any other string selects ACTIVITY_RULE_URL.
        if (!TextUtils.isEmpty(type) && type.equals("exchange_code")){
            titleBar.setTitleText(getResources().getString(R.string.convert_code_rule));
            url =  WebUrls.EXCHANGE_RULE_URL;
        }else {
            titleBar.setTitleText(getResources().getString(R.string.orange_activity_rules));
            url =  WebUrls.ACTIVITY_RULE_URL;
        }
        // url must be assigned above before this call, because setUpWebView loads it.
        setUpWebView();
    }

    @Override
    public void onDestroy() {
        registry.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
