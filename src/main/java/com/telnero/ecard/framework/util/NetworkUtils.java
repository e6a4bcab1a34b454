package com.telnero.ecard.framework.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device; every "is connected" form asks AppUtil.isNetworkConnected.
 */
public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        return AppUtil.isNetworkConnected(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return AppUtil.isNetworkConnected(context);
    }

    public static boolean isAvailable(Context context) {
        return AppUtil.isNetworkConnected(context);
    }

    public static boolean isConnected(Context context) {
        return AppUtil.isNetworkConnected(context);
    }

    /** ConnectivityManager.TYPE_WIFI (1), TYPE_MOBILE (0) or another type; -1 without a connection. */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info.getType() : -1;
    }
}
