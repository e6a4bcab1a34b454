/*
 * Routes alarm broadcasts: the "ORA_SETTING_GPS_LOCATION" action starts CoreService with a
 * GPS-location event, and any other action, including a null one, starts a sync through
 * SyncLauncher.
 */
package com.telnero.ecard.view.settings.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug("AlarmReceiver", " AlarmReceiver onReceive  action = " + action);
        // The constant is compared first, so a null action falls through to the sync branch
        // instead of throwing.
        if ("ORA_SETTING_GPS_LOCATION".equals(action)) {
            // 定时上报GPS位置业务
            Intent gpsIntent = new Intent(context, CoreService.class);
            gpsIntent.putExtra("key_event", "com.telnero.ecard.action.GPS_LOCATION");
            context.startService(gpsIntent);
        } else {
            // 定时同步任务
            SyncLauncher.startSync(context);
        }

    }

}
