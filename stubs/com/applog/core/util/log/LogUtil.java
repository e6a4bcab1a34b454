package com.applog.core.util.log;

import android.util.Log;

/*
 * Stand-in for the applog logging library's LogUtil: writes to the Android log.
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
