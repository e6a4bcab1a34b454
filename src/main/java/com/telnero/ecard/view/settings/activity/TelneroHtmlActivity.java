/*
 * Shows one agreement page in a WebView and covers it with a loading dialog until the page is
 * ready. The "AboutHtmlType" intent extra picks both the tip text and the URL suffix. onCreate
 * shows the dialog, loads the URL and installs PageLoadClient. That client starts a 30-second
 * timeout when the page starts, sets pageLoaded and dismisses the dialog when it finishes, and
 * dismisses the dialog on error. TimeoutHandler and PageLoadClient share pageLoaded, loadingDialog
 * and webView with the activity. Both reach the activity through weak references, so queued
 * messages and WebView callbacks do not keep a finished activity alive.
 */
package com.telnero.ecard.view.settings.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.SwipeBackActivity;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.config.SettingsNetService;
import com.telnero.ecard.view.settings.utils.SettingUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * @Description：telnero protocol statement .
 *             数字名片协议声明界面.
 *             <p>
 */

public class TelneroHtmlActivity extends SwipeBackActivity {
    private static String logTag = "TelneroHtmlActivity";
    private View titleBar = null;
    private WebView webView;
    private TextView tipView = null;
    /**
     * Set only by PageLoadClient.onPageFinished, and read by TimeoutHandler to decide whether the
     * timeout still applies.
     */
    private boolean pageLoaded;
    /**
     * Holds the builder from the most recent showLoadingDialog call, so the WebView callbacks, the
     * timeout and onDestroy can all dismiss the same dialog.
     */
    private OraDialog.Builder loadingDialog;
    /**
     * Created when the field is initialised, so it exists before onCreate installs the client that
     * posts delayed messages to it.
     */
    private TimeoutHandler timeoutHandler = new TimeoutHandler(this);

