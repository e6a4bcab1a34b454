/*
 * Keeps the contact import state in per-user preferences and wraps the account API calls that read
 * and write the server flag hasImportContact. The Flowables are handed to the caller, which
 * chooses the schedulers and subscribes.
 */
package com.telnero.ecard.framework.g;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.framework.net.ApiClient2;
import com.telnero.ecard.framework.net.response.BodyResponse;
import com.telnero.ecard.framework.net.response.HeadResponse;
import com.telnero.ecard.framework.net.response.ListBody;
import com.telnero.ecard.framework.net.response.UserConfigListItem;

import io.reactivex.Flowable;

//联系人导入状态持久化存储
public class ContactImportStore {

    private final static String KEY_CONTACT_STATE = "contactimport";

    private PreferencesHelper prefs;

    public ContactImportStore() {
        String key = "userconfig";
        // The preferences file name comes from applying buildUserKey to "userconfig" with the
        // application context.
        key = PreferencesHelper.buildUserKey(BaseApplication.getAppContext(), key);
        prefs = new PreferencesHelper(BaseApplication.getAppContext(), key);
    }

    private Flowable<BodyResponse<ListBody<UserConfigListItem>>> fetchConfig(String key) {
        return ApiClient2.INSTANCE.getAccountApi()
            .getUserConfig(key);
    }

    private Flowable<HeadResponse> saveConfig(String key, String value) {
        return ApiClient2.INSTANCE.getAccountApi()
                        .setUserConfig(key, value);
    }

    public int getContactState() {
        // An unset key reads as 0, which ContactImportManager resolves by asking the server.
        return prefs.getInt(KEY_CONTACT_STATE, 0);
    }

    public void setContactState(int state) {
        prefs.putInt(KEY_CONTACT_STATE, state);
    }

    public Flowable<HeadResponse> saveImportedFlag() {
        // "1" is also the value ContactImportManager maps to state 2 when it reads the flag back.
        return saveConfig("hasImportContact", "1");
    }

    public Flowable<BodyResponse<ListBody<UserConfigListItem>>> fetchImportedFlag() {
        return fetchConfig("hasImportContact");
    }
}
