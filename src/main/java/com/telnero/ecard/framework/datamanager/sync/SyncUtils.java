/*
 * Static helpers for sync bookkeeping and network checks. Sync times and the manual-sync status
 * live in one SharedPreferences file per account, named from the account id, so switching accounts
 * switches the stored values. The network helpers inspect the active connection, and isSyncAllowed
 * also reads a net mode setting.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.model.login.LoginModel;

import java.util.List;

/**
 * ------------------------------------------------------<br/>
 * Description:数据同步辅助类<br/>
 * ------------------------------------------------------
 */
public class SyncUtils {
    /**
     * Prefix of the per-account preferences file name; the account id is appended to it.
     */
    private static final String SYNC_TIME = "last_sync_time_";
    // 手动同步关键字
    private static final String SYNC_STATUS = "manul_sync_status";
    // 手动成功同步时间
    private static final String SYNC_MANUAL_SYNC_TIME = "manul_sync_time";

    // 同步联系人key
    final static String SYNC_TIME_KEY_CONTACTS = "contacts";
    // 同步我的名片key
    final static String SYNC_TIME_KEY_MYCARD = "mycard";
    // 同步日历key
    final static String SYNC_TIME_KEY_PROGRAMME = "programme";
    // 同步我的最新分组
    final static String SYNC_TIME_KEY_CARDGROUP = "cardgroup";
    // 同步备忘录
    final static String SYNC_TIME_KEY_REMARK = "remark";
    // 同步r+
    final static String SYNC_TIME_KEY_FUNCTION = "functioncard";

    /**
     * Returns 0, not -1, when no time has been saved for the key.
     */
    public static long getLastSyncTime(Context context, String key) {
        long ret = 0;
        SharedPreferences pref = context.getSharedPreferences(
                SYNC_TIME + LoginModel.getAccountInfo(context).getAccountId(), Context.MODE_PRIVATE);
        ret = pref.getLong(key, 0);
        return ret;
    }

    /**
     * Comma-joins the values with no trailing separator: a, b, c gives a,b,c, and an empty list
     * gives an empty string.
     */
    public static String joinStrings(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            sb.append(((i > 0) ? "," + values.get(i) : values.get(i)));
        }
        return sb.toString();
    }

    /**
     * 保存手动同步的状态和时间
     *
     * @param context
     * @param state
     * @param time
     */
    public static void saveManualSyncStatus(Context context, int state, long time) {
        SharedPreferences pref = context.getSharedPreferences(
                SYNC_TIME + LoginModel.getAccountInfo(context).getAccountId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(SYNC_STATUS, state);
        // 时间大于0时才保存
        if (time > 0) {
            editor.putLong(SYNC_MANUAL_SYNC_TIME, time);
        }
        // commit writes synchronously, so the values are stored when the method returns.
        editor.commit();
    }

    /**
     * Only the six known keys are written; any other key leaves the file unchanged, though commit
     * still runs. Times are stored exactly as given, in whatever unit the caller uses.
     */
    public static void saveLastSyncTime(Context context, String key, long time) {
        SharedPreferences pref = context.getSharedPreferences(
                SYNC_TIME + LoginModel.getAccountInfo(context).getAccountId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (SYNC_TIME_KEY_MYCARD.equals(key) ||
                SYNC_TIME_KEY_PROGRAMME.equals(key) ||
                SYNC_TIME_KEY_CONTACTS.equals(key) ||
                SYNC_TIME_KEY_CARDGROUP.equals(key) ||
                SYNC_TIME_KEY_REMARK.equals(key) ||
                SYNC_TIME_KEY_FUNCTION.equals(key)) {
            editor.putLong(key, time);
        }
        editor.commit();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Any connected network that is not Wi-Fi counts, whatever its type; with no connection the
     * result is false.
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    /**
     * Sync needs a connection, and then either a net mode setting other than 0 or a Wi-Fi
     * connection. For example, mode 0 on a cellular link gives false, while the same link with
     * mode 1 gives true.
     */
    public static boolean isSyncAllowed(Context context) {
        boolean isSyncAllowed = false;
        ConnectivityManager conMgr = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            if (SettingsStore.getNetMode(
                    context) != 0 || activeNetworkInfo.getType() == ConnectivityManager
                    .TYPE_WIFI) {
                isSyncAllowed = true;
            }
        }
        return isSyncAllowed;
    }

    /**
     * 获得手动同步的成功时间
     *
     * @param context
     * @return
     */
    public static long getManualSyncTime(Context context) {
        long ret = 0;
        SharedPreferences pref = context.getSharedPreferences(
                SYNC_TIME + LoginModel.getAccountInfo(context).getAccountId(), Context.MODE_PRIVATE);
        // Returns 0 when no manual sync time has been saved.
        ret = pref.getLong(SYNC_MANUAL_SYNC_TIME, 0);
        return ret;
    }

    /**
     * 获得手动同步的状态
     *
     * @param context
     * @return 未保存时为1
     */
    public static int getManualSyncStatus(Context context) {
        SharedPreferences pref = context.getSharedPreferences(
                SYNC_TIME + LoginModel.getAccountInfo(context).getAccountId(), Context.MODE_PRIVATE);
        return pref.getInt(SYNC_STATUS, 1);
    }
}
