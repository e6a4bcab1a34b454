package com.lorvitro.phone.bt.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.lorvitro.phone.bt.BleScanResultItem;
import com.lorvitro.phone.bt.ISppCallback;
import com.lorvitro.phone.bt.ISppService;
import com.lorvitro.phone.bt.SppCommand;
import com.lorvitro.phone.bt.message.SerializedPair;
import com.lorvitro.phone.bt.message.ServiceIntents;
import com.lorvitro.phone.bt.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Process-wide proxy to the SPP core service. It queues commands while a bind is in flight and
 * fans service callbacks out to every registered BtApiCallback on the main thread.
 */
public class BtManagerProxy {

	private Context context = null;
	private static volatile BtManagerProxy instance;

	// spp服务
	private ISppService sppService = null;
	private ComponentName sppServiceName;
	// 判断是否绑定spp服务
	private boolean bound = false;
	// 包名
	private String packageName = null;
	/**
	 * Filled only while binding is true. Drained in FIFO order in onServiceConnected.
	 */
	private LinkedList<SppCommand> waitList = null;
	/**
	 * Unbind requests that arrive while commands are queued wait here until the queue is drained.
	 */
	private boolean unregisterPending = false;
	private boolean binding = false;
	private HashMap<String, BtApiCallback> pendingCallbacks;

	/**
	 * Static and shared by the whole process. The map allows one callback per package, and the
	 * list sets notification order.
	 */
	private static HashMap<String, BtApiCallback> apiCallbackMap = new HashMap<String, BtApiCallback>();
	private static ArrayList<BtApiCallback> apiCallbackList = new ArrayList<BtApiCallback>();

	private Handler handler;

