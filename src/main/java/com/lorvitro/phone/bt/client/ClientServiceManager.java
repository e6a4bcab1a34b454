/*
 * Keeps one shared manager that binds a BLE service proxy and turns its BtApiCallback events into
 * numbered onManagerChange events for a single ManagerCallback. The last device address,
 * connection type and a resume flag are saved in two SharedPreferences files, and these decide how
 * connects, timeouts and state queries are reported. Calendar and SMS sync send one item at a
 * time. A single-thread executor filters the pending records and sends the first one, and each
 * onSuccess for that data type stores the item and sends the next. A sending flag, a changed flag
 * and a 60-second staleness check merge repeated triggers. Location requests start the network and
 * gps providers under a Handler timeout and answer over data type 3 with either coordinates or a
 * status string.
 */
package com.lorvitro.phone.bt.client;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.lorvitro.phone.bt.BleScanResultItem;
import com.lorvitro.phone.bt.ble.BtApiCallback;
import com.lorvitro.phone.bt.ble.BtManagerProxy;
import com.lorvitro.phone.bt.log.Logger;
import com.lorvitro.phone.bt.message.JsonBuilder;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client service manager: manages the BLE service connection, SMS/calendar sync and location requests.
 */
public class ClientServiceManager implements BtApiCallback {

    private String logTag = "ClientServiceManager";

    /**
     * The what codes emitted by this class are 4 (scan list), 6 (connection mode, with the object
     * "clean_connect", "auto_connect" or "continue_connect"), 7 (connection state), 12 (unbind),
     * 13 (factory reset), 14 (binding data cleared), 15 (custom data), 16 (connect timeout), 17
     * (rename) and 18 or 19 (cup data).
     */
    public interface ManagerCallback {
        /**
         * Connection information callback
         *
         * @param what Operation information
         * @param status Result information, true success, false failed
         */
        void onManagerChange(int what, boolean status, Object object);
    }

    private Context context;
    private ManagerCallback callback; // 外部回调接口，异步操作后调用

    /**
     * Replaced on each CalendarSendTask run on the executor thread, then read by sendCalendarAt
     * and advanceCalendar as each send is confirmed.
     */
    private ArrayList<CalendarData> calendarItems;
    private ArrayList<SmsData> smsItems;
    private SmsController smsStore;
    private CalendarController calendarStore;

    /**
     * smsIndex walks down from the last item while calendarIndex walks up from 0, so the two lists
     * are sent in opposite orders.
     */
    private int smsIndex;
    private int calendarIndex;

    /**
     * Strings go to prefsName and ints to intPrefsName, so a key must always be read back with the
     * getter that matches the file it was written to.
     */
    private static String prefsName = "ServiceManagerSP";
    private static String intPrefsName = "ServiceManagerSPint";
    private static String addressKey = "connect_adress";  // 设备蓝牙地址
    /**
     * A stored type of 33 is the sentinel for "no stored connection"; connectDevice writes the
     * caller's type, while the timeout and clearConnectionData write 33.
     */
    private static String connectTypeKey = "connect_type";  // 设备连接类型
    /**
     * Set to 1 only by disconnectKeepBinding, and reset to 0 by connectDevice,
     * continueLastConnection and clearConnectionData.
     */
    private static String connectFlagKey = "connect_flag"; // 设备是否可以继续上次的连接标记位
    // 当前正在发送的日程和短信
    private CalendarData currentCalendar;
    /**
     * Set by sendSmsAt and persisted through smsStore when onSuccess(11) confirms the send.
     */
    private SmsData currentSms;

    // 上次发送日程和短信的时间，用距离现在发送的时间差是否超过一定值来判断最后一次的日程或短信是否发送成功
    private long lastCalendarTime = System.currentTimeMillis();
    /**
     * Refreshed at every send and confirmation; sendMessageToDevice treats a sending flag whose
     * timestamp is more than 60 seconds old as stuck.
     */
    private long lastSmsTime = System.currentTimeMillis();

