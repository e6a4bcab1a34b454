/*
 * Turns broadcasts into sync start and stop calls through SyncLauncher. A sync-data broadcast
 * starts a full sync when SyncUtils allows it, otherwise only the "mycard_customservice" sync when
 * online. A connectivity change stops syncing when offline or without a login token, otherwise
 * starts a full sync or stops and falls back to the limited one; logout stops syncing.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.LoginDataReader;

public class SyncReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		Logger.debug("SyncReceiver", "SyncReceiver action=" + action);
		
		if ("ora.ecard.sync.data".equals(action)) {
            if (SyncUtils.isSyncAllowed(context)) {
                SyncLauncher.startSync(context);
            } else if (SyncUtils.isNetworkConnected(context)) {
                SyncLauncher.startSyncType(context.getApplicationContext(), "mycard_customservice");
			}
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			// EXTRA_NO_CONNECTIVITY defaults to false, so the network state is also checked
			// directly.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity || !SyncUtils.isNetworkConnected(context)
                    || TextUtils.isEmpty(LoginDataReader.loadLoginData(context).getToken()))
				SyncLauncher.stopSync(context);
			else {
                if (SyncUtils.isSyncAllowed(context)) {
                    SyncLauncher.startSync(context);
				} else {
					SyncLauncher.stopSync(context);
					SyncLauncher.startSyncType(context.getApplicationContext(), "mycard_customservice");
				}
			}
		} else if ("com.telnero.account.logout".equals(action)) {
			SyncLauncher.stopSync(context);
		}
	}
}
