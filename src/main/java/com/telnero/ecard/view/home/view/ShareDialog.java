/*
 * A popup with share actions for one card: it sends a web link to WeChat as a chat message or to
 * the timeline, starts a radar card exchange, and shows the card's QR image. The constructor
 * stores the activity and card, then runs initView. initView inflates the layout, wires the click
 * handlers and creates the WeChat API handle from the app id in the manifest meta-data. onClick
 * sends each tap to shareToWeChat or the radar launcher and then logs an analytics event.
 */
package com.telnero.ecard.view.home.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.BitmapUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.exchange.flow.QrImageManager;
import com.telnero.ecard.view.exchange.flow.RadarCardLauncher;
import com.telnero.ecard.view.myself.util.WebUrls;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class ShareDialog extends PopupWindow implements View.OnClickListener {

    private Activity activity;
    /**
     * Assigned in initView after the manifest lookup; it stays null if that lookup throws.
     */
    private IWXAPI wxApi;
    /**
     * May be null; each share path checks it and shows an add-card message instead.
     */
    private CardInfo card;

    public ShareDialog(Activity activity, CardInfo card) {
        super(activity);
        this.activity = activity;
        this.card = card;
        initView();
    }

    private String createTransactionId(String s) {
        // A null prefix gives just the current time in milliseconds; otherwise that time is
        // appended to the prefix.
        if (s == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return s + System.currentTimeMillis();
        }
    }

    private void shareToWeChat(int scene) {
        // The app installation is checked before the card, so a missing WeChat app shows the
        // install prompt even when there is no card.
        if (wxApi.isWXAppInstalled()) {
            if (card == null) {
                ToastUtils.showToast(activity, activity.getResources().getString(R.string.add_new_card_message));
                return;
            }
            String url = WebUrls.EXCHANGE_DETAIL_URL + card.getServerId();
            // The link is the exchange detail URL with the server id appended, followed by a
            // self=1 query flag.
            String exchangeUrl = url + "&self=1";

            /** 数据准备 **/
            Bitmap bitmap = BitmapFactory.decodeFile(card.getLastName());
            // The thumbnail is decoded from the file at the path returned by getLastName(); if
            // that cannot be decoded, the bundled card icon is used.
            if (null == bitmap) {
                bitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.drawable.ic_card_icon);
            }
            Bitmap thumbBmp = BitmapUtil.compressToSize(bitmap, 20.0);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Re-encodes the reduced bitmap as a JPEG at quality 30 in memory for the message
            // thumbnail.
            thumbBmp.compress(Bitmap.CompressFormat.JPEG, 30, os);

            /**封装成发送请求**/
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = exchangeUrl;
            WXMediaMessage wxMediaMessage = new WXMediaMessage(webpageObject);
            wxMediaMessage.setThumbImage(thumbBmp);
            // Assigned after setThumbImage, so these quality-30 bytes are the thumbnail data that
            // is sent.
            wxMediaMessage.thumbData = os.toByteArray();

            String phoneNumber = card.findFirstFax();
            String email = card.findFirstEmail();
            // Null or empty values become empty strings, so the chat description never contains
            // the text "null".
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = "";
            }
            if (TextUtils.isEmpty(email)) {
                email = "";
            }
            if (card.getName() != null) {
                // Chat messages list the two contact values on separate lines; other scenes use
                // the name, or the phone when the name is null, followed by the primary email.
                if (scene == SendMessageToWX.Req.WXSceneSession) {
                    wxMediaMessage.description = phoneNumber + "\n" + email;
                } else {
                    wxMediaMessage.description = card.getName() + " " + card.getPrimaryEmail();
                }
                // The title fills a string resource with the card name, or with the phone number
                // when the name is null.
                wxMediaMessage.title = this.activity.getResources().getString(R.string.cardcase_share_comment, card.getName());
            } else {
                if (scene == SendMessageToWX.Req.WXSceneSession) {
                    wxMediaMessage.description = phoneNumber + "\n" + email;
                } else {
                    wxMediaMessage.description = card.getPhone() + " " + card.getPrimaryEmail();
                }
                wxMediaMessage.title = this.activity.getResources().getString(R.string.cardcase_share_comment, card.getPhone());
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The timestamp makes the transaction id different on each call, which identifies this
            // request.
            req.transaction = createTransactionId("");
            req.message = wxMediaMessage;
            req.scene = scene;
            wxApi.sendReq(req);
        } else {
            ToastUtils.showToast(activity, activity.getResources().getString(R.string.weixin_install));
        }
    }

    public void initView() {

        LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, so its root layout params are not applied; the
        // popup sets width to match the parent and height to wrap content instead.
        View view = inflater.inflate(R.layout.share_pop_up_window_layout, null);
        setContentView(view);
        // Focusable together with outside-touchable lets the popup take key focus and receive
        // touches outside its bounds.
        setFocusable(true);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        View share_wechat_radar_icon = view.findViewById(R.id.iv_share_wechat_radar_exchange);
        share_wechat_radar_icon.setOnClickListener(this);

        view.findViewById(R.id.iv_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.iv_share_wechat_friend).setOnClickListener(this);

        View mineQrCode = view.findViewById(R.id.iv_my_qr_code);
        // With no card, the QR view is given a null bitmap and shows no image.
        Bitmap bitmap = card == null ? null : QrImageManager.createQrBitmap(activity, card.getServerId(), card.getName(), card.getCompany(), card.getTitle());
        ((ImageView) mineQrCode).setImageBitmap(bitmap);

        String WX_APPID = null;
        try {
            // GET_META_DATA is needed for metaData to be filled in; the app id read from it is
            // used both to create the API handle and to register the app.
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            WX_APPID = appInfo.metaData.getString("WX_APPID"); //从清单 meta-data 中读取微信 APPID
            wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), WX_APPID, true);
            wxApi.registerApp(WX_APPID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Each case ends with an analytics event, except that the radar case returns early,
        // without the event, when the add-card check fails.
        switch (v.getId()) {
            case R.id.iv_share_wechat:
                //分享到微信的消息
                shareToWeChat(SendMessageToWX.Req.WXSceneSession);
                MobclickAgent.onEvent(this.activity, "");
                break;
            case R.id.iv_share_wechat_friend:
                //分享到朋友圈消息
                shareToWeChat(SendMessageToWX.Req.WXSceneTimeline);
                MobclickAgent.onEvent(this.activity, "");
                break;
            case R.id.iv_share_wechat_radar_exchange:
                if (this.card != null) {
                    // The checks run in order: network first, then OCR state, then the add-card
                    // allowance. Only when all pass is the radar exchange started with
                    // card.getId().
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.ora_on_network));
                    } else if (this.card.isOcrTypeOne()) {
                        ToastUtils.showToast(activity, activity.getResources().getString(R.string.precise_recognize_progress));
                    } else {
                        if (!CardUtils.isAllowToAddCard(activity)) {
                            CardUtils.showContactServiceDialog(activity);
                            return;
                        }
                        RadarCardLauncher.startRadarExchangeCard(activity, card.getId(), true);
                    }
                } else {
                    ToastUtils.showToast(activity, activity.getResources().getString(R.string.add_new_card_message));
                }
                MobclickAgent.onEvent(this.activity, "");
                break;
        }

    }
}
