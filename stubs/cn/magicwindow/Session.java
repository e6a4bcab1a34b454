/* Stand-in for MagicWindow's Session (its session statistics): plain no-ops. */
package cn.magicwindow;

import android.content.Context;

public class Session {
    public static void setAutoSession(Context context) {
    }

    public static void onKillProcess() {
    }
}
