package com.telnero.ecard.view.wallets.cache;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value cache of the wallet data for the running app: the account's VIP data ("wallet",
 * "clientid", "overdays", "data", "token") kept between visits; an entry put with an expiry
 * reads as absent once its time is over.
 */
public class WalletManager {

    private static WalletManager instance;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiries = new HashMap<>();

    private WalletManager() {
    }

    public static synchronized WalletManager getInstance(Context context) {
        if (instance == null) {
            instance = new WalletManager();
        }
        return instance;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
        expiries.remove(key);
    }

    /** Puts a value that expires after the given number of seconds. */
    public synchronized void putWithExpiry(String key, Object value, long seconds) {
        values.put(key, value);
        expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public synchronized Object get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && System.currentTimeMillis() >= expiry) {
            values.remove(key);
            expiries.remove(key);
        }
        return values.get(key);
    }

    public synchronized String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }
}
