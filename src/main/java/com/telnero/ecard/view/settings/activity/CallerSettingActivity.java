/*
 * Shows a help page from SettingsNetService.CALLER_URL in a WebView, with a loading dialog and a
 * 30-second timeout. onCreate registers the activity with ActivityStack and builds the views; if
 * the network is available, showLoading shows the dialog and starts the load, and otherwise only a
 * toast appears. The WebViewClient posts the timeout when a page starts, sets pageLoaded and
 * dismisses the dialog when a page finishes, and dismisses the dialog on errors. If the page has
 * not loaded and the dialog is still showing when the timeout fires, TimeoutHandler stops loading
 * and shows a failure toast. Both helpers hold the activity weakly, and onDestroy cancels the
 * timeout and destroys the WebView.
 */
package com.telnero.ecard.view.settings.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.config.SettingsNetService;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class CallerSettingActivity extends SettingsBaseActivity {

	/**
	 * Static so the static TimeoutHandler can show it; each onCreate refreshes it.
	 */
	private static String networkFailMessage;

	private SimpleTitleBar titleBar = null;
	private WebView helpWebView;
	/**
	 * Set only in onPageFinished and never reset, so once a page has finished, every later timeout
	 * does nothing.
	 */
	private boolean pageLoaded;
	private Dialog loadingDialog;
	private TimeoutHandler timeoutHandler = new TimeoutHandler(this);
	private ActivityStack connectivityWatcher;

	private void showLoading(String message) {
		// The dialog is created once and reused; each call shows it and starts the page load
		// again.
		if (loadingDialog == null) {
			loadingDialog = LoadingDialogs.showLoading(this, message);
		}
		loadingDialog.show();
		loadHelpPage();
	}

    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitleTextColor(getResources().getColor(R.color.titlebar_text));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



		helpWebView = (WebView) findViewById(R.id.caller_help_wv);
		helpWebView.setBackgroundColor(getResources().getColor(R.color.public_card_background));

		// Without a network, loadHelpPage never runs and the WebView stays empty.
		if (!NetworkUtils.isNetworkAvailable(CallerSettingActivity.this)){
			ToastUtils.showToast(CallerSettingActivity.this, getResources().getString(R.string.ora_on_network));
		} else {
			showLoading(getResources().getString(R.string.settings_loading_h5));
		}


    }

	private void loadHelpPage() {
		String uri = SettingsNetService.CALLER_URL;
		Logger.debug("CallerSettingActivity", "setWebView uir = "+uri);
		helpWebView.loadUrl(uri);
		helpWebView.getSettings().setJavaScriptEnabled(true);
		helpWebView.getSettings().setLoadWithOverviewMode(true);
		helpWebView.getSettings().setUseWideViewPort(true);
		// A text zoom of 100 keeps the page at its own font size whatever the system font scale.
		helpWebView.getSettings().setTextZoom(100);
		helpWebView.setWebViewClient(new HelpWebViewClient(this));
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		connectivityWatcher = ActivityStack.getInstance((Context) this);
		connectivityWatcher.addActivity(this);


        setContentView(R.layout.caller_help_activity);
		networkFailMessage = getResources().getString(R.string.ora_on_network_fail);
    	initViews();
    }
	/**
	 * Nulling the field lets the timeout handler's null check skip stopLoading after teardown.
	 */
	private void releaseWebView() {
		helpWebView.clearHistory();
		helpWebView.clearCache(true);
		helpWebView.loadUrl("about:blank");
		helpWebView.onPause();
		helpWebView.removeAllViews();
		helpWebView.destroyDrawingCache();
		helpWebView.destroy();
		helpWebView = null;
	}

	@Override
	public void onDestroy() {
		connectivityWatcher.removeActivity(this);
		super.onDestroy();
		// Removing message 1 cancels any pending timeout so it cannot act after the activity is
		// gone.
		timeoutHandler.removeMessages(1);
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		releaseWebView();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The page name must match the one in onResume so the analytics start and end pair up.
		MobclickAgent.onPageEnd("ST01_2");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("ST01_2");
	}
	private static class TimeoutHandler extends Handler {
		WeakReference<CallerSettingActivity> activityRef;

		TimeoutHandler(CallerSettingActivity activity) {
			activityRef = new WeakReference<CallerSettingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CallerSettingActivity activity = activityRef.get();
			if (msg.what == 1 && activity != null && !activity.pageLoaded) {
				if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
					activity.loadingDialog.dismiss();
					if (activity.helpWebView != null) {
						activity.helpWebView.stopLoading();
					}
					ToastUtils.showToast(activity, networkFailMessage, Toast.LENGTH_LONG);
				}
			}
		}
	}

	private static class HelpWebViewClient extends WebViewClient {
		WeakReference<CallerSettingActivity> activityRef;

		public HelpWebViewClient(CallerSettingActivity activity) {
			activityRef = new WeakReference<CallerSettingActivity>(activity);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Logger.error("CallerSettingActivity", "onPageFinished");

			CallerSettingActivity activity = activityRef.get();
			if (activity != null) {
				activity.pageLoaded = true;
				if (activity.loadingDialog != null) {
					activity.loadingDialog.dismiss();
				}
			}
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Logger.error("CallerSettingActivity", "onPageStarted");
			CallerSettingActivity activity = activityRef.get();
			if (activity != null) {
				// Each page start posts another 30-second timeout without removing the earlier
				// ones.
				activity.timeoutHandler.sendEmptyMessageDelayed(1, 30*1000);
			}
		}
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			CallerSettingActivity activity = activityRef.get();
			// On an error only the dialog is closed; pageLoaded stays false, but a later timeout
			// finds the dialog hidden and does nothing.
			if (activity != null && activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
			}
		}
	}
}
