package com.lorvitro.phone.bt.ble;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.lorvitro.phone.bt.BleScanResultItem;

/**
 * BtManagerProxy calls every method on the main thread, to all registered callbacks in
 * registration order.
 */
public interface BtApiCallback {

	void onSuccess(int cmd);

	void onScanResult(BleScanResultItem scanResultItem);


	void onConnectionStateChange(boolean isSuccess, BleConnectionInfo connectionInfo);

	void onQueryConnectionState(boolean isSuccess, BleConnectionInfo connectionInfo);


	void onCommonCompleteData(int type, String data);

}
