/*
 * Shows one assistant message's web page in a WebView and lets the user share it to a WeChat chat,
 * the WeChat timeline or Weibo. onCreate reads the MessageBean, page URL and shared flag from the
 * intent, registers with WeChat, builds the display and share URLs, shows a loading dialog that
 * the WebView client closes, and starts a Glide load of the message picture for the share
 * thumbnail. The title bar's share button opens a bottom popup whose rows call shareToWeixin or
 * shareToWeibo, and these read the shared fields content, titleContent, shareUrl and shareBitmap.
 * For messages whose shared type is "activity" or "active", opening and sharing each send a click
 * statistic. onDestroy detaches and destroys the WebView and recycles the bitmap.
 */
package com.telnero.ecard.view.message.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.push.MessageManager;
import com.telnero.ecard.view.message.custom.SecretaryLinks;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.List;

/**
 * 橙脉小秘书详情页面
 */
public class OrangePulsesmallseDetailActivity extends EventBusActivity implements IWeiboHandler.Response {

    /**
     * Log tag used by most Logger calls in this class; shareToWeibo logs under "===" instead.
     */
    private final String TAG = "OrangePulseSmallDetail";

    private SimpleTitleBar titleBar;

    // PopUp 菜单显示
    private PopupWindow sharePopup;
    private RelativeLayout rootLayout;
    private LinearLayout oraShareLayout;
    private LinearLayout weixinShareLayout;
    private LinearLayout friendShareLayout;
    private LinearLayout weiboShareLayout;

    private IWXAPI wxApi;

    private IWeiboShareAPI weiboShareApi;
    private WeiboAuth weiboAuth;

    /**
     * Message passed under "key_orange_pulse_id"; when it is null, titleContent, content,
     * pulseType and contentId keep their empty-string defaults.
     */
    private MessageBean messageBean;

    /**
     * Used as the WeChat card title and as the Weibo text and webpage description; titleContent
     * fills the opposite slots.
     */
    private String content = "";
    private String titleContent = "";

    /**
     * Starts as the launcher icon, may be replaced by a copy of the message picture, and is
     * replaced again by its compressed form on each share.
     */
    private Bitmap shareBitmap;

    private String contentId = "";

    /**
     * The message's getShared value, used as the first query piece when the page URL is built
     * locally.
     */
    private String pulseType = "";

    private WebView webView;

    /**
     * URL loaded into the WebView, taken from the intent or built in onCreate.
     */
    private String url = null;
    /**
     * Set to the built URL, or to the intent's URL when one is supplied.
     */
    private String shareUrl = null;

    /**
     * Shown in onCreate and dismissed by the WebView client on finish or error, or by onPause.
     */
    private Dialog loadingDialog;

    /**
     * From the "key_orange_pulse_isshared" extra; decides whether the title bar share button is
     * shown.
     */
    private boolean isShared = false;
    private MessageManager messageManager;
    /**
     * Holds the last statistic type sent: "click" from onCreate or "share" from a popup row.
     */
    private String actionType;

