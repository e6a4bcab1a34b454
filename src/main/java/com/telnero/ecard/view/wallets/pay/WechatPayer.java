package com.telnero.ecard.view.wallets.pay;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Hands a prepared WeChat Pay order to the WeChat app through the WeChat SDK (app id from the
 * manifest meta-data WX_APPID). Only WeChat confirms a payment; where WeChat is not installed
 * the order stays unpaid and the user is told so.
 */
public class WechatPayer {

    private static final String TAG = "WechatPayer";
    private final Activity activity;
    private final IWXAPI api;

    public WechatPayer(Activity activity) {
        this.activity = activity;
        String appId = null;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA);
            appId = appInfo.metaData == null ? null : appInfo.metaData.getString("WX_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        api = WXAPIFactory.createWXAPI(activity, appId, false);
        if (appId != null) {
            api.registerApp(appId);
        }
    }

    /** True when a WeChat app is installed to pay with; otherwise says so. */
    public boolean isAvailable() {
        boolean installed = api.isWXAppInstalled();
        if (!installed) {
            Toast.makeText(activity, R.string.wallet_pay_unavailable, Toast.LENGTH_LONG).show();
        }
        return installed;
    }

    /** Sends the order to WeChat; false (and a notice) when it could not be sent. */
    public boolean pay(PayReq req) {
        boolean sent = api.sendReq(req);
        Logger.info(TAG, "pay sent: " + sent);
        if (!sent) {
            Toast.makeText(activity, R.string.wallet_pay_unavailable, Toast.LENGTH_LONG).show();
        }
        return sent;
    }
}
