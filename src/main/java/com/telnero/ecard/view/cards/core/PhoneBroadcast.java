/*
 * Starts PhoneService on every broadcast except an outgoing-call one. The start intent carries no
 * extras, so the service keeps its incoming default and its last stored number.
 */
package com.telnero.ecard.view.cards.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telnero.ecard.framework.util.Logger;

public class PhoneBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.error("PhoneService", "test:" + intent.getAction());
		if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
			Intent phoneIntent = new Intent(context, PhoneService.class);
			Log.e("PhoneService", "call out:" + intent.getAction());
			context.startService(phoneIntent);
		}
	}
}
