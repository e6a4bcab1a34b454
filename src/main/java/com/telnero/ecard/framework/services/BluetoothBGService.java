/*
 * Keeps a Bluetooth link to a paired device through ClientServiceManager, forwards calendar and
 * SMS changes to it, and runs the bind, unlock, password and unbind flows. The content observers
 * and handleEventType post numbered messages to ServiceHandler, which runs the manager calls on
 * the handler's thread. onStartCommand turns "key_event" intent actions into work posted to that
 * same handler. ConnectionCallback receives manager events, updates the SpUtils state and passes
 * them to the one ServiceListener through notifyServiceChange. The missing state, connect-device
 * state and send-auth status live in SpUtils and are shared by all these paths. initBluetooth must
 * run first, and it only runs on API 21 and above.
 */
package com.telnero.ecard.framework.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.lorvitro.phone.bt.client.CalendarData;
import com.lorvitro.phone.bt.client.ClientServiceManager;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.model.profile.api.ResponseCallback;
import com.telnero.ecard.model.schedule.CalendarController;
import com.telnero.ecard.model.schedule.ScheduleManager;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.activity.TelneroDialogActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Clients in the same process get this instance through LocalBinder and then call
 * setServiceListener to receive the numbered events.
 */
public class BluetoothBGService extends Service {

    public static int RetryLimit = 15;
    public static String RequestVersionKey = "request_ora_version";
    public static String OraVersionKey = "ora_version";
    /**
     * LoginSuccessState, LoginFailState and the OraVersionKey prefix are compared against the
     * strings the device sends in manager event 15.
     */
    public static String LoginSuccessState = "login_success";
    public static String LoginFailState = "login_fail";
    public static String ReceiveLoginSuccessState = "receive_login_success";
    public static String ReceiveAccountInfoSuccessState = "receive_change_account_info_success";
    public static String ChangePhoneState = "changephone";
    public static String ChangePasswordState = "changepwd";
    /**
     * Used as currentAction and as the stored send-auth status while an unlock is in progress.
     */
    public static String UnlockState = "unlock";
    /**
     * When the stored send-auth status equals this value on a successful connect, no credentials
     * are sent to the device.
     */
    public static String SCAN_BIND_STATE = "scan_bind";
    /**
     * This is the default currentAction. It is restored after an unlock result and after every
     * bindWithCredentials call.
     */
    public static String BindState = "bind";
    /** Lowest device firmware major version (the two digits after "v") that this app supports. */
    public static final int MIN_SERVER_SUPPORTED_VERSION = 10;
    /**
     * On the listed models, SMS forwarding is postponed while the most recently used package is
     * one of these.
     */
    private final static String[] SYSTEMDIALERPACKAGES = {"com.android.mms", "com.android.incallui", "com.android.contacts", "com.android.dialer"};
    private static String prepareSpKey = "prepare_sp";
    private static String TAG = "BluetoothBGService";
    private static String mClientName = TAG;
    /**
     * isHuaweiModel compares these strings exactly against mModel.
     */
    private final static String[] HUAWEIMODELS = {"VIE-AL10", "HUAWEI TAG-TL00", "HUAWEI RIO-AL00", "HUAWEI TIT-TL00"};
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * The auth type string sent with the account credentials. The unlock and new-password actions
     * and the connect callback change it.
     */
    public String currentAction = BindState;
    private String mModel = "PHONE";
    /**
     * Both observers are created in the constructor but are registered only by startListen, after
     * initBluetooth has created serviceHandler.
     */
    private ContentObserver mMmsContentObserver;
    private ContentObserver mCalContentObserver;
    private String SMSURI = "content://sms";
    private String CALENDARURI = "content://com.android.calendar";
    /**
     * The address passed to connectDevice. initBluetooth loads it from the stored device name, and
     * the QR code query from the login flow can overwrite it.
     */
    private String mAddress = null;
    private ClientServiceManager serviceManager;
    private ServiceListener mServiceListener;
    /**
     * The same binder instance is returned to every onBind caller.
     */
    private IBinder mService = new LocalBinder();
    private boolean mIsLinkAndSendData = true;
    private boolean mIsUnBind = false;
    /**
     * Registered with the manager in initBluetooth. All manager events arrive through it.
     */
    private final ConnectionCallback connCallback = new ConnectionCallback();
    private ServiceHandler serviceHandler;
    /**
     * Set when an unlock has to connect first. The next type 7 result in notifyServiceChange
     * consumes it and clears it.
     */
    private boolean mIsUnlock = false;
    /**
     * Set when the login flow rebinds a known phone. A LoginFailState string from the device
     * triggers an unbind only while this is true, and any other event 15 string except the
     * account-info one clears it.
     */
    private boolean isBind = false;
    private ExecutorService mCalExec;
    /**
     * Written by the executor thread at the end of CalendarSyncTask.run and read under the service
     * lock in syncCalendar, hence volatile.
     */
    private volatile boolean calendarTaskRunning = false;
    private boolean connecting = false;
    private boolean scanBind = false;
    public final int connectTimeout;
    public final int scanTimeout;
    public final int maxDataLength;
    public final int maxPacketLength;

