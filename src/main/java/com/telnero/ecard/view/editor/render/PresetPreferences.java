/*
 * Keeps one cached wrapper per preferences file name, each holding a private SharedPreferences
 * that stores a single preset flag. getInstance creates wrappers lazily with the application
 * context and returns the cached one on later calls with the same name.
 */
package com.telnero.ecard.view.editor.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telnero.ecard.framework.BaseApplication;

import java.util.HashMap;

public class PresetPreferences {

    private static HashMap<String, PresetPreferences> INSTANCES;

    private SharedPreferences prefs;

    private PresetPreferences(Context context, String prefName) {
        prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public static synchronized PresetPreferences getInstance(String prefName) {
        // A null or empty name falls back to the class name, so all such calls share one instance.
        if (TextUtils.isEmpty(prefName)) {
            prefName = PresetPreferences.class.getName();
        }
        if (INSTANCES == null) {
            INSTANCES = new HashMap<>();
        }
        if (INSTANCES.get(prefName) == null) {
            PresetPreferences instance = new PresetPreferences(BaseApplication.getAppContext(), prefName);
            INSTANCES.put(prefName, instance);
        }
        return INSTANCES.get(prefName);
    }

    public void setPreset(boolean preset) {
        // commit writes synchronously and its result is ignored. isPreset reads false until a
        // value is stored.
        prefs.edit().putBoolean("preset", preset).commit();
    }

    public boolean isPreset() {
        return prefs.getBoolean("preset", false);
    }
}