	// 绑定服务回调
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Logger.debug("BtManagerProxy", "onServiceConnected--SppService");
			// sppService is assigned before the queue drains, so remoteSppRequest sends each
			// command instead of re-queuing it.
			sppServiceName = name;
			bound = true;
			binding = false;
			sppService = ISppService.Stub.asInterface(service);
			if (sppService != null) {// 向spp服务注册回调
				if (coreCallback != null) {
					try {
						sppService.registerCallback(packageName, coreCallback);
					} catch (RemoteException e) {
						Logger.exception("BtManagerProxy","registerCoreCallback spp RemoteException",
								e);
					}
				}
				// Calls remoteSppRequest directly. With sppService set it returns true, so nothing
				// is queued again.
				while (!waitList.isEmpty()) {
					SppCommand command = waitList.poll();
					remoteSppRequest(command.cmd, command.type, command.data);
				}
				// Deferred unbinds run only after the queued commands have gone out.
				if (unregisterPending) {
					unregisterPending = false;
					for (String packageName : pendingCallbacks.keySet()) {
						unbindService2(pendingCallbacks.get(packageName),
								packageName);
					}
					pendingCallbacks.clear();
				}
			} else {
				Logger.error("BtManagerProxy",
						"onServiceConnected--SppService: IBinder is null");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.debug("BtManagerProxy", "onServiceDisconnected--SppService"
					+ bound);
			// An unexpected loss while bound rebinds at once. binding is set so new commands are
			// queued until reconnection.
			if (bound) {
				bound = false;
				binding = false;
				sppService = null;
				Logger.debug("BtManagerProxy", "need restart spp service");

				Intent i = new Intent("android.intent.action.DEVICE_BT_SPP_SERVICE");
				Intent intent = ServiceIntents.resolveCoreService(context, i);
				context.getApplicationContext().bindService(intent,
						serviceConnection, Context.BIND_AUTO_CREATE);
				binding = true;
			} else {
				bound = false;
				binding = false;
				sppService = null;
			}
		}

	};

	// 把需要回调的信息统一到该方法，通过handler回主线程通知回调
	/**
	 * 核心服务（蓝牙服务）回调
	 */
	private ISppCallback coreCallback = new ISppCallback.Stub() {

		@Override
		public void onError(int errCode) throws RemoteException {
			Logger.debug("BtManagerProxy",
					"onSuccess: cmd: " + Integer.toHexString(errCode));
		}

		@Override
		public void onProgress(int cmd, int errCode) throws RemoteException {
			Logger.debug("BtManagerProxy",
					"onError: cmd: " + Integer.toHexString(cmd) + ", errCode: "
							+ Integer.toHexString(errCode));
		}

		@Override
		public void onReady() throws RemoteException {
			// onReady only clears bound, so the next bindService2 binds again and a later
			// disconnect does not rebind.
			Logger.debug("BtManagerProxy", "mainServiceOnDestroy");
			onMainServiceDestroy();
		}

		@Override
		public void onDeviceFound(final BleScanResultItem result)
				throws RemoteException {
			// Binder calls arrive on a binder thread. Posting moves every BtApiCallback call and
			// every walk of apiCallbackList to the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.debug("BtManagerProxy",
							"onScanResult: " + String.valueOf(result));
					notifyScanResult(result);
				}
			});
		}

		@Override
		public void onMessage(final int type, final String data)
				throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.debug("BtManagerProxy", "onCommonCompleteData: type: "
							+ type + ", data: " + data);
					notifyCommonData(type, data);
				}
			});
		}

		@Override
		public void onStateChanged(final int type) throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.debug("BtManagerProxy", "onSendDataFinish: type: "
							+ type);
					notifySendDataFinish(type);
				}
			});
		}

		@Override
		public void onConnected(final boolean isSuccess, final BleConnectionInfo result)
				throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.debug("BtManagerProxy",
							"onConnectionStateChange: state: " + isSuccess
									+ ", info: " + String.valueOf(result));
					notifyConnectionStateChange(isSuccess, result);
				}
			});
		}

		@Override
		public void onDisconnected(final boolean isSuccess, final BleConnectionInfo result)
				throws RemoteException {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.debug("BtManagerProxy",
							"onQueryConnectionState: state: " + isSuccess
									+ ", info: " + String.valueOf(result));
					notifyQueryConnectionState(isSuccess, result);
				}
			});
		}
	};

	private BtManagerProxy(Context context) {
		waitList = new LinkedList<SppCommand>();
		pendingCallbacks = new HashMap<String, BtApiCallback>();
		this.context = context;
		// Read once. Identifies this process to the service for register and unregister calls.
		this.packageName = this.context.getPackageName();
		// Main looper whatever thread constructs the proxy.
		handler = new Handler(Looper.getMainLooper());

	}

	public static BtManagerProxy getInstance(Context context) {
		if (instance == null) {
			synchronized (BtManagerProxy.class) {
				if (instance == null) {
					instance = new BtManagerProxy(context);
				}
			}
		}
		return instance;
	}

	/**
	 * A command is queued only while a bind is in flight. With no bind in flight, remoteSppRequest
	 * starts one and returns true, so that command is not queued.
	 */
	private void sendOrQueue(int cmd, int type, byte[] data) {// 发送或者添加到等待发送列表
		if (!remoteSppRequest(cmd, type, data)) {
			Logger.debug("BtManagerProxy",
					"remoteSppRequest: [cmd: " + Integer.toHexString(cmd)
							+ "] add to wait list");
			waitList.add(new SppCommand(cmd, type, data));
		}
	}

	private void registerApiCallback(String packageName,
			BtApiCallback apiCallback) {
		if (apiCallback != null) {
			// A second callback for a package that is already registered is ignored, and the first
			// stays.
			if (!apiCallbackMap.containsKey(packageName)) {
				Logger.debug("BtManagerProxy", "registerApiCallback: "
						+ packageName);
				apiCallbackMap.put(packageName, apiCallback);
				apiCallbackList.add(apiCallback);
			} else {
				Logger.debug("BtManagerProxy", packageName
						+ "already registerApiCallback[" + packageName
						+ "], so do nothing");
			}
		}
	}

	private void unregisterApiCallback(String packageName,
			BtApiCallback apiCallback) {
		if (apiCallback != null) {
			Logger.debug("BtManagerProxy", "unregisterApiCallback: "
					+ packageName);
			// If this object is not in the list, the callback stored under the package is removed
			// instead.
			if (!apiCallbackList.remove(apiCallback)) {
				apiCallbackList.remove(apiCallbackMap.get(packageName));
			}
			apiCallbackMap.remove(packageName);
		}
	}

	private boolean remoteSppRequest(int cmd, int type, byte[] data) {
		// Returns false only while binding. A RemoteException is logged and still counts as sent.
		boolean ret = true;
		if (sppService != null) {
			Logger.debug("BtManagerProxy",
					"remoteSppRequest: cmd: " + Integer.toHexString(cmd));
			try {
				sppService.sendData(cmd, type, data);//核心服务(蓝牙服务)
			} catch (RemoteException e) {
				Logger.exception("BtManagerProxy","do remoteSppRequest exceprion", e);
			}
		} else if (binding) {
			ret = false;
		} else {
			Logger.error("BtManagerProxy", "spp service is never bind or had lost");
			Logger.error("BtManagerProxy", "spp service need restart service");
			Intent i = new Intent("android.intent.action.DEVICE_BT_SPP_SERVICE");
			Intent intent = ServiceIntents.resolveCoreService(context, i);
			context.getApplicationContext().bindService(intent,
					serviceConnection, Context.BIND_AUTO_CREATE);
			binding = true;
		}
		return ret;
	}

	private void onMainServiceDestroy() {
		bound = false;
	}

	public void bindService2(BtApiCallback apiCallback, String packageName) {
		Logger.debug("BtManagerProxy", "bindService");
		if (null == apiCallback || null == packageName) {
			throw new IllegalArgumentException(
					"apiCallback or tag is null");
		}
		registerApiCallback(packageName, apiCallback);
		// When already bound, only coreCallback is re-registered, under this process's package
		// rather than the caller's.
		if (!bound) { // bind core service
			Logger.debug("BtManagerProxy", "need bind spp service");
			Intent i = new Intent("android.intent.action.DEVICE_BT_SPP_SERVICE");
			Intent intent = ServiceIntents.resolveCoreService(context, i);
			context.getApplicationContext().bindService(intent,
					serviceConnection, Context.BIND_AUTO_CREATE);
			binding = true;
		} else {
			Logger.debug("BtManagerProxy",
					"already binded spp service, so don't bind spp service again");
			// 向spp服务注册回调
			if (sppService != null && coreCallback != null) {
				try {
					sppService.registerCallback(this.packageName, coreCallback);
				} catch (RemoteException e) {
					Logger.exception("BtManagerProxy","registerCoreCallback spp RemoteException", e);
				}
			}
		}
	}

	public void unbindService2(BtApiCallback apiCallback, String packageName) {
		// Unbinding is deferred while commands are queued. Only the latest callback per package is
		// kept.
		if (!waitList.isEmpty()) {
			unregisterPending = true;
			pendingCallbacks.put(packageName, apiCallback);
		} else {
			unregisterApiCallback(packageName, apiCallback);
			// The service is really unbound only when no callbacks remain.
			if (apiCallbackList.size() == 0) {
				if (sppService != null) {
					try {
						sppService.unregisterCallback(this.packageName,
								coreCallback);
					} catch (RemoteException e) {
						Logger.exception("BtManagerProxy","unregisterCoreCallback spp RemoteException", e);
					}
					Logger.debug("BtManagerProxy", "unbind spp service really");
					context.getApplicationContext().unbindService(
							serviceConnection);
					// unbindService does not deliver onServiceDisconnected, so the state is
					// cleared here.
					bound = false;
					sppService = null;
				} else if (binding) {
					// The bind has not completed yet, so cancel it.
					context.getApplicationContext().unbindService(
							serviceConnection);
					binding = false;
				} else {
					Logger.error("BtManagerProxy", "mSppService is null, can't unbind");
				}
			} else {
				Logger.debug("BtManagerProxy", 
						"other user binded spp service, so don't unbind spp service really");
			}
		}
	}

	public void initService() {
		// Commands without payload send a zero-length byte array.
		sendOrQueue(1, -1, new String().getBytes());
	}

	public void stopService() {
		sendOrQueue(2, -1, new String().getBytes());
	}

	public void startScan(String scanSecret, int matchType) {
		// Only 1 or 2 are accepted; anything else throws before anything is sent. scanSecret and
		// matchType travel together as a SerializedPair.
		if (matchType == 1
				|| matchType == 2) {
			sendOrQueue(3, -1,
					new SerializedPair(scanSecret, matchType).toBytes());
		} else {
			throw new AndroidRuntimeException(
					"startScan matchType must be MATCH_TYPE_QR, MATCH_TYPE_SCAN_ONLY");
		}
	}

	public void sendData(int dataType, byte[] data) {
		// The only command whose type is not -1.
		sendOrQueue(5, dataType, data);
	}

	public void stopScan() {
		sendOrQueue(4, -1, new String().getBytes());
	}
	public void queryConnectionState() {
		sendOrQueue(6, -1, new String().getBytes());
	}
	public void disconnect() {
		sendOrQueue(7, -1, new String().getBytes());
	}
	public void cancelConnection() {
		sendOrQueue(8, -1, new String().getBytes());
	}

	/**
	 * A callback must not register or unregister during this loop, or the list changes under the
	 * iterator and throws ConcurrentModificationException.
	 */
	protected void notifyScanResult(BleScanResultItem result) {
		for (BtApiCallback apiCallback : apiCallbackList) {
			apiCallback.onScanResult(result);
		}
	}

	protected void notifyConnectionStateChange(boolean isSuccess, BleConnectionInfo result) {
		for (BtApiCallback apiCallback : apiCallbackList) {
			apiCallback.onConnectionStateChange(isSuccess, result);
		}
	}

	/**
	 * Receives onStateChanged and forwards it to each client as onSuccess(type).
	 */
	protected void notifySendDataFinish(int type) {
		for (BtApiCallback apiCallback : apiCallbackList) {
			apiCallback.onSuccess(type);
		}
	}

	protected void notifyCommonData(int type, String data) {
		for (BtApiCallback apiCallback : apiCallbackList) {
			apiCallback.onCommonCompleteData(type, data);
		}
	}

	/**
	 * Receives onDisconnected and forwards it as onQueryConnectionState.
	 */
	protected void notifyQueryConnectionState(boolean isConnectionSuccess,
			BleConnectionInfo result) {
		for (BtApiCallback apiCallback : apiCallbackList) {
			apiCallback.onQueryConnectionState(isConnectionSuccess, result);
		}
	}
}
