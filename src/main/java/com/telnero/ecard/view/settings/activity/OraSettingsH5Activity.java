/*
 * Shows help, FAQ, feature-intro, card-mailing, VIP and card-agreement pages in a WebView,
 * choosing the URL and title from the "AboutHtmlType" extra and, for some types, further extras.
 * onCreate sets up the title bar. Offline, it shows only a toast; online, it shows a loading
 * dialog and calls loadWebPage with a URL built from SettingsNetService or ApiClient constants.
 * H5PageClient and H5TimeoutHandler share the pageFinished flag and loadingDialog with the
 * activity through weak references: a page start schedules a 30-second check that stops loading
 * and shows a toast if the page has not finished. onPause dismisses the dialog, and onDestroy
 * marks the page finished before releasing the WebView.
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
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.config.SettingsNetService;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * 功能：帮助--新手指导---网页。
 */
public class OraSettingsH5Activity extends SettingsBaseActivity {
    private static String TAG = "OraSettingsH5Activity";
    private WebView webView;
    private ActivityStack activityBinder;
    private Context context;
    private ViewGroup container;
    private String url = null;
    private Dialog loadingDialog;
    /**
     * Set on page finish and in onDestroy; the timeout handler skips its work once this is true.
     */
    private boolean pageFinished;
    private String questionId = "" ;
    /**
     * Weakly bound to this activity, so a delayed message does not keep it reachable after it
     * finishes.
     */
    private H5TimeoutHandler timeoutHandler = new H5TimeoutHandler(this);

