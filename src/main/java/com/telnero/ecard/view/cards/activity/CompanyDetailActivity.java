/*
 * Shows a company introduction page in a WebView, building its URL from an "id" extra or, failing
 * that, a "name" extra, and loading it only when the network is up in onCreate. A loading dialog
 * is shown first. PageEventClient hides it when a page finishes or fails, and on every page start
 * it queues a 30-second message to TimeoutHandler, which stops loading and shows a toast if no
 * page has finished by then. Both nested helpers hold the activity weakly and work directly on its
 * pageFinished, loadingDialog, timeoutHandler and webView fields. Page scripts can raise toasts
 * through a bridge, a connectivity receiver is active between onResume and onPause, and onDestroy
 * tears the WebView down.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * webView打开详情界面
 */
public class CompanyDetailActivity extends EventBusActivity {
    /**
     * The id from the intent is appended after the trailing "=" exactly as given; in the company
     * name "%", "&", "#", "+" and spaces are percent-encoded first.
     */
    private static String LOG_TAG = CompanyDetailActivity.class.getSimpleName();
    public final static String COMPANY_INTRO_ID_URL = ApiClient.BASE_URL + ApiClient.BASE_PATH + "/h5/news/companyIntro.html?id=";
    public final static String COMPANY_INTRO_NAME_URL = ApiClient.BASE_URL + ApiClient.BASE_PATH + "/h5/news/companyIntro.html?cname=";
    private SimpleTitleBar titleBar = null;
    private String pageUrl = null;
    private String pageTitle = "";
    /**
     * Set to true by onPageFinished and not reset anywhere in this class, so once any page has
     * finished, every later timeout message is ignored.
     */
    private boolean pageFinished;
    /**
     * Created on the first showLoadingDialog call and reused after that; it stays null when there
     * was no network in onCreate, which is why every user checks it for null.
     */
    private Dialog loadingDialog;
    private ActivityStack lifecycleManager;
    private WebView webView;
    private ViewGroup containerLayout;
    /**
     * Created during field initialisation, so the no-argument Handler constructor binds it to the
     * looper of the thread that builds the activity, the main thread; JsBridge also uses it to get
     * back onto that thread.
     */
    private TimeoutHandler timeoutHandler = new TimeoutHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_detail);
        lifecycleManager = ActivityStack.getInstance(this);
        lifecycleManager.addActivity(this);

        titleBar = (SimpleTitleBar) findViewById((R.id.title_bar));

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

        Intent intent = getIntent();
        // The presence of "id" decides the branch even if its value is null; e.g. id "42" gives a
        // URL ending in "?id=42".
        if (intent.hasExtra("id")) {
            String id = intent.getStringExtra("id");
            pageUrl = COMPANY_INTRO_ID_URL + id;
        } else {
            String name = intent.getStringExtra("name");
            // "%" is replaced first so the "%" signs added by the later replacements are not
            // encoded a second time; e.g. "A&B 100%" becomes "A%26B%20100%25". A null name is
            // concatenated as the text "null".
            pageUrl = COMPANY_INTRO_NAME_URL + (name == null ? null : name.replace("%", "%25").replace("&", "%26")
                    .replace("#", "%23").replace("+", "%2B").replace(" ", "%20"));
        }

        containerLayout = (ViewGroup) findViewById(R.id.linearlayout);
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.public_card_background));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);
        // When offline, only a toast is shown: nothing is loaded, no clients or bridge are
        // installed and the loading dialog is never created.
        if (NetworkUtils.isNetworkAvailable(this)) {
            showLoadingDialog(getResources().getString(R.string.settings_loading_h5));
            webView.loadUrl(pageUrl);
            webView.setWebViewClient(new PageEventClient(this));
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    Logger.debug(LOG_TAG, "title=" + title);
                    if (!StringUtils2.isBlank(title)) {
                        titleBar.setTitleText(title);
                    }
                }
            });
            //设置webview可以执行javascript脚本
            webView.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach the bridge through the global object named "Telnero".
            webView.addJavascriptInterface(new JsBridge(), "Telnero");
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.ora_on_network));
        }
    }

    /**
     * Later calls show the first dialog again, so txt only takes effect on the first call.
     */
    private void showLoadingDialog(String txt) {
        if (null == loadingDialog) {
            loadingDialog = LoadingDialogs.showLoading(this, txt);
        }
        loadingDialog.show();
    }

    /**
     * Holds the activity through a WeakReference so the WebView's client does not keep a finished
     * activity alive; the finish, start and error callbacks skip their work once the activity has
     * been collected.
     */
    private static class PageEventClient extends WebViewClient {
        WeakReference<CompanyDetailActivity> activityRef;

        public PageEventClient(CompanyDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.error(LOG_TAG, "onPageFinished");
            CompanyDetailActivity activity = activityRef.get();
            if (null != activity) {
                activity.pageFinished = true;
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.error(LOG_TAG, "onPageStarted");
            CompanyDetailActivity activity = activityRef.get();
            if (null != activity) {
                // Each page start, including navigations loaded through shouldOverrideUrlLoading,
                // queues another what=1 message for 30,000 ms later. Earlier messages are not
                // removed, so each one checks the state on its own when it fires.
                activity.timeoutHandler.sendEmptyMessageDelayed(1, 1000 * 30);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Logger.error(LOG_TAG, "onReceivedError");
            CompanyDetailActivity activity = activityRef.get();
            if (null != activity) {
                // pageFinished stays false here, but because the dialog is no longer showing, the
                // pending timeout check fails and no timeout toast appears.
                if (activity.loadingDialog != null) {
                    activity.loadingDialog.dismiss();
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            CompanyDetailActivity activity = activityRef.get();
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.ora_on_network));
                view.stopLoading();
                return false;
            }

            Intent intent = null;
            // mailto:, geo: and tel: URLs go to whatever app handles ACTION_VIEW for them. If
            // there is none, the failure is only logged, and true is still returned so the WebView
            // does not try to load them.
            if ((url != null && url.startsWith("mailto:")) || url.startsWith("geo:") || url.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(LOG_TAG, "no activity for " + url);
                }
                return true;
            }
            // Every other URL, including other hosts, is loaded in this same WebView; returning
            // true tells the WebView not to load it on its own as well.
            view.loadUrl(url);
            return true;
        }
    }

    private static class TimeoutHandler extends Handler {
        WeakReference<CompanyDetailActivity> activityRef;

        TimeoutHandler(CompanyDetailActivity activity) {
            super();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CompanyDetailActivity context = activityRef.get();

            if (msg.what == 1) {
                // A message only counts as a timeout when the activity is still alive, no page has
                // finished and the loading dialog is still on screen. If a finish or error has
                // already dismissed the dialog, the message does nothing.
                if (null != context && !context.pageFinished && context.loadingDialog != null && context.loadingDialog.isShowing()) {
                    context.loadingDialog.dismiss();
                    context.webView.stopLoading();
                    ToastUtils.showToast(context, "加载超时", Toast.LENGTH_LONG);
                }
            }
        }
    }

    class JsBridge {
        @JavascriptInterface
        public void showToast(final String msg) {
            Logger.debug(LOG_TAG, "JSInterface = " + msg);
            timeoutHandler.post(new Runnable() {
                @Override
                public void run() {
                    // webView is null after releaseWebView. The toast only appears while the
                    // current page is on the ApiClient.BASE_URL host, so scripts on other hosts
                    // cannot raise toasts.
                    if (webView != null && isAppPage(webView.getUrl())) {
                        Toast.makeText(CompanyDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }
    }

    /**
     * Compares hosts case-insensitively with the host of ApiClient.BASE_URL; scheme and port are
     * not compared. A null URL, or one without a host such as "about:blank", gives false.
     */
    private static boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String baseHost = Uri.parse(ApiClient.BASE_URL).getHost();
        return host != null && host.equalsIgnoreCase(baseHost);
    }

    @Override
    public void onDestroy() {
        lifecycleManager.removeActivity(this);
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        releaseWebView();
    }

    private void releaseWebView() {

        // Removing the container's children detaches the WebView from the window before it is
        // destroyed. Clearing history and cache (disk files included), loading a blank page and
        // pausing stop further page activity, and webView is set to null so a bridge toast posted
        // afterwards is skipped.
        this.containerLayout.removeAllViews();
        this.webView.clearHistory();
        this.webView.clearCache(true);
        this.webView.loadUrl("about:blank");
        this.webView.onPause();
        this.webView.removeAllViews();
        this.webView.destroyDrawingCache();
        this.webView.destroy();
        this.webView = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for Back, so the default back handling does not start as well; the
        // web history is unwound before the activity finishes.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("CP01");
        com.umeng.analytics.MobclickAgent.onPause(this);
        // Unregistering here balances the registration in every onResume, so the receiver is only
        // active while the screen is in the foreground.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("CP01");
        com.umeng.analytics.MobclickAgent.onResume(this);
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, filter);
    }

    /**
     * On each connectivity broadcast, passes the current availability to
     * WebView.setNetworkAvailable so page scripts see the change in online state.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CompanyDetailActivity.this.webView.setNetworkAvailable(NetworkUtils.isNetworkAvailable(context));
        }
    };

}
