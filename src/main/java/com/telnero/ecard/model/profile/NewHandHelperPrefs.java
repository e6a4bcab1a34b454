/*
 * Stores named boolean flags in the private new_hand_helper preferences file, and both methods
 * must keep that file name the same.
 */
package com.telnero.ecard.model.profile;

import android.content.Context;
import android.content.SharedPreferences;

public class NewHandHelperPrefs {

    public static void saveFlag(Context context, String key, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("new_hand_helper",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, flag);
        // apply updates the in-memory values at once and writes to disk asynchronously.
        editor.apply();
    }

    public static boolean getFlag(Context context, String key) {

        SharedPreferences preferences = context.getSharedPreferences("new_hand_helper",
                Context.MODE_PRIVATE);
        // A key that was never saved reads back as false.
        return preferences.getBoolean(key, false);
    }
}
