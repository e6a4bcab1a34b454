package com.telnero.ecard.framework.statistics;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * The app's page and event statistics: pages and events go to the analytics agent (a plain
 * stand-in here); a visit to another person's card is only logged, as no endpoint for it is known.
 */
public class PageStatistics {
    private static final String TAG = "PageStatistics";

    public static void onPageStart(String page) {
        MobclickAgent.onPageStart(page);
    }

    public static void onPageEnd(String page) {
        MobclickAgent.onPageEnd(page);
    }

    public static void onEvent(String page, String eventId) {
        Logger.debug(TAG, "event " + eventId + " on " + page);
        MobclickAgent.onEvent(BaseApplication.getAppContext(), eventId);
    }

    public static void recordCardVisit(String visitorServerId, String ownerId, String vcardId) {
        Logger.debug(TAG, "card visit " + vcardId + " of " + ownerId + " by " + visitorServerId);
    }
}
