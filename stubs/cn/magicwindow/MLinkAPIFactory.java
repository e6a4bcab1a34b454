/* Stand-in for MagicWindow's MLinkAPIFactory: every call gives the one stand-in MLinkAPI, so callbacks registered through one are seen by all. */
package cn.magicwindow;

import android.content.Context;

public class MLinkAPIFactory {
    private static final MLinkAPI API = new MLinkAPI();

    public static MLinkAPI createAPI(Context context) {
        return API;
    }
}
