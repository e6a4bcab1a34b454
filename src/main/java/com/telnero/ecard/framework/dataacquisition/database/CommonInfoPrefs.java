/*
 * Keeps small app-wide values in one SharedPreferences file named by PREFS_NAME: two int flags
 * stored under KEY_UPDATE_STATUS and KEY_LOGIN_STATUS, plus any string keys. Each method reopens
 * that same file in private mode (0), so callers share state only through the file itself. The int
 * setters and putAll write with commit(), which returns only after the disk write. putString uses
 * apply(). A missing int reads as 0 and a missing string reads as "".
 */
package com.telnero.ecard.framework.dataacquisition.database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class CommonInfoPrefs {
    public static String PREFS_NAME = "commoninfo";
    public static String KEY_UPDATE_STATUS = "update_status";
    public static String KEY_LOGIN_STATUS = "login_status";

    public static int getUpdateStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // 0 is returned both when the key was never set and when 0 was stored.
        return settings.getInt(KEY_UPDATE_STATUS, 0);
    }

    /**
     * Reads any key from the shared file, including keys written by putString or putAll; an absent
     * key gives "".
     */
    public static String getString(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getString(key, "");
    }

    public static void setUpdateStatus(Context context, int updateStatus) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_UPDATE_STATUS, updateStatus);
        editor.commit();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        //存入异步操作,写入磁盘为异步,不阻塞UI线程
        editor.apply();
    }

    public static void putAll(Context context, Map<String, String> valueSet) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        for (Map.Entry<String, String> entry : valueSet.entrySet()) {
            // The "" + concatenation stores a null map value as the text "null" rather than
            // removing the key; for example, {"a": null} makes getString(context, "a") return
            // "null".
            editor.putString(entry.getKey(), "" + entry.getValue());
        }
        // A single commit after the loop writes every entry of the map in one edit.
        editor.commit();
    }

    public static int getLoginStatus(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        return settings.getInt(KEY_LOGIN_STATUS, 0);
    }

    /**
     * The argument is stored under KEY_LOGIN_STATUS, even though its name says update status.
     */
    public static void setLoginStatus(Context context, int updateStatus) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_LOGIN_STATUS, updateStatus);
        editor.commit();
    }
}