    /**
     * Builds the dialog on first use and reuses it after that; relies on context having been set
     * earlier in onCreate.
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
        // Zoom with pinch gestures but no on-screen zoom buttons is enabled only for the fixed
        // address that the "myorangeleranmore" type loads.
        if ("http://qr12.cn/E9zfZO".equals(url)) {
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setTextZoom(100);
        // Installing this client is what links page start, finish and error events to the dialog
        // and the timeout check.
        webView.setWebViewClient(new H5PageClient(this));
    }

    private static class H5PageClient extends WebViewClient {
        WeakReference<OraSettingsH5Activity> activityRef;

        public H5PageClient(OraSettingsH5Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
           super.onPageFinished(view, url);
            Logger.error(TAG, "onPageFinished");
             final OraSettingsH5Activity activity = activityRef.get();
            if (activity != null) {
                activity.pageFinished=true;
               if (activity.loadingDialog != null ) {
                        activity.loadingDialog.dismiss();
                }
            }
         }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.error(TAG, "onPageStarted");
             final OraSettingsH5Activity activity = activityRef.get();
            if (activity != null) {
                // Each page start queues a further what=1 check due in 30000 ms; none of the
                // earlier checks are removed.
                activity.timeoutHandler.sendEmptyMessageDelayed(1, 30000);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
             final OraSettingsH5Activity activity = activityRef.get();
            // After an error, the dialog is gone while pageFinished stays false; the later check
            // then sees no showing dialog and does nothing.
            if (activity != null && activity.loadingDialog != null) {
                activity.loadingDialog.dismiss();
            }
        }
    }

    private static class H5TimeoutHandler extends Handler {
        WeakReference<OraSettingsH5Activity> activityRef;

        H5TimeoutHandler(OraSettingsH5Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final OraSettingsH5Activity activity = activityRef.get();

            // Only what=1 messages are handled, and only while the activity is still reachable.
            if (msg.what == 1 && activity != null) {

                if (!activity.pageFinished) {
                    if (activity.loadingDialog != null) {
                        // After onPause or an error has dismissed the dialog, this check fails, so
                        // no stop and no toast happen.
                        if (activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                            activity.webView.stopLoading();
                            final String content = "加载超时" ;
                            ToastUtils.showToast(activity, content, Toast.LENGTH_LONG);
                        }
                    }
                }
            }
        }
    }

    /**
     * Detaches the WebView from its container, then clears and destroys it; webView becomes null,
     * so nothing may use it after this.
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
        container = (ViewGroup) findViewById(R.id.linearlayout);
        context = this;
        activityBinder = ActivityStack.getInstance((Context) this);
        activityBinder.addActivity(OraSettingsH5Activity.this);
        SimpleTitleBar titleBar = (SimpleTitleBar) this.findViewById(R.id.title_bar);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OraSettingsH5Activity.this.setResult(RESULT_OK);
                OraSettingsH5Activity.this.finish();
            }
        });
        Intent intent = getIntent();
        String type= intent.getStringExtra("AboutHtmlType");
        // The "faqinfor" extra carries the title text for the "Newbie_In" and "faqinfor" types,
        // and the "questionid" extra carries the id appended to their URLs.
        String newbiename = intent.getStringExtra("faqinfor");     //用户细项菜单名称。
        String faqinfor = intent.getStringExtra("questionid");     //用户细项菜单questionid。
        questionId = faqinfor;

        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.public_card_background));
        // Default URL; it stays in place offline and when the type matches no online branch.
        url = SettingsNetService.NEW_INTRO_URL;
        // Offline, nothing is loaded; only the "Imora_Infor" type gets a title.
        if( ! NetworkUtils.isNetworkAvailable(this)){
            ToastUtils.showToast(this,getResources().getString(R.string.ora_on_network));
            if (!TextUtils.isEmpty(type) && type.equals("Imora_Infor")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_newbie_help));
            }
        }
        else {
            showLoading(getResources().getString(R.string.settings_loading_h5));
            if (!TextUtils.isEmpty(type) && type.equals("Newbie_In")) {
                int Counts = intent.getIntExtra("Newbie_In_Count", 0);    //用户细项数量。
                int id = intent.getIntExtra("Newbie_In_Itme", 0);   //用户细项setion的index。
                questionId = faqinfor;
                if (!TextUtils.isEmpty(type) && type.equals("Newbie_In")) {
                    titleBar.setTitleText(newbiename);
                    // A missing "questionid" extra makes questionId null, and Java string
                    // concatenation then appends the text "null" to MANUAL_URL.
                    url = SettingsNetService.MANUAL_URL + questionId;
                    loadWebPage();
                }
            } else if (!TextUtils.isEmpty(type) && type.equals("Imora_Infor")) {
                titleBar.setTitleText(getResources().getString(R.string.settings_newbie_help));
                url = SettingsNetService.INTRO_URL;
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("faqinfor")) {
                titleBar.setTitleText(newbiename);
                // Same id handling as the "Newbie_In" branch, but based on FAQ_URL.
                url = SettingsNetService.FAQ_URL + questionId;
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("NewFunInfor")) {
                titleBar.setTitleText(getResources().getString(R.string.new_fun_intro));
                url = SettingsNetService.NEW_INTRO_URL;
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("mailing_cards")) {  //邮寄名片。
                titleBar.setTitleText(getResources().getString(R.string.settings_mailing_cards));
                // The current access token is appended directly to the mail-service URL, so the
                // page receives it as part of the address.
                url = SettingsNetService.MAIL_SERVICE_URL + TokenServiceManager.getAccessToken();
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("myorangeleranmore")) {
                titleBar.setTitleText("");
                url = "http://qr12.cn/E9zfZO" ;
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("vip_detail_type")) {  //Vip详情页。
                titleBar.setTitleText(getResources().getString(R.string.vip_right));
                url = ApiClient.VIP_DETAIL_URL ;
                loadWebPage();
            } else if (!TextUtils.isEmpty(type) && type.equals("licensing_agreement")) {
                titleBar.setTitleText("");
                // The page loads only when "firstlevel_type" is present; the default of 4 applies
                // only if that extra holds a non-int value. Without the extra, the dialog is shown
                // and nothing loads.
                if (intent.hasExtra("firstlevel_type")) {
                    int firstlevelType = intent.getIntExtra("firstlevel_type",4);
                    url = SettingsNetService.APP_CARD_AGREEMENT_URL + firstlevelType;
                    loadWebPage();
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        // Marks the page finished so that a timeout message still queued does nothing if it runs
        // while this object is still reachable.
        pageFinished = true ;
        activityBinder.removeActivity(OraSettingsH5Activity.this);
        super.onDestroy();
        releaseWebView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the dialog whenever the activity leaves the foreground; onResume does not show it
        // again, and a later timeout check then finds it not showing.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
