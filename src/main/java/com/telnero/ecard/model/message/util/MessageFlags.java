/*
 * Tests message type integers by their top four bits; TypeCheck.matches accepts 0x10000005 but
 * rejects 0x20000000.
 */
package com.telnero.ecard.model.message.util;

public class MessageFlags {
    public static final int TYPE_MASK =                0xF0000000;
    public static final int TYPE_NORMAL =              0x10000000;

    public static class TypeCheck {
        public static boolean matches(int type) {
            return (type & MessageFlags.TYPE_MASK) == MessageFlags.TYPE_NORMAL;
        }
    }



}
