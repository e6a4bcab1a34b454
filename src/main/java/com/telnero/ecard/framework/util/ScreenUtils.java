/*
 * Reads screen size from the default display's metrics, and finds system-bar details through
 * Android's internal resources and properties. Failures are swallowed: the status-bar height falls
 * back to -1, and the navigation-bar check falls back to whatever it had found so far.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ScreenUtils {
    /**
     * 获取当前屏幕的宽度
     */
    public static int getScreenWidth(Context activity) {
        // Uses the application context's window manager, so any Context works as the argument.
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获取当前屏幕的高度
     */
    public static int getScreenHeight(Context activity) {
        WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Returns -1 when the hidden dimension cannot be reached by reflection, so callers must check
     * for a negative value.
     */
    public static int getStatusBarHeight(Context context){
        int result = -1;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object object = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The field holds a resource id, which is turned into a pixel size for the current
            // density.
            int id = Integer.parseInt(field.get(object).toString());
            result = context.getResources().getDimensionPixelSize(id);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    public static boolean hasNavigationBar(Context ctx) {
        boolean hasNavigationBar = false;

        try {
            Resources rs = ctx.getResources();
            // The framework's bool resource is the default answer, and it is used only if the id
            // resolves.
            int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
            if (id > 0) {
                hasNavigationBar = rs.getBoolean(id);
            }
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                // The property overrides the resource: "1" means hardware keys and so no
                // navigation bar, while "0" forces one. Any other value, or a reflection failure,
                // keeps the resource result.
                String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("1".equals(navBarOverride)) {
                    hasNavigationBar = false;
                } else if ("0".equals(navBarOverride)) {
                    hasNavigationBar = true;
                }
            } catch (Exception e) {

            }

        } catch (Exception e) {
        }
        return hasNavigationBar;
    }
}
