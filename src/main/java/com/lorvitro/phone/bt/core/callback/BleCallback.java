/*
 * Callback contract that reports connection state, progress and string data per integer type, each
 * found scan item, a connection with a new-device flag, and status codes.
 */
package com.lorvitro.phone.bt.core.callback;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.lorvitro.phone.bt.BleScanResultItem;

public interface BleCallback {

	public abstract void onConnectionState(int state);

	public abstract void onProgress(int type, int progress);

	public abstract void onData(int type, String data);

	void onDeviceFound(BleScanResultItem deviceItem);

	void onConnected(boolean isNewDevice, BleConnectionInfo deviceInfo);

	void onStatus(int data);

}
