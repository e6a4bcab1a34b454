/*
 * Starts the core SPP service once the device finishes booting. It passes bootCompleted=true, the
 * extra SppService.onStartCommand reads to decide whether to reconnect. Other broadcast actions do
 * nothing.
 */
package com.lorvitro.phone.bt.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvitro.phone.bt.message.ServiceIntents;
import com.lorvitro.phone.bt.log.Logger;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug("BootReceiver", "onReceive: " + action);
		
		Intent startServiceIntent = null;
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// 开机自启动
			startServiceIntent = ServiceIntents.resolveCoreService(context, new Intent("android.intent.action.DEVICE_BT_SPP_SERVICE"));
			// Without this extra, onStartCommand would skip handleBootComplete.
			startServiceIntent.putExtra("bootCompleted", true);
			context.startService(startServiceIntent);
		}
	}

}