    private LinearLayout contentLayout;
    private ActivityStack activityHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telnero_protocol_note);
        contentLayout = (LinearLayout) findViewById(R.id.linearlayout);
        activityHelper = ActivityStack.getInstance(this);
        // Registered here and removed in onDestroy, which keeps the shared activity stack
        // balanced.
        activityHelper.addActivity(this);
        // Shown before the URL is loaded, so the dialog is already up when onPageStarted schedules
        // the timeout.
        showLoadingDialog(getResources().getString(R.string.settings_loading_h5));
        this.titleBar = this.findViewById(R.id.title_bar);
        // Tapping the title bar finishes the activity with RESULT_OK.
        this.titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TelneroHtmlActivity.this.setResult(RESULT_OK);
                TelneroHtmlActivity.this.finish();
            }
        });
        // A null, empty or unrecognised tag matches no branch below, so the default "user" URL is
        // loaded and the tip text keeps whatever the layout set.
        String tag=getIntent().getStringExtra("AboutHtmlType");
        webView=(WebView)findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.public_card_background));
        // Only the region code of the locale is read, and it is used only for the log line.
        String language=getResources().getConfiguration().locale.getCountry();

        Logger.debug(logTag, "getLanguageId language = "+language);
        tipView=(TextView)findViewById(R.id.protocol_tip);

        // Default page; for example, tag "privacy_policy" replaces it with AGREEMENT_URL +
        // "privacy".
        String uir=SettingsNetService.AGREEMENT_URL+"user";
        if (!TextUtils.isEmpty(tag) && tag.equals("user_not")){
            tipView.setText(getResources().getString(R.string.user_not));
            uir=SettingsNetService.AGREEMENT_URL+"user";
        } else if ( !TextUtils.isEmpty(tag) && tag.equals("userregister")){
            tipView.setText(getResources().getString(R.string.user_not));
            uir=SettingsNetService.AGREEMENT_URL+"userregister";
        }else if ( !TextUtils.isEmpty(tag) && tag.equals("copyright_infor")){
            tipView.setText(getResources().getString(R.string.settings_copyright_infor));
            uir=SettingsNetService.AGREEMENT_URL+"intellectual";
        }else if ( !TextUtils.isEmpty(tag) && tag.equals("privacy_policy")){
            tipView.setText(getResources().getString(R.string.settings_privacy_policy));
            uir=SettingsNetService.AGREEMENT_URL+"privacy";
        }

        Logger.debug(logTag, "onProgressChanged uir = "+uir);
        webView.loadUrl(uir);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setTextZoom(100);

        webView.setWebViewClient(new PageLoadClient(this));
    }


    /**
     * Receives message 1 from onPageStarted and cancels a load still pending after 30 seconds: it
     * dismisses the dialog, stops the WebView and shows a long toast.
     */
    private static class TimeoutHandler extends Handler {
        WeakReference<TelneroHtmlActivity> activityRef;

        TimeoutHandler(TelneroHtmlActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TelneroHtmlActivity activity = activityRef.get();
            if (msg.what == 1 && activity != null) {
                // No action is taken once pageLoaded is true. No action is taken either if the
                // dialog was already dismissed, for example by onReceivedError, so an error never
                // also produces the timeout toast.
                if (!activity.pageLoaded && activity.loadingDialog != null) {
                    if (activity.loadingDialog.isShowing()) {
                        activity.loadingDialog.dismiss();
                        activity.webView.stopLoading();
                        ToastUtils.showToast(activity, "加载超时", Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy so it does not outlive the activity
        // window.
        activityHelper.removeActivity(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        contentLayout.removeAllViews();
        // The layout is cleared first, then the WebView is torn down by the shared helper.
        SettingUtils.destroyWebView(webView);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds the spinning-icon dialog from cache_clean_dialog and stores its builder in
     * loadingDialog. A second call would replace the stored reference, leaving the earlier dialog
     * unreachable for dismissal.
     */
    private void showLoadingDialog(String message) {
        //加载界面
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.anim_settings_tip);
        LinearInterpolator lin = new LinearInterpolator();
        // The linear interpolator keeps the rotation speed constant, so each repeat joins the next
        // without easing.
        animation.setInterpolator(lin);
        loadingDialog = new OraDialog.Builder(this);

        View view = View.inflate(this, R.layout.cache_clean_dialog, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.progressBar);
        TextView dialogMessageText = (TextView) view.findViewById(R.id.dialog_message);
        dialogMessageText.setText(message);
        if (animation != null) {
            imageView.clearAnimation();
        }
        if (animation != null) {
            imageView.startAnimation(animation);
        }

        loadingDialog.setCustomView(view);
        loadingDialog.create(false).show();
    }


    /**
     * Drives the loading dialog from WebView page events; it holds the activity weakly because the
     * WebView can call back after the activity is gone.
     */
    private static class PageLoadClient extends WebViewClient {


        WeakReference<TelneroHtmlActivity> activityRef;

        public PageLoadClient(TelneroHtmlActivity activity) {
            activityRef = new WeakReference<TelneroHtmlActivity>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.error(logTag, "onPageFinished");
            TelneroHtmlActivity activity = activityRef.get();
            if (activity != null) {
                // pageLoaded is set before dismissing, so any timeout message arriving later is
                // ignored.
                activity.pageLoaded = true;
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.error(logTag, "onPageStarted");
            TelneroHtmlActivity activity = activityRef.get();
            // Every page start, redirects included, queues another message; none are removed, so
            // each fires 30000 ms after its own start but does nothing once pageLoaded is true.
            if (activity != null) {
                // send out a timeout delay
                activity.timeoutHandler.sendEmptyMessageDelayed(1, 30 * 1000);
            }
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            TelneroHtmlActivity activity = activityRef.get();
            // pageLoaded stays false here, but the pending timeout then finds the dialog not
            // showing and does nothing.
            if (activity != null && activity.loadingDialog != null) {
                activity.loadingDialog.dismiss();
            }
        }
    }
}
