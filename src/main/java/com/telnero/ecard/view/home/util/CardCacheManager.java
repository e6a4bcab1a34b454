package com.telnero.ecard.view.home.util;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.telnero.ecard.framework.util.Logger;

/**
 * Frees the card images held in memory when a card-heavy screen goes away.
 */
public class CardCacheManager {

    /**
     * Drops Glide's memory cache, as BaseApplication does when memory runs low. Must run on the main
     * thread.
     */
    public static void clearCache(Application application) {
        Logger.debug("CardCacheManager", "clearCache");
        Glide.get(application).clearMemory();
    }
}
