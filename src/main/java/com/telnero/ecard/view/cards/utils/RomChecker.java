package com.telnero.ecard.view.cards.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells whether the phone runs a vendor ROM (MIUI, EMUI, ColorOS, Funtouch, Flyme) whose
 * overlay permission lives in the vendor's own settings page.
 */
public class RomChecker {

    public static boolean isCustomRom() {
        if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))
                || !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))) {
            return true;
        }
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return manufacturer.contains("xiaomi") || manufacturer.contains("huawei") || manufacturer.contains("honor")
                || manufacturer.contains("oppo") || manufacturer.contains("vivo") || manufacturer.contains("meizu");
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
