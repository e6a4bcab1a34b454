/*
 * Formats millisecond timestamps as date strings with SimpleDateFormat, and converts timestamp
 * strings between the 10-character seconds form and the 13-character milliseconds form by looking
 * only at their length.
 */
package com.telnero.ecard.view.myself.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * @description: 时间处理工具类
 */
public class DateUtils {

    /**
     * 根据时间戳获取几年几月
     * @param timestamp 时间戳
     */
    public static String formatYearMonth(long timestamp){
        // The pattern gives a four-digit year and a two-digit month, each followed by a CJK suffix
        // character.
        return formatDate(timestamp,"yyyy年MM月");
    }

    public static String formatDate(long millis,String format){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.setTimeZone(TimeZone.getDefault());
        // Uses the default locale; an invalid pattern makes this constructor throw
        // IllegalArgumentException.
        SimpleDateFormat simpleDate = new SimpleDateFormat(format);
        return simpleDate.format(calendar.getTime());
    }

    public  static String formatDateChinese(long millis,String format) {
    // Locale.CHINESE only affects localized text in the pattern, such as month or weekday names;
    // format accepts the boxed long as a millisecond value.
    SimpleDateFormat formatter = new SimpleDateFormat(format,Locale.CHINESE);
        return formatter.format(millis);
    }

    public static String toMillis(String time) {
        String result = time;
        int length = time.length();
        // Only lengths 13 and 10 are handled: "1234567890" becomes "1234567890000", and any other
        // length comes back unchanged.
        if (length == 13) {
            result = time;
        } else if (length == 10) {
            result += "000";
        }
        return result;
    }

    public static String toSeconds(String time) {
        String result = time;
        String timeStr = String.valueOf(time);
        // "1234567890123" is cut to its first 10 characters, "1234567890"; other lengths are
        // returned as given.
        if (timeStr.length() == 13) {
            result = timeStr.substring(0, 10);
        }
        return result;
    }
}
