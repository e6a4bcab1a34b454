/*
 * Sender variant gated on Wi-Fi: a batch goes out only while the active network is Wi-Fi,
 * otherwise 0 is returned, and a single row is sent off Wi-Fi only when its log priority is 0.
 * isWifiConnected reads the active network from ConnectivityManager through the application
 * context.
 */
package com.telnero.ecard.framework.dataacquisition.c;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.util.Logger;

public class WifiSender extends Sender{
    private static String tag = "WifiSender";
    public WifiSender(String sendType, String host, String port, String path) {
        super(sendType, host, port, path);
    }

    /**
     * 判断是否是wifi连接状态
     * @param context
     * @return boolean
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which counts as not Wi-Fi.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if(netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI){
            Logger.info(tag, "getWifiStatus is: wifi");
            return true;
        } else {
            Logger.info(tag, "getWifiStatus is: not wifi");
        }
        return false;
    }

    @Override
    public int sendBatch(Context context) {
        if (!isWifiConnected(context) ) {
            Logger.info(tag, "wifi not connect");
            return 0;
        } else {
            return super.doBatchSend(context);
        }
    }

    @Override
    public String sendOne(Context context, UserAction  data) {
        UserAction logData = data;
        if (logData != null) {
            // Priority 0 skips the Wi-Fi check and goes out over any connection; other priorities
            // off Wi-Fi stay stored and the method returns null without sending.
            if (!isWifiConnected(context) && logData.getLogPriority() != 0) {
                Logger.info(tag, "wifi not connect");
            } else {
                return super.doSend(context, logData);
            }
        }
        return null;
    }
}
