/*
 * Writes log lines to Android logcat and forwards each one, with its LogLevel, to LogSink. Debug
 * and info reach logcat only while DebugFlags.debug is set; both error methods always do. error
 * adds the throwable's stack trace after a newline in the text sent to LogSink.
 */
package com.telnero.ecard.framework.log;

import android.util.Log;

import com.telnero.ecard.framework.log.config.DebugFlags;
import com.telnero.ecard.framework.log.config.LogLevel;

public class AppLogger {

    public static String stackTrace(Throwable ex) {
        return Log.getStackTraceString(ex);
    }

    public static void debug(String tag, String msg) {
        if(DebugFlags.debug) {
            Log.d(tag, msg);
        }
        LogSink.write(LogLevel.LEVEL_DEBUG, tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        LogSink.write(LogLevel.LEVEL_ERROR, tag, new StringBuilder().append(msg).append("\n")
            .append(stackTrace(tr)).toString());
    }

    public static void info(String tag, String msg) {
        if(DebugFlags.debug) {
            Log.i(tag, msg);
        }
        LogSink.write(LogLevel.LEVEL_INFO, tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
        LogSink.write(LogLevel.LEVEL_ERROR, tag, msg);
    }
}
