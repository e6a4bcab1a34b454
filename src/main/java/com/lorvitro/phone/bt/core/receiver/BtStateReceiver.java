package com.lorvitro.phone.bt.core.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvitro.phone.bt.core.callback.SppManager;
import com.lorvitro.phone.bt.log.Logger;

/**
 * Registered by SppService for BluetoothAdapter.ACTION_STATE_CHANGED: tells SppManager when the
 * phone's Bluetooth is switched on or off.
 */
public class BtStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		Logger.debug("BtStateReceiver", "onReceive: state " + state);
		if (state == BluetoothAdapter.STATE_ON) {
			SppManager.getInstance(context).handleBtOn();
		} else if (state == BluetoothAdapter.STATE_OFF) {
			SppManager.getInstance(context).handleBtOff();
		}
	}

}
