/*
 * Only isLoggable and getStackTraceString reach android.util.Log. Because the message methods have
 * empty bodies, callers still build their strings but nothing is written, and isLoggable can
 * return true even though nothing prints.
 */
package com.telnero.ecard.framework.util;

import android.util.Log;

/**
 * <p/>
 * 日志管理类；当前日志输出已关闭，各输出方法不做任何处理。
 *
 */
public class Logger {

    public static void verbose(String tag, String msg) {
    }

    public static void verbose(String tag, String msg, Throwable tr) {
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    public static void debug(String tag, String msg) {
    }

    public static void debug(String tag, String msg, Throwable tr) {
    }

    public static void info(String tag, String msg) {
    }

    public static void info(String tag, String msg, Throwable tr) {
    }

    public static void warning(String tag, String msg) {
    }

    public static void error(String tag, String msg) {
    }

}