    /**
     * 分享至微信
     *
     * @param timeline
     */
    private void shareToWeixin(int timeline) {
        // Returns with a toast when WeChat is missing, so no request is built or sent.
        if (!wxApi.isWXAppInstalled()) {
            ToastUtils.showToast(OrangePulsesmallseDetailActivity.this, getResources().getString(R.string.weixin_install));
            return;
        }

        String text = titleContent;
        Html.fromHtml(text);
        WXWebpageObject webpage = new WXWebpageObject();
        // The card opens shareUrl, which lacks the "&imorashare=no" suffix that the displayed URL
        // carries when both are built locally.
        webpage.webpageUrl = shareUrl;

        Logger.debug(TAG, "--- share2weixin webpage.webpageUrl : " + webpage.webpageUrl);

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = content;
        msg.description = titleContent;

        if (shareBitmap != null) {
            // compressBitmap is given 30, and its result replaces shareBitmap, so every later
            // share and onDestroy work on the compressed bitmap.
            shareBitmap = ImageUtil.compressBitmap(shareBitmap, 30);

            msg.setThumbImage(shareBitmap);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds, as a string, tags this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;

        // The timeline argument goes straight into scene: the chat row passes 0 (WeChat session)
        // and the friend row passes 1 (timeline).
        req.scene = timeline;
        wxApi.sendReq(req);

    }

    private void showLoadingDialog(String loadingTip) {
        // Kept in loadingDialog so the WebView client and onPause can dismiss the same instance.
        loadingDialog = LoadingDialogs.showLoading(OrangePulsesmallseDetailActivity.this, loadingTip);
        loadingDialog.show();
    }

    private void setWebView() {
        Logger.debug(TAG, "setWebView uir = " + url);
        // The load starts here, and the settings below are applied to the same WebView right after
        // the call.
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Fixes text zoom at 100 percent so the system font size does not rescale the page text.
        webView.getSettings().setTextZoom(100);
        // The client only closes the loading dialog; both callbacks check isShowing, so a dialog
        // that onPause has already closed is left alone.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug(TAG, "onPageFinished : ");
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.debug(TAG, "onReceivedError : ");

                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

        });
    }

    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        // valueOf("END") yields TruncateAt.END, so an overlong title is cut with a trailing
        // ellipsis.
        titleBar.setTitleTextEllipsize(TextUtils.TruncateAt.valueOf("END"));
        titleBar.setTitleText(getResources().getString(R.string.code_orangepulse));
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrangePulsesmallseDetailActivity.this.finish();
            }
        });

        // This second right image is the share button; onCreate later shows or hides it from
        // isShared.
        titleBar.setRightImage2(R.drawable.icon_share_default);

        titleBar.setRight2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isFastClick filters rapid repeated taps so the popup is not opened twice.
                if (!DimenUtil.isFastClick(v)) {

                    // The popup opens only when WeChat ("com.tencent.mm") or Weibo
                    // ("com.sina.weibo") is installed; with neither, an info dialog appears
                    // instead and no analytics event is sent.
                    if (!isPackageInstalled("com.tencent.mm") && !isPackageInstalled("com.sina.weibo")) {
                        showNotInstalledDialog();
                        return;
                    }
                    showSharePopup();

                    MobclickAgent.onEvent(OrangePulsesmallseDetailActivity.this, "NF0302");
                }
            }
        });
    }

    // Shown when neither WeChat nor Weibo is installed
    private void showNotInstalledDialog() {
        // Builds a one-button info dialog from the scanner error layout, showing its top area and
        // hiding its image.
        final OraDialog.Builder builder = new OraDialog.Builder(this);
        View view = View.inflate(OrangePulsesmallseDetailActivity.this, R.layout.fujitsu_scanner_err_dialog_default, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_message);
        view.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
        view.findViewById(R.id.message_img).setVisibility(View.GONE);
        textView.setText(R.string.weibo_and_weixin_uninstall_prompt);
        builder.setCustomView(view);
        builder.setPositiveButton(R.string.dialog_info_sured, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create(true);
        // Touches outside do not close this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Inflates the share menu once, from onCreate; showSharePopup reuses it and only toggles row
     * visibility.
     */
    private void initSharePopup() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View menuView = layoutInflater.inflate(R.layout.orange_show_share_menu, null);

        // This row only closes the popup.
        oraShareLayout = (LinearLayout) menuView.findViewById(R.id.ora_share);
        oraShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSharePopup();
            }
        });

        weixinShareLayout = (LinearLayout) menuView.findViewById(R.id.wenxin_share);
        weixinShareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!DimenUtil.isFastClick(v)) {
                    dismissSharePopup();
                    // The statistic is sent only for "activity" or "active" messages, but this row
                    // shares even when messageBean is null, using the empty default strings.
                    if (messageBean != null && ("activity".equals(messageBean.getShared()) || "active".equals(messageBean.getShared()))) {
                        actionType = "share";
                        messageManager.sendClickStat(contentId, actionType);
                    }
                    // 0 selects the WeChat chat scene.
                    shareToWeixin(0);

                    MobclickAgent.onEvent(OrangePulsesmallseDetailActivity.this, "NF03021");
                }
            }
        });

        friendShareLayout = (LinearLayout) menuView.findViewById(R.id.friend_share);
        friendShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DimenUtil.isFastClick(v)) {
                    // Sharing to the timeline needs a MessageBean; the popup is closed and the
                    // analytics event sent in either case.
                    if (messageBean != null) {
                        if ("activity".equals(messageBean.getShared()) || "active".equals(messageBean.getShared())) {
                            actionType = "share";
                            messageManager.sendClickStat(contentId, actionType);
                        }
                        // 1 selects the WeChat timeline scene.
                        shareToWeixin(1);
                    }
                    dismissSharePopup();

                    MobclickAgent.onEvent(OrangePulsesmallseDetailActivity.this, "NF03022");
                }

            }
        });

        weiboShareLayout = (LinearLayout) menuView.findViewById(R.id.weibo_share);
        weiboShareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DimenUtil.isFastClick(v)) {
                    dismissSharePopup();

                    if (messageBean != null) {
                        if ("activity".equals(messageBean.getShared()) || "active".equals(messageBean.getShared())) {
                            actionType = "share";
                            messageManager.sendClickStat(contentId, actionType);
                        }
                        // Unlike the WeChat rows, this shares only when a MessageBean exists.
                        shareToWeibo();
                    }

                    MobclickAgent.onEvent(OrangePulsesmallseDetailActivity.this, "NF03023");
                }
            }
        });


        // focusable popup spanning the full width
        sharePopup = new PopupWindow(menuView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        // The constructor already made the popup focusable; focus lets the back key and outside
        // touches reach it.
        sharePopup.setFocusable(true);
        sharePopup.setOutsideTouchable(true);
        // A background is needed for touches outside to dismiss the popup
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        sharePopup.setClippingEnabled(true);
        sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    /**
     * Creates and registers a new Weibo share API on every call from manifest meta-data, then
     * sends a combined text, image and webpage message if Weibo is installed.
     */
    private void shareToWeibo() {

        try {
            // GET_META_DATA is needed for info.metaData to be filled.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String weibo_appkey = info.metaData.getString("SINA_APPKEY");
            info.metaData.getString("SINA_REDIRECT_URI");
            String weibo_secret = info.metaData.getString("SINA_SECRET");

            // Underscores are removed from the stored key before use, so a stored value "12_34"
            // becomes "1234".
            String weibo_sec = weibo_appkey.replace("_", "");

            Logger.debug("===", "== weibo_appkey = " + weibo_sec);

            weiboShareApi = WeiboShareSDK.createWeiboAPI(OrangePulsesmallseDetailActivity.this, weibo_sec);

            weiboAuth = new WeiboAuth(OrangePulsesmallseDetailActivity.this, weibo_sec,
                    "com.sina.weibo", weibo_secret);

            // 注册app 到微博
            weiboShareApi.registerApp();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.debug("===", "== e = " + e);
        }

        // Shows a toast when Weibo is missing; nothing is sent then.
        if (!weiboShareApi.isWeiboAppInstalled()) {
            ToastUtils.showToast(OrangePulsesmallseDetailActivity.this, getResources().getString(R.string.weibo_install));
        } else {
            String text = titleContent;

            Html.fromHtml(text);
            TextObject textObject = new TextObject();
            // Weibo gets titleContent as the title and content as the text, the reverse of the
            // WeChat card.
            textObject.title = titleContent;
            textObject.text = content;

            Logger.debug(TAG, "--- sendMultiMessage textObject.text : " + textObject.text);

            ImageObject imageObject = new ImageObject();
            if (shareBitmap != null) {
                // The same compression as the WeChat path, replacing shareBitmap again, so sharing
                // repeatedly compresses an already compressed bitmap.
                shareBitmap = ImageUtil.compressBitmap(shareBitmap, 30);
                imageObject.setImageObject(shareBitmap);
            }

            WebpageObject mediaObject = new WebpageObject();
            mediaObject.actionUrl = shareUrl;
            Logger.debug(TAG, "--- sendMultiMessage mediaObject.actionUrl : " + mediaObject.actionUrl);

            // A fresh GUID identifies each shared webpage object.
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = titleContent;
            mediaObject.description = content;

            Logger.debug(TAG, "--- sendMultiMessage mediaObject.title : " + mediaObject.title);

            mediaObject.setThumbImage(shareBitmap);
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

            weiboMessage.textObject = textObject;
            weiboMessage.imageObject = imageObject;
            weiboMessage.mediaObject = mediaObject;

            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The current time in milliseconds tags the request, as in the WeChat path.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            weiboShareApi.sendRequest(request);

        }
    }

    /**
     * Removes the root layout's children first so the WebView is detached from the window before
     * its history and cache are cleared, about:blank stops the current page, and it is destroyed;
     * nulling the field keeps onDestroy from releasing it twice.
     */
    private void releaseWebView() {
        rootLayout.removeAllViews();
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

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_orange_pulse_small_secretary_detail);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_all);

        messageManager = new MessageManager(this);

        // The launcher icon is the default thumbnail, so a share made before or without a loaded
        // picture still has an image.
        shareBitmap = ImageUtil.drawableToBitmap(getResources().getDrawable(R.drawable.ic_launcher));

        initTitleBar();

        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.ora_background));


        // The list screen in this package passes all three extras: this bean, its share URL under
        // "key_orange_pulse_url", and true under "key_orange_pulse_isshared".
        messageBean = (MessageBean) getIntent().getSerializableExtra("key_orange_pulse_id");
        if (messageBean != null) {
            titleContent = messageBean.getTitleContent();
            content = messageBean.getContent();
            pulseType = messageBean.getShared();
            contentId = messageBean.getContentId();
            titleBar.setTitleTextEllipsize(TextUtils.TruncateAt.valueOf("END"));
        }

        // The popup is built here, before the user can tap the share button set up in
        // initTitleBar.
        initSharePopup();
        // 将该app注册到微信
        ApplicationInfo info = null;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The WeChat app id comes from the "WX_APPID" manifest meta-data and is registered
            // before any share.
            String weixin_appid = info.metaData.getString("WX_APPID");
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), weixin_appid, true);
            // 将应用的appId注册到微信
            wxApi.registerApp(weixin_appid);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Logger.debug(TAG, "onCreate mPulseType : " + pulseType + " , mPulseid : " + contentId);

        url = getIntent().getStringExtra("key_orange_pulse_url");
        // Without a URL extra, both URLs are built from SecretaryLinks.secretaryUrl, pulseType and
        // contentId; for type "active" and id "42" the page loads secretaryUrl +
        // "active&id=42&imorashare=no" while shares use secretaryUrl + "active&id=42". With an
        // extra, both are the same URL.
        if (url == null) {
            url = SecretaryLinks.secretaryUrl + pulseType + "&id=" + contentId + "&imorashare=no";
            shareUrl = SecretaryLinks.secretaryUrl + pulseType + "&id=" + contentId;
        } else {
            shareUrl = url;
        }

        Logger.debug(TAG, "onCreate url : " + url);
        Logger.debug(TAG, "onCreate shareUrl : " + shareUrl);

        if (null != messageBean) {
            // The bean stores the displayed URL, including the "imorashare=no" suffix when it was
            // built locally.
            messageBean.setShareUrl(url);
        }

        // The dialog is shown before setWebView so that the page callbacks have a dialog to close.
        showLoadingDialog(getResources().getString(R.string.settings_loading_h5));

        setWebView();

        // The flag defaults to false, which hides the share button.
        isShared = getIntent().getBooleanExtra("key_orange_pulse_isshared", false);

        if (!isShared) {
            titleBar.hideRightLayout2();
        } else {
            titleBar.showRightLayout2();
        }

        // Each creation of this screen for an "activity" or "active" message sends one "click"
        // statistic.
        if (messageBean != null && ("activity".equals(messageBean.getShared()) || "active".equals(messageBean.getShared()))) {
            actionType = "click";
            messageManager.sendClickStat(contentId, actionType);
        }

        // The picture loads asynchronously; the placeholder and the error image are both the
        // launcher icon.
        if (messageBean != null && !TextUtils.isEmpty(messageBean.getPicture())) {
            Glide
                    .with(this)
                    .load(messageBean.getPicture())
                    .asBitmap()
                    .placeholder(R.drawable.ic_launcher)
                    .error(R.drawable.ic_launcher)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // From here shares and onDestroy use a copy of the loaded bitmap
                            // instead of the icon.
                            shareBitmap = resource.copy(Bitmap.Config.ARGB_8888, false);
                        }
                    });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check matters because releaseWebView sets webView to null.
        if (webView != null) {
            releaseWebView();
        }

        if (shareBitmap != null) {
            // Recycles whatever shareBitmap holds at this point: the icon, the picture copy, or a
            // compressed version.
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Ends the "NF03" analytics page that onResume starts.
        MobclickAgent.onPageEnd("NF03");
        MobclickAgent.onPause(this);

        // Closes the loading dialog if the screen is left before the page finishes loading.
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Only logs the result: codes 0 and 1 log the success line, 2 logs a failure with errMsg,
        // and any other code does nothing.
        switch (baseResp.errCode) {
            case 0:
                Logger.debug(TAG, "Share to Weibo Success！");
                break;
            case 1:
                Logger.debug(TAG, "Share to Weibo Success！");
                break;
            case 2:
                Logger.debug(TAG, "Share to Weibo Failure！Error Message: " + baseResp.errMsg);
                break;
        }
    }

    public boolean isPackageInstalled(String s) {
        boolean packageInstalled = false;
        // Scans all installed packages linearly and returns false when the list is null or no
        // package name matches.
        List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(0);
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                if (packageInfos.get(i).packageName.equals(s)) {
                    packageInstalled = true;
                    break;
                }
            }
        }
        return packageInstalled;
    }

    /**
     * 显示好友链接popWIndow
     *
     */
    public void showSharePopup() {

        // Row visibility is recomputed each time the popup opens: the Weibo row needs
        // "com.sina.weibo", and both WeChat rows need "com.tencent.mm".
        if (!isPackageInstalled("com.sina.weibo")) {
            weiboShareLayout.setVisibility(View.GONE);
        } else {
            weiboShareLayout.setVisibility(View.VISIBLE);
        }

        if (!isPackageInstalled("com.tencent.mm")) {
            friendShareLayout.setVisibility(View.GONE);
            weixinShareLayout.setVisibility(View.GONE);
        } else {
            friendShareLayout.setVisibility(View.VISIBLE);
            weixinShareLayout.setVisibility(View.VISIBLE);
        }


        // show the popup window
        // which view you pass in doesn't matter, it is only used for the window token
        sharePopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

    }

    /**
     * 关闭好友链接popwindow
     *
     */
    public void dismissSharePopup() {
        Logger.debug(TAG, "dismiss()");
        sharePopup.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the "NF03" analytics page, which onPause ends.
        MobclickAgent.onPageStart("NF03");
        MobclickAgent.onResume(this);
    }
}
