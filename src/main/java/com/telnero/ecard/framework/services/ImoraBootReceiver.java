/*
 * Starts CoreService from broadcasts. On a user-present broadcast it starts the service without
 * extras, and only if CoreService is not already running. Any other action always starts it with a
 * BOOT_COMPLETED key_event, even when it is already running.
 */
package com.telnero.ecard.framework.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;

public class ImoraBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Logger.info("Core", " ImoraBootReceiver onReceive  action = " + intent.getAction());
            Intent service = new Intent(context, CoreService.class);
            if(Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            	// The running check matches the class name as a string, so this literal must
            	// follow any rename of CoreService.
            	if(!AppUtil.isServiceRunning(context, "com.telnero.ecard.framework.services.CoreService")) {
            		/* 启动服务 */
            		context.startService(service);
            	}
            } else {
            	service.putExtra("key_event", "com.telnero.ecard.action.BOOT_COMPLETED");
            	context.startService(service);
            }		
        }

    }
}
