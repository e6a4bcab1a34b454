/* Stand-in for the Baidu navigation SDK's BaiduNaviManager (no navigation engine or key server here). init posts
 * initStart, then onAuthResult refusing the key (this stand-in verifies no key), then initSuccess, since the app's
 * flow goes on by itself either way. A route is "planned" (onJumpToNavigator) when at least two nodes all carry a
 * position, else onRoutePlanFailed. Callbacks are posted on the main Looper. */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BaiduNaviManager {
    public interface NaviInitListener {
        void onAuthResult(int status, String msg);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }

    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean inited;

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    public void init(Activity activity, String sdcardRootPath, String appFolderName, final NaviInitListener listener, BNOuterTTSPlayerCallback ttsCallback) {
        main.post(() -> {
            listener.initStart();
            listener.onAuthResult(1, "no key server: key not verified");
            inited = true;
            listener.initSuccess();
        });
    }

    public boolean isNaviInited() {
        return inited;
    }

    public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean isGPSNav, final RoutePlanListener listener) {
        boolean routable = inited && nodes != null && nodes.size() >= 2;
        for (int i = 0; routable && i < nodes.size(); i++) {
            routable = nodes.get(i) != null && !(nodes.get(i).latitude == 0 && nodes.get(i).longitude == 0);
        }
        final boolean planned = routable;
        main.post(() -> {
            if (planned) {
                listener.onJumpToNavigator();
            } else {
                listener.onRoutePlanFailed();
            }
        });
        return true;
    }

    public void uninit() {
        inited = false;
    }
}
