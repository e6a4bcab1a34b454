/*
 * Keeps the scanner's state as a bit field inside one shared instance. transition maps numbered
 * events to bits that it sets or clears, and the is* methods each test one bit. getInstance
 * creates the instance on first use. reset only drops the static reference, so a caller still
 * holding the old object keeps its bits, while the next getInstance call starts again from zero.
 */
package com.telnero.ecard.view.scan.utils;

import com.telnero.ecard.framework.util.Logger;

public class ScanStateMachine {

    private static ScanStateMachine instance = null;
    /**
     * Bit flags: 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 and 0x100 are set by events; 0x80 and
     * 0x100 are read by isFocusing and isLocked.
     */
    private int state = 0;

    public static ScanStateMachine getInstance() {
        if (instance == null) {
            instance = new ScanStateMachine();
        }
        return instance;
    }

    // Each event sets or clears flag bits of the state.
    public void transition(int action) {
        // Saved only so the log line can show the state before and after.
        int pre_state = state;

        switch (action) {
            case 0x0001:
                state |= 0x01;
                break;
            case 0x0002:
                state &= (~0x01);
                break;
            case 0x0003:
                state |= 0x02;
                break;
            case 0x0004:
                state &= (~0x02);
                break;
            case 0x1001:
                state |= 0x04;
                break;
            case 0x1002:
                state |= 0x10;
                break;
            case 0x1003:
                state &= (~0x04);
                state &= (~0x10);
                break;
            case 0x1004:
                state |= 0x08;
                break;
            case 0x1005:
                state &= (~0x08);
                break;
            case 0x1006:
                state |= 0x20;
                break;
            case 0x1007:
                // Capture starts and the 0x20 bit is cleared in the same step, so isCapturing and
                // isIdle both become true.
                state |= 0x40;
                state &= (~0x20);
                break;
            case 0x1008:
                // Clears every bit, including the 0x100 lock bit, which no other event clears.
                state &= 0x0;
                break;
            case 0x2001:
                state &= (~0x20);
                break;
            case 0x2002:
                state &= (~0x20);
                break;
            // The preview's done: the camera screens read decoding (0x10) on return and finish with the cards.
            case 0x2003:
                state |= 0x10;
                break;
            case 0x2004:
                state |= 0x100;
                break;
            default:
                break;
        }

        Logger.debug("CS-StateMachine", "stateTransition, pre state: " + Integer.toHexString(pre_state) + ", event: " + Integer.toHexString(action) + ", curr state: " + Integer.toHexString(state));
    }

    public void reset() {
        // Replaces nothing in place; the current object's state is left as it is.
        instance = null;
    }

    public boolean isFocusing() {
        return ((state & 0x80) == 128);
    }

    public boolean isCapturing() {
        return ((state & 0x40) == 64);
    }

    public boolean isDecoding() {
        return ((state & 0x10) == 16);
    }

    public boolean isIdle() {
        // Inverted test: idle means the 0x20 bit is clear. For example, event 0x1006 makes this
        // false until event 0x1007, 0x1008, 0x2001 or 0x2002 clears the bit again.
        return ((state & 0x20) != 32);
    }

    public boolean isLocked() {
        return ((state & 0x100) == 256);
    }

    @Override
    public String toString() {
        return "";
    }
}
