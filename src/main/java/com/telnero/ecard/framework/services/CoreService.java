/*
 * A sticky service that runs app-level work in order on a background HandlerThread. Each start
 * intent carries a "key_event" string, and onStartCommand posts the matching branch to the
 * handler: app start or boot, login success, logout, push messages, APK download, version check
 * and chat exit. The start and login paths call initSession, which, when a user name is stored,
 * prepares directories, push and a one-shot location fetch, and requests account info whose reply
 * is written through the login content provider. needsAccountRefresh links the login-success path
 * to that write. The service also binds to RemoteService, starts and rebinds it on connect or
 * disconnect, and starts itself again from onDestroy.
 */
package com.telnero.ecard.framework.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.moor.imkf.IMChatManager;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.dataacquisition.SDKClient;
import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.f.ApkDownloader;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.pushmanager.GeTuiPushManager;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.BadgeHelper;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.config.VersionCheckService;
import com.telnero.ecard.model.update.constants.Constants;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.view.myself.IGuard;
import com.telnero.ecard.view.myself.util.LockPatternUtils;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.activity.DownloadDialogActivity;
import com.telnero.ecard.view.settings.receiver.AlarmReceiver;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来做核心工作监控,比如 登陆状态的监控 等
 */
public class CoreService extends Service implements JsonResponseHandler.OraUpdateListener, VersionCheckService.UpdateListener {


    private final String logTag = this.getClass().getSimpleName();
    private volatile Looper serviceLooper;
    private ServiceHandler serviceHandler;

    /**
     * Its exit flag suppresses update prompts and update checks once it is set.
     */
    private ActivityStack appState;      // 应用程序状态

    RemoteServiceBinder serviceBinder;    //service binder
    /**
     * Set only on login success and consumed by saveInviteInfo, so only the account fetch started
     * by a fresh login writes Login_Time. Every fetch outcome and an empty user name clear it.
     */
    private boolean needsAccountRefresh;

    public CoreService() {
    }

    /**
     * Quits the chat only if BaseApplication.locationUpdated is set, clearing it first so a second
     * run does nothing.
     */
    private Runnable quitOnlineTask = new Runnable() {
        @Override
        public void run() {
            if (BaseApplication.locationUpdated) {
                BaseApplication.locationUpdated = false;
                IMChatManager.getInstance().quit();
                Logger.error(logTag, "online service quit");
            }
        }
    };


    /**
     * Runs on the handler thread. Each "exit_chat_activity" event restarts a 10-minute countdown
     * (600,000 ms), so the quit happens only after ten minutes with no further exit event.
     */
    private void scheduleOnlineQuit() {
        serviceHandler.removeCallbacks(quitOnlineTask);
        serviceHandler.postDelayed(quitOnlineTask, 10 * 60 * 1000);
    }

    /**
     * With no stored user name nothing is set up, and any refresh pending from a login success is
     * dropped.
     */
    private void initSession() {
        ItemEntity itemEntity = LoginModel.getAccountInfo(this);
        if (TextUtils.isEmpty(itemEntity.getMUserName())) {
            needsAccountRefresh = false;
            return;
        }
        BaseApplication.setCurrentPageName(itemEntity.getMUserName());
        // create directory
        FileUtils2.createDefaultDirs();

        // init PushManager
        GeTuiPushManager.getInstance().init(this);

        // Read user info from server
        fetchAccountInfo();
        // load map location
        loadMapLocation();
    }

