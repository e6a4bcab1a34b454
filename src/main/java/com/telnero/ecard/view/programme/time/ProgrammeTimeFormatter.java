/*
 * Static helpers that turn millisecond timestamps into Chinese-locale date strings and map stored
 * second counts back to their option labels. Several formatters compare the timestamp's calendar
 * year with the current year from Calendar.getInstance() to choose a pattern, and each formatter
 * replaces the task_date_pick_week resource text with task_date_pick_week_2 in its result unless
 * it returns 无. The label lookups read the maps filled by RepeatNotifyTimeOptions, so that class
 * loads, and reads the app resources, on the first lookup.
 */
package com.telnero.ecard.view.programme.time;

import android.content.Context;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ProgrammeTimeFormatter {


    public static String formatDefault(long timestamp) {
        // A null pattern makes formatWithPattern fall back to MM/yyyy, so this returns month/year,
        // or 无 for timestamps from last year.
        return formatWithPattern(timestamp, null);
    }

    /**
     * 显示完整的时间 如 2017年10月26日 15:54
     */
    public static String formatFullDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        int curYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(timestamp);
        int year = cal.get(Calendar.YEAR);
        String dateStr = new SimpleDateFormat("yyyy年MM月dd日  HH:mm", Locale.CHINESE).format(cal.getTime());
        dateStr = dateStr.replace(BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week), BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week_2));
        return dateStr;
    }

    /**
     * 显示 月日时分，若不是今年，则显示 年月日时分 如：10月26日 15:54   2016年10月26日 15:54
     */
    public static String formatRelativeDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = null;
        String dateStr = null;
        int curYear = cal.get(Calendar.YEAR);
        // The current year is read before the time is set, since setTimeInMillis overwrites the
        // same Calendar.
        cal.setTimeInMillis(timestamp);
        int year = cal.get(Calendar.YEAR);
        // Only the calendar year is compared, so a timestamp from any other year, past or future,
        // keeps the yyyy prefix.
        if (curYear == year) {
            sdf = new SimpleDateFormat("MM月dd日  HH:mm", Locale.CHINESE);
        } else {
            sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm", Locale.CHINESE);
        }
        dateStr = sdf.format(cal.getTime());
        dateStr = dateStr.replace(BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week), BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week_2));
        return dateStr;
    }

    /**
     * 显示月日时分，若不是今年，则带上年份 如10/26  15:54        2017/10/26  15:54
     */
    public static String formatShortDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = null;
        String dateStr = null;
        int curYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(timestamp);
        int year = cal.get(Calendar.YEAR);
        if (curYear == year) {
            sdf = new SimpleDateFormat("MM/dd  HH:mm", Locale.CHINESE);
        } else {
            sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.CHINESE);
        }
        dateStr = sdf.format(cal.getTime());
        dateStr = dateStr.replace(BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week), BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week_2));
        return dateStr;
    }

    /**
     * 显示年月日  如：2017/10/26，若为上一年，则显示：无
     */
    public static String formatDateOnly(long timestamp) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = null;
        String dateStr = null;
        int curYear = cal.get(Calendar.YEAR);
        cal.setTimeInMillis(timestamp);
        int year = cal.get(Calendar.YEAR);

        sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.CHINESE);
        dateStr = sdf.format(cal.getTime());
        // Only exactly the previous calendar year yields 无; a timestamp two years back, or in a
        // later year, still formats as yyyy/MM/dd.
        if (year == Calendar.getInstance().get(Calendar.YEAR) - 1)
            dateStr = "无";
        else {
            dateStr = dateStr.replace(BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week), BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week_2));
        }
        return dateStr;
    }

    /**
     * 按给定格式显示（默认 MM/yyyy），如果是上一年，则显示：无
     */
    public static String formatWithPattern(long timestamp, SimpleDateFormat sdf) {
        // A caller's formatter is used as given, so the 无 rule below applies whatever pattern it
        // has.
        SimpleDateFormat tempSdf = sdf;
        if (sdf == null) {
            tempSdf = new SimpleDateFormat("MM/yyyy", Locale.CHINESE);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        int year = cal.get(Calendar.YEAR);

        String dateStr = tempSdf.format(cal.getTime());

        if (year == Calendar.getInstance().get(Calendar.YEAR) - 1) {
            dateStr = "无";
        } else {
            dateStr = dateStr.replace(BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week), BaseApplication.getAppContext().getResources().getString(R.string.task_date_pick_week_2));
        }


        return dateStr;
    }

    /**
     * 显示（今天）11:30 | （昨天）昨天 11:30| （一周内）周五 23:20 | （一周以上，同一年）03/04 11:30 | （不同年） 2016/02/01  11:30
     * @param when    单位: 毫秒
     */
    public static String formatRelativeTime(final Context c, long when) {
        Date date = new Date(when);
        Calendar currentCla = Calendar.getInstance();
        int currentYear = currentCla.get(Calendar.YEAR);
        int currentDayOfYear = currentCla.get(Calendar.DAY_OF_YEAR);
        currentCla.setFirstDayOfWeek(Calendar.MONDAY);

        currentCla.setTime(date);
        int year = currentCla.get(Calendar.YEAR);
        int dayOfYear = currentCla.get(Calendar.DAY_OF_YEAR);

        StringBuilder sb = new StringBuilder();
        SimpleDateFormat sdf = null;
        // Day differences are only compared inside one year, so a timestamp from late in the
        // previous year always takes the full-date branch, even if it was yesterday.
        if (currentYear != year) { //不在同一年
            sdf = new SimpleDateFormat("yyyy/MM/dd  HH:mm", Locale.CHINESE);
        } else if (currentDayOfYear == dayOfYear) {
            sdf = new SimpleDateFormat("HH:mm", Locale.CHINESE);
        } else if (currentDayOfYear - dayOfYear < 7 && currentDayOfYear - dayOfYear > 0) {
            if (currentDayOfYear - dayOfYear == 1) {
                // The prefix is appended with no separator, so any space must come from the
                // resource text.
                sb.append(c.getString(R.string.yesterday_string));
                sdf = new SimpleDateFormat("HH:mm", Locale.CHINESE);
            } else {
                sdf = new SimpleDateFormat("EE HH:mm", Locale.CHINESE);
            }
        } else {
            sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.CHINESE);
        }
        sb.append(sdf.format(date));
        String result = sb.toString();
        result = result.replace(c.getResources().getString(R.string.task_date_pick_week), c.getResources().getString(R.string.task_date_pick_week_2));
        return result;
    }




    /**
     * Returns the none label when no option matches. If several labels share a value, the first
     * of them in the array is returned.
     */
    public static String getRepeatTimeLabel(Context context, long value) {
        String label = context.getResources().getString(R.string.programme_repeat_time_none);
        for (String option : context.getResources().getStringArray(R.array.programme_repeat_time_list)) {
            // Options are tried in the resource array's order and value is in seconds, as stored
            // in repeatTimeMap, so 31536000 matches both index 1 and index 5 and gives the index 1
            // label.
            if (Long.valueOf(value).equals(RepeatNotifyTimeOptions.repeatTimeMap.get(option))) {
                label = option;
                break;
            }
        }
        return label;
    }

    public static String getNotifyTimeLabel(Context context, long value) {
        String label = context.getResources().getString(R.string.programme_notify_time_none);
        // HashMap entry order is not defined, so for values stored under two labels, 0 (indexes 1
        // and 11) or 604800 (indexes 9 and 13), which label comes back is not fixed by this code;
        // an unmatched value keeps the none label.
        for (Map.Entry<String, Long> entry : RepeatNotifyTimeOptions.notifyTimeMap.entrySet()) {
            if (entry.getValue().equals(value)) {
                label = entry.getKey();
                break;
            }
        }
        return label;
    }
}
