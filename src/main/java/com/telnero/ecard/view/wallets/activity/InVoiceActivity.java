/*
 * Shows the invoice rules web page in a WebView, with a loading dialog that closes when the page
 * finishes or fails. The page is requested from initViews only when a network is available;
 * otherwise a toast is shown. onCreate registers the activity with ActivityStack before building
 * the views. On destroy, the WebView is detached from its container, cleared and destroyed.
 */
package com.telnero.ecard.view.wallets.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.myself.util.WebUrls;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class InVoiceActivity extends EventBusActivity {
    private WebView webView;
    private SimpleTitleBar titleBar = null;
    /**
     * The only address this screen ever loads.
     */
    private String url = WebUrls.INVOICE_RULE_URL;
    /**
     * The container that releaseWebView empties so the WebView is detached before it is destroyed.
     */
    private ViewGroup rootLayout;
    private Dialog loadingDialog;
    private ActivityStack tracker;

    private void showLoadingDialog(String dialogContnet) {
        Animation loadAnimation = AnimationUtils.loadAnimation(this,
                R.anim.anim_settings_tip);
        LinearInterpolator lin = new LinearInterpolator();
        loadAnimation.setInterpolator(lin);
        // The returned dialog is stored so the WebViewClient callbacks can dismiss it.
        loadingDialog = LoadingDialogs
                .showLoading(this, dialogContnet);
        loadingDialog.show();
    }

    private void loadPage() {
        showLoadingDialog(getResources().getString(R.string.settings_loading_h5));
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);//支持js
        //设置自适应屏幕
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Both the finish callback and the error callback dismiss the dialog, so it closes however
        // the load ends.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });

    }


    /**
     * 将webView从内存中释放
     */
    private void releaseWebView() {
        // Detaching the WebView from its parent comes first, so it is no longer on screen while it
        // is torn down.
        rootLayout.removeAllViews();        // 清空所有子View

        webView.clearHistory();
        webView.clearCache(true);
        // The page is replaced with a blank one and paused, then the WebView's children are
        // removed before destroy() is called.
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.destroy();

        // Clears the field once the WebView has been destroyed.
        webView = null;
    }

    public void initViews() {
        rootLayout = (ViewGroup) findViewById(R.id.bg_calendar_mark_select);
        webView = (WebView) findViewById(R.id.webView_invoice);
        webView.setBackgroundColor(getResources().getColor(R.color.ora_background));
        webView.setHorizontalScrollBarEnabled(false); //Set whether the horizontal scrollbar should be drawn or not. The default is true.
        webView.setVerticalScrollBarEnabled(false); //Set whether the vertical scrollbar should be drawn or not. The default is true.
        // Fixes the page text at 100 percent zoom.
        webView.getSettings().setTextZoom(100);
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });
        // Without a network, loadPage is never called, so no dialog appears and the WebView stays
        // empty.
        if (NetworkUtils.isNetworkAvailable(InVoiceActivity.this)) {
            loadPage();
        } else {
            String networkError = getResources().getString(R.string.ora_on_network); //没有网络提示
            ToastUtils.showToast(InVoiceActivity.this, networkError);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_voice);
        // Registers this activity in the shared ActivityStack instance.
        tracker = ActivityStack.getInstance((Context) this);
        tracker.addActivity(this);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy. initViews always assigns rootLayout and webView, so both are
        // set by this point.
        releaseWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page for this screen, pairing with the start in onResume.
        MobclickAgent.onPageEnd("MB03");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MB03");
        MobclickAgent.onResume(this);
    }
}