    /**
     * The manager is destroyed inside its own first callback, which makes this a one-shot fetch.
     * The coordinates are stored only when a result arrived.
     */
    private void loadMapLocation() {
        final MapManager mapManager = new MapManager(this);
        mapManager.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo locationInfo) {
                if (locationInfo != null) {
                    BaseApplication.latitude = locationInfo.getLatitude();
                    BaseApplication.longitude = locationInfo.getLongitude();
                }
                if (mapManager != null) {
                    mapManager.onDestroy();
                }
            }
        });
    }

    /**
     * Instead of checking inline, this re-enters the service with "ora_new_version" and union_pay
     * false, so the check runs on the handler thread. Nothing happens after the exit flag is set.
     */
    @Override
    public void updateMessage() {
        if (!appState.isExitFlag()) {
            Logger.error(logTag, "updateMessage");
            Intent service = new Intent(this, CoreService.class);
            service.putExtra("key_event", "ora_new_version");
            service.putExtra("union_pay", false);
            startService(service);
        }
    }

    /**
     * Updates the login row or rows whose ClientID equals the current login user name. Login_Time
     * is added only while needsAccountRefresh is set and is cleared here, so it is written at most
     * once per login.
     */
    public void saveInviteInfo(String invitecode, String expirydate, String overDays, String Lastlogintime) {
        String mClientid = LoginDataReader.loadLoginData(this).getMUserName();

        ContentResolver resolver = getContentResolver();
        Uri uri = LoginDataReader.LOGIN_URI;
        ContentValues values = new ContentValues();
        values.put("Invitecode", invitecode);
        values.put("Expirydate", expirydate);
        values.put("Overdays", overDays);
        if (needsAccountRefresh) {
            needsAccountRefresh = false;
            values.put("Login_Time", Lastlogintime);
        }
        resolver.update(uri, values, "ClientID=?", new String[]{mClientid});
    }

    /**
     * A normal, non-union-pay update for the same version as the last stored check is skipped
     * within 7 days (604,800,000 ms = 7×24×3600×1000). Example: same version checked 3 days ago
     * returns early; a different version, a forced update or a union-pay update shows the dialog.
     */
    @Override
    public void onUpdateResult(boolean hasUpdate, int isForceUpdate, String updateMessage, String apkURL, String imgURL, String shareURL, String updateDate, String updateVersion, boolean isUnionpayUpdate) {
        Logger.error(logTag, "getNewVersion isUnionPay:" + isUnionpayUpdate + " app.getIsDestroy():" + appState.isExitFlag());
        if (hasUpdate && !appState.isExitFlag()) {
            if (isForceUpdate == Constants.NORMAL_UPDATE && !isUnionpayUpdate) {
                String lastVersion = SpUtils.getLastVersionCheckVersion(getApplicationContext());
                if (!TextUtils.isEmpty(lastVersion) && lastVersion.equals(updateVersion)) {
                    long lastTime = SpUtils.getLastVersionCheckTime(getApplicationContext());
                    // Skip the prompt for the same version within seven days
                    if (System.currentTimeMillis() - lastTime < 604800000L) {
                        Logger.error(logTag, "getNewVersion return directly");
                        return;
                    }
                }
            }
            Logger.error(logTag, "getNewVersion normal");
            // Positional order: date, APK URL, share URL. The dialog receives it as a single array
            // extra.
            String[] updateInfo = {updateDate, apkURL, shareURL};
            Intent downloadIntent = new Intent(this, DownloadDialogActivity.class);
            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            downloadIntent.putExtra("ora_compel_update", isForceUpdate);
            downloadIntent.putExtra("ora_compel_update_path", imgURL);
            downloadIntent.putExtra("ora_compel_update_message", updateMessage);
            downloadIntent.putExtra("extra_compel_update_date", updateInfo);
            downloadIntent.putExtra("extra_compel_update_version", updateVersion);
            this.startActivity(downloadIntent);
        }
    }

    /**
     * Runs only when the stored login status is not 1 and the login type is 0. It uses its own
     * thread, not the handler, so the queued events behind it are not blocked.
     */
    @Override
    public void checkLoginStatus() {
        // Runs the login check in the background when the stored state allows it
        if (CommonInfoPrefs.getLoginStatus(this) != 1 && LoginDataReader.loadLoginData(this).getLoginType() == 0) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    new LoginModel().startLoginCheck(CoreService.this.getApplicationContext(), null, 1);
                }
            }.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * The handler thread must exist before onStartCommand posts to it. The binder is created only
     * once, and the companion service started depends on API 21.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        final HandlerThread thread = new HandlerThread("CoreServiceHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        if (serviceBinder == null) {
            serviceBinder = new RemoteServiceBinder();
        }
        appState = ActivityStack.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startService(new Intent(this, JobCastielService.class));
        } else {
            startService(new Intent(this, RemoteService.class));
        }
        Logger.info(logTag, "onCreate...");
    }

    /**
     * Clears pending handler work, including the chat-quit timer, and stops the looper. It then
     * starts this service again so that it comes back.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(logTag, "onDestroy...");
        BaseApplication.locationUpdated = false;
        IMChatManager.getInstance().quit();

        GeTuiPushManager.getInstance().resetObserverList();

        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
            serviceLooper.quit();
        }
        startService(new Intent(this, CoreService.class));
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        bindService(new Intent(this, RemoteService.class), remoteConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Each event runs on the handler thread in arrival order. START_STICKY lets the system
     * recreate the service after it is killed; the intent is then null and goes to the final else
     * branch.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                (new JsonResponseHandler()).setORAUpdateListener(CoreService.this);
                Logger.info(logTag, "onStartCommand intent:" + intent + " flags:" + flags + "    startId:" + startId);
                if (intent != null) {
                    String action = intent.getStringExtra("key_event");
                    Logger.info(logTag, "onStartCommand action = " + action);
                    // Start and boot share one path: login check, session setup, binding sync,
                    // then BluetoothBGService started without an event.
                    if ("com.telnero.ecard.action.START_APP".equals(action) ||
                            "com.telnero.ecard.action.BOOT_COMPLETED".equals(action)) {
                        /**
                         * 检测登陆状态
                         */
                        checkLoginStatus();
                        initSession();

                        MyselfModel myselfModel = new MyselfModel(getApplicationContext());
                        myselfModel.syncBinding();

                        Intent startIntent = new Intent(CoreService.this, BluetoothBGService.class);
                        startService(startIntent);

                    } else if ("com.telnero.ecard.action.ACTION_LOGIN_SUCCESS".equals(action)) {

                        // Setting the flag before initSession lets the account fetch started there
                        // write Login_Time.
                        needsAccountRefresh = true;
                        initSession();

                        LoginModel model = new LoginModel();
                        model.startLoginCheck(CoreService.this, null, 0);

                        MyselfModel myselfModel = new MyselfModel(CoreService.this);
                        myselfModel.checkEditionStatus();

                        //绑定蓝牙步骤
                        Intent orange = new Intent(CoreService.this, BluetoothBGService.class);
                        orange.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_SUCCESS");
                        startService(orange);

                        //定时记录用户位置信息
                        scheduleGpsAlarm();
                    } else if ("com.telnero.ecard.action.ACTION_LOGIN_OUT_SUCCESS".equals(action)) {
                        String clientID = intent.getStringExtra("clientID_event");
                        Logger.debug(logTag, "clientID = " + clientID);
                        SDKClient.getInstance(CoreService.this).onLoginOut();
                        GeTuiPushManager.getInstance().resetObserverList();
                        LockPatternUtils.getInstance(CoreService.this).clear();
                        // 已经登出了，所以应该是要将保存的状态清零
                        BadgeHelper.setBadgeCount(getApplicationContext(), 0);
                        BaseApplication.locationUpdated = false;
                        IMChatManager.getInstance().quit();
                        SyncLauncher.stopSync(getApplicationContext());
                        // Any stored state other than -1 sends an unbind event to
                        // BluetoothBGService; -1 resets the preferences directly.
                        if (SpUtils.getIfmissingState(getApplicationContext()) != -1) {
                            Intent orange = new Intent(CoreService.this, BluetoothBGService.class);
                            orange.putExtra("key_event", "com.telnero.ecard.action.ACTION_UNBIND_ORANGE");
                            startService(orange);
                        } else {
                            SpUtils.getInstance().resetPreferences(CoreService.this);
                        }
                        cancelGpsAlarm();

                    } else if ("com.telnero.ecard.action.ASSIGN_PUSH_MESSAGE".equals(action)) {
                        // A type of -1 means the extra was absent, and then nothing is dispatched.
                        int msgType = intent.getIntExtra("push_message_type", -1);
                        int returnType = intent.getIntExtra("push_message_id", -1);
                        if (msgType != -1) {
                            GeTuiPushManager pushManager = GeTuiPushManager.getInstance();
                            pushManager.onMessageReceive(CoreService.this, msgType, returnType, null);
                        }
                    } else if ("com.telnero.ecard.action.ACTION_INIT_XG_SUCCESS".equals(action)) {
                        GeTuiPushManager.getInstance().init(CoreService.this);
                    } else if ("com.telnero.ecard.action.GPS_LOCATION".equals(action)) {
                        LoginModel loginModel = new LoginModel();
                        loginModel.startLoginCheck(CoreService.this, null, 0);
                    } else if ("ora_compel_update".equals(action)) {
                        String apkURL = intent.getStringExtra("ora_compel_update_path");
                        String md5 = intent.getStringExtra("ora_apk_md5");
                        int updateType = intent.getIntExtra("ora_update_ype", 0);
                        if (Constants.COMPEL_UPDATE == updateType) {
                            Intent downloadIntent = new Intent(CoreService.this, DownloadDialogActivity.class);
                            downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            downloadIntent.putExtra("ora_compel_update", Constants.SHOW_PROGRESS);
                            CoreService.this.startActivity(downloadIntent);
                        }
                        Logger.error(logTag, "onStartCommand update");
                        ApkDownloader downloader = new ApkDownloader(CoreService.this);
                        downloader.startDownload(apkURL, md5, updateType);
                    } else if ("ora_new_version".equals(action)) {
                        Logger.error(logTag, "SettingsCheckNewVersion.checkNewVersion");
                        boolean union_pay = intent.getBooleanExtra("union_pay", false);
                        VersionCheckService.checkNewVersion(CoreService.this, union_pay);
                    } else if ("exit_chat_activity".equals(action)) {
                        scheduleOnlineQuit();
                    }
                } else {
                    // A null intent means a sticky restart: the session and binding sync run, but
                    // the login check and Bluetooth start do not.
                    Logger.info(logTag, "onStartCommand intent is null, so we think these action is auto start event.");
                    initSession();
                    MyselfModel myselfModel = new MyselfModel(getApplicationContext());
                    myselfModel.syncBinding();
                }
            }
        });
        return START_STICKY;
    }

    /**
     * 用户信息接口  获取相关信息：邀请码，过期时间，剩余天数
     */
    public void fetchAccountInfo() {
        RequestParams params = new RequestParams();
        ApiClient.getAccountInfo(this, TokenServiceManager.getAccessToken(), null, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(logTag, "getAccount()  responseString = " + responseString);
                needsAccountRefresh = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(logTag, "getAccount errorResponse = " + errorResponse);
                Logger.debug(logTag, "getAccount throwable = " + throwable);
                super.onFailure(statusCode, headers, throwable, errorResponse);
                needsAccountRefresh = false;
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // called when response HTTP status is "200 OK"
                if (response.has("head")) {
                    try {
                        JSONObject head = response.getJSONObject("head");
                        Logger.debug(logTag, "getInviteFriend()  head = " + head);
                        Logger.debug(logTag, "getInviteFriend()  == = \n");
                        int status = Integer.parseInt(head.getString("status"));

                        if (status == 0) {
                            if (response.has("body")) {

                                JSONObject body = response.getJSONObject("body");
                                Logger.debug(logTag, "getInviteFriend()  body = " + body);
                                // Only the first entry of the users array is read.
                                JSONObject users = body.getJSONArray("users").getJSONObject(0);
                                String invite_code = users.getString("invitecode");
                                String expirydate = users.getString("expirydate");
                                String overdays = users.getString("overdays");
                                String logintime = users.getString("lastlogintime");

                                String ifmissing = users.getString("ifmissing");
                                // The stored state is set only when the value parses to 1. Other
                                // values leave it as it was.
                                if (!TextUtils.isEmpty(ifmissing)) {
                                    if (Integer.parseInt(ifmissing) == 1) {
                                        SpUtils.setIfmissingState(getApplicationContext(), 1);
                                    }
                                }

                                //存储用户可保存的最大名片数
                                if (users.has("cardcapacity")) {
                                    String max = users.getString("cardcapacity");
                                    int maxCard = Integer.parseInt(max);
                                    PreferencesHelper helper = new PreferencesHelper(getApplicationContext(), "help_status");
                                    helper.putInt("max_card_capacity", maxCard);    //存储最大名片保存数
                                }

                                //刷新本地数据库，并保存
                                saveInviteInfo(invite_code, expirydate, overdays, logintime);
                            }
                        } else {
                            JSONObject errorObject = head.getJSONObject("error");
                            String errorcode = errorObject.getString("errorcode");
                            Logger.debug(logTag, "getAccount  errorcode = (" + errorcode + ")");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.debug(logTag, "getAccount JSONException" + e);
                    } finally {
                        needsAccountRefresh = false;
                    }
                }
                needsAccountRefresh = false;
            }
        });
    }

    /**
     * A repeating, device-waking alarm that first fires immediately on elapsed-realtime and then
     * every 2 hours (7,200,000 ms), broadcasting ORA_SETTING_GPS_LOCATION to AlarmReceiver.
     */
    public void scheduleGpsAlarm() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("ORA_SETTING_GPS_LOCATION");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        long firstime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, AlarmManager.INTERVAL_HOUR * 2, sender);
    }

    /**
     * Builds the same component, action and request code 0 as scheduleGpsAlarm, so the
     * PendingIntent matches and the scheduled alarm is cancelled.
     */
    public void cancelGpsAlarm() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("ORA_SETTING_GPS_LOCATION");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Used only for post and postDelayed on the background looper; handleMessage defines no
     * messages of its own.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * On connect, calls verify on this service's own binder, which starts and rebinds
     * RemoteService. On disconnect, starts and rebinds RemoteService directly.
     */
    private ServiceConnection remoteConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info("CoreService", "RemoteService链接成功!");
            try {
                if (null != serviceBinder)
                    serviceBinder.verify();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("CoreService", "RemoteService被杀死了");

            Intent intent = new Intent(CoreService.this, RemoteService.class);
            startService(intent);
            bindService(new Intent(CoreService.this, RemoteService.class), remoteConnection,
                    Context.BIND_ABOVE_CLIENT);
        }
    };

    /**
     * Returned from onBind. Any client calling verify makes this service start RemoteService and
     * bind it again with BIND_ABOVE_CLIENT.
     */
    private class RemoteServiceBinder extends IGuard.Stub {
        @Override
        public void verify() throws RemoteException {
            Logger.debug(logTag, "doSomething: ");
            Intent intent = new Intent(CoreService.this, RemoteService.class);
            startService(intent);
            bindService(new Intent(CoreService.this, RemoteService.class), remoteConnection, Context.BIND_ABOVE_CLIENT);
        }
    }

}
