// Stand-in for the 7moor customer-service SDK's LogUtil (com.moor.imkf, not served): the
// SDK's log switch.
package com.moor.imkf.utils;

public class LogUtil {
    public static boolean isDebug = false;
}