    // 当前是否正在发送短信和日程的标志位
    // 以防止在一次发送过程中多次触发短信发送引起的消息丢失
    private volatile boolean smsSending = false;
    /**
     * Only one send per type is in flight; the next item is sent only when the service confirms
     * the previous one.
     */
    private volatile boolean calendarSending = false;
    // 发送过程中数据库又有变化: 本次发送结束后再筛选一次
    private volatile boolean smsChanged = false;
    /**
     * Set when a trigger arrives while sending, so the task or the advance path runs the filter
     * again instead of dropping the change.
     */
    private volatile boolean calendarChanged = false;

    /**
     * Created once by getInstance; later calls ignore their context and address arguments.
     */
    private static ClientServiceManager instance = null;
    private LocationController gpsProvider;
    private ExecutorService calendarExecutor;
    private ExecutorService smsExecutor;

    private BtManagerProxy bleService = null;      // BLE 服务代理

    private final GpsCallback gpsListener = new GpsCallback();

    /**
     * Embedded in every calendar and SMS JSON payload; it is static and refreshed on each
     * construction.
     */
    private static String localBtAddress;

    /**
     * The same list object is handed to the callback with event 4 each time, so it keeps growing
     * until resetScan or stopScan clears it.
     */
    private ArrayList<BleScanResultItem> scanResults = new ArrayList<BleScanResultItem>();  // ble scan result list
    /**
     * Used only to drop repeat results for an address that was already reported.
     */
    private ArrayList<String> scannedAddresses = new ArrayList<String>();
    /**
     * Message what 1 is the location timeout and what 2 is the connection timeout; the handler
     * also runs stopGpsTask.
     */
    private TimeoutHandler timeoutHandler = new TimeoutHandler();
    private volatile Boolean connected = false;

    // 单例模式，懒汉加载
    public static ClientServiceManager getInstance(Context context, String address) {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the inner test stops two racing threads from each constructing one.
        if (instance == null) {
            synchronized (ClientServiceManager.class) {
                if (instance == null) {
                    // Holding the application context keeps the long-lived singleton from
                    // retaining a caller's shorter-lived context.
                    instance = new ClientServiceManager(context.getApplicationContext(), address);
                }
            }
        }
        return instance;
    }

    private ClientServiceManager(Context context, String serviceName) {
        Logger.debug(logTag, "ClientServiceManager: Start");
        this.context = context;
        setup(serviceName);
        // Read after setup, so binding and service initialization do not depend on it.
        localBtAddress = getBluetoothAddress(context);  // 本地蓝牙地址
    }

