/*
 * Gives each account its own SharedPreferences store per tag, handed out by a synchronized static
 * factory that caches one instance per client ID and tag. Building an instance opens the
 * preferences file of that same combined name and records the name in a per-account index file
 * that holds a count and numbered entries. Reads go through getBoolean, which treats a missing key
 * as true.
 */
package com.telnero.ecard.model.message.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telnero.ecard.model.login.LoginModel;

import java.util.HashMap;

public class PrefsCache {

    protected final String tag = getClass().getSimpleName();
    SharedPreferences preferences;
    /**
     * Created lazily and only read or written inside the synchronized getInstance, so the class
     * lock guards it; entries are never removed.
     */
    private static HashMap<String, PrefsCache> instances;

    /**
     * Returns null for a null context. Instances are cached by client ID and tag, so each account
     * gets its own instance for a tag.
     */
    public static synchronized PrefsCache getInstance(Context context, String tag) {


        if (context == null) {
            return null;
        }
        if (TextUtils.isEmpty(tag)) {
            tag = PrefsCache.class.getName();
        }

        if (instances == null) {
            instances = new HashMap<String, PrefsCache>();
        }

        String clientID = LoginModel.getAccountInfo(context).getClientId();
        // An empty client ID puts all such callers into one shared ERROR_CLIENT bucket instead of
        // failing.
        if (TextUtils.isEmpty(clientID)) {
            clientID = "ERROR_CLIENT";
        }
        // For client ID 42 and tag Chat the key is 42_Chat, the same string the constructor uses
        // as the file name.
        String cacheKey = clientID + "_" + tag;
        PrefsCache c = instances.get(cacheKey);
        if (c == null) {
            c = new PrefsCache(context, tag, clientID);
            instances.put(cacheKey, c);
        }
        return c;
    }


    private PrefsCache(Context c, String tag, String clientID) {
        String preferencesName = clientID + "_" + tag;
        preferences = c.getSharedPreferences(preferencesName, Context.MODE_APPEND);
        registerKey(c, preferencesName, clientID);

    }

    private void registerKey(Context c, String preferencesName, String clientID) {
        SharedPreferences pre = c.getSharedPreferences(CACHE_KEY_PREFS_NAME + clientID,
                Context.MODE_APPEND);

        // Scans key_0 up to key_(count-1) and returns early if the name is already listed, so
        // reopening a store never adds a duplicate. With count 2, a new name is written as key_2
        // and count becomes 3.
        int count = pre.getInt(CACHE_KEY_COUNT, 0);
        for (int i = 0; i < count; i++) {
            String key = pre.getString(CACHE_KEY_PREFIX + i, "");
            if (preferencesName.equals(key)) {
                return;
            }
        }

        SharedPreferences.Editor editor = pre.edit();
        editor.putString(CACHE_KEY_PREFIX + count, preferencesName);
        count++;
        editor.putInt(CACHE_KEY_COUNT, count);
        editor.apply();
    }

    /**
     * 以下三个参数（CACHE_KEY_COUNT、CACHE_KEY_PREFS_NAME、CACHE_KEY_PREFIX）均不可以修改
     */

    // 多少个 PrefsCache 文件
    private static final String CACHE_KEY_COUNT = "count";

    // PrefsCache 文件对应的 Key 的文件名
    private static final String CACHE_KEY_PREFS_NAME = "sns_share_list_";

    // PrefsCache 文件对应的 Key 前缀
    private static final String CACHE_KEY_PREFIX = "key_";

    public Boolean getBoolean(String key){
        return preferences.getBoolean(key, true);
    }

}
