/*
 * Shows one of three agreement pages in a WebView, with the page and title chosen from the
 * "AboutHtmlType" intent extra. onCreate checks the network first. Offline, it only shows a toast
 * and sets the title; online, it shows a loading dialog, builds the URL from
 * SettingsNetService.AGREEMENT_URL plus a suffix, and calls loadWebPage. AboutPageClient and
 * AboutTimeoutHandler reach the activity's pageFinished flag and loadingDialog through weak
 * references: a page start schedules a 30-second check, and a page finish or error dismisses the
 * dialog. onDestroy cancels pending checks, dismisses the dialog and tears down the WebView.
 */
package com.telnero.ecard.view.settings.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.config.SettingsNetService;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * 功能：用户协议、版权信息、隐私政策---网页。
 */
public class OraSettingsAboutH5Activity extends SettingsBaseActivity {
    private static String TAG = "OraSettingsH5Activity";
    private WebView webView;
    private Context context;
    private ActivityStack activityBinder;
    private String url = null;
    private ViewGroup container;
    private Dialog loadingDialog;
    /**
     * Set only by AboutPageClient.onPageFinished and never reset, so once any page finishes, every
     * later timeout check does nothing.
     */
    private boolean pageFinished;
    private String placeholder = "" ;
    /**
     * Holds the activity only weakly, so a timeout message still queued on the main looper does
     * not keep a finished activity reachable.
     */
    private OraSettingsAboutH5Activity.AboutTimeoutHandler timeoutHandler = new OraSettingsAboutH5Activity.AboutTimeoutHandler(this);

    /**
     * Creates the dialog once and reuses it on later calls; context must already be assigned,
     * which onCreate does before it calls this.
     */
    private void showLoading(String txt) {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(context, txt);
        }
        loadingDialog.show();
    }

    private void loadWebPage() {
        Logger.debug(TAG, "setWebView uir = " + url);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Fixes text scaling at 100 percent so the system font-size setting does not change the
        // page's text size.
        webView.getSettings().setTextZoom(100);
        // This client is the only code that dismisses the dialog on finish or error and schedules
        // the timeout check.
        webView.setWebViewClient(new AboutPageClient(this));
    }

    /**
     * Static, with a weak reference, so the WebView's reference to its client does not pin the
     * activity.
     */
    private static class AboutPageClient extends WebViewClient {
        WeakReference<OraSettingsAboutH5Activity> activityRef;

        public AboutPageClient(OraSettingsAboutH5Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.error(TAG, "onPageFinished");
            final OraSettingsAboutH5Activity activity = activityRef.get();
            if (activity != null) {
                activity.pageFinished = true;
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.error(TAG, "onPageStarted");
            final OraSettingsAboutH5Activity activity = activityRef.get();
            if (activity != null) {
                // Every page start queues another what=1 message due 30000 ms later; earlier ones
                // are not cancelled, so several checks can fire for one visit.
                activity.timeoutHandler.sendEmptyMessageDelayed(1, 30000);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
           final OraSettingsAboutH5Activity activity = activityRef.get();
            // pageFinished stays false here, but the dialog is no longer showing, so the pending
            // timeout check that follows finds nothing to do.
            if (activity != null && activity.loadingDialog != null) {
                activity.loadingDialog.dismiss();
            }
        }
    }

    private static class AboutTimeoutHandler extends Handler {
        WeakReference<OraSettingsAboutH5Activity> activityRef;

        AboutTimeoutHandler(OraSettingsAboutH5Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final OraSettingsAboutH5Activity activity = activityRef.get();

            if (msg.what == 1 && activity != null) {

                if (!activity.pageFinished) {
                    if (activity.loadingDialog != null) {
                        // Requiring the dialog to still be showing limits the stop and toast to a
                        // load that is visibly still in progress.
                        if (activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                            activity.webView.stopLoading();
                            // Load-timeout message shown for the length of a long toast.
                            final String content = "加载超时" ;
                            ToastUtils.showToast(activity, content, Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the WebView from its container before clearing and destroying it; webView is null
     * afterwards, so no method that touches it may run after this.
     */
    private void releaseWebView() {
        container.removeAllViews();
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.onPause();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.destroy();
        webView = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_help_h5_layout);
        activityBinder = ActivityStack.getInstance((Context) this);
        // Registered in the shared ActivityStack; onDestroy removes it again.
        activityBinder.addActivity(OraSettingsAboutH5Activity.this);
        context = this;

        SimpleTitleBar titleBar = (SimpleTitleBar) this.findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OraSettingsAboutH5Activity.this.setResult(RESULT_OK);
                OraSettingsAboutH5Activity.this.finish();
            }
        });

        Intent intent = getIntent();
        String type= intent.getStringExtra("AboutHtmlType");
        container = (ViewGroup) findViewById(R.id.linearlayout);
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.public_card_background));
        // Offline, url stays null and nothing is loaded; only the title is set for a known type.
        if( ! NetworkUtils.isNetworkAvailable(this)){
            ToastUtils.showToast(this,getResources().getString(R.string.ora_on_network));
            if (!TextUtils.isEmpty(type) && type.equals("user_not")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_user_not));
            } else if (!TextUtils.isEmpty(type) && type.equals("copyright_infor")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_copyright_infor));
            } else if (!TextUtils.isEmpty(type) && type.equals("privacy_policy")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_privacy_policy));
            }
        } else {
            showLoading(getResources().getString(R.string.settings_loading_h5));
            // Default suffix that every matching branch overwrites; with an unknown type, no
            // branch calls loadWebPage, so no page loads.
            url = SettingsNetService.AGREEMENT_URL +"user";
            if (!TextUtils.isEmpty(type) && type.equals("user_not")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_user_not));
                url = SettingsNetService.AGREEMENT_URL +"user";
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("copyright_infor")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_copyright_infor));
                url = SettingsNetService.AGREEMENT_URL +"intellectual";
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("privacy_policy")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_privacy_policy));
                url = SettingsNetService.AGREEMENT_URL + "privacy";
                loadWebPage();
            }
        }
    }


    @Override
    public void onDestroy() {
        activityBinder.removeActivity(OraSettingsAboutH5Activity.this);
        // Drops queued timeout messages so that no check runs against this destroyed activity.
        timeoutHandler.removeCallbacksAndMessages(null);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        // Runs after super.onDestroy, so the WebView is destroyed last.
        releaseWebView();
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