    private void setup(String serviceName) {
        // 启动并绑定BLE服务
        bleService = BtManagerProxy.getInstance(context);
        Logger.debug(logTag, "setup(): Start bind service");
        // Registers this object as the BtApiCallback, which is how every on* method below is
        // reached.
        bleService.bindService2(this,serviceName);

        // When the resume flag is 1 (left by disconnectKeepBinding), the service is bound but not
        // re-initialized.
        if (getInt2(context, connectFlagKey, 0) == 0)
            bleService.initService();

        smsStore = SmsController.getInstance(context);
        gpsProvider = new LocationController(context);
        calendarStore = CalendarController.getInstance(context);

        gpsProvider.setCallback(gpsListener);

        // Single-thread executors run at most one filter task per data type at a time, in
        // submission order.
        calendarExecutor = Executors.newSingleThreadExecutor();
        smsExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Get bluetooth address
     *
     * @param context :app context
     * @return 蓝牙地址
     */
    public static String getBluetoothAddress(Context context) {
        // On API 23 and later the address comes from the secure setting "bluetooth_address";
        // earlier versions read it from the default adapter.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.Secure.getString(context.getContentResolver(),
                    "bluetooth_address");
        } else {
            BluetoothAdapter defaultAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            return defaultAdapter.getAddress();
        }
    }

    public void queryConnectionState() {
        Logger.debug(logTag, "查询连接状态");
        bleService.queryConnectionState();
    }

    /**
     * Stores the address and type with the flag cleared, restarts the service, stops any current
     * scan, waits, scans for serviceName and reports "clean_connect" before arming the timeout.
     */
    public void connectDevice(String serviceName, int connType, int timeoutSeconds, int reserved) {
        Logger.debug(logTag,
                " 扫码和手动连接，开始连接....");
        // Clamps short timeouts, so 3 becomes 5 while 10 stays 10.
        if (timeoutSeconds <= 5)
            timeoutSeconds = 5;
        putInt(context, connectFlagKey, 0);
        putString(context, addressKey, serviceName);
        putInt(context, connectTypeKey, connType);
        bleService.initService();
        stopScan();
        // Blocks the calling thread for 800 ms between stopping the old scan and starting the new
        // one.
        SystemClock.sleep(800);
        bleService.startScan(serviceName, connType);
        notifyManagerChange(6, false, "clean_connect");
        // 以下是处理连接超时问题
        scheduleConnectTimeout(timeoutSeconds);
    }

    /**
     * Armed only while not connected; removing any pending what 2 first leaves a single timeout,
     * firing after seconds times 1000 ms (10 gives 10000).
     */
    private void scheduleConnectTimeout(int timeoutSeconds) {
        Logger.debug(logTag, timeoutSeconds + "秒后取消连接, 当前连接状态:" + connected + ", 连接状态是true的话不取消，false 取消连接");

        if (!connected) {
            timeoutHandler.removeMessages(2);
            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(2), timeoutSeconds * 1000);
        }
    }

    /**
     * 继续上次的连接（使用已存储的地址和连接类型）
     *
     * @param timeoutSeconds 连接超时时间（秒）
     */
    public void continueLastConnection(int timeoutSeconds) {
        putInt(context, connectFlagKey, 0);
        // A default of 33 means nothing was stored, which sends control to the else branch.
        int connectType = getInt2(context, connectTypeKey, 33);
        String address = getString2(context, addressKey, "no address");
        Logger.debug(logTag, " 继续上次的连接, CONNECT_TYPE: " + connectType);
        if (connectType != 33) {
            Logger.debug(logTag, "继续上次的连接: type非33, 可以继续上次连接");
            bleService.initService();
            scheduleConnectTimeout(timeoutSeconds);
            // Scans the stored address with type 1 whatever type was saved; the timeout is armed
            // before the scan starts, unlike in connectDevice.
            bleService.startScan(address, 1);
            notifyManagerChange(6, false, "auto_connect");
        } else {
            Logger.debug(logTag, "继续上次的连接: 失效，因为没有地址");
            notifyManagerChange(6, false, "clean_connect");
        }
    }

    /**
     * Clearing both lists first means devices found earlier are reported again by onScanResult.
     */
    public void resetScan() {
        if (scanResults != null)
            scanResults.clear();
        if (scannedAddresses != null)
            scannedAddresses.clear();
        bleService.initService();
        // An empty name with type 2 starts the scan.
        bleService.startScan("", 2);
    }

    /**
     * Stop scanning for bluetooth devices
     */
    public void stopScan() {
        Logger.debug(logTag, " 停止扫描 ");
        if (scanResults != null)
            scanResults.clear();
        if (scannedAddresses != null)
            scannedAddresses.clear();
        bleService.stopScan();
    }


    /**
     * Send account credentials to the device
     */
    public void sendAccountCredentials(String username, String region, String password, String avatar) {
        // 组装json字符串
        JSONObject json = JsonBuilder.loginRequest(username, region, password, avatar);
        Logger.debug(logTag, "发送帐号密码");

        // Sent as data type 4 with the JSON string's bytes in the platform default charset.
        bleService.sendData(4, json.toString().getBytes());
    }

    /**
     * remove all bind
     */
    public void unbindDevice(String address) {
        queryConnectionState();

        // Reads connected as it stands after queryConnectionState returns; onQueryConnectionState
        // updates it when the proxy reports.
        if (connected) {
            Logger.debug(logTag, "解除绑定: 蓝牙已连接，需要发数据来解绑");
            // Here the local binding is removed only later, when onSuccess(8) confirms the unbind
            // data was sent.
            bleService.sendData(8, address.getBytes());
        } else {
            Logger.debug(logTag, "解除绑定: 蓝牙未连接，直接本地解绑");
            removeLastBinding();
        }
    }

    public void clearAppData(Context context) {
        Logger.debug(logTag, " 删除应用数据： 短信，日历数据库");
        calendarStore.clearLocalData();
        smsStore.clearSms();
    }

    /**
     * 刷新日程数据到连接的手机中
     */
    public void sendCalendarToDevice() {
        // 蓝牙未连接
        if (!connected) {
            Logger.debug(logTag, "sendCalToDevice(): 蓝牙未连接");
            return;
        }

        // Locking on this makes the check-and-set of the flags atomic between service callbacks
        // and executor threads. For example, a flag set 70 s ago is reset and a new task is
        // submitted, while one set 30 s ago only marks calendarChanged.
        synchronized (this) {

            // 距离发送上条日程超过60秒， 重置发送状态
            if (calendarSending && System.currentTimeMillis() - lastCalendarTime > 60 * 1000) {
                lastCalendarTime = System.currentTimeMillis();
                calendarSending = false;
                Logger.debug(logTag, "距离发送上条日程已超过30秒，重置发送状态");
            }
            Logger.debug(logTag, "日历数据库发生变化，是否正在发送日历： " + calendarSending);

            // 当前不在发送日程，那么执行发送操作
            if (!calendarSending) {
                lastCalendarTime = System.currentTimeMillis();
                calendarSending = true;
                // Cleared because the task about to run filters the latest data anyway.
                calendarChanged = false;
                Logger.debug(logTag, "执行task   mCalExec.execute()");
                calendarExecutor.execute(new CalendarSendTask());
            } else {
                //正在发送,发送完毕后再筛选
                calendarChanged = true;
                Logger.debug(logTag, "等待上条日历发送完毕");
            }
        }
    }

    /**
     * 刷新短信数据到连接的手机中
     */
    public void sendMessageToDevice() {

        if (!connected) {
            Logger.debug(logTag, "sendMsgToDevice()： 蓝牙未连接");
            return;
        }

        // Same locking and 60-second staleness reset as sendCalendarToDevice, applied to the SMS
        // flags.
        synchronized (this) {

            // 距离发送上条短信超过60秒，重置发送状态
            if (smsSending && System.currentTimeMillis() - lastSmsTime > 60 * 1000) {
                lastSmsTime = System.currentTimeMillis();
                smsSending = false;
                Logger.debug(logTag, "距离发送上条短信已超过30秒，重置发送状态");
            }
            Logger.debug(logTag, "短信数据库发生变化，是否正在发送短信: " + smsSending);

            if (!smsSending) {
                lastSmsTime = System.currentTimeMillis();
                smsSending = true;
                smsChanged = false;
                Logger.debug(logTag, "执行task   mMsgExec.execute()");
                smsExecutor.execute(new SmsSendTask());
            } else {
                //正在发送,发送完毕后再筛选
                smsChanged = true;
                Logger.debug(logTag, "等待上条日历发送完毕");
            }

        }
    }

    /**
     * 查询日程提醒和时间调整进行发送数据
     */
    private class CalendarSendTask implements Runnable {

        /**
         * Executes the task.
         */
        @Override
        public void run() {
            Logger.debug(logTag, "run: 正在晒选日历发送........");
            // Runs on the calendar executor thread and replaces the shared list that the
            // confirmation path iterates.
            calendarItems = calendarStore.filterCalendarEvents();
            if (connected && calendarItems != null && calendarItems.size() > 0) {
                Logger.debug(logTag, "所需要发送的日历的条数： " + calendarItems.size());
                calendarIndex = 0;
                // Only the first item is sent here; each following item is sent from
                // advanceCalendar after onSuccess(2).
                sendCalendarAt(calendarIndex);
            } else {
                // With nothing to send, the flag is released, and a change that arrived during
                // filtering starts another pass.
                calendarSending = false;
                Logger.debug(logTag, "没有新增的日历数据，结束任务");
                if (calendarChanged) sendCalendarToDevice();
            }

        }

    }

    /**
     * 发送某条日程
     *
     * @param index 日历列表中的需要下标
     */
    private void sendCalendarAt(final int index) {
        // index must be below calendarItems.size(); the flag and timestamp are refreshed so the
        // 60-second reset counts from this send.
        calendarSending = true;
        lastCalendarTime = System.currentTimeMillis();
        currentCalendar = calendarItems.get(index);
        JSONObject json = JsonBuilder.calendarEvent(currentCalendar, localBtAddress);
        bleService.sendData(2, json.toString().getBytes());
        Logger.debug(logTag, "当前发送的日历是: " + currentCalendar);


    }

    /**
     * 查询未发送的短信提醒进行发送数据
     */
    private class SmsSendTask implements Runnable {

        /**
         * Executes the task.
         */
        @Override
        public void run() {
            Logger.debug(logTag, "run: 正在短信筛选发送........");
            smsItems = smsStore.filterNewSms();

            if (connected && smsItems != null && smsItems.size() > 0) {
                Logger.debug(logTag, "所需要发送的短信的条数： " + smsItems.size());
                // Starts at the last item; with 3 items the sends go to indexes 2, 1, then 0.
                smsIndex = smsItems.size() - 1;
                sendSmsAt(smsIndex);
            } else {
                // Same release-and-recheck as the calendar task when there is nothing to send.
                smsSending = false;
                Logger.debug(logTag, "没有新增的短信数据，结束任务");
                if (smsChanged) sendMessageToDevice();
            }


        }
    }

    private void sendSmsAt(final int index) {
        smsSending = true;
        lastSmsTime = System.currentTimeMillis();
        currentSms = smsItems.get(index);
        JSONObject json = JsonBuilder.smsMessage(currentSms, localBtAddress);
        // Sent as data type 11, the type that onSuccess matches to advance the SMS list.
        bleService.sendData(11, json.toString().getBytes());
        Logger.debug(logTag, "当前发送的短信是: " + currentSms);

    }

    /**
     * 发送自定义字符串
     *
     * @param content 自定义字符串内容
     */
    public void sendCustomString(String content) {
        Logger.debug(logTag, "发送自定义的string类型的数据: " + content);
        // Sent as data type 10, the same type that incoming custom data arrives with.
        bleService.sendData(10, content.getBytes());
    }

    /**
     * 保存callback
     *
     * @param callback
     */
    public void setCallback(ManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * 释放服务
     */
    public void releaseService(String serviceName) {
        Logger.debug(logTag, "releaseManager(): Start unbind service");
        // Unbinds with this callback and stops location updates.
        bleService.unbindService2(this, serviceName);
        gpsProvider.stopUpdates();
    }

    /**
     * Callback of data send by service
     *
     * @param type Data type
     * @param data Customer data
     */

    @Override
    public void onCommonCompleteData(int type, String data) {
        Logger.debug(logTag, "onReceiveDataFinish: data: " + data);
        // Incoming types map to events: 3 with non-empty data starts location, 9 gives 13, 8 gives
        // 12, 1 gives 17, 10 gives 15, 15 gives 18 and 16 gives 19.
        if (type == 3 && !data.isEmpty()) {
            Logger.debug(logTag, "收到请求经纬度");
            // Each call reschedules the single what 1 message, so one 5-second timeout from the
            // gps call covers both providers.
            requestLocation("network", 5);
            requestLocation("gps", 5);
        }
        if (type == 9) {  // 收到设备恢复出厂设置命令
            Logger.debug(logTag, "收到设备恢复出厂设置命令");
            // For a factory reset the binding is cleared before event 13, while for an unbind
            // event 12 goes out before the clearing.
            removeLastBinding();
            notifyManagerChange(13, false, null);
        }
        if (type == 8) {
            Logger.debug(logTag, "收到设备解除绑定命令");
            notifyManagerChange(12, false,null);
            removeLastBinding();
        }

        if (type == 1)  // 收到设备修改蓝牙名字的数据
        {
            Logger.debug(logTag, "收到设备修改蓝牙名字的数据: " + data);
            // 通知客户端修改蓝牙名字
            notifyManagerChange(17, false, data);
        }

        if (type == 10) {
            Logger.debug(logTag, "收到自定义数据");
            notifyManagerChange(15, false, data);
        }
        if (type == 15) {
            Logger.debug(logTag, "cup data ");
            notifyManagerChange(18, false, data);
        }
        if (type == 16) {
            Logger.debug(logTag, "cup TRANSMIT data ");
            notifyManagerChange(19, false, data);
        }
    }

    /**
     * 发送 cup 数据
     */
    public void sendCupData(String data) {
        Logger.debug(logTag, "sendOraCUPData: data=" + data);
        bleService.sendData(15, data.getBytes());
    }
    /**
     * Unlike sendCupData, the bytes are passed through as given.
     */
    public void sendCupTransmit(byte[] data) {
        Logger.debug(logTag, "sendOraCUPTransmit: data=" + data);
        bleService.sendData(16, data);
    }

    /**
     * Callback of ble's connection state change
     *
     * @param connected true connected,false disconnected
     */
    @Override
    public void onConnectionStateChange(boolean connected, BleConnectionInfo info) {
        // Any connection change drops in-flight send state, so the next trigger starts a fresh
        // filter pass.
        calendarSending = false; // 将日历发送状态重置
        smsSending = false; // 将短信的发送状态重置
        lastCalendarTime = System.currentTimeMillis();
        lastSmsTime = System.currentTimeMillis();

        Logger.debug(logTag, "onConnectionStateChange :" + connected + "    BleConnectionInfo" + info);
        this.connected = connected;
        if (connected) {
            // Cancels the pending connection timeout.
            timeoutHandler.removeMessages(2);
            String deviceName = getLocalBluetoothName();
            if (deviceName != null && !deviceName.isEmpty()) {
                // Sends device info as type 7 with the local adapter name, or "NAME ERROR" when
                // the name is null or empty.
                bleService.sendData(7, JsonBuilder.deviceInfo(deviceName).toString().getBytes());
            } else {
                bleService.sendData(7, JsonBuilder.deviceInfo("NAME ERROR").toString().getBytes());
            }
        }
        notifyManagerChange(7, connected, info);

        // Event 7 carries the raw state, then handleConnectionQuery adds the matching event 6.
        handleConnectionQuery(connected);

    }

    private String getLocalBluetoothName() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String name = mBluetoothAdapter.getName();
        return name;
    }

    /**
     * Callback of ble scan result
     *
     * @param scanResultItem scan result item
     */
    @Override
    public void onScanResult(BleScanResultItem scanResultItem) {
        // Dedups by address; each new device re-sends the whole accumulated list.
        if (scannedAddresses.contains(scanResultItem.getAddress()))
            return;
        scannedAddresses.add(scanResultItem.getAddress());
        scanResults.add(scanResultItem);
        Logger.debug(logTag, "onMessageChange: " + scanResults);
        notifyManagerChange(4, true, scanResults);
    }

    /**
     * Callback of ble function running result
     *
     * @param type Function type
     */
    @Override
    public void onSuccess(int type) {
        Logger.debug(logTag, "onMessageChange: " + type);

        switch (type) {
            case 2:
                Logger.debug(logTag, "发送完毕回调类型TYPE_CALENDAR_DATA ");
                if (currentCalendar != null) {
                    // 更新这条最后发送的日历的发送成功状态
                    lastCalendarTime = System.currentTimeMillis();
                    // After the store update, advanceCalendar sends the next item or ends the
                    // batch.
                    calendarStore.applyChange(currentCalendar);

                    advanceCalendar();
                }
                break;
            case 11:
                Logger.debug(logTag, "发送完毕回调类型TYPE_MMS_DATA ");
                lastSmsTime = System.currentTimeMillis();
                // currentSms is stored without a null check, unlike the calendar case.
                smsStore.saveSms(currentSms);
                advanceSms();
                break;
            case 8:       // 解除绑定
                Logger.debug(logTag, "发送完毕回调类型TYPE_UNBOND_DATA ");
                // Confirms the type 8 unbind sent by unbindDevice, so the local binding is removed
                // now.
                removeLastBinding();
                break;

            default:
                break;
        }
    }

    /**
     * With 3 items, confirmations raise the index to 1 and 2 with sends, then to 3, which ends the
     * batch. The calendar flag is then cleared and sendCalendarToDevice submits a fresh filter
     * pass, so batches repeat until filtering returns nothing or the link drops.
     */
    private void advanceCalendar() {
        if (calendarItems == null) {
            calendarSending = false;
            calendarIndex = 0;
            sendCalendarToDevice();
            return;
        }

        int count = calendarItems.size();
        calendarIndex ++;
        if (!connected || calendarIndex >= count) {
            calendarSending = false;
            calendarIndex = 0;
            sendCalendarToDevice();
            return;
        }

        sendCalendarAt(calendarIndex);
    }

    /**
     * Mirrors advanceCalendar downward: from index 0 the decrement gives -1, which ends the batch
     * and starts a new filter pass; the upper-bound test guards against a list that shrank.
     */
    private void advanceSms() {
        if (smsItems == null) {
            smsSending = false;
            smsIndex = 0;
            sendMessageToDevice();
            return;
        }

        int count = smsItems.size();
        smsIndex --;
        if (!connected || smsIndex < 0 || smsIndex >= count) {
            smsIndex = 0;
            smsSending = false;
            sendMessageToDevice();
            return;
        }

        sendSmsAt(smsIndex);
    }

    /**
     * Any status cancels the location timeout; "true" sends coordinates and stops updates, the
     * no-gps string is forwarded as a status, and other strings only cancel the timeout.
     */
    private class GpsCallback implements LocationController.LocationCallback {

        @Override
        public void onLocationStatus(String status) {
            // 获取经纬度有结果, 不执行超时任务
            timeoutHandler.removeMessages(1);
            if (status.equals("true")) {
                sendGpsData();
                stopGps();
            } // 获取不到经纬度
            else if (status.equals("no gps or gps not turn on")) {
                sendLocationStatus(status);
            }
        }
    }

    private class TimeoutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    sendLocationStatus("获取位置信息超时");
                    stopGps();
                    break;
                }
                case 2:
                {
                    Logger.debug(logTag, "取消连接！取消连接！");
                    // Storing 33 makes continueLastConnection refuse and handleConnectionQuery
                    // report "clean_connect" afterwards.
                    putInt(context, connectTypeKey, 33);
                    bleService.cancelConnection();
                    bleService.stopService();
                    bleService.initService();
                    bleService.cancelConnection();
                    // The event 6 sent here depends on the resume flag, matching
                    // handleConnectionQuery's mode strings; event 16 then signals the timeout
                    // itself.
                    if (getInt2(context, connectFlagKey, 0) == 0) {
                        Logger.debug(logTag, "连接超时，<查询回调>地址没有存储，为断开状态，返回连接状态： false");
                        notifyManagerChange(6, false, "clean_connect");
                    } else {
                        Logger.debug(logTag, "连接超时 <查询回调>不可回连状态，只能继续上次连接，返回连接状态： false");
                        notifyManagerChange(6, false, "continue_connect");
                    }
                    bleService.stopService();
                    notifyManagerChange(16,false,null);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void requestLocation(String type, int timeoutSeconds) {
        // The timeout is armed even when no provider starts, so a network request without internet
        // sends "no internet" and then a timeout status.
        scheduleLocationTimeout(timeoutSeconds);

        switch (type) {
            case "gps":
                gpsProvider.start(type);
                break;
            case "network":
                if (isNetworkConnected(this.context)) {
                    gpsProvider.start(type);
                } else {
                    sendLocationStatus("no internet");
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when there is an active network whose state is CONNECTED.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null
                && mConnectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED;
    }

    private void scheduleLocationTimeout(int timeoutSeconds) {
        Logger.debug(logTag, timeoutSeconds + "秒后取消定位当前连接状态" + connected);
        // Replaces any pending location timeout, so the delay counts from the latest request.
        timeoutHandler.removeMessages(1);
        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(1), timeoutSeconds * 1000);
    }

    private void sendLocationStatus(String status) {
        // Status reports use zero coordinates and a zero time, with the status text carrying the
        // meaning.
        JSONObject json = JsonBuilder.locationReport(0.0, 0.0, status, 0L);
        bleService.sendData(3, json.toString().getBytes());
    }

    /**
     * Stop location updates
     */
    public void stopGps() {
        gpsProvider.stopUpdates();
    }

    /**
     * Send Gps Data to central host
     */
    private JSONObject sendGpsData() {
        // Sent as data type 3, the same type as the status reports and the incoming location
        // request.
        JSONObject json = gpsProvider.getGpsJson();
        bleService.sendData(3, json.toString().getBytes());
        Logger.debug(logTag, "发送GPS数据: " + json);
        return json;
    }

    public void disconnectKeepBinding() {
        Logger.debug(logTag, "只是断开连接,不解除绑定,不重连");
        // Flag 1 makes handleConnectionQuery report "continue_connect" and makes setup skip
        // initService; the stored address and type are kept.
        putInt(context, connectFlagKey, 1); // 只是断开,上次连接可以继续
        notifyManagerChange(6,false,"continue_connect");
        bleService.cancelConnection();
        bleService.stopService();
    }

    /**
     * commit writes synchronously before returning, so a following getInt2 sees the value.
     */
    private static void putInt(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(intPrefsName, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private static int getInt2(Context context, String key, int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(intPrefsName, Context
                .MODE_PRIVATE);
        return sp.getInt(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context
                .MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private static String getString2(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context
                .MODE_PRIVATE);

        return sp.getString(key, defaultValue);

    }

    /**
     * Disconnects the BLE service; removeLastBinding posts it with a delay.
     */
    private Runnable stopGpsTask = new Runnable() {

        @Override
        public void run() {
            bleService.disconnect();
        }
    };

    /**
     * 解绑时删除当前绑定的设备
     */
    private void removeLastBinding() {
        Logger.debug(logTag, "删除最后一个绑定的设备");
        // 断开BLE连接
        timeoutHandler.removeCallbacks(stopGpsTask);
        timeoutHandler.postDelayed(stopGpsTask, 1000);
        // 清除连接数据
        clearConnectionData(context);

    }

    /**
     * Writes "no address", 33 and 0, the sentinels that continueLastConnection and
     * handleConnectionQuery read as "nothing stored", then emits 14 followed by 6 "clean_connect".
     */
    private void clearConnectionData(Context context) {
        Logger.debug(logTag, "删除连接的蓝牙相关数据, 如蓝牙sn");
        putString(context, addressKey, "no address");
        putInt(context, connectTypeKey, 33);
        putInt(context, connectFlagKey, 0);

        bleService.cancelConnection();

        notifyManagerChange(14,false,null);
        notifyManagerChange(6,false,"clean_connect");
    }

    private void notifyManagerChange(int what, boolean status, Object object) {
        // Events raised before setCallback are only logged and are not queued.
        if (callback != null)
            callback.onManagerChange(what, status, object);
        else
            Logger.error(logTag, "notifyManagerChange:回调接口 is null ");
    }

    /**
     * Flag 0 with a stored type gives "auto_connect" with the real status, flag 0 with type 33
     * gives "clean_connect" false, and flag 1 gives "continue_connect" false.
     */
    private void handleConnectionQuery(boolean status) {
        if (getInt2(context, connectFlagKey, 0) == 0) {
            if (getInt2(context, connectTypeKey, 33) != 33) {
                Logger.debug(logTag, "<查询回调>地址已存储，可以回连，连接状态是：" + status);
                notifyManagerChange(6,status,"auto_connect");
            } else {
                Logger.debug(logTag, "<查询回调>地址没有存储，为断开状态，返回连接状态false");
                notifyManagerChange(6,false,"clean_connect");
            }
        } else {
            Logger.debug(logTag, "<查询回调>不可回连状态，只能继续上次连接，返回连接状态false");
            notifyManagerChange(6,false,"continue_connect");
        }

    }

    /**
     * Callback of query ble connection state
     *
     * @param connected true connected,false disconnected
     */
    @Override
    public void onQueryConnectionState(boolean connected, BleConnectionInfo info) {
        Logger.debug(logTag, "onQueryConnectionState<@Override> state : " + connected);
        // Updates the shared flag that gates sends and unbindDevice, then reports the mode.
        this.connected = connected;
        handleConnectionQuery(connected);
    }

}
