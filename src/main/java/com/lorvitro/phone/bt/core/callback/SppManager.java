/*
 * Keeps one Bluetooth Classic RFCOMM (SPP) link to a single remote device, found either by a BLE
 * scan or from a saved MAC, and moves framed sub-packages over it. startScan schedules a BLE scan.
 * When an advertisement's six-byte manufacturer payload matches matchMac, connectInternal starts a
 * ConnectingThread; once its socket connects, connectTransport hands the socket to a
 * TransportThread and sets state 2, and one second later connectOkRunnable starts the packet
 * looper and notifies the callback. Received bytes go through parseReceivedData, where ACKs clear
 * writeBusy and pull the next outgoing package via writeNextPackage. Every connect, read or write
 * failure posts connectLostRunnable, which resets state to 0 and schedules a reconnect 5 s later.
 * Worker threads and main-looper Runnables share the fields; only state and the thread handoffs
 * are guarded by this object's monitor.
 */
package com.lorvitro.phone.bt.core.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.lorvitro.phone.bt.BleScanResultItem;
import com.lorvitro.phone.bt.core.packet.DataStateListener;
import com.lorvitro.phone.bt.core.packet.SubPackage;
import com.lorvitro.phone.bt.core.packet.SubPackageHead;
import com.lorvitro.phone.bt.core.packet.SubPackageHelper;
import com.lorvitro.phone.bt.core.packet.SubPackageParser;
import com.lorvitro.phone.bt.core.prefs.BtSpUtil;
import com.lorvitro.phone.bt.log.Logger;
import com.lorvitro.phone.bt.message.MacFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class SppManager
{
	// Constant
	private static final UUID SPP_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	/**
	 * Also used as the tag of the partial wake lock.
	 */
	private static final String TAG = "SppManager";

	/**
	 * volatile is needed for the double-checked locking in getInstance, so another thread never
	 * sees a reference to a partly constructed instance.
	 */
	private static volatile SppManager instance = null;
	/**
	 * Only the context given on the first call is kept; contexts passed on later calls are
	 * ignored.
	 */
	public static SppManager getInstance(final Context context)
	{
		if (null == instance)
		{
			synchronized (SppManager.class)
			{
				// Checked again inside the lock so that two threads passing the first check
				// together still create only one instance.
				if (null == instance)
				{
					instance = new SppManager(context);
				}
			}
		}
		return instance;
	}

	// 0: none, 1: connecting, 2: connected
	private int state;
	/**
	 * Kept for BtSpUtil, which stores the saved target MAC and SN.
	 */
	private Context context = null;
	/**
	 * Bound to the main looper, so every Runnable below runs on the main thread and they never
	 * overlap each other.
	 */
	private Handler handler;
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Can be null if Bluetooth was off at construction; btOnRunnable obtains it again, and the
	 * scan Runnables skip scanning while it is null.
	 */
	private BluetoothLeScanner leScanner;
	private PowerManager powerManager;
	/**
	 * Acquired with a 3000 ms timeout by TransportThread whenever data arrives while the screen is
	 * off.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Set by start and cleared by stop; connectLostRunnable reads it to decide whether a failed
	 * attempt is reported.
	 */
	private boolean started = false;
	private SubPackageParser packageParser;
	private SubPackageHelper packageQueue;
	private BleCallback callback = null;
	/**
	 * null means every advertising device with a six-byte payload is reported; otherwise only a
	 * payload whose formatted MAC equals this string triggers a connect.
	 */
	private String matchMac;
	private String remoteName;
	private String remoteAddress;
	/**
	 * Unlike remoteAddress, this is not cleared by connectLostRunnable, so cancelLastBonded can
	 * still find the device after the link drops.
	 */
	private String lastAddress;
	private ConnectingThread connectingThread = null;
	private TransportThread transportThread = null;
	/**
	 * True while a package is in flight and its ACK has not yet arrived. Every change is mirrored
	 * into packageQueue.setPaused, so the helper holds its queue while this is true.
	 */
	private boolean writeBusy = false;
	/**
	 * Set by onSendDone after the final package of a send; the next ACK received clears it and
	 * reports onConnectionState.
	 */
	private boolean waitingFinalAck = false;
	/**
	 * -1 means no send has finished yet; otherwise it is the type passed to the last onSendDone.
	 */
	private int finishSendType = -1;

	/**
	 * Runs once, from getInstance. The same listener is registered on both the parser and the
	 * queue helper, so parse results and queue events arrive in one place.
	 */
	private SppManager(final Context context)
	{
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		leScanner = bluetoothAdapter.getBluetoothLeScanner();

		packageParser = new SubPackageParser();
		packageParser.setListener(subPackageCallback);
		packageQueue = new SubPackageHelper();
		packageQueue.setListener(subPackageCallback);

		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	}

	private synchronized void setState(int newState)
	{
		Logger.debug(TAG, "setState: " + state + " -> " + newState);
		state = newState;
	}

	/**
	 * Both this method and connectTransport are synchronized on the same monitor. The
	 * ConnectingThread is started before setState(1), but its later connectTransport call blocks
	 * until this method returns, so it always finds state 1.
	 */
	private synchronized void connectInternal(final BluetoothDevice device)
	{
		Logger.debug(TAG, "connectInternal: " + device);
		int state = getState();
		Logger.debug(TAG, "connectInternal--mState: " + state);

		// Repeated calls while connecting or connected are ignored, so a second scan match or
		// reconnect cannot open a second socket.
		if (state == 1 || state == 2) {
			Logger.debug(TAG, "already connecting or connected, so do nothing");
			return;
		}

		// Start the thread to connect with the given device
		connectingThread = new ConnectingThread(device);
		connectingThread.start();
		setState(1);

		// Saves the MAC and clears the SN, so a later reconnectRunnable connects straight to this
		// MAC instead of rescanning.
		BtSpUtil.getInstance(context).setDstDeviceMac(device.getAddress());
		BtSpUtil.getInstance(context).setDstDeviceSn("");
	}

	/**
	 * Called from ConnectingThread after its socket connects. If stop or the BT-off handling has
	 * already reset state to 0, it returns without starting a transport.
	 */
	private synchronized void connectTransport(final BluetoothSocket socket)
	{
		Logger.debug(TAG, "Try to connetc transport");
		int state = getState();
		Logger.debug(TAG, "connectTransport--mState: " + state);

		if (state != 1) {
			Logger.debug(TAG, "don't connecting, so do nothing");
			return;
		}

		// Cancels any previous transport first, so only one reader thread ever uses the stored
		// transportThread.
		if (transportThread != null) {
			Logger.debug(TAG, "transport thread[" + transportThread +"] is running, cancel first");

			transportThread.cancel();
			transportThread = null;
		}

		if (connectingThread != null) {
			Logger.debug(TAG, "connecting thread[" + connectingThread +"] is running, cancel");

			connectingThread.cancel();
			connectingThread = null;
		}

		// Start the thread to manage the connection and perform transmissions
		transportThread = new TransportThread(socket);
		transportThread.start();

		Logger.debug(TAG, "connectTransport--set state: STATE_CONNECTED");
		setState(2);

		// Name and address are read from the connected socket's device; lastAddress keeps the
		// address after remoteAddress is later cleared.
		remoteName = socket.getRemoteDevice().getName();
		remoteAddress = socket.getRemoteDevice().getAddress();
		lastAddress = remoteAddress;

		// Notify connecting ok
		handler.removeCallbacks(connectLostRunnable);
		// Cancels a not-yet-run loss or OK post from an earlier attempt, then reports success
		// after 1000 ms, as connectOkRunnable.
		handler.removeCallbacks(connectOkRunnable);
		handler.postDelayed(connectOkRunnable, 1000);
	}

	/**
	 * The state check and the thread reference are taken together under the monitor, so a
	 * concurrent reset cannot leave r null between the check and the write.
	 */
	private void writeBytes(final byte[] out)
	{
		TransportThread r;
		synchronized (this)
		{
			if (state != 2) {
				Logger.error(TAG, "try write but don't connect");
				return;
			}

			r = transportThread;
		}

		Logger.info(TAG, "try write: " + out.length + " byte");
		// The blocking socket write runs on the caller's thread; a failure is handled inside write
		// by posting connectLostRunnable.
		r.write(out);
	}

	/**
	 * Received type 9 clears the saved MAC. When no SN is saved either, reconnectRunnable then
	 * stops trying to reconnect.
	 */
	private void handleSpecialCmd(final int type, final String content)
	{
		switch (type)
		{
			case 9:
				Logger.debug(TAG, "HandleReceivedSpecialCmd--setDstDeviceMac empty");
				BtSpUtil.getInstance(context).setDstDeviceMac("");
				break;
			default:
				break;
		}
	}

	/**
	 * Calls the hidden BluetoothDevice.removeBond through reflection; any exception, such as a
	 * missing method or access failure, is printed and swallowed.
	 */
	private void removeBond(final BluetoothDevice device)
	{
		try
		{
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				Logger.debug(TAG, "removeBond: " + device.getAddress());
				Method m = BluetoothDevice.class.getDeclaredMethod("removeBond");
				m.invoke(device);
			} else {
				Logger.error(TAG, "no bonded, why unbond?");
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the TransportThread. Each chunk returned by one socket read is parsed on its own,
	 * and a null package means the chunk is not a package.
	 */
	private void parseReceivedData(final byte[] data)
	{
		Logger.debug(TAG, "parseReceivedData");
		if (null == data || 0 == data.length)
		{
			return;
		}

		SubPackage pkg = packageParser.parseData(data);

		if (null == pkg)
		{
			Logger.debug(TAG, "this is not a pacakge");
			return;
		}

		int type = pkg.getType();

		// Types 12, 13, 14 and anything above 16 fall through with no action.
		if (1 == type || 2 == type || 3 == type || 4 == type || 5 == type
				|| 6 == type || 7 == type || 8 == type || 9 == type
				|| 10 == type || 15 == type || 16 == type || 11 == type)
		{
			if (pkg.hasData())
			{
				// A type-7 package with data carries the remote name; it is reported as onData(1,
				// name) and then handled as an ACK.
				if (7 == type)
				{
					Logger.info(TAG, "receive OS type ACK package");
					// Decoded with the platform default charset.
					String name = new String(pkg.getData());
					Logger.debug(TAG, "receive device bt name: " + name);
					if (null != callback) {
						callback.onData(1, name);
					}

					if (waitingFinalAck)
					{
						waitingFinalAck = false;
						// In this branch the callback receives finishSendType, the type of the
						// finished send.
						if (-1 != finishSendType && null != callback)
						{
							Logger.info(TAG, "receive the final ack package, callback sendDataFinish.");
							callback.onConnectionState(finishSendType);
						}
					}

					Logger.debug(TAG, "WriteBusy state: " + writeBusy + " -> false.");
					writeBusy = false;
					packageQueue.setPaused(writeBusy);
					Logger.info(TAG, "receive ACK package, writeNextPackage.");
					writeNextPackage();
					return;
				}
				else
				{
					SubPackageHead head = pkg.getHead();
					Logger.info(TAG, "receive common data package");
					Logger.info(TAG, "the index of common package is: " + head.getDataIndex());

					if (head.isFirstPackage())
					{
						Logger.info(TAG, "receive a first common data");
					}

					if (head.isOver())
					{
						Logger.info(TAG, "receive a final common data");
					}

					// Data packages go to the helper and do not advance the outgoing queue here.
					packageQueue.addAck(pkg);
					return;
				}
			}

			Logger.info(TAG, "receive ACK package");
			// On this dataless ACK path, finishSendType only gates the call; the callback receives
			// the ACK's own type.
			if (waitingFinalAck)
			{
				waitingFinalAck = false;
				if (-1 != finishSendType && null != callback)
				{
					Logger.info(TAG, "receive the final ack package, callback sendDataFinish--mFinishSendType: "+ finishSendType + ", subType: "+type);
					callback.onConnectionState(type);
				}
			}

			Logger.debug(TAG, "WriteBusy state: " + writeBusy + " -> false");
			writeBusy = false;
			packageQueue.setPaused(writeBusy);
			Logger.info(TAG, "receive ACK package, writeNextPackage");
			// With busy cleared, the next queued package is sent. For example: an ACK arrives,
			// writeBusy goes false, writeNextPackage sets it true, and the next package is written
			// and waits for its ACK.
			writeNextPackage();
		}
	}

	/**
	 * Synchronized so that the parser thread, the listener and the Runnables cannot interleave
	 * taking a package. writeBusy is set before the package is taken, so the queue stays paused
	 * while that package is written.
	 */
	private synchronized void writeNextPackage()
	{
		//has next package
		Logger.debug(TAG, "write next package");
		Logger.debug(TAG, "WriteBusy state: " + writeBusy + " -> true");
		writeBusy = true;
		packageQueue.setPaused(writeBusy);
		SubPackage pkg = packageQueue.nextPackage();
		if (null != pkg)
		{
			// When reached through parseReceivedData, this write runs on the TransportThread
			// itself, between two reads.
			writeBytes(pkg.toBytes()); //block write process
		}
		else
		{
			//has no next package to write, we should do next data
			Logger.info(TAG, "no next package, so doNextTask");
			Logger.debug(TAG, "WriteBusy state: " + writeBusy + " -> false");
			writeBusy = false;
			packageQueue.setPaused(writeBusy);
			// With nothing left to send, busy is cleared and the helper moves on to its next task.
			packageQueue.doNextTask();
		}
	}

	/**
	 * The scan starts 500 ms later; scanMonitorRunnable fires after 50 s to restart it. Removing
	 * the monitor first keeps repeated calls from stacking monitors.
	 */
	private void scheduleLeScan()
	{
		handler.removeCallbacks(scanMonitorRunnable);
		handler.postDelayed(scanMonitorRunnable, 50000);
		handler.postDelayed(startScanRunnable, 500);
	}

	public void clearCallback()
	{
		callback = null;
	}

	public void setCallback(final BleCallback cb)
	{
		callback = cb;
	}

	/**
	 * data must be non-null. Progress (5, 3) means not connected and (5, 4) means empty data;
	 * otherwise the string is handed to the helper, which splits it into packages.
	 */
	public void sendData(final int type, final String data)
	{
		Logger.info(TAG, "sendData-[" + type +"]: " + data);
		int state = getState();
		Logger.debug(TAG, "sendData--mState: " + state);

		if (state != 2) {
			Logger.error(TAG, "don't connected, can't send datas");
			if (null != callback)
			{
				callback.onProgress(5, 3);
			}
			return;
		}

		if (data.isEmpty()) {
			Logger.debug(TAG, "don't send empty data");
			if (null != callback)
			{
				callback.onProgress(5, 4);
			}
			return;
		}

		packageQueue.sendData(type, data);
	}

	// Initialize a scan for a ora device
	public boolean startScan(String id, int type)
	{
		Logger.debug(TAG, "startScan: matchInfo: " + id + ", matchType: " + type);
		// Reports progress (1, 2) when start was never called, but the scan below still runs.
		if (!started) {
			Logger.debug(TAG, "proxy never start");
			if (null != callback) {
				callback.onProgress(1, 2);
			}
		}

		// Always returns true; any type other than 1 or 2 changes nothing.
		switch (type)
		{
			// scan for the given device only
			case 1:
				matchMac = id;
				// The id is also saved as the SN, so reconnectRunnable rescans for the same id
				// until a connect clears it.
				BtSpUtil.getInstance(context).setDstDeviceSn(matchMac);
				scheduleLeScan();
				break;
			// report every device found
			case 2:
				matchMac = null;
				scheduleLeScan();
				break;
			default:
				break;
		}

		return true;
	}

	public void start()
	{
		Logger.debug(TAG, "start");

		// started is set even when Bluetooth is off; the off state is only reported as progress
		// (1, 1).
		started = true;
		if (!bluetoothAdapter.isEnabled()) { //if BT is turned off
			Logger.debug(TAG, "start: bt is off");
			if (null != callback) {
				callback.onProgress(1, 1);
			}
		}

		if (null != callback) {
			// Status 4097 is reported on every start, whether or not Bluetooth is on.
			callback.onStatus(4097);
		}
	}

	public void stop()
	{
		Logger.debug(TAG, "stop");
		// Stops the scan before cancelling the threads.
		stopLeScan();

		if (transportThread != null) {
			Logger.debug(TAG, "transport thread[" + transportThread +"] is running, cancel");

			// cancel sets the thread's cancelled flag before closing, so its read loop exits
			// without posting connectLostRunnable.
			transportThread.cancel();
			transportThread = null;
		}

		if (connectingThread != null) {
			Logger.debug(TAG, "connecting thread[" + connectingThread +"] is running, cancel");

			connectingThread.cancel();
			connectingThread = null;
		}

		started = false;
		Logger.debug(TAG, "stop--set state: STATE_NONE");
		// Reset to 0 after the threads are cancelled, so a reconnectRunnable that runs afterwards
		// is allowed to connect again.
		setState(0);
		if (null != callback) {
			callback.onStatus(4098);
		}
	}

	public synchronized int getState()
	{
		return state;
	}

	public boolean isConnected()
	{
		return getState() == 2;
	}

	public String getRemoteName()
	{
		return remoteName;
	}

	public String getRemoteAddress()
	{
		return remoteAddress;
	}

	// Stop an ongoing device scan
	public void stopLeScan()
	{
		// Pending start and monitor posts are removed before the Bluetooth check, so they are
		// cancelled even when Bluetooth is off.
		handler.removeCallbacks(startScanRunnable);
		handler.removeCallbacks(scanMonitorRunnable);

		if (!bluetoothAdapter.isEnabled()) { //if BT is turned off
			Logger.debug(TAG, "stopLeScan--bt is off, can't stopLeScan");
			return;
		}

		Logger.debug(TAG, "stopLeScan");
		// Status 4100 is reported only when stopScan was actually called.
		if (leScanner != null && scanCallback != null) {
			leScanner.stopScan(scanCallback);

			if (null != callback) {
				callback.onStatus(4100);
			}
		}
	}

	public void scheduleReconnect()
	{
		Logger.debug(TAG, "[Runnable]mReconnect--try reconnect after 5s");
		// Remove-then-post: repeated calls within 5 s leave one pending reconnect, and each call
		// restarts the 5 s delay.
		handler.removeCallbacks(reconnectRunnable);
		handler.postDelayed(reconnectRunnable, 5000);
	}

	public void handleBootComplete()
	{
		Logger.debug(TAG, "handleBootComplete");
		if (!bluetoothAdapter.isEnabled()) { //if BT is turned off
			return;
		}

		int state = getState();
		Logger.debug(TAG, "handleBootComplete--mState: " + state);
		// Reconnects unless already connected; state 1 also schedules one, which reconnectRunnable
		// then skips.
		if (state != 2) {
			scheduleReconnect();
		} else {
			Logger.debug(TAG, "handleBootComplete--already connected, so don't try to reconnect");
		}
	}

	public void handleBtOn()
	{
		Logger.debug(TAG, "handleBtOn after 500ms");
		handler.removeCallbacks(btOnRunnable);
		// Debounced by 500 ms like handleBtOff, so a burst of adapter events runs btOnRunnable
		// once.
		handler.postDelayed(btOnRunnable, 500);
	}

	public void handleBtOff()
	{
		Logger.debug(TAG, "handleBtOff");
		handler.removeCallbacks(btOffRunnable);
		handler.postDelayed(btOffRunnable, 500);
	}

	public void cancelLastBonded()
	{
		Logger.debug(TAG, "cancelLastBonded: lastAddress: "+ lastAddress + ", remoteAddress: "+remoteAddress);
		// Prefers lastAddress, which outlives the connection, and falls back to the current
		// remoteAddress.
		String addr = lastAddress;
		if (null == addr || addr.isEmpty()) {
			addr = remoteAddress;
		}
		if (null == addr || addr.isEmpty()) {
			Logger.error(TAG, "r u sure connected? why address is empty, can't unbond");
			return;
		}

		// Only the first bonded device whose address matches exactly is unbonded.
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
		{
			if (device.getAddress().equals(addr))
			{
				removeBond(device);
				break;
			}
		}
	}

	public void clearSavedDevice()
	{
		BtSpUtil.getInstance(context).setDstDeviceMac("");
		BtSpUtil.getInstance(context).setDstDeviceSn("");
	}

	// Runnable
	private Runnable writeFinishRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted after every successful socket write, telling the helper that the current
			// package went out.
			Logger.info(TAG, "[Runnable]mWriteDataFinish--socket write data finish");
			packageQueue.setSendSuccessful();
		}
	};

	/**
	 * Posted 50 ms after any 4-byte write, which is treated as an outgoing ACK. No reply follows
	 * an ACK we send, so busy is cleared here instead of by a received ACK.
	 */
	private Runnable ackFinishRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.info(TAG, "[Runnable]mWriteACKFinish--socket write ack finish");
			Logger.debug(TAG, "[Runnable]mWriteACKFinish--WriteBusy state: "+ writeBusy+" -> false");
			writeBusy = false;
			packageQueue.setPaused(writeBusy);
		}
	};

	/**
	 * Receives events from both the parser and the queue helper; its methods call back into
	 * writeNextPackage to keep the send loop moving.
	 */
	private DataStateListener subPackageCallback = new DataStateListener()
	{
		@Override
		public void onStart(int type) {
			Logger.debug(TAG, "mSubPackageCallback--onFirstSubPackage: type: " + type);
			if (-1 != type) {
				Logger.debug(TAG, "data type["+type+"] sending first package");
			}
		}

		@Override
		public void onBusyChanged(int type, boolean hasData) {
			Logger.debug(TAG, "mSubPackageCallback--onDataStateChanged: type: " + type +", haveData: " + hasData);
			// New data in an idle queue starts sending immediately; without this the queue would
			// wait for an ACK that is not coming.
			if (hasData) {
				Logger.info(TAG, "the task stack of subpackage coming datas, writeNextPackage");
				writeNextPackage();
			} else {
				Logger.info(TAG, "the task stack of subpackage has no datas, but maybe final package is sending");
			}
		}

		@Override
		public void onLooperTimeout() {
			Logger.info(TAG, "mSubPackageCallback--onDataSendTimeout, writeNextPackage");
			// Retries by pulling the next package after the helper's send timeout, without a
			// received ACK.
			writeNextPackage();
		}

		@Override
		public void onSendDone(int type) {
			Logger.debug(TAG, "mSubPackageCallback--onFinalSubPackage: type: " + type);
			if (-1 != type) {
				Logger.debug(TAG, "data type["+type+"] sending final package, waiting ack package, then callback sendDataFinish");
				// Completion is not reported yet; parseReceivedData reports it when the next ACK
				// arrives.
				waitingFinalAck = true;
				finishSendType = type;
			}
		}

		@Override
		public void onSend(int type, String data) {
			Logger.info(TAG,"mSubPackageCallback--onCommonDataResult: type: " + type + ", data: " + data);
			// Type 9 still reaches the callback after the saved MAC is cleared.
			handleSpecialCmd(type, data);
			if (-1 != type && null != callback) {
				callback.onData(type, data);
			}
		}

		@Override
		public void onSendData(int errorCode, String error) {
			// Errors are only logged; nothing is retried or reported to the callback.
			Logger.debug(TAG, "mSubPackageCallback--onError: errorCode" + errorCode + ", reason: " + error);
			if (errorCode == SubPackageParser.ERROR_NOT_SUBPACKAGE) {
				Logger.debug(TAG, "mSubPackageCallback--onError: not a subpackage obj");
			} else if (errorCode == SubPackageParser.ERROR_COUNT) {
				Logger.debug(TAG, "mSubPackageCallback--onError: subpackage count is not right");
			} else if (errorCode == SubPackageParser.ERROR_TYPE) {
				Logger.debug(TAG, "mSubPackageCallback--onError: subpackage type is not right");
			}
		}
	};

	private Runnable startScanRunnable = new Runnable() {
		@Override
		public void run() {
			// Posted 500 ms after scheduleLeScan; status 4099 is reported only when a scan
			// actually starts.
			if (!bluetoothAdapter.isEnabled()) { //if BT is turned off
				Logger.debug(TAG, "[Runnable]mLeScanner--bt is off, can't startScan");
				return;
			}

			Logger.debug(TAG, "[Runnable]mLeScanner--startLeScan");
			if (leScanner != null && scanCallback != null) {
				leScanner.startScan(scanCallback);

				if (null != callback) {
					callback.onStatus(4099);
				}
			} else {
				Logger.debug(TAG, "[Runnable]mLeScanner--mBluetoothScanner == null || mScanCallback == null");
			}
		}
	};

	private Runnable scanMonitorRunnable = new Runnable() {
		@Override
		public void run() {
			// Re-arms itself first, and again after its own stopLeScan call, so the scan is
			// stopped and restarted every 50 s until stopLeScan is called from elsewhere. When BT
			// is off the restart is skipped but the timer keeps running.
			handler.removeCallbacks(scanMonitorRunnable);
			handler.postDelayed(scanMonitorRunnable, 50000);

			Logger.debug(TAG, "[Runnable]mScanMonitor--try to restartLeScan");
			if (null == bluetoothAdapter || !bluetoothAdapter.isEnabled()) {
				return;
			}

			Logger.debug(TAG, "[Runnable]mScanMonitor--first stopLeScan");
			stopLeScan();
			handler.postDelayed(scanMonitorRunnable, 50000);

			if (leScanner != null && scanCallback != null) {
				Logger.debug(TAG, "[Runnable]mScanMonitor--then startLeScan");
				leScanner.startScan(scanCallback);
			}
		}
	};

	private ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			super.onBatchScanResults(results);
			Logger.debug(TAG, "onBatchScanResults");
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			super.onScanFailed(errorCode);
			Logger.error(TAG, "onScanFailed: " + errorCode);

			if (null != callback) {
				callback.onProgress(3, 0);
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			// Called on each advertisement received while the scan runs.
			BluetoothDevice device = result.getDevice();
			String deviceName = device.getName();
			String deviceAddress = device.getAddress();
			Logger.debug(TAG, "le-scan-find devices: " + deviceName + "[" + deviceAddress + "]");

			// check device ora
			String snString = "";
			String macString = null;
			// Only a manufacturer payload exactly six bytes long is taken as a MAC; anything else
			// leaves macString null, which rules the device out in both modes.
			final byte[] serviceData = result.getScanRecord().getManufacturerSpecificData(4369);
			byte[] mac = new byte[]{0, 0, 0, 0, 0, 0};
			if (null != serviceData && serviceData.length == 6) {
				System.arraycopy(serviceData, 0, mac, 0, 6);
				macString = MacFormat.format(mac);
				Logger.debug(TAG, "device is ora: snString: " + snString +", macString: " + macString);
			}

			if (null == matchMac) {
				// scan all
				if (null != callback && null != snString && null != macString) {
					Logger.debug(TAG, "report: deviceName: " + deviceName + ", deviceAddress: " + deviceAddress);
					BleScanResultItem item = new BleScanResultItem(deviceName, deviceAddress, snString);
					callback.onDeviceFound(item);
				}
			} else {
				if (null != macString) {
					Logger.debug(TAG, "advertise MAC: " + macString + ", need match MAC: " + matchMac);
					// Exact, case-sensitive match, so the id passed to startScan must be in the
					// text form MacFormat.format produces.
					if (macString.equals(matchMac)) {
						handler.removeCallbacks(scanMonitorRunnable);
						stopLeScan();
						// The connection targets the MAC taken from the payload, which can differ
						// from the advertising address deviceAddress.
						BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(macString);
						Logger.debug(TAG, "matched device: " + dev);
						connectInternal(dev);
					}
				} else {
					Logger.debug(TAG, "device isn't ora");
				}
			}
		}
	};


	private Runnable reconnectRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs 5 s after scheduleReconnect.
			Logger.debug(TAG, "[Runnable]mReconnect--start reconnect");
			if (!bluetoothAdapter.isEnabled()) { //if BT is turned off
				Logger.debug(TAG, "[Runnable]mReconnect--bt off, can't reconnect");
				return;
			}

			int state = getState();
			Logger.debug(TAG, "[Runnable]mReconnect--mState: " + state);
			//now waiting for connection ok, so don't try to reconnect unless STATE_NONE
			if (state != 0)
			{
				Logger.debug(TAG, "[Runnable]mReconnect--mState isn't STATE_NONE, don't reconnect");
				return;
			}

			String snString = BtSpUtil.getInstance(context).getDstDeviceSn();
			// A saved SN means the device is rescanned by advertised MAC; otherwise a saved MAC is
			// connected directly without scanning.
			if (null != snString && !snString.isEmpty())
			{
				Logger.debug(TAG, "[Runnable]mReconnect--dstDevSn: " + snString);
				matchMac = snString;
				scheduleLeScan();
			} else {
				String macString = BtSpUtil.getInstance(context).getDstDeviceMac();
				if (null == macString || macString.isEmpty()) {
					Logger.debug(TAG, "[Runnable]mReconnect--dstDeviceMac don't exist, can't reconnect");
					return;
				}

				BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macString);
				connectInternal(device);
			}
		}
	};

	private Runnable connectOkRunnable = new Runnable() {
		@Override
		public void run()
		{
			// Runs 1000 ms after connectTransport. The helper is cleared and its looper started
			// before onConnected, so the callback can send at once.
			Logger.debug(TAG, "[Runnable]mConnectOk--connect ok");

			Logger.debug(TAG, "[Runnable]mConnectOk--WriteBusy state: "+ writeBusy +" -> false");
			writeBusy = false;
			packageQueue.setPaused(writeBusy);

			packageQueue.clearAll();
			packageQueue.startLooper();

			if (null != callback) {
				callback.onConnected(true, new BleConnectionInfo(remoteName, remoteAddress));
			}

			// Drops any pending reconnect now that the link is up.
			handler.removeCallbacks(reconnectRunnable);
		}
	};

	private Runnable connectLostRunnable = new Runnable() {
		@Override
		public void run()
		{
			// Posted after 500 ms by connect and write failures and after 300 ms by read failures;
			// the main looper runs it once per remove-then-post.
			Logger.debug(TAG, "[Runnable]mConnectLost--connect lost");

			if (transportThread != null) {
				Logger.debug(TAG, "[Runnable]mConnectLost--transport thread[" + transportThread +"] is running, cancel");

				transportThread.cancel();
				transportThread = null;
			}

			if (connectingThread != null) {
				Logger.debug(TAG, "[Runnable]mConnectLost--connecting thread[" + connectingThread +"] is running, cancel");

				connectingThread.cancel();
				connectingThread = null;
			}

			int state = getState();
			Logger.debug(TAG, "[Runnable]mConnectLost--mState: " + state);

			//notify unless a connection attempt failed while the proxy is started
			boolean needNotify = false;
			// Not connected and started means a connection attempt failed: that stays silent and
			// only reconnects. Not connected and not started notifies, and a lost established link
			// always notifies.
			if (state != 2) {
				if (started) {
					needNotify = false;
				} else {
					needNotify = true;
				}
			} else {
				needNotify = true;
			}

			Logger.debug(TAG, "[Runnable]mConnectLost--set state: STATE_NONE");
			setState(0);
			// Pending tasks are dropped before the looper stops, and the empty name and address
			// are what onConnected(false) receives.
			packageQueue.clearWaitingTasks();
			remoteName = "";
			remoteAddress = "";

			if (needNotify) {
				if (null != callback) {
					callback.onConnected(false, new BleConnectionInfo(remoteName, remoteAddress));
				}
			} else {
				Logger.debug(TAG, "[Runnable]mConnectLost--needn't notify connection change");
			}

			packageQueue.stopLooper();
			//try to reconnect
			scheduleReconnect();
		}
	};

	// Runnable
	private Runnable btOnRunnable = new Runnable() {
		@Override
		public void run()
		{
			// Runs 500 ms after handleBtOn.
			Logger.debug(TAG, "[Runnable]mHandleBtOn");
			if (!bluetoothAdapter.isEnabled()) { //if BT is turned off
				return;
			}

			// re-obtain the scanner if it could not be obtained before
			if (null == leScanner)
			{
				Logger.debug(TAG, "[Runnable]obtain a BluetoothLeScanner again");
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
				if (null == leScanner)
				{
					Logger.debug(TAG, "[Runnable]Unable to obtain a mBluetoothScanner");
				}
			}

			int state = getState();
			Logger.debug(TAG, "[Runnable]mHandleBtOn--mState: " + state);
			if (state != 2) {
				scheduleReconnect();
			} else {
				Logger.debug(TAG, "[Runnable]mHandleBtOn--already connected, so don't try to reconnect");
			}
		}
	};

	private Runnable btOffRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs 500 ms after handleBtOff.
			Logger.debug(TAG, "[Runnable]mHandleBtOff");

			// The BT is off, so cancel the pending reconnect
			handler.removeCallbacks(reconnectRunnable);

			// Only the connecting thread is closed here; a running transport thread is not
			// cancelled.
			if (connectingThread != null) {
				Logger.debug(TAG, "[Runnable]mHandleBtOff--connecting thread[" + connectingThread +"] is running, cancel");
				connectingThread.cancel();
				connectingThread = null;
			}

			Logger.debug(TAG, "[Runnable]mHandleBtOff--set state: STATE_NONE");
			setState(0);
		}
	};

	/**
	 * One connection attempt. The socket is created in the constructor on the caller's thread and
	 * connected in run.
	 */
	private class ConnectingThread extends Thread
	{
		private final BluetoothSocket socket;

		public ConnectingThread(final BluetoothDevice device)
		{
			BluetoothSocket tmp = null;
			try {
				// A failure leaves socket null, and run then posts connectLostRunnable.
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Logger.exception(TAG, "create connecting socket failed: ", e);
			}

			Logger.debug(TAG, "create connecting socket");
			socket = tmp;
		}

		public void cancel()
		{
			Logger.debug(TAG, "connecting socket cancel[" + this +"]");
			try {
				if (null != socket) socket.close();
			} catch (IOException e) {
				Logger.exception(TAG, "connecting socket cancel, but close failed: ", e);
			}
		}

		@Override
		public void run()
		{
			Logger.debug(TAG, "[*****BEGIN*****]connecting thread[" + this +"]");
			setName("ConnectingThread");

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				if (null != socket) {
					// Blocks this thread until the connect succeeds or fails; cancel from another
					// thread closes the socket to end it.
					socket.connect();
				} else {
					Logger.error(TAG, "mmSocket == null");
					handler.removeCallbacks(connectOkRunnable);
					handler.removeCallbacks(connectLostRunnable);
					handler.postDelayed(connectLostRunnable, 500);
					return;
				}
			} catch (IOException failed) {
				Logger.exception(TAG, "connecting socket failed: ", failed);
				// Close the socket
				try {
					// Closing makes sure a half-open socket is released before the loss is
					// reported 500 ms later.
					socket.close();
				} catch (IOException closeFailed) {
					Logger.exception(TAG, "close socket failed after connecting failed: ", closeFailed);
				}

				handler.removeCallbacks(connectOkRunnable);
				handler.removeCallbacks(connectLostRunnable);
				handler.postDelayed(connectLostRunnable, 500);
				return;
			}

			// Reset the connecting thread because we're done
			synchronized (SppManager.this) {
				connectingThread = null;
			}

			// Start the transport thread
			connectTransport(socket);
			Logger.debug(TAG, "[*****END*****]connecting thread[" + this +"]");
		}
	}

	/**
	 * Owns the connected socket. It reads in run, while write is called from other threads, and
	 * cancelled tells a deliberate close apart from a link failure.
	 */
	private class TransportThread extends Thread
	{
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private volatile boolean cancelled = false;

		public TransportThread(final BluetoothSocket socket)
		{
			Logger.debug(TAG, "create TransportThread");
			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the BluetoothSocket input and output streams
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				// A failure leaves the stream null; run or write will then fail on first use.
				Logger.exception(TAG, "created transport sockets failed: ", e);
			}

			Logger.debug(TAG, "created transport sockets");
			inputStream = tmpIn;
			outputStream = tmpOut;

		}

		public void cancel()
		{
			try {
				Logger.debug(TAG, "transport socket cancel["+this+"]");
				// Set before close so the IOException the close causes in run is recognised as a
				// cancel.
				cancelled = true;
				socket.close();
			} catch (IOException e) {
				Logger.exception(TAG, "transport socket cancel, but close failed: ", e);
			}
		}

		/**
		 * Runs on the caller's thread, not on this thread. Each success posts writeFinishRunnable,
		 * and a failure posts connectLostRunnable after 500 ms.
		 */
		public void write(byte[] buffer)
		{
			try {
				outputStream.write(buffer);
				Logger.info(TAG, "***************write data(" + new String(buffer) + ") finish");

				handler.removeCallbacks(writeFinishRunnable);
				handler.post(writeFinishRunnable);

				//if is ack package, need set write WriteBusy false
				if (4 == buffer.length)
				{
					handler.removeCallbacks(ackFinishRunnable);
					handler.postDelayed(ackFinishRunnable, 50);
				}

			} catch (IOException failed) {
				Logger.exception(TAG, "exception during write: ", failed);

				handler.removeCallbacks(connectOkRunnable);
				handler.removeCallbacks(connectLostRunnable);
				handler.postDelayed(connectLostRunnable, 500);
				return;
			}
		}

		@Override
		public void run()
		{
			Logger.debug(TAG, "[*****BEGIN*****]TransportThread[" + this +"]");
			// One read returns at most 1024 bytes, and each read's bytes are parsed as one unit.
			byte[] buffer = new byte[1024];  // buffer store for the stream

			int bytes; // bytes returned from read()
			// Keep listening to the InputStream while connected
			while (true)
			{
				try
				{
					Arrays.fill(buffer, (byte) 0);
					// Read from the InputStream
					bytes = inputStream.read(buffer);
					byte[] data = Arrays.copyOf(buffer, bytes);
					Logger.info(TAG, "***************receive data-[" + bytes+"]("+ new String(data) +")");
					// The 3000 ms wake lock keeps the CPU running while data is parsed and
					// callbacks run with the screen off.
					if (!powerManager.isScreenOn()) {
						Logger.debug(TAG, "mWakeLock.acquire 3000ms");
						wakeLock.acquire(3000);
					}

					// Parsing runs on this reader thread, so ACK handling and the next write
					// triggered by it happen here before the next read.
					parseReceivedData(data);
				} catch (IOException failed) {
					Logger.exception(TAG, "exception during read: ", failed);
					// A cancel-caused failure ends the loop without reporting a loss.
					if (cancelled) break;
					handler.removeCallbacks(connectOkRunnable);
					handler.removeCallbacks(connectLostRunnable);
					// A read failure not caused by cancel() ends this thread and reports the loss
					// after 300 ms. The read
					// path posts sooner than the write and connect failures, which use 500 ms.
					handler.postDelayed(connectLostRunnable, 300);
					break;
				}
			}

			Logger.debug(TAG, "[*****END*****]TransportThread[" + this +"]");
		}
	}

}
