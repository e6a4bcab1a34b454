/* Stand-in for MagicWindow's YYBCallback: the answer to checkYYB (was the app opened by a deferred link?). */
package cn.magicwindow.mlink;

import android.content.Context;

public interface YYBCallback {
    void onFailed(Context context);

    void onSuccess();
}
