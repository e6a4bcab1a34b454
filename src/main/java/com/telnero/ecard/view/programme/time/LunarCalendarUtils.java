package com.telnero.ecard.view.programme.time;

import android.icu.util.ChineseCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chinese lunar calendar helpers for the schedule pickers, computed with the platform's
 * ChineseCalendar. A lunar year is numbered like the Gregorian year in which it starts. Lunar
 * months run 1..12; a leap month is given as the negative of the month it follows (-6 is the leap
 * month after the sixth). A picker shows a leap year's 13 months in order, so picker values run
 * 1..13 there.
 */
public class LunarCalendarUtils {

    /** EXTENDED_YEAR of ChineseCalendar minus this gives the lunar year number used here. */
    static final int EXTENDED_YEAR_OFFSET = 2637;

    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String[] STEMS = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] BRANCHES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};

    /** Per lunar year, its months in order as {lunar month (negative if leap), days}. */
    private static final Map<Integer, List<int[]>> YEAR_CACHE = new HashMap<Integer, List<int[]>>();

    private static synchronized List<int[]> monthsOf(int lunarYear) {
        List<int[]> months = YEAR_CACHE.get(lunarYear);
        if (months != null) {
            return months;
        }
        months = new ArrayList<int[]>(13);
        ChineseCalendar cc = new ChineseCalendar();
        cc.clear();
        cc.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + EXTENDED_YEAR_OFFSET);
        cc.set(ChineseCalendar.MONTH, 0);
        cc.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        cc.set(ChineseCalendar.DAY_OF_MONTH, 1);
        while (cc.get(ChineseCalendar.EXTENDED_YEAR) == lunarYear + EXTENDED_YEAR_OFFSET && months.size() < 13) {
            int month = cc.get(ChineseCalendar.MONTH) + 1;
            boolean leap = cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
            months.add(new int[]{leap ? -month : month, cc.getActualMaximum(ChineseCalendar.DAY_OF_MONTH)});
            cc.add(ChineseCalendar.MONTH, 1);
        }
        YEAR_CACHE.put(lunarYear, months);
        return months;
    }

    /** The month that the year's leap month follows, or 0 when the year has none. */
    public static int getLeapMonth(int lunarYear) {
        for (int[] m : monthsOf(lunarYear)) {
            if (m[0] < 0) {
                return -m[0];
            }
        }
        return 0;
    }

    /** Days of a lunar month (negative month: the leap month); 0 when the year has no such month. */
    public static int getLunarDaysInMonth(int lunarYear, int lunarMonth) {
        for (int[] m : monthsOf(lunarYear)) {
            if (m[0] == lunarMonth) {
                return m[1];
            }
        }
        if (lunarMonth < 0) {
            return getLunarDaysInMonth(lunarYear, -lunarMonth);
        }
        return 0;
    }

    /** month is 1..12. */
    public static int getGregorianDaysInMonth(int year, int month) {
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** month is 1..12 when gregorian, else a picker value of that lunar year. */
    public static int getDaysInMonth(int year, int month, boolean gregorian) {
        if (gregorian) {
            return getGregorianDaysInMonth(year, month);
        }
        return getLunarDaysInMonth(year, pickerValueToLunarMonth(month, getLeapMonth(year)));
    }

    public static int lunarMonthToPickerValue(int lunarMonth, int leapMonth) {
        if (leapMonth == 0) {
            return Math.abs(lunarMonth);
        }
        if (lunarMonth < 0) {
            return -lunarMonth + 1;
        }
        return lunarMonth <= leapMonth ? lunarMonth : lunarMonth + 1;
    }

    public static int pickerValueToLunarMonth(int pickerValue, int leapMonth) {
        if (leapMonth == 0 || pickerValue <= leapMonth) {
            return pickerValue;
        }
        if (pickerValue == leapMonth + 1) {
            return -leapMonth;
        }
        return pickerValue - 1;
    }

    public static int pickerValueToLunarMonthOfYear(int pickerValue, int lunarYear) {
        return pickerValueToLunarMonth(pickerValue, getLeapMonth(lunarYear));
    }

    /** month is 1..12. */
    public static String getLunarMonthName(int month) {
        return MONTH_NAMES[(Math.abs(month) - 1) % 12];
    }

    /** The year's month names in picker order: 13 with the leap month ("闰…"), else 12. */
    public static String[] getLunarMonthNames(int leapMonth) {
        String[] names = new String[leapMonth == 0 ? 12 : 13];
        for (int i = 1; i <= names.length; i++) {
            int m = pickerValueToLunarMonth(i, leapMonth);
            names[i - 1] = (m < 0 ? "闰" : "") + getLunarMonthName(m);
        }
        return names;
    }

    /** day is 1..30. */
    public static String getLunarDayName(int day) {
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        return DAY_TENS[day / 10] + DIGITS[day % 10 - 1];
    }

    /** Sexagenary (stem and branch) name of the lunar year. */
    public static String getLunarYearName(int lunarYear) {
        int n = lunarYear - 4;
        return STEMS[((n % 10) + 10) % 10] + BRANCHES[((n % 12) + 12) % 12];
    }
}
