/*
 * Android service that serves ISppService to bound clients. Client calls enter through
 * SppStub.sendData, and handleCommand maps command numbers to SppManager operations. SppManager
 * reports back through eventListener, whose methods each call one notify method. Each notify
 * method broadcasts to every ISppCallback in the RemoteCallbackList while holding the SppService
 * class lock. onCreate builds the binder, attaches eventListener, asks SppManager to reconnect and
 * registers the Bluetooth state receiver. onDestroy reverses this and tells clients through
 * onReady.
 */
package com.lorvitro.phone.bt.core.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.lorvitro.phone.bt.BleScanResultItem;
import com.lorvitro.phone.bt.ISppCallback;
import com.lorvitro.phone.bt.ISppService;
import com.lorvitro.phone.bt.message.SerializedPair;
import com.lorvitro.phone.bt.core.callback.BleCallback;
import com.lorvitro.phone.bt.core.callback.SppManager;
import com.lorvitro.phone.bt.core.receiver.BtStateReceiver;
import com.lorvitro.phone.bt.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SppService extends Service {
	
	/**
	 * Runs on binder threads. Registration and unregistration synchronize on the stub instance,
	 * while broadcasts lock the class.
	 */
	public class SppStub extends ISppService.Stub{

		@Override
		public void sendData(int cmd, int type, byte[] data)
				throws RemoteException {
			handleCommand(cmd, type, data);
		}

		@Override
		public synchronized boolean registerCallback(String packageName,
				ISppCallback callback) throws RemoteException {
			boolean result = false;
			if (callback != null) {
				// The map lets unregisterCallback fall back to a lookup by package name. When a
				// package registers a second, different callback, the map keeps only the newer one
				// but both stay in callbacks.
				callbackMap.put(packageName, callback);
				result = callbacks.register(callback);
			}
			return result;
		}

		@Override
		public synchronized boolean unregisterCallback(String packageName,
				ISppCallback callback) throws RemoteException {
			boolean result = false;
			if (callback != null) {
				result = callbacks.unregister(callback);
				// If the passed object is not registered, this tries the callback remembered for
				// the package. The map entry is removed either way.
				if (!result) result = callbacks.unregister(callbackMap.get(packageName));
				callbackMap.remove(packageName);
			}
			return result;
		}
		
	}
	
	private Context context = null;
	private SppStub binder = null;
	/**
	 * Replaced with a fresh list in onDestroy, which drops every registration.
	 */
	private RemoteCallbackList<ISppCallback> callbacks = new RemoteCallbackList<ISppCallback>();
	private HashMap<String, ISppCallback> callbackMap = new HashMap<String, ISppCallback>();
	private BtStateReceiver stateReceiver = new BtStateReceiver();
	
	/**
	 * Bridges SppManager events to clients, one notify method per event. The only work done here
	 * is logging.
	 */
	private BleCallback eventListener = new BleCallback() {

		@Override
		public void onConnectionState(int type) {
			Logger.debug("SspService", "sendDataFinish: " + type);
			notifySendDataFinish(type);
		}

		@Override
		public void onProgress(int cmd, int errorCode) {
			Logger.debug("SspService", "onError: cmd: " + Integer.toHexString(cmd) + ", errCode: " + Integer.toHexString(errorCode));
			notifyError(cmd, errorCode);
		}

		@Override
		public void onData(int type, String data) {
			Logger.debug("SspService", "onCommonCompleteData: type: " + type + ", data: " + data);
			notifyCommonCompleteData(type, data);
		}

		@Override
		public void onDeviceFound(BleScanResultItem scanResult) {
			Logger.debug("SspService", "onScanResult: " + scanResult.getName() + "["
					+ scanResult.getAddress() + "], sn: " + scanResult.getSn());
			notifyScanResult(scanResult);
		}

		@Override
		public void onConnected(boolean connected, BleConnectionInfo connectionInfo) {
			Logger.debug("SspService", "onConnectionStateChange: "
					+ "state: " + connected 
					+ ", " + connectionInfo.getName() 
					+ "[" + connectionInfo.getAddress() + "]");
			notifyConnectionStateChange(connected, connectionInfo);
		}

		@Override
		public void onStatus(int cmd) {
			Logger.debug("SspService", "onSuccess: cmd: " + Integer.toHexString(cmd));
			notifySuccess(cmd);
		}
	};
	
	/**
	 * Pattern shared by every notify method. beginBroadcast returns the count, items are visited
	 * from last to first, and finishBroadcast runs in finally so each begin is paired. The class
	 * lock keeps two broadcasts from overlapping, which RemoteCallbackList does not allow. Any
	 * exception, such as a RemoteException from a dead client, ends the loop and skips the
	 * remaining callbacks.
	 */
	private void notifyError(int cmd, int errorCode) {
		synchronized (SppService.class) {
			try{
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while(k > 0){
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onProgress(cmd, errorCode);
				}
			} catch(Exception e){
				Logger.error("SspService", "notifyError: " + e.toString());
			} finally{
				callbacks.finishBroadcast();
			}
		}
	}
	
	private void notifySuccess(int cmd) {
		synchronized (SppService.class) {
			try{
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while(k > 0){
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onError(cmd);
				}
			} catch(Exception e){
				Logger.error("SspService", "notifySuccess: " + e.toString());
			} finally{
				callbacks.finishBroadcast();
			}
		}
	}
	
	/**
	 * Called from onDestroy, before the callback list is replaced, so registered clients still
	 * receive onReady.
	 */
	public void notifyMainServiceOnDestroy() {
		synchronized (SppService.class) {
			try{
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while (k > 0) {
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onReady();
				}
			} catch (Exception e) {
				Logger.error("SspService", "notifyMainServiceOnDestroy: " + e.toString());
			} finally {
				callbacks.finishBroadcast();
			}
		}
	}
	
	public void notifySendDataFinish(int type) {
		synchronized (SppService.class) {
			try {
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while (k > 0) {
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onStateChanged(type);
				}
			} catch (Exception e) {
				Logger.error("SspService", "notifySendDataFinish: " + e.toString());
			} finally {
				callbacks.finishBroadcast();
			}
		}
	}

	public void notifyCommonCompleteData(int type, String data) {
		synchronized (SppService.class) {
			try{
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while(k > 0){
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onMessage(type, data);
				}
			} catch(Exception e){
				Logger.error("SspService", "notifyCommonCompleteData: " + e.toString());
			} finally{
				callbacks.finishBroadcast();
			}
		}
	}

	public void notifyScanResult(BleScanResultItem scanResult) {
		synchronized (SppService.class) {
			try{
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while(k > 0){
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onDeviceFound(scanResult);
				}
			} catch(Exception e){
				Logger.error("SspService", "notifyonScanResult: " + e.toString());
			} finally{
				callbacks.finishBroadcast();
			}
		}
	}

	public void notifyConnectionStateChange(boolean connected,
			BleConnectionInfo connectionInfo) {
		synchronized (SppService.class) {
			try{
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while(k > 0){
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onConnected(connected, connectionInfo);
				}
			} catch(Exception e){
				Logger.error("SspService", "notifyConnectionStateChange: " + e.toString());
			} finally{
				callbacks.finishBroadcast();
			}
		}
	}

	/**
	 * Carries the answer to command 6 back to every callback, because sendData returns nothing.
	 */
	public void notifyQueryConnectionState(boolean connected,
			BleConnectionInfo connectionInfo) {
		synchronized (SppService.class) {
			try{
				int k = callbacks.beginBroadcast();
				Logger.debug("SspService", "mSppCallbacks.count: " + k);
				while(k > 0){
					k--;
					ISppCallback callback = callbacks.getBroadcastItem(k);
					callback.onDisconnected(connected, connectionInfo);
				}
			} catch(Exception e){
				Logger.error("SspService", "notifyQueryConnectionState: " + e.toString());
			} finally{
				callbacks.finishBroadcast();
			}
		}
	}
	
	/**
	 * Commands: 1 start, 2 stop, 3 scan, 4 stop scan, 5 send, 6 query connection, 7 and 8 bond and
	 * saved-device clearing; other values are ignored. strData is the default-charset decoding of
	 * data, used for logging and for sends of types other than 16. A null data array would throw
	 * here.
	 */
	private void handleCommand(int cmd, int type, byte[] data) {
		String strData = new String(data);
		switch(cmd) {
		case 1:
			Logger.debug("SspService", "spp service get cmd[CMD_BLE_START] pata: " + strData);
			SppManager.getInstance(this).start();
			break;
		case 2:
			Logger.debug("SspService", "spp service get cmd[CMD_BLE_STOP] pata: " + strData);
			SppManager.getInstance(this).stop();
			break;
		case 3:
			// Scan parameters arrive serialized in data; label and count become the two startScan
			// arguments.
			SerializedPair pair = new SerializedPair(data);
			Logger.debug("SspService", "spp service get cmd[CMD_BLE_START_SCAN] pata: ," 
					+ " matchInfo: " + pair.label + ", matchType: " + pair.count);
			SppManager.getInstance(this).startScan(pair.label, pair.count);
			break;
		case 4:
			Logger.debug("SspService", "spp service get cmd[CMD_BT_STOP_SCAN] pata: " + strData);
			SppManager.getInstance(this).stopLeScan();
			break;
		case 5:
			Logger.debug("SspService", "spp service get cmd[CMD_BLE_SEND_COMMON_DATA] pata: " + strData);
			// TYPE_CUP_TRANSMIT 数据按 ISO-8859-1 处理
			if (type == 16) {
				String messageString = null;
				try {
					messageString = new String(data, "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					messageString = new String(data);
					Logger.error("SspService", "charset is not supported");
				}
				SppManager.getInstance(this).sendData(type, messageString);
			} else {
				SppManager.getInstance(this).sendData(type, strData);
			}
			break;
		case 6:
			Logger.debug("SspService", "spp service get cmd[CMD_BLE_IS_CONNECTED] pata: " + strData);
			// Name and address are read in separate calls, so a state change between them can mix
			// values.
			boolean isConnected = SppManager.getInstance(this).isConnected();
			String remoteName = SppManager.getInstance(this).getRemoteName();
			String remoteMac = SppManager.getInstance(this).getRemoteAddress();
			notifyQueryConnectionState(isConnected, new BleConnectionInfo(remoteName, remoteMac));
			break;
		case 7:
			Logger.debug("SspService", "spp service get cmd[CMD_BT_CANCEL_LAST_BOND] pata: " + strData);
			SppManager.getInstance(this).cancelLastBonded();
			break;
		case 8:
			Logger.debug("SspService", "spp service get cmd[CMD_BT_CANCEL_RECONNECT] pata: " + strData);
			SppManager.getInstance(this).clearSavedDevice();
			break;
		default:
			break;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug("SspService", "onBind");
		// binder is set in onCreate, which runs before any bind is delivered.
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Logger.debug("SspService", "onCreate");
		
		context = this;
		binder = new SppStub();
		// The callback is set before handleBootComplete so events from the reconnect attempt
		// already reach clients.
		SppManager.getInstance(this).setCallback(eventListener);
		
		Logger.debug("SspService", "onCreate--maybe need reconnect");
		// Runs on every service creation; onStartCommand may call it again when started with the
		// bootCompleted extra.
		SppManager.getInstance(context).handleBootComplete();
		
		//注册开关蓝牙监听广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Must stay paired with unregisterReceiver in onDestroy.
		context.registerReceiver(stateReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Logger.debug("SspService", "onDestroy");
		
		context.unregisterReceiver(stateReceiver);
		
		// Detaches eventListener first so that no new SppManager events are broadcast during
		// teardown.
		SppManager.getInstance(this).clearCallback();
		notifyMainServiceOnDestroy();
		callbacks = new RemoteCallbackList<ISppCallback>();
		callbackMap.clear();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent, so the extra is
		// read only when an intent exists.
		if (intent != null) {
			boolean bootComplete = intent.getBooleanExtra("bootCompleted", false);
			Logger.debug("SspService", "onStartCommand--bootCompleted: " + bootComplete);
			if (bootComplete) {
				Logger.debug("SspService", "onStartCommand--maybe need reconnect");
				SppManager.getInstance(context).handleBootComplete();
			}
		}
		return START_STICKY;
	}
}
