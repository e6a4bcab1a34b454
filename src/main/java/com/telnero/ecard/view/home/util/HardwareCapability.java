/*
 * Decides whether the app runs on an emulator by comparing fields of android.os.Build against
 * fixed literal strings, ignoring case; both methods are stateless and can be called from
 * anywhere.
 */
package com.telnero.ecard.view.home.util;

import android.os.Build;

/**
 * 硬件能力相关判断工具类型
 */
public class HardwareCapability {

    /**
     * 判断是否是模拟器运行
     */
    public static boolean isEmulator() {
        // Returns true as soon as any literal matches Build.PRODUCT or, in the last three checks,
        // Build.MODEL; calling equalsIgnoreCase on the literal means a null Build field gives
        // false rather than an exception.
        return  "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.MODEL) ||
                "".equalsIgnoreCase(Build.MODEL) ||
                "".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isProductEmulator() {
        // Uses the same approach on Build.PRODUCT only, with ten checks instead of the fourteen in
        // isEmulator, and never reads Build.MODEL.
        return  "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT) ||
                "".equalsIgnoreCase(Build.PRODUCT);
    }
}
