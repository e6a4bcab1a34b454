/*
 * Shows the page at ApiClient.UNION_HELP_URL in a WebView, with a progress dialog while each page
 * loads. onCreate wires the back arrow and calls setupWebView, which installs the clients, applies
 * the settings and starts the load, so webView must be found before it runs. The WebViewClient
 * shows the dialog when a page starts and dismisses it when the page finishes, and load and SSL
 * errors show a toast. The back key walks the page history first, and onDestroy takes the WebView
 * apart.
 */
package com.unionpay.tsmservice.union;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.view.settings.utils.ToastUtils;

public class WebViewLoadHtml extends EventBusActivity implements View.OnClickListener {

    private WebView webView;
    private String pageUrl = ApiClient.UNION_HELP_URL;
    private ProgressDialog loadingDialog;
    private ImageView backButton;

    private void showLoading() {
        // No dialog is shown once the activity is finishing, since its window is going away. An
        // earlier dialog is dismissed first, so redirects and followed links do not stack dialogs.
        if (!isFinishing()) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getString(R.string.msg_waiting));
            loadingDialog.show();
        }
    }

    public void setupWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // On devices where this variant is called, it reports errors for each resource of
                // a page, not only the main document, so a failing image also shows the toast.
                ToastUtils.showToast(BaseApplication.getAppContext(), getString(R.string.union_get_help_fail));
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default handling cancels the load, so an SSL error stops the page and shows
                // the toast.
                super.onReceivedSslError(view, handler, error);

                ToastUtils.showToast(BaseApplication.getAppContext(), getString(R.string.union_get_help_fail));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default result lets the WebView load every link itself instead of handing it
                // to another app.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });


        final WebSettings settings = webView.getSettings();
        // 启用JavaScript支持
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAppCacheEnabled(true);
        // Pages are always fetched from the network, never from the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportZoom(true);

        settings.setUseWideViewPort(true);
        // Together with the wide viewport and the 12 pt default font, this fits text into a single
        // column on narrow screens.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDisplayZoomControls(true);
        settings.setDefaultFontSize(12);

        webView.loadUrl(pageUrl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_load_html);
        webView = (WebView) findViewById(R.id.wv_webview);
        backButton = (ImageView) findViewById(R.id.img_back);
        backButton.setOnClickListener(this);

        setupWebView();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (webView != null) {
            // The WebView is blanked and its history cleared, then detached from its parent before
            // destroy, so no view still holds a destroyed WebView.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page history. Only when there is none left does the
        // activity handle it and close.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();   //后退
            return true;    //已处理
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
