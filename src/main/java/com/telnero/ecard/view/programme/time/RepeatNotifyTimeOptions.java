/*
 * Builds two static tables, filled once when the class loads, that map the localized option labels
 * from the programme_repeat_time_list and programme_notify_time_list arrays to durations in
 * seconds, read by ProgrammeTimeFormatter's label lookups.
 */
package com.telnero.ecard.view.programme.time;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;

import java.util.HashMap;

public class RepeatNotifyTimeOptions {

    public static HashMap<String, Long> repeatTimeMap = new HashMap<>();

    public static HashMap<String, Long> notifyTimeMap = new HashMap<>();

    /**
     * Runs on first use of the class and needs BaseApplication's context already set; the arrays
     * must hold at least 6 and 14 entries or indexing throws ArrayIndexOutOfBoundsException. Two
     * equal labels would share one key, and the later put wins.
     */
    static
    {
        //重复时间
        final String[] repeat_optionStrs = BaseApplication.getAppContext().getResources().getStringArray(R.array.programme_repeat_time_list);
        repeatTimeMap.put(repeat_optionStrs[0], 0l);
        repeatTimeMap.put(repeat_optionStrs[1], 365 * 24 * 60 * 60l);
        repeatTimeMap.put(repeat_optionStrs[2], 30l * 24 * 60 * 60);
        repeatTimeMap.put(repeat_optionStrs[3], 7l * 24 * 60 * 60);
        repeatTimeMap.put(repeat_optionStrs[4], 24 * 60 * 60l);
        repeatTimeMap.put(repeat_optionStrs[5], 365 * 24 * 60 * 60l);

        //提醒时间
        final String[] notify_optionStrs = BaseApplication.getAppContext().getResources().getStringArray(R.array.programme_notify_time_list);
        // Index 0 alone maps to -1, while 0 seconds is stored under both index 1 and index 11.
        notifyTimeMap.put(notify_optionStrs[0], -1l);
        notifyTimeMap.put(notify_optionStrs[1], 0l);
        notifyTimeMap.put(notify_optionStrs[2], 5 * 60l);
        notifyTimeMap.put(notify_optionStrs[3], 10 * 60l);
        notifyTimeMap.put(notify_optionStrs[4], 15 * 60l);
        notifyTimeMap.put(notify_optionStrs[5], 30 * 60l);
        notifyTimeMap.put(notify_optionStrs[6], 60 * 60l);
        notifyTimeMap.put(notify_optionStrs[7], 24 * 60 * 60l);
        notifyTimeMap.put(notify_optionStrs[8], 2 * 24 * 60 * 60l);
        notifyTimeMap.put(notify_optionStrs[9], 7 * 24 * 60 * 60l);
        notifyTimeMap.put(notify_optionStrs[10], 30l * 24 * 60 * 60);
        notifyTimeMap.put(notify_optionStrs[11], 0l);
        notifyTimeMap.put(notify_optionStrs[12], 3 * 24 * 60 * 60l);
        notifyTimeMap.put(notify_optionStrs[13], 7 * 24 * 60 * 60l);

    }
}
