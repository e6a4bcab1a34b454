/*
 * Converts dimension values to pixels from display metrics, and throttles repeated clicks on each
 * view. The click checks keep the last accepted click time in the view's tag under
 * R.id.view_last_click_time. Because of that, isFastClick and isFastClickWithin share one
 * timestamp per view.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.telnero.ecard.R;

public class DimenUtil {

    /**
     * For example, 10dp at density 2.0 is 20px, and 72pt at xdpi 320 is 320px; an unknown unit
     * gives 0.
     */
    public static float applyDimension(int unit, float value, DisplayMetrics metrics)
    {
        switch (unit) {
            case TypedValue.COMPLEX_UNIT_PX:
                return value;
            case TypedValue.COMPLEX_UNIT_DIP:
                return value * metrics.density;
            case TypedValue.COMPLEX_UNIT_SP:
                return value * metrics.scaledDensity;
            case TypedValue.COMPLEX_UNIT_PT:
                return value * metrics.xdpi * (1.0f/72);
            case TypedValue.COMPLEX_UNIT_IN:
                return value * metrics.xdpi;
            case TypedValue.COMPLEX_UNIT_MM:
                return value * metrics.xdpi * (1.0f/25.4f);
        }
        return 0;
    }

    public static float dpToPx(Context context, float dp) {
        // A null context uses the system display metrics through getDisplayMetrics2.
        DisplayMetrics metrics = AppUtil.getDisplayMetrics2(context);
        float px = applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

    public static boolean isFastClick(View v) {
        boolean isFast = false;
        long currentTime = System.currentTimeMillis();
        // A first click, or a tag that is not a Long, only records the time and never counts as
        // fast.
        if(v==null || v.getTag(R.id.view_last_click_time) == null){
            v.setTag(R.id.view_last_click_time, System.currentTimeMillis());
            return isFast;
        }

        Object tag = v.getTag(R.id.view_last_click_time);
        if(!(tag instanceof Long)){
            v.setTag(R.id.view_last_click_time, System.currentTimeMillis());
            return isFast;
        }

        long lastClickTime = (Long)tag;
        // A fast click does not refresh the stored time, so the window is measured from the last
        // accepted click. For example, with an accepted click at 0, clicks at 1500 and 2500 give
        // true and then false.
        if (currentTime - lastClickTime < 2000) {//两次点击间隔小于2000毫秒视为快速点击
            isFast = true;
        }else{
            v.setTag(R.id.view_last_click_time, currentTime);
            isFast = false;
        }
        return isFast;
    }



    /**
     * Works like isFastClick, with the window given by the caller in milliseconds.
     */
    public static boolean isFastClickWithin(View v,int millis) {
        boolean isFast = false; //返回false正常操作
        long currentTime = System.currentTimeMillis();
        if(v==null || v.getTag(R.id.view_last_click_time) == null){
            v.setTag(R.id.view_last_click_time, System.currentTimeMillis());
            return isFast;
        }

        Object tag = v.getTag(R.id.view_last_click_time);
        if(!(tag instanceof Long)){
            v.setTag(R.id.view_last_click_time, System.currentTimeMillis());
            return isFast;
        }

        long lastClickTime = (Long)tag;
        if (currentTime - lastClickTime < millis) {
            isFast = true;
        }else{
            v.setTag(R.id.view_last_click_time, currentTime);
            isFast = false;
        }
        return isFast;
    }

}
