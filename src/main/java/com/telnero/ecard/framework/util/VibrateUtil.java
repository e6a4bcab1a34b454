/*
 * Vibrates the device for the given milliseconds through the system vibrator service of the
 * activity's application context.
 */
package com.telnero.ecard.framework.util;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

public class VibrateUtil {

    //按指定毫秒数震动
    public static void vibrate2(Activity activity, long milliseconds) {
        Vibrator vib = (Vibrator) activity.getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

}
