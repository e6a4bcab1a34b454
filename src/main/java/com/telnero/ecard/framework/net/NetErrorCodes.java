/*
 * Holds numeric codes for server, client and network failures as static fields.
 */
package com.telnero.ecard.framework.net;

public class NetErrorCodes {
    public static class ErrorCodes {
        public static int serverErrorCode = 999004;
        public static int clientErrorCode = 999005;
        public static int networkErrorCode = 999001;
    }
}
