/*
 * Sets up process-wide state when the app starts and keeps it in static fields for the rest of the
 * code: the application context, a lazily started background looper and thread pool, a screen-lock
 * monitor, and a foreground flag. onCreate first runs steps for every process (map SDK, context,
 * lifecycle tracking, the monitor, CoreService), then returns early in any process not named
 * com.telnero.ecard; only the main process goes on to configure image loading, refresh the login
 * token, and start analytics and downloads. release tears down the looper, pool and monitor, and
 * the getters rebuild the first two on next use.
 */
package com.telnero.ecard.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import cn.magicwindow.Session;

import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.Glide;
import com.danikula.videocache.HttpProxyCacheServer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.liulishuo.filedownloader.FileDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.view.editor.render.CardFileUtil;
import com.telnero.ecard.view.myself.screenlock.ScreenLockMonitor;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BaseApplication extends MultiDexApplication {

    public static String currentPageName;
    private static Context appContext;

    /**
     * Created on the first call to getBackgroundLooper and cleared by release; both methods hold
     * the class lock, so only one looper exists at a time.
     */
    private static Looper backgroundLooper;
    private static boolean appInForeground;
    private static final int maxPoolSize = Runtime.getRuntime().availableProcessors() + 1;

    public static boolean debugEnabled;
    public static boolean loggingEnabled = true;

    /**
     * Unbounded, so tasks handed to the pool wait in this queue rather than being rejected while
     * the pool is running.
     */
    private static BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    private static ThreadPoolExecutor threadPool = null;

    public static boolean offlineMode;

    public static double latitude = 0;
    public static double longitude = 0;
    public static boolean locationUpdated = false;

    private static ScreenLockMonitor myselfController;

    ForegroundTracker activityCallbacks;

    /**
     * The cache server lives on the application instance and is built on the first call; the cast
     * requires the application context to be a BaseApplication.
     */
    public static HttpProxyCacheServer getImageCache(Context context) {
        BaseApplication app = (BaseApplication) context.getApplicationContext();
        if (app.imageCache == null) {
            app.imageCache = app.createImageCacheConfig();
        }
        return app.imageCache;
    }

    public static String getCurrentPageName() {
        return currentPageName;
    }

    public static void setCurrentPageName(String pageName) {
        currentPageName = pageName;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setOfflineMode(boolean offline_mode) {
        offlineMode = offline_mode;
    }

    /**
     * Starts a dedicated HandlerThread only on first use; getLooper waits until the just-started
     * thread has prepared its looper, so the stored value is set once the call returns.
     */
    public static synchronized Looper getBackgroundLooper() {
        if (backgroundLooper == null) {
            HandlerThread backgroundThread = new HandlerThread("BaseApplication");
            backgroundThread.start();
            backgroundLooper = backgroundThread.getLooper();
        }
        return backgroundLooper;
    }

    public static synchronized ThreadPoolExecutor getThreadPool() {
        if (threadPool == null) {
            // A core size of 0 with a 1 second keep-alive lets idle worker threads exit, so the
            // pool holds no threads while nothing is queued.
            threadPool = new ThreadPoolExecutor(0, maxPoolSize,
                    1L, TimeUnit.SECONDS, taskQueue);
        }
        return threadPool;
    }

    /**
     * Each field is nulled after quit or shutdown so the lazy getters build fresh instances if
     * used after release; the monitor is not rebuilt, since only onCreate starts it.
     */
    public static synchronized void release() {
        if (backgroundLooper != null) {
            backgroundLooper.quit();
            backgroundLooper = null;
        }
        if(threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }

        if (myselfController != null){
            myselfController.stop();
            myselfController = null;
        }

    }

    public static Context getGlobalContext() {
        return appContext;
    }

    public static boolean getAppInForeground() {
        return appInForeground;
    }

    private void initUserCenter(){
        // Reads the static context, so it must run after onCreate has assigned appContext.
        myselfController = new ScreenLockMonitor(appContext);
        myselfController.start();
    }

    /**
     * Counts started minus stopped activities to tell when the app as a whole enters or leaves the
     * foreground; the flag it sets is static, so any code can read it through getAppInForeground.
     */
    private static class ForegroundTracker implements Application.ActivityLifecycleCallbacks  {

        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Logger.verbose("BaseApplication", "onActivityCreated: " + activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.verbose("BaseApplication", "onActivityDestroyed: " + activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.verbose("BaseApplication", "onActivityPaused: " + activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.verbose("BaseApplication", "onActivityResumed: " + activity.getComponentName().getClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Logger.verbose("BaseApplication", "onActivitySaveInstanceState: " + activity.getComponentName().getClassName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.verbose("BaseApplication", "onActivityStarted: " + activity.getComponentName().getClassName());

            startedCount += 1;
            Logger.verbose("BaseApplication", "onActivity : " + startedCount);
            // Only the 0 to 1 step marks the app as foreground, so moving between activities,
            // where the next starts before the previous stops, reports nothing. Example: A starts
            // (1, reports "1"), B starts (2), A stops (1), B stops (0, reports "0").
            if (startedCount == 1) {
                appInForeground = true;
                Logger.verbose("BaseApplication", "onActivity start: " + activity.getComponentName().getClassName());
                DeviceInfo.reportOrangeBound("1");
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.verbose("BaseApplication", "onActivityStopped: " + activity.getComponentName().getClassName());
            startedCount -= 1;
            Logger.verbose("BaseApplication", "onActivity : " + startedCount);
            if (startedCount == 0) {
                appInForeground = false;
                Logger.verbose("BaseApplication", "onActivity stop: " + activity.getComponentName().getClassName());
                DeviceInfo.reportOrangeBound("0");
            }
        }
    }

    /**
     * Adds the current access token as an "accesstoken" header to every connection the image
     * loader opens; the token is read per connection, so a refreshed token applies to the next
     * download.
     */
    private static class AuthenticatedDownloader extends BaseImageDownloader {

        public AuthenticatedDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection conn = super.createConnection(url, extra);
            conn.setRequestProperty("accesstoken", TokenServiceManager.getAccessToken());
            return conn;
        }

    }

    private HttpProxyCacheServer imageCache;

    private HttpProxyCacheServer createImageCacheConfig() {
        // Caps the proxy cache at 20 files and 256 MiB, that is 268,435,456 bytes.
        return new HttpProxyCacheServer.Builder(this)
                .maxCacheFilesCount(20)
                .maxCacheSize(256L * 1024 * 1024)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SDKInitializer.initialize(this);
        Logger.debug("BaseApplication", "onCreate");
        // Assigned before initUserCenter runs, because that method reads this static context.
        appContext = getApplicationContext();
        // register activity lifecycle callbacks
        activityCallbacks = new ForegroundTracker();
        registerActivityLifecycleCallbacks(activityCallbacks);


        initUserCenter();

        // A SecurityException from starting the service is printed and startup carries on without
        // the service.
        try {
            Intent i = new Intent(this, CoreService.class);
            startService(i);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        //判断当前进程，只有进程为“com.telnero.ecard”时才继续初始化
        int pid = android.os.Process.myPid();
        // Everything above runs in every process of the app. From here on, only the process named
        // "com.telnero.ecard" continues. If the list is null or has no entry for this pid, setup
        // continues in full.
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appactivityManager =mActivityManager.getRunningAppProcesses();
        if (appactivityManager !=null ) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appactivityManager) {
                if (appProcess.pid == pid) {
                    String processName = appProcess.processName;
                    if (processName.equals("com.telnero.ecard")){
                        Logger.error("BaseApplication","processName = " + processName);
                    } else {
                        Logger.error("BaseApplication","processName = " + processName);
                        return;
                    }
                    break;
                }
            }
        }

        FileUtils2.createTemplateDirs();



        // Each image is decoded at most 768x1280 for memory and kept in only one size, with a 5
        // MiB LRU memory cache and a 50 MiB disk cache whose file names are MD5 hashes; five
        // loader threads take tasks LIFO, so the most recently requested image is loaded first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(768, 1280)
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(5 * 1024 * 1024))
                .memoryCacheSize(5 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .threadPoolSize(5)
                .threadPriority(4)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .imageDownloader(new AuthenticatedDownloader(this))
                .build();

        // The loader is a single shared instance, so this one configuration applies to every image
        // load in the process.
        ImageLoader.getInstance().init(config);



        Logger.debug("BaseApplication", "SQLiteDatabase loadLibs");

        ItemEntity accountInfo = null;
        // Any failure reading the stored account is printed and treated as having no account, so
        // the token refresh and service start below are skipped.
        try {
            accountInfo = LoginModel.getAccountInfo(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(accountInfo != null) {
                String clientId = accountInfo.getMUserName();
                Logger.info("BaseApplication", "clientId = " + clientId);

                // Only a non-empty stored user name counts as logged in; then the token is
                // force-refreshed and CoreService gets the START_APP event.
                if (!TextUtils.isEmpty(clientId)) {
                    TokenServiceManager.forceRefreshToken();

                    Intent intent = new Intent("com.telnero.ecard.framework.services.CoreService");
                    // Naming the package keeps delivery inside this app and lets startService
                    // accept an action-only intent, since Android rejects implicit service
                    // intents.
                    intent.setPackage(getPackageName());
                    intent.putExtra("key_event", "com.telnero.ecard.action.START_APP");
                    startService(intent);
                }
        }

        DeviceInfo.init(appContext);

        MobclickAgent.setScenarioType(appContext, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.openActivityDurationTrack(false);

        CardFileUtil.init(this);

        FileDownloader.setup(this);

        new MyselfModel(this).syncBinding();

        //init magic window session
        Session.setAutoSession(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.error("BaseApplication","onTrimMemory level = " + level);
        // The two "running" levels, moderate and low, drop Glide's whole memory cache; the four
        // more severe levels pass the level on for Glide to trim by; any other level is only
        // logged.
        switch (level) {

            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
                Logger.error("BaseApplication","onTrimMemory Glide clean memory");
                Glide.get(this).clearMemory();
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                Logger.error("BaseApplication","onTrimMemory Glide trimMemory");
                Glide.get(this).trimMemory(level);
                break;
        }
    }

}
