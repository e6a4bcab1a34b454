/*
 * Drives Baidu turn-by-turn navigation from a process-wide singleton. startNavi stores the route
 * and cancels the previous request's state. It then either launches at once or initialises the SDK
 * on a background HandlerThread, and on init success the stored route is launched. launchNavigator
 * plans a two-node route on the UI thread and, unless a newer request has superseded it, opens the
 * navigation activity. EngineHandler's message codes tie together init, keep-alive and a delayed
 * uninit; the handler, looper and initialized flag are shared under LOCK.
 */
package com.telnero.ecard.framework.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback;
import com.baidu.navisdk.adapter.BNRoutePlanNode;
import com.baidu.navisdk.adapter.BaiduNaviManager;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.oramapservice.location.LocationInfo;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NaviEngine {
    /**
     * Created lazily by getInstance and never cleared.
     */
    private static NaviEngine instance = null;
    /**
     * Guards handler, looper and initialized, which both the handler thread and callers touch.
     */
    private static final Object LOCK = new Object();
    /**
     * Null until initHandler runs, and null again after message 2 tears the thread down.
     */
    private EngineHandler handler = null;
    private Looper looper = null;
    /**
     * Set false by initHandler and true by message 1. Message 2 quits the looper only while this
     * is true, so a fresh initHandler call keeps a teardown from dropping the handler.
     */
    private boolean initialized = false;
    /**
     * Last route given to startNavi. It is read again when init succeeds, so a later startNavi
     * before init finishes changes what gets launched.
     */
    private LocationInfo routeEntity;
    /**
     * The current request's state. startNavi marks the old one CANCEL and replaces it, so
     * callbacks still holding the old state stop early.
     */
    private NaviState state = new NaviState();
    private String sdkPath = null;
    /**
     * Released at most once per value, because each route-plan callback takes it and sets the
     * field to null before calling release.
     */
    private Releasable pendingListener;
    /**
     * TTS callback passed to SDK init; every method does nothing, and the two int methods return
     * 0.
     */
    private BNOuterTTSPlayerCallback ttsCallback = new BNOuterTTSPlayerCallback() {
        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public void releaseTTSPlayer() {
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public void resumeTTS() {
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public void pauseTTS() {
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public void phoneHangUp() {
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public void initTTSPlayer() {
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public void stopTTS() {
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public void phoneCalling() {
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public int getTTSState() {
            return 0;
        }

        @Override // com.baidu.navisdk.adapter.BNOuterTTSPlayerCallback
        public int playTTSText(String str, int i) {
            return 0;
        }
    };

    /**
     * Per-request token; it starts as WAITING and is only ever moved to CANCEL, never back.
     */
    private static class NaviState {
        private NaviStatus status;

        private enum NaviStatus {
            WAITING,
            CANCEL
        }

        private NaviState() {
            this.status = NaviStatus.WAITING;
        }
    }

    private NaviEngine() {
    }

    /**
     * Lazy singleton; the method lock and the inner block both use the class monitor, so two
     * threads cannot create two instances.
     */
    public static synchronized NaviEngine getInstance() {
        NaviEngine naviEngine;
        synchronized (NaviEngine.class) {
            if (instance == null) {
                instance = new NaviEngine();
            }
            naviEngine = instance;
        }
        return naviEngine;
    }

    private class EngineHandler extends Handler {
        public EngineHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Message 0 carries the Activity and initialises the SDK if the storage folder is
            // ready. Message 1 marks keep-alive and schedules message 2. Message 2 uninitialises
            // the SDK and, if initialized is still true, stops the thread.
            switch (message.what) {
                case 0:
                    Logger.debug("BDNaviManager", "BDEngineHandler - MSG_INIT_BDENGINE");
                    Activity activity = (Activity) message.obj;
                    // A message without an Activity is logged and ignored, leaving the SDK
                    // uninitialised.
                    if (activity == null) {
                        Logger.warning("BDNaviManager", "initNaviEngine - activity is null");
                        return;
                    }
                    // When the folder cannot be prepared, init is skipped, so initSuccess never
                    // fires and nothing is launched.
                    if (NaviEngine.this.ensureSdkDir()) {
                        NaviEngine.this.initSdk(activity);
                    }
                    return;
                case 1:
                    // uninit the engine after ten minutes unless it is initialized again
                    sendMessageDelayed(obtainMessage(2, message.obj), 600000L);
                    synchronized (NaviEngine.LOCK) {
                        NaviEngine.this.initialized = true;
                    }
                    return;
                case 2:
                    // The SDK is uninitialised every time this message runs, even when the thread
                    // is kept.
                    BaiduNaviManager.getInstance().uninit();
                    synchronized (NaviEngine.LOCK) {
                        if (NaviEngine.this.initialized) {
                            Logger.debug("BDNaviManager", "initHandler - old looper");
                            // Quitting ends the thread, and setting the handler to null makes the
                            // next initHandler build a new thread.
                            NaviEngine.this.looper.quit();
                            NaviEngine.this.handler.removeCallbacksAndMessages(null);
                            NaviEngine.this.handler = null;
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }

    private void launchNavigator(final Activity activity, final NaviState naviState) {
        Logger.debug("BDNaviManager", "launchNavigator2 - entity.getMyLong() : " + this.routeEntity.getLongitude() + ", entity.getMyLat() : " + this.routeEntity.getLatitude() + ", entity.getMyAdrress() : " + this.routeEntity.getAddress());
        Logger.debug("BDNaviManager", "launchNavigator2 - entity.getMyLong1() : " + this.routeEntity.getAccuracy() + ", entity.getMyLat1() : " + this.routeEntity.getAltitude() + ", contactsAddress : " + this.routeEntity.getDistrict());
        // Both the start address and the district must be present; otherwise nothing launches, and
        // no callback or toast follows.
        if (TextUtils.isEmpty(this.routeEntity.getDistrict()) || TextUtils.isEmpty(this.routeEntity.getAddress())) {
            Logger.warning("BDNaviManager", "launchNavigator2 - error, getmTargetAddress is empty or getMyAdrress is empty");
        } else if (NaviState.NaviStatus.CANCEL.equals(naviState.status)) {
            Logger.debug("BDNaviManager", "OnStartNavigationListener - cancel last navi");
        } else {
            // Route planning is posted to the activity's UI thread, whichever thread calls this
            // method.
            activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    final BNRoutePlanNode startNode = new BNRoutePlanNode(NaviEngine.this.routeEntity.getLongitude(), NaviEngine.this.routeEntity.getLatitude(), NaviEngine.this.routeEntity.getAddress(), null);
                    // The target node takes its coordinates from the entity's accuracy and
                    // altitude values and its label from the district. The start node uses
                    // longitude, latitude and address.
                    final BNRoutePlanNode targetNode = new BNRoutePlanNode(NaviEngine.this.routeEntity.getAccuracy(), NaviEngine.this.routeEntity.getAltitude(), NaviEngine.this.routeEntity.getDistrict(), null);
                    if (startNode != null && targetNode != null) {
                        List<BNRoutePlanNode> nodes = new ArrayList<>();
                        nodes.add(startNode);
                        nodes.add(targetNode);
                        BaiduNaviManager.getInstance().launchNavigator(activity, nodes, 1, true, new BaiduNaviManager.RoutePlanListener() {
                            @Override // com.baidu.navisdk.adapter.BaiduNaviManager.RoutePlanListener
                            public void onJumpToNavigator() {
                                // Planning is asynchronous, so a newer startNavi may have
                                // cancelled this state since launch; a cancelled plan opens
                                // nothing and leaves pendingListener as it is.
                                if (NaviState.NaviStatus.CANCEL.equals(naviState.status)) {
                                    Logger.debug("BDNaviManager", "OnStartNavigationListener - cancel last navi");
                                    return;
                                }
                                Releasable releasable = NaviEngine.this.pendingListener;
                                NaviEngine.this.pendingListener = null;
                                if (releasable != null) {
                                    releasable.release();
                                }
                                Intent intent = new Intent("com.telnero.ecard.action.BAIDUNAVISDK");
                                Bundle bundle = new Bundle();
                                // Only the start node is passed to the navigation activity, under
                                // the key routePlanNode.
                                bundle.putSerializable("routePlanNode", startNode);
                                intent.putExtras(bundle);
                                activity.startActivity(intent);
                            }

                            @Override // com.baidu.navisdk.adapter.BaiduNaviManager.RoutePlanListener
                            public void onRoutePlanFailed() {
                                Releasable releasable = NaviEngine.this.pendingListener;
                                NaviEngine.this.pendingListener = null;
                                if (releasable != null) {
                                    releasable.release();
                                }
                                // Failure releases the pending listener just as success does, then
                                // shows a toast.
                                ToastUtils.showToast(activity, R.string.toast_router_plan_failed);
                            }
                        });
                    }
                }
            });
        }
    }

    private void initSdk(final Activity activity) {
        // TelneroAPP matches the folder that ensureSdkDir creates under sdkPath.
        BaiduNaviManager.getInstance().init(activity, this.sdkPath, "TelneroAPP", new BaiduNaviManager.NaviInitListener() {
            @Override // com.baidu.navisdk.adapter.BaiduNaviManager.NaviInitListener
            public void onAuthResult(int i, String str) {
                Logger.debug("BDNaviManager", "onAuthResult - " + (i == 0 ? "key校验成功!" : "key校验失败, " + str));
            }

            @Override // com.baidu.navisdk.adapter.BaiduNaviManager.NaviInitListener
            public void initSuccess() {
                Logger.debug("BDNaviManager", "engineInitSuccess");
                // This runs only after init started by message 0; a stored route is launched with
                // whatever state is current at that moment, and with no route nothing happens.
                if (NaviEngine.this.routeEntity != null) {
                    NaviEngine.this.launchNavigator(activity, NaviEngine.this.state);
                }
            }

            @Override // com.baidu.navisdk.adapter.BaiduNaviManager.NaviInitListener
            public void initStart() {
                Logger.debug("BDNaviManager", "engineInitStart");
            }

            @Override // com.baidu.navisdk.adapter.BaiduNaviManager.NaviInitListener
            public void initFailed() {
                // Init failure is only logged; the stored route stays set and is not launched.
                Logger.debug("BDNaviManager", "engineInitFail");
            }
        }, this.ttsCallback);
    }

    /**
     * Sets sdkPath to the external storage root and makes sure the TelneroAPP folder exists. It
     * returns false only when storage is not mounted or mkdir throws.
     */
    private boolean ensureSdkDir() {
        this.sdkPath = getSdkRootPath();
        if (this.sdkPath != null) {
            File file = new File(this.sdkPath, "TelneroAPP");
            if (!file.exists()) {
                try {
                    file.mkdir();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private String getSdkRootPath() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as removed or
        // read-only, gives null.
        if (Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return null;
    }

    private void initHandler() {
        synchronized (LOCK) {
            // Clearing the flag first keeps a teardown already in progress from removing the
            // handler that is about to be used.
            this.initialized = false;
            if (this.handler == null) {
                HandlerThread handlerThread = new HandlerThread("BDEngineHandlerThread");
                handlerThread.start();
                this.looper = handlerThread.getLooper();
                this.handler = new EngineHandler(this.looper);
                Logger.debug("BDNaviManager", "initHandler - new looper");
            } else {
                Logger.debug("BDNaviManager", "initHandler - old looper");
                // The live thread is reused, and dropping a queued message 2 cancels the delayed
                // uninit that a keep-alive scheduled.
                this.handler.removeMessages(2);
            }
        }
    }

    public void initEngine(Activity activity) {
        Logger.debug("BDNaviManager", "initBDNaviEngine - activity : " + activity);
        initHandler();
        synchronized (LOCK) {
            // The handler is read under LOCK, the same lock message 2 holds while it sets the
            // handler to null.
            this.handler.sendMessage(this.handler.obtainMessage(0, activity));
        }
    }

    public void startNavi(Activity activity, LocationInfo locationInfo) {
        Logger.debug("BDNaviManager", "startNavi - routePlanEntity : " + locationInfo);
        if (locationInfo == null) {
            Logger.warning("BDNaviManager", "startNavi - routePlanEntity is null");
        } else if (activity == null) {
            Logger.warning("BDNaviManager", "startNavi - activity is null");
        } else {
            this.routeEntity = locationInfo;
            // Pending route-plan callbacks from the earlier request now see CANCEL and open
            // nothing.
            if (this.state != null) {
                this.state.status = NaviState.NaviStatus.CANCEL;
            }
            this.state = new NaviState();
            // If the SDK is ready, the route launches now; otherwise initEngine starts init and
            // initSuccess launches the stored route.
            if (BaiduNaviManager.getInstance().isNaviInited()) {
                launchNavigator(activity, this.state);
            } else {
                initEngine(activity);
            }
        }
    }

    public void keepAlive(Context context) {
        synchronized (LOCK) {
            // Before initHandler has run there is no handler, so nothing is sent and no teardown
            // is scheduled.
            if (this.handler != null) {
                this.handler.sendMessage(this.handler.obtainMessage(1, context));
            }
        }
    }
}
