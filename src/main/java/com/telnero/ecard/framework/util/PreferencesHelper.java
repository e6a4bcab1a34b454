/*
 * Wraps one SharedPreferences file with typed getters and setters that save right away.
 * buildUserKey prefixes a key with the logged-in user name, so each account gets its own values
 * within the same file.
 */
package com.telnero.ecard.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.bean.ItemEntity;

public class PreferencesHelper {

	private Context				context			= null;

	private SharedPreferences	prefs			= null;

	private SharedPreferences.Editor	editor	= null;

	public PreferencesHelper(Context context, String prefsName) {
		this(context, context.getSharedPreferences(prefsName, 0));
	}

	public PreferencesHelper(Context context, SharedPreferences sp) {
		this.context = context;
		this.prefs = sp;
		// One editor is created per helper and reused by every put method.
		this.editor = prefs.edit();
	}

	/**
	 * 以用户为单位拼接key
	 */
	public static String buildUserKey(Context context, String key) {
		// For user "alice" and key "theme" this gives "alice_theme". If there is no account, the
		// name is empty, or the lookup throws, the plain key is used, so values from different
		// users can then share a key.
		try {
			ItemEntity entity = LoginModel.getAccountInfo(context);
			if (entity != null) {
                String username = entity.getMUserName();
                if (!TextUtils.isEmpty(username)) {
                    return username + "_" + key;
                }
			}
		}
		catch (Exception e) {
		}

		return key;
	}
    public void putInt(String key, int value) {
        // commit writes synchronously, so each put blocks until the value is saved.
        editor.putInt(key, value);
        editor.commit();
    }
	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

    public int getInt(String key,int defaultValue){
        return prefs.getInt(key,defaultValue);
    }
	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

}