    /**
     * Each observer's Handler binds to the looper of the thread that constructs the service, so
     * onChange runs there. From onChange, the observers only post a message and do not do the work
     * themselves.
     */
    public BluetoothBGService() {
        connectTimeout = 300;
        scanTimeout = 30;
        maxDataLength = 2560;
        maxPacketLength = 256;
        mMmsContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.info("SMCDDemoBGService", "mMmsContentObserver");
                // Only a missing state of exactly 1 suppresses forwarding. Any other value,
                // including 0 and -1, posts message 2 so the SMS data is sent to the device.
                if (SpUtils.getIfmissingState(getApplicationContext()) != 1) {
                    serviceHandler.sendMessage(serviceHandler.obtainMessage(2));
                }
            }
        };
        mCalContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                Logger.info("SMCDDemoBGService", "mCalContentObserver");
                // Same gate as the SMS observer, but it posts message 1, which runs the calendar
                // sync.
                if (SpUtils.getIfmissingState(getApplicationContext()) != 1) {
                    serviceHandler.sendMessage(serviceHandler.obtainMessage(1));
                }
            }
        };
    }

    /**
     * 获得手机蓝牙地址
     */
    public static String getBluetoothAddress(Context ctx) {
        String addr = null;
        if (Build.VERSION.SDK_INT >= 23) {
            addr = Settings.Secure.getString(ctx.getContentResolver(), "bluetooth_address");
        } else {
            addr = BluetoothAdapter.getDefaultAdapter().getAddress();
        }

        return addr;
    }

    /**
     * Each call reaches the listener, if one is set. Type 7 with a pending unlock first dispatches
     * 101. Types 7, 6 and 12 also dispatch 102. Example: type 7, success true, mIsUnlock true
     * gives 101 with arg1 0, then 102, then the listener call. With success false, arg1 is 1.
     */
    private void notifyServiceChange(int type, boolean success, Object data) {
        Logger.error("SMCDDemoBGService", "notifyServiceChange: >>type = " + type + ", mIsUnlock = " + mIsUnlock);
        if (type == 7 && mIsUnlock) {
            mIsUnlock = false;
            currentAction = BindState;
            Message msg = new Message();
            msg.what = 101;
            // arg1 carries the unlock result to MessageDispatcher: 0 means success and 1 means
            // failure.
            msg.arg1 = success ? 0 : 1;
            MessageDispatcher.getInstance().handleMessage(msg);
        }
        if (type == 7
                || type == 6
                || type == 12) {
            Message msg = new Message();
            msg.what = 102;
            MessageDispatcher.getInstance().handleMessage(msg);
        }
        if (mServiceListener != null) {
            Logger.debug("SMCDDemoBGService", "notifyServiceChange: >>>");
            mServiceListener.onServiceChange(type, success, data);
        }
    }

    /**
     * 初始化蓝牙的方法
     */
    private void initBluetooth() {
        mCalExec = Executors.newSingleThreadExecutor();
        serviceManager = ClientServiceManager.getInstance(this, mClientName);//mClientName确定服务名称
        mAddress = SpUtils.getConnectDeviceName(getApplicationContext());
        // The callback is set before the connection-state query is posted, so the answer reaches
        // ConnectionCallback case 7.
        serviceManager.setCallback(connCallback);
        serviceHandler = new ServiceHandler(this);
        if (SpUtils.getIfmissingState(getApplicationContext()) != -1) {
            // Message 7 calls queryConnectionState. The result comes back as manager event 7.
            handleEventType(7);
            startListen();
        }
    }

    /**
     * Exceptions from unregistering are logged and ignored, so calling this repeatedly, as the
     * unbind paths do, does not throw out of the caller.
     */
    private void stopListen() {
        Logger.error("SMCDDemoBGService", "stopListen enter");
        try {
            getContentResolver().unregisterContentObserver(mCalContentObserver);
            getContentResolver().unregisterContentObserver(mMmsContentObserver);
        } catch (Exception e) {
            Logger.error("SMCDDemoBGService", "stopListen: catch (Exception e)" + e);
        }
    }

    /**
     * notifyForDescendants is true, so a change under any child URI of the calendar or SMS
     * providers also fires onChange.
     */
    private void registerObservers() {
        getContentResolver().registerContentObserver(Uri.parse(CALENDARURI), true, mCalContentObserver);
        getContentResolver().registerContentObserver(Uri.parse(SMSURI), true, mMmsContentObserver);
    }


    /**
     * Releases the manager under the same mClientName that initBluetooth used with getInstance.
     */
    private void stopListenAndDisconnect() {
        stopListen();
        serviceManager.releaseService(mClientName);
    }

    /**
     * Returns true only when mModel exactly equals one of HUAWEIMODELS.
     */
    private boolean isHuaweiModel() {
        boolean flag = false;
        Logger.debug("SERVICESMCD>>>>>>", "mHuaWeiModel(): " + mModel);
        for (int i = 0; i < HUAWEIMODELS.length; i++) {
            if (HUAWEIMODELS[i].equals(mModel)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Below API 21 this always returns false. Otherwise it returns true when the most recently
     * used package is in SYSTEMDIALERPACKAGES, and "PackageNull" never matches.
     */
    private boolean isHuaweiPackage() {
        boolean flag = false;
        if (Build.VERSION.SDK_INT >= 21) {
            String packageName = getForegroundPackage();
            Logger.debug("SERVICESMCD>>>>>>", "isHuaweiPackage(): " + packageName);
            for (int i = 0; i < SYSTEMDIALERPACKAGES.length; i++) {
                if (SYSTEMDIALERPACKAGES[i].equals(packageName)) {
                    return true;
                }
            }
        }
        return flag;
    }

    /**
     * 获得用户手机的包名
     */
    @TargetApi(21)
    private String getForegroundPackage() {
        UsageStatsManager usm = (UsageStatsManager) BaseApplication.getAppContext().getSystemService(Context.USAGE_STATS_SERVICE);
        long ts = System.currentTimeMillis();
        List<UsageStats> queryUsageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - 5 * 24 * 60 * 60 * 1000, ts);
        if (queryUsageStats == null || queryUsageStats.size() <= 0)
            return "PackageNull";
        // The TreeMap is keyed by last-used time, so lastKey is the most recent. When two entries
        // share a timestamp, the later one in the list replaces the earlier one.
        SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
        for (UsageStats usageStats : queryUsageStats) {
            runningTask.put(usageStats.getLastTimeUsed(), usageStats);
        }
        if (runningTask == null || runningTask.isEmpty())
            return "PackageNull";
        return runningTask.get(runningTask.lastKey()).getPackageName();
    }

    /**
     * Public entry point that registers both content observers. The login and initialization paths
     * call it after marking the device as bound.
     */
    public void startListen() {
        Logger.error("SMCDDemoBGService", "startListen enter");
        registerObservers();
    }

    /**
     * Posts the type as a ServiceHandler message first, then applies the side effects for that
     * type right away. The manager call therefore runs after this method returns. Example: type 8
     * posts 8, sets the missing state to -1, stops the observers, reports a failed type 7 if the
     * device is not connected, and posts 11 when the connect state is 0 or -1. Message 8 then runs
     * before message 11.
     */
    public void handleEventType(int type) {
        serviceHandler.sendMessage(serviceHandler.obtainMessage(type));
        switch (type) {
            // Message 9 disconnects while keeping the binding. Marking the missing state as -1
            // also stops the observers from forwarding anything.
            case 9:
                SpUtils.setIfmissingState(this, -1);
                break;
            // Message 10 continues the last connection. The flag is cleared so that connection is
            // recorded as not link-and-send.
            case 10:
                mIsLinkAndSendData = false;
                break;
            case 8: // 解绑
            case 12: // 擦除数据
                SpUtils.setIfmissingState(this, -1);
                stopListen();
                // Connect state 2 means connected, as set by handler case 3 and manager event 6.
                // In any other state, the listener gets a failed type 7 right away.
                if (SpUtils.getConnectDeviceState(getApplicationContext()) != 2) {
                    notifyServiceChange(7, false, null);
                }
                if (SpUtils.getConnectDeviceState(getApplicationContext()) == 0 || SpUtils.getConnectDeviceState(getApplicationContext()) == -1) {
                    serviceHandler.sendMessage(serviceHandler.obtainMessage(11));
                }
                break;
        }
    }

    /**
     * Only one listener is held. Each call replaces the previous one, and null stops forwarding.
     */
    public void setServiceListener(ServiceListener listener) {
        mServiceListener = listener;
    }

    public void sendCommand(String command) {
        serviceManager.sendCupData(command);
    }

    /**
     * currentAction is reset to BindState after sending, so an unlock or password change only
     * applies to that one send.
     */
    public void bindWithCredentials(String password, String accessToken, String phone, String type) {
        serviceManager.sendAccountCredentials(password, accessToken, phone, type);
        currentAction = BindState;
    }

    /**
     * A missing location permission only shows a toast, and the connect is still attempted. A null
     * address or the literal "no address" skips the connect but still updates mIsLinkAndSendData.
     */
    public void connectDevice(String address, boolean isLinkAndSendData) {
        mIsLinkAndSendData = isLinkAndSendData;
        Logger.debug("SMCDDemoBGService", "connect" + address);
        int flag = getApplicationContext().checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
        if (flag != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showToast(this, getString(R.string.my_orange_link_permissions_prompt));
        }
        if (address != null && !address.equals("no address")) {
            serviceManager.connectDevice(address, 1, 60, 60);
        }
    }

    public void sendData(byte[] dd) {
        serviceManager.sendCupTransmit(dd);
    }

    /**
     * Sent as the reply when the device reports LoginSuccessState in event 15.
     */
    public void sendUserData() {
        Logger.debug("SMCDDemoBGService", "sendUserData: ");
        serviceManager.sendCustomString(ReceiveLoginSuccessState);
    }

    /**
     * Stores Build.SERIAL as the phone id, then asks the server to create a binding from the
     * stored device id and info. The error callback retries as an update with the same values, and
     * the success callback does nothing.
     */
    public void registerDevice() {
        final MyselfModel model = new MyselfModel(this);
        final String serNum = Build.SERIAL;
        Logger.debug("SMCDDemoBGService", " SerialNumber = " + serNum);
        SpUtils.setConnectPhoneId(getApplicationContext(), serNum);
        model.requestCreateBinding(SpUtils.getConnectDeviceSnId(getApplicationContext()), SpUtils.getConnectDeviceInfo(getApplicationContext()), serNum,
                new ResponseCallback() {
                    @Override
                    public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                        // creating failed, update the binding instead
                        model.requestUpdateBinding(SpUtils.getConnectDeviceSnId(getApplicationContext()),
                                SpUtils.getConnectDeviceInfo(getApplicationContext()), serNum, null);
                    }

                    @Override
                    public void onResponse(int statusCode, JSONObject response) {

                    }
                });
    }

    /**
     * Always returns the LocalBinder, whatever the intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mService;
    }

    /**
     * On API levels below 21 nothing is initialized, and onStartCommand and onDestroy use the same
     * version guard.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 21) {
            initBluetooth();
        }
        Logger.debug("SMCDDemoBGService", "DemoBGService onCreate()");
    }

    /**
     * Teardown order: unregister the observers and release the manager, drop every queued handler
     * message, then stop the executor from taking new tasks. A task that is already running still
     * finishes.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= 21) {
            stopListenAndDisconnect();
            // A null token removes all pending messages and callbacks, including delayed SMS
            // retries and the delayed message 13.
            serviceHandler.removeCallbacksAndMessages(null);
            mCalExec.shutdown();
        }
        Logger.debug("SMCDDemoBGService", "onDestroy....onDestroy....onDestroy....onDestroy");
        // Starting the service again from onDestroy asks the system to bring it back after it is
        // destroyed.
        Intent localIntent = new Intent(this, BluetoothBGService.class);
        this.startService(localIntent);
        super.onDestroy();
    }

    /**
     * Handler message 1 calls this when the device firmware is supported. Each call queues a new
     * CalendarSyncTask on the single-thread executor, so the syncs run one at a time in the order
     * they were submitted.
     */
    public void syncCalendar() {
        synchronized (this) {
            if (calendarTaskRunning) {
                calendarTaskRunning = false;
            }
            Logger.info(TAG, "日历数据库发生变化，是否正在发送日历： " + calendarTaskRunning);
            if (!calendarTaskRunning) {
                calendarTaskRunning = true;
                Logger.info(TAG, "执行task   mCalExec.execute()");
                mCalExec.execute(new CalendarSyncTask());
            } else {
                Logger.info(TAG, "等待上条日历发送完毕");
            }
        }
    }

    /**
     * All the work is posted to serviceHandler, so it runs on the handler's thread and in order
     * with the other messages. START_STICKY lets the system restart the service with a null
     * intent, and that case is skipped here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.debug("SMCDDemoBGService", "onStartCommand: start DemoBGService");
        if (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            serviceHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The "key_event" extra selects the flow. An absent or unknown action does
                    // nothing.
                    String action = intent.getStringExtra("key_event");
                    if ("com.telnero.ecard.action.ACTION_LOGIN_SUCCESS".equals(action)) {
                        //开启绑定
                        Logger.debug("SMCDDemoBGService", "onStartCommand: start DemoBGService");
                        MyselfModel myselfModel = new MyselfModel(getApplicationContext());
                        // Only the success callback acts. An error response leaves the state
                        // unchanged.
                        myselfModel.getBindingInfo(new ResponseCallback() {
                            @Override
                            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response) {
                            }

                            @Override
                            public void onResponse(int statusCode, JSONObject response) {
                                // The restore path runs when the response is null or has no
                                // "numfound". It then checks whether this phone is the one stored
                                // with the binding.
                                if (response == null || !response.has("numfound")) {
                                    String currentSerNum = android.os.Build.SERIAL;
                                    String currentPhoneModel = android.os.Build.MODEL;
                                    String savePhoneId = SpUtils.getConnectPhoneId(getApplicationContext());
                                    String savePhoneInfo = SpUtils.getConnectPhoneInfo(getApplicationContext());
                                    Logger.debug("SMCDDemoBGService", " SerialNumber = " + currentSerNum + ", phoneId = " + savePhoneId);
                                    Logger.debug("SMCDDemoBGService", " model = " + currentPhoneModel + ", phoneModel = " + savePhoneInfo);
                                    // The phone counts as the same only when the stored id and
                                    // model are both non-empty and equal to the current serial and
                                    // model. The device is then marked bound with missing state 0,
                                    // and the observers start.
                                    if (!TextUtils.isEmpty(savePhoneId) && !TextUtils.isEmpty(savePhoneInfo) &&
                                            currentSerNum.equals(savePhoneId) && currentPhoneModel.equals(savePhoneInfo)) {
                                        SpUtils.setIfmissingState(getApplicationContext(), 0);
                                        startListen();
                                        isBind = true;
                                        String qrCodeUrl = SpUtils.getConnectDeviceQrcode(getApplicationContext());

                                        // The stored QR URL must contain "mac" anywhere.
                                        // Everything after the first '?' is kept. Without a '?',
                                        // indexOf gives -1 and +1 gives 0, so the whole string is
                                        // kept. Example: "x?a=1" becomes "a=1".
                                        if (!TextUtils.isEmpty(qrCodeUrl) && qrCodeUrl.contains("mac")) {
                                            qrCodeUrl = qrCodeUrl.substring(qrCodeUrl.indexOf("?") + 1, qrCodeUrl.length());
                                            if (!TextUtils.isEmpty(qrCodeUrl)) {
                                                ScheduleManager manager = new ScheduleManager(BluetoothBGService.this);
                                                // The schedule store is initialized without a
                                                // callback before the device connection is started.
                                                manager.initSchedule((ScheduleManager.ScheduleCallback) null);
                                                // The query is split on '&' and read by position,
                                                // not by key. For "a=1&b=2&c=AA:BB&d=4&e=3.1",
                                                // mac[2] gives the address "AA:BB" and mac[4] gives
                                                // the version "3.1". With fewer than three parts,
                                                // no address is read from the query.
                                                String[] mac = qrCodeUrl.split("&");
                                                String[] address = mac.length > 2 ? mac[2].split("=") : null;
                                                if (address != null && address.length >= 2) {
                                                    mAddress = address[1];
                                                }
                                                if (mac.length > 4 && !TextUtils.isEmpty(mac[4])) {
                                                    String[] version = mac[4].split("=");
                                                    if (version != null && version.length >= 2) {
                                                        SpUtils.setOrangeVersion(getApplicationContext(), version[1]);
                                                    }
                                                }
                                                // The previous mAddress is stored and used when the
                                                // query had no readable address part.
                                                SpUtils.setConnectDeviceName(getApplicationContext(), mAddress);
                                                // Storing BindState makes the connect callback send
                                                // the credentials with "bind" once the link is up.
                                                SpUtils.setSendAuthStatus(getApplicationContext(), BluetoothBGService.BindState);
                                                connectDevice(mAddress, true);
                                            }
                                        }
                                    } else if (!TextUtils.isEmpty(savePhoneId) && !currentSerNum.equals(savePhoneId)) {
                                        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(13), 3000);
                                    }
                                }
                            }
                        });
                    } else if ("com.telnero.ecard.action.ACTION_UNBIND_ORANGE".equals(action)) {
                        Logger.debug("SMCD", TAG + " : UNBIND");
                        if (SpUtils.getIfmissingState(getApplicationContext()) != -1) {
                        }
                        // handleEventType reads the connect state before resetPreferences runs, so
                        // the unbind decisions use the state stored before the reset.
                        handleEventType(8);
                        SpUtils.getInstance().resetPreferences(BluetoothBGService.this);
                    } else if ("com.telnero.ecard.action.ACTION_SEND_NEW_PASSWORD_TO_ORANGE".equals(action)) {
                        Logger.debug("SMCD", TAG + " : UNBIND");
                        // When connected (state 2), the credentials are sent now with the "data"
                        // extra as their type. Otherwise that type is only stored, and manager
                        // event 7 sends it on the next successful connect.
                        if (SpUtils.getConnectDeviceState(getApplicationContext()) == 2) {
                            ItemEntity itemEntity = LoginModel.getAccountInfo(BluetoothBGService.this);
                            currentAction = intent.getStringExtra("data");
                            SpUtils.setSendAuthStatus(getApplicationContext(), currentAction);
                            serviceManager.sendAccountCredentials(itemEntity.getPassWord(), itemEntity.getToken(), itemEntity.getMUserName(), currentAction);
                        } else {
                            String action2 = intent.getStringExtra("data");
                            SpUtils.setSendAuthStatus(getApplicationContext(), action2);
                        }
                    } else if ("com.telnero.ecard.action.ACTION_UNLOCK_ORANGE".equals(action)) {
                        // If already connected, the server is told through requestLose(0, null)
                        // and the credentials are sent with UnlockState. Otherwise the unlock is
                        // marked pending, the connect state becomes 1 and a connect starts. The
                        // pending flag then makes the type 7 result dispatch message 101.
                        SpUtils.setIfmissingState(getApplicationContext(), 0);
                        currentAction = UnlockState;
                        if (SpUtils.getConnectDeviceState(getApplicationContext()) == 2) {
                            MyselfModel myselfModel = new MyselfModel(getApplicationContext());
                            myselfModel.requestLose(0, null);
                            ItemEntity itemEntity = LoginModel.getAccountInfo(getApplicationContext());
                            bindWithCredentials(itemEntity.getPassWord(), itemEntity.getToken(), itemEntity.getMUserName(), currentAction);
                        } else {
                            mIsUnlock = true;
                            mAddress = SpUtils.getConnectDeviceName(getApplicationContext());
                            SpUtils.setConnectDeviceState(getApplicationContext(), 1);
                            SpUtils.setSendAuthStatus(getApplicationContext(), UnlockState);
                            connectDevice(mAddress, true);
                        }
                    }
                }

            });
        }
        return START_STICKY;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.debug("SMCDDemoBGService", "onTrimMemory....onTrimMemory....level = " + level);
    }

    /**
     * type is one of the event codes ConnectionCallback forwards: 4, 6, 7, 12, 15, 16, 17, 18 or
     * 19. data is the manager's object, or null.
     */
    public interface ServiceListener {
        void onServiceChange(int type, boolean success, Object data);
    }

    /**
     * Holds the service weakly, so queued messages do not keep a destroyed service alive. Messages
     * that arrive after it is collected are dropped. The message codes match the type values that
     * handleEventType posts.
     */
    public static class ServiceHandler extends Handler {
        private final WeakReference<BluetoothBGService> serviceReference;

        public ServiceHandler(BluetoothBGService service) {
            serviceReference = new WeakReference<BluetoothBGService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            BluetoothBGService service = serviceReference.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                // Requests location from both the network and GPS providers, passing 5 to each.
                case 0:
                    service.serviceManager.requestLocation(LocationManager.NETWORK_PROVIDER, 5);
                    service.serviceManager.requestLocation(LocationManager.GPS_PROVIDER, 5);
                    break;
                // Without READ_CALENDAR, only a toast is shown. With it, supported firmware syncs
                // through ScheduleManager on the executor, and other firmware has the manager send
                // the calendar directly.
                case 1://发去日程
                    if (service.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                        Logger.info("SMCDDemoBGService", "READ_CALENDAR");
                        try {
                            if (SpUtils.isServerSupported(service.getApplicationContext())) {
                                service.syncCalendar();
                            } else {
                                Logger.info("SMCDDemoBGService", "sendCalToDevice");
                                service.serviceManager.sendCalendarToDevice();
                            }
                        } catch (SecurityException e) {
                            Toast.makeText(service.getApplicationContext(), service.getString(R.string.my_orange_permissions_prompt1), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(service.getApplicationContext(), service.getString(R.string.my_orange_permissions_prompt1), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Without RECEIVE_SMS, only a toast is shown. Each break inside the try leaves the
                // switch, so exactly one branch sends or reschedules.
                case 2://发去短信
                    if (service.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                        Logger.debug("SMCDDemoBGService", "RECEIVE_SMS");
                        try {
                            if (service.isHuaweiModel()) {
                                // Postpones instead of sending. removeMessages collapses any
                                // queued retries into one, and the retry repeats every 5000 ms
                                // until the listed packages are no longer most recent.
                                if (service.isHuaweiPackage()) {
                                    Logger.debug("MSGSMCD>>>>>>", "isHuaweiPackage(): ");
                                    service.serviceHandler.removeMessages(2);
                                    service.serviceHandler.sendEmptyMessageDelayed(2, 5000);
                                    break;
                                }
                                service.serviceManager.sendMessageToDevice();//Huawei华为手机
                                Logger.debug("MSGSMCD>>>>>>", "not  HuaweiPackage(): ");
                                break;
                            }
                            service.serviceManager.sendMessageToDevice();//非Huawei手机
                            Logger.debug("MSGSMCD>>>>>>", "not Huawei手机: ");
                        } catch (Exception e) {
                            Toast.makeText(service.getApplicationContext(), service.getString(R.string.my_orange_permissions_prompt1), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(service.getApplicationContext(), service.getString(R.string.my_orange_permissions_prompt1), Toast.LENGTH_LONG).show();
                    }
                    break;
                // Posted by manager event 7 on success with a BleConnectionInfo. It marks the
                // connect state as 2 and stores the device name.
                case 3:
                    SpUtils.setConnectDeviceState(service.getApplicationContext(), 2);
                    BleConnectionInfo info = (BleConnectionInfo) msg.obj;
                    SpUtils.setConnectDeviceInfo(service.getApplicationContext(), info.getName());
                    Logger.debug("SMCDDemoBGService", "设备名称 ：" + info.getName() + "   设备地址： " + info.getAddress());
                    break;
                // Marks the connect state as 0, meaning disconnected.
                case 4:
                    Logger.debug("SMCDDemoBGService", "设备断开");
                    Logger.debug("SMCDDemoBGService", "mIsUnBind = " + service.mIsUnBind);
                    SpUtils.setConnectDeviceState(service.getApplicationContext(), 0);
                    break;
                case 5:
                    service.serviceManager.resetScan();
                    break;
                case 6:
                    service.serviceManager.stopScan();
                    break;
                case 7://检查连接状态
                    service.serviceManager.queryConnectionState();
                    break;
                // Unbinds on the device with "unbind", then clears the locally stored schedules.
                // Case 12 does the same with "erase_data".
                case 8://解绑微指环
                    service.serviceManager.unbindDevice("unbind");
                    ScheduleManager manager = new ScheduleManager(service.getApplicationContext());
                    manager.clearSchedules();
                    break;
                case 9:
                    service.serviceManager.disconnectKeepBinding();
                    break;
                case 10:
                    service.serviceManager.continueLastConnection(60);
                    break;
                case 11:
                    service.serviceManager.clearAppData(service.getApplicationContext());
                    break;
                case 12:
                    service.serviceManager.unbindDevice("erase_data");
                    ScheduleManager scheduleManager = new ScheduleManager(service.getApplicationContext());
                    scheduleManager.clearSchedules();
                    break;
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context.
                case 13:
                    Intent intent = new Intent(service.getApplicationContext(), TelneroDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("BIND_ORANGE_DIALOG", true);
                    service.getApplicationContext().startActivity(intent);
                    break;
            }
        }

    }

    /**
     * Lets clients in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothBGService getService() {
            return BluetoothBGService.this;
        }
    }

    /**
     * The manager reports events here by numeric msgId. Most of them update SpUtils and are then
     * forwarded through notifyServiceChange, and case 1 and unknown ids are ignored.
     */
    private class ConnectionCallback implements ClientServiceManager.ManagerCallback {

        @Override
        public void onManagerChange(int msgId, boolean success, Object obj) {
            Logger.debug("SMCDDemoBGService", "serviceconnectservice" + msgId);
            switch (msgId) {
                case 1:
                    break;

                // On success, message 3 records the connection. If the missing state is 1, nothing
                // else happens and the listener is not told. Otherwise, the stored auth status
                // decides whether credentials are sent. Example: a status of "bind" sends the
                // credentials with "bind" and posts calendar and SMS syncs, and the status then
                // becomes "autobind" for later connects.
                case 7:
                    if (success) {
                        mIsUnBind = false;
                        serviceHandler.sendMessage(
                                serviceHandler.obtainMessage(3, obj));
                        int mIfmissingState = SpUtils.getIfmissingState(getApplicationContext());
                        if (mIfmissingState != 1) {
                            String actionType = SpUtils.getSendAuthStatus(getApplicationContext());
                            if (SCAN_BIND_STATE.equals(actionType)) {//Scan bind
                                mIsLinkAndSendData = true;
                            } else {
                                Logger.debug("SMCDDemoBGService", "mIsLinkAndSendData" + mIsLinkAndSendData);
                                currentAction = actionType;
                                ItemEntity itemEntity = LoginModel.getAccountInfo(getApplicationContext());
                                bindWithCredentials(itemEntity.getPassWord(), itemEntity.getToken(), itemEntity.getMUserName(), currentAction);
                                serviceHandler.sendMessage(
                                        serviceHandler.obtainMessage(1, null));
                                serviceHandler.sendMessage(
                                        serviceHandler.obtainMessage(2, null));
                            }
                            // "changephone" and "changepwd" stay stored, so they are sent again on
                            // the next connect. Every other status becomes "autobind".
                            if (!ChangePhoneState.equals(actionType) && !ChangePasswordState.equals(actionType)) {
                                SpUtils.setSendAuthStatus(getApplicationContext(), "autobind");
                            }
                            DeviceInfo.reportOrangeLinked("1");
                            MyselfModel myselfModel = new MyselfModel(getApplicationContext());
                            myselfModel.requestLoseOrDelete(0, null);
                            notifyServiceChange(7, success, obj);
                        }
                    } else {
                        // On failure, if the device is unbound (-1) and the connect state is not
                        // 4, message 11 clears the app data. The listener always gets the failure.
                        int mIfmissingStatus = SpUtils.getIfmissingState(getApplicationContext());
                        if (mIfmissingStatus == -1 && SpUtils.getConnectDeviceState(getApplicationContext()) != 4) {
                            serviceHandler.sendMessage(serviceHandler.obtainMessage(11));
                        }
                        DeviceInfo.reportOrangeLinked("0");
                        notifyServiceChange(7, success, null);
                    }

                    break;

                case 4:
                    notifyServiceChange(4, true, obj);
                    break;

                // Connect states: 2 connected, 4 after "continue_connect", 0 after "clean_connect"
                // or "auto_connect". A failure with any other object leaves the state unchanged.
                case 6:
                    if (success) {
                        SpUtils.setConnectDeviceState(getApplicationContext(), 2);
                        notifyServiceChange(6, success, obj);
                    } else {
                        if (obj != null && (obj instanceof String)) {
                            String state = (String) obj;
                            Logger.debug("SMCDDemoBGService", "state = " + state);
                            if (state.equals("continue_connect")) {
                                SpUtils.setConnectDeviceState(getApplicationContext(), 4);
                            } else if (state.equals("clean_connect")) {
                                SpUtils.setConnectDeviceState(getApplicationContext(), 0);
                            } else if (state.equals("auto_connect")) {
                                SpUtils.setConnectDeviceState(getApplicationContext(), 0);
                            }
                        }
                        notifyServiceChange(6, success, null);
                    }
                    break;

                // Only String objects are handled. ReceiveAccountInfoSuccessState just resets the
                // status to "autobind" without telling the listener. Any other string is handled
                // on a new thread, and the listener is notified at once, possibly before that
                // thread finishes.
                case 15:
                    if (obj instanceof String) {
                        if (ReceiveAccountInfoSuccessState.equals((String) obj)) {
                            SpUtils.setSendAuthStatus(getApplicationContext(), "autobind");
                        } else {
                            final Object finalObj = obj;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    if (LoginSuccessState.equals(finalObj)) {
                                        sendUserData();
                                    } else if (LoginFailState.equals(finalObj)) {
                                        if (isBind) {
                                            handleEventType(8);
                                            SpUtils.setIfmissingState(getApplicationContext(), -1);
                                        }
                                    } else if (((String) finalObj).startsWith(OraVersionKey)) {
                                        String version = ((String) finalObj).replace(OraVersionKey, "");
                                        SpUtils.setOrangeVersion(getApplicationContext(), version);
                                    }
                                    isBind = false;
                                }
                            }.start();

                            notifyServiceChange(15, success, obj);
                        }
                    }
                    break;
                // The device removed the binding. The state is set to unbound and the preferences
                // are reset before the listener gets type 12. Then the device unbind is queued,
                // the observers stop and the server is asked to remove the binding.
                case 12:
                case 13:
                    Logger.debug("SMCDDemoBGService", "type = " + msgId);
                    SpUtils.setIfmissingState(getApplicationContext(), -1);
                    SpUtils.getInstance().resetPreferences(getApplicationContext());
                    notifyServiceChange(12, success, null);
                    serviceHandler.sendMessage(serviceHandler.obtainMessage(8));
                    stopListen();
                    MyselfModel myselfModel = new MyselfModel(getApplicationContext());
                    myselfModel.requestRemoveBinding(null);
                    break;
                // Events 16, 18 and 19 are passed to the listener with their success flag. Only 18
                // and 19 keep the object.
                case 16:
                    Logger.debug("SMCDDemoBGService", "----serviceconnectservice" + msgId);
                    notifyServiceChange(16, success, null);
                    break;
                // The object is expected to be a JSON string. proVersion, btName and isAppLogin
                // are stored when present, and the listener hears about it only when btName is
                // present. A parse failure stores the whole string as the device name. Example:
                // "Ring" is stored as is and type 17 is sent.
                case 17:
                    if (obj != null) {
                        Logger.debug("SMCDDemoBGService", "----update bt name  info = " + obj.toString());
                        String info = (String) obj;
                        try {
                            JSONObject jsonObject = new JSONObject(info);
                            if (jsonObject.has("proVersion")) {
                                String proVersion = jsonObject.getString("proVersion");
                                if (TextUtils.isEmpty(SpUtils.getOrangeVersion(getApplicationContext()))) {
                                    SpUtils.setOrangeVersion(getApplicationContext(), proVersion);
                                } else {
                                    SpUtils.setOrangeVersion(getApplicationContext(), proVersion);
                                }
                            }
                            if (jsonObject.has("btName")) {
                                SpUtils.setConnectDeviceInfo(getApplicationContext(), jsonObject.getString("btName"));
                                notifyServiceChange(17, success, null);
                            }
                            if (jsonObject.has("isAppLogin")) {
                                Boolean isAppLogin = jsonObject.getBoolean("isAppLogin");
                                SpUtils.setOrangeAppLoginStatus(getApplicationContext(), isAppLogin.booleanValue());
                            }
                        } catch (Exception e) {
                            SpUtils.setConnectDeviceInfo(getApplicationContext(), (String) obj);
                            notifyServiceChange(17, success, null);
                        }
                    }
                    break;
                case 18:
                    notifyServiceChange(18, success, obj);
                    break;
                case 19:
                    notifyServiceChange(19, success, obj);
                    break;
                default:
                    Logger.debug("SMCDDemoBGService", "default" + msgId);
                    break;
            }
        }
    }

    /**
     * Runs on mCalExec. The CalendarController is obtained when the task is constructed, and run
     * walks its event list, mirroring each change into ScheduleManager.
     */
    private class CalendarSyncTask implements Runnable {

        CalendarController mCalStore = CalendarController.getInstance(getApplicationContext());

        @Override
        public void run() {
            Logger.info(TAG, "run: 正在晒选日历发送........");
            ScheduleManager scheduleManager = new ScheduleManager(getApplicationContext());
            ArrayList<CalendarData> list = mCalStore.getEvents();
            // The phone's Bluetooth address is attached to every ScheduleBean built in this run,
            // and it may be null.
            String ble_address = getBluetoothAddress(getApplicationContext());
            for (CalendarData e : list) {
                if (e == null) {
                    continue;
                }
                // The state string selects the action: "0" adds, "2" updates and "1" deletes.
                // Other numbers change no schedule, and null entries are skipped.
                switch (Integer.parseInt(e.getState())) {
                    case 0:
                        Logger.info(TAG, "ACTION_ADD: " + e.toString());
                        if (!TextUtils.isEmpty(e.getEventId())) {
                            ScheduleBean scheduleBean = ScheduleBean.fromCalendarData(e, ble_address);
                            scheduleManager.asyncAddSchedule(scheduleBean, false);
                        }
                        break;
                    case 2:
                        Logger.info(TAG, "ACTION_UPDATE: " + e.toString());
                        if (!TextUtils.isEmpty(e.getEventId())) {
                            ScheduleBean scheduleBean = ScheduleBean.fromCalendarData(e, ble_address);
                            scheduleManager.asyncUpdateSchedule(scheduleBean, false);
                        }
                        break;
                    case 1:
                        Logger.info(TAG, "ACTION_DEL: " + e.toString());
                        if (!TextUtils.isEmpty(e.getEventId())) {
                            ScheduleBean scheduleBean = ScheduleBean.fromCalendarData(e, ble_address);
                            scheduleManager.asyncDeleteSchedule(scheduleBean);
                        }
                        break;
                }
                // Each non-null event is saved back to the store, including events whose state
                // matched no case or that had an empty event id.
                mCalStore.saveEvent(e);
            }
            // Cleared after the whole list is processed. syncCalendar reads it under the service
            // lock.
            calendarTaskRunning = false;
        }

    }
}
