/*
 * Every AppLogger call ends in write, so output added there would receive every level.
 */
package com.telnero.ecard.framework.log;

import com.telnero.ecard.framework.log.config.LogLevel;

/**
 *	日志接收点,目前并无实现
 */

public class LogSink {
    private static LogSink instance = null;

    public static void write(LogLevel level, String tag, String msg) {
    }
}
