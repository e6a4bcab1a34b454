/*
 * Turns bytes into uppercase hex, two characters per byte, and turns null into an empty string;
 * for example, {0x0A, (byte)0xFF} gives "0AFF".
 */
package com.unionpay.tsmservice.union;

public class HexUtils {
    public static String bytesToHex( byte[] data) {
        String result = "";
        if (data == null)
            return result;

        int len = data.length;
        for (int i = 0; i < len; i++) {
            int b = data[i] & 0xFF;
            result += String.format("%02X", b);
        }
        return result;
    }
}
