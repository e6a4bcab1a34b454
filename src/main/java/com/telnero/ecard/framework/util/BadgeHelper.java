package com.telnero.ecard.framework.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The unread count shown on the launcher icon. Launchers read it through their own badge
 * broadcasts; here it is kept in the "badge" preferences so the last count can be read back.
 */
public class BadgeHelper {
    private static final String PREFS = "badge";
    private static final String KEY_COUNT = "count";

    public static void setBadgeCount(Context context, int count) {
        if (count < 0) {
            count = 0;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_COUNT, count).apply();
    }
}
