/*
 * Holds fixed byte sequences as static array constants, some public and some private to the class.
 * The class has no methods, so building or sending any of these sequences is left to its callers.
 */
package com.unionpay.tsmservice.union;

public class  ApduCommands {
    /**
     * Final fixes only the reference. An element written by any caller changes this shared array
     * for every reader.
     */
    public static final byte[] aidCrs = new byte[] {
            (byte)0xA0, 0x00, 0x00, 0x01, 0x51, 0x43, 0x52,0x53, 0x00       // CRS AID
    };

    private static final byte[] aidShort =   new byte[]  {
            (byte)0xA0, 0x00, 0x00, 0x01,0x51, 0x00, 0x00, 0x00
    };

    public static final byte[] cmdSelectBank = new byte[] {
            (byte)0x80, (byte)0xF2, 0x40, 0x00, 0x02, 0x4F, 0x00
    };

    private static final byte[] cmdQueryStatus = new byte[] {
        (byte)0x80, (byte)0xCA, (byte)0x9F, 0x7F, 0x00
    };

    private static final byte[] cmdShortSelect = new byte[] {
        (byte)0x9F, (byte)0x7F
    };

    public static final byte[] cmdGetData = new byte[] {
        (byte)0x00, (byte)0x90, (byte)0x00
    };

    public static final byte[] cmdPutData = new byte[] {
        (byte)0x84, (byte)0xE8, (byte)0x00
    };

    public static final byte[] cmdExtAuth = new byte[] {
        (byte)0x84, (byte)0xE6, (byte)0x02
    };
}
