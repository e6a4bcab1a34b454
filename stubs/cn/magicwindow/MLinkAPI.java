/* Stand-in for MagicWindow's MLinkAPI (deep-link routing; no MagicWindow service here). There is never a MagicWindow
 * link: checkYYB answers onFailed (no deferred link), so the app routes by itself, and router hands any incoming URI
 * to the default callback, with the URI's query parameters, as the SDK does for a link that matches no key.
 * Answers are posted on the main Looper. */
package cn.magicwindow;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.magicwindow.mlink.MLinkCallback;
import cn.magicwindow.mlink.YYBCallback;

import java.util.HashMap;
import java.util.Map;

public class MLinkAPI {
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile MLinkCallback defaultCallback;

    MLinkAPI() {
    }

    public void registerDefault(MLinkCallback callback) {
        defaultCallback = callback;
    }

    /** Links by key come only from MagicWindow's service, which is not here, so a keyed callback is never called. */
    public void register(String key, MLinkCallback callback) {
    }

    public void router(final Context context, final Uri uri) {
        final MLinkCallback callback = defaultCallback;
        if (callback == null || uri == null) {
            return;
        }
        final Map<String, String> params = new HashMap<>();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        }
        main.post(() -> callback.execute(params, uri, context));
    }

    public void checkYYB(final Context context, final YYBCallback callback) {
        main.post(() -> callback.onFailed(context));
    }
}
