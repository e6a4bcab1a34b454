/*
 * Sends sync commands to the app's sync service as intents with the action ora.ecard.sync.data,
 * limited to this package. The command travels in the "type" extra and an optional BaseBean in
 * "data"; every start method ends in startSyncDelayed, while cancellation goes through stopService
 * with a "cancel" extra.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.content.Intent;

import com.telnero.ecard.model.bean.BaseBean;

public class SyncLauncher {

    public static void startSync(Context context) {
        startSyncType(context, "all");
    }

    public static void startSyncType(Context context, String cmd) {
        startSyncWithData(context, cmd, null);
    }

    public static void startSyncWithData(Context context, String cmd, BaseBean data) {
        startSyncDelayed(context, cmd, data, 0);
    }

    /**
     * The delay extra is passed through as given; startSyncWithData always uses 0.
     */
    public static void startSyncDelayed(Context context, String cmd, BaseBean data, long delay) {
        Intent sync = new Intent("ora.ecard.sync.data");
        sync.setPackage(context.getPackageName());
        sync.putExtra("type", cmd);
        sync.putExtra("data", data);
        sync.putExtra("delay", delay);
        context.startService(sync);
    }

    public static void stopSync(Context context) {
        stopSyncType(context, "all");
    }

    public static void stopSyncType(Context context, String cmd) {
        Intent syncCancelIntent = new Intent("ora.ecard.sync.data");
        syncCancelIntent.setPackage(context.getPackageName());
        syncCancelIntent.putExtra("type", cmd);
        syncCancelIntent.putExtra("cancel", "true");
        context.stopService(syncCancelIntent);
    }

    /**
     * Same extras as startSyncWithData, plus update_modify_time set to false.
     */
    public static void updateSyncData(Context context, String cmd, BaseBean data) {
        Intent saveintent = new Intent("ora.ecard.sync.data");
        saveintent.setPackage(context.getPackageName());
        saveintent.putExtra("type", cmd);
        saveintent.putExtra("data", data);
        saveintent.putExtra("update_modify_time", false);
        saveintent.putExtra("delay", 0L);// 尽快处理
        context.startService(saveintent);
    }
}
