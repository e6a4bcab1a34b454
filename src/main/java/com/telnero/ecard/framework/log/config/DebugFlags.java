package com.telnero.ecard.framework.log.config;

/**
 * Whether AppLogger also writes to Android's log.
 */
public class DebugFlags {
    public static boolean debug = false;
}
