package com.telnero.ecard.view.programme.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** The lunar helpers behind the schedule pickers (MonthYearCalendarView / GregorianLunarCalendarView). */
public class LunarCalendarTest {

    @Test
    public void leapMonthsAndPickerValues() {
        assertEquals(6, LunarCalendarUtils.getLeapMonth(2025));
        assertEquals(0, LunarCalendarUtils.getLeapMonth(2026));
        // 2025: months 1..6, leap 6 (picker 7), then 7..12 (picker 8..13)
        assertEquals(-6, LunarCalendarUtils.pickerValueToLunarMonth(7, 6));
        assertEquals(7, LunarCalendarUtils.pickerValueToLunarMonth(8, 6));
        assertEquals(7, LunarCalendarUtils.lunarMonthToPickerValue(-6, 6));
        assertEquals(13, LunarCalendarUtils.getLunarMonthNames(6).length);
        assertEquals("丙午", LunarCalendarUtils.getLunarYearName(2026));
        assertArrayEquals(new String[]{"初一", "初十", "十一", "二十", "廿一", "三十"}, new String[]{
                LunarCalendarUtils.getLunarDayName(1), LunarCalendarUtils.getLunarDayName(10),
                LunarCalendarUtils.getLunarDayName(11), LunarCalendarUtils.getLunarDayName(20),
                LunarCalendarUtils.getLunarDayName(21), LunarCalendarUtils.getLunarDayName(30)});
    }

    @Test
    public void convertsBetweenGregorianAndLunar() {
        // 17 Feb 2026 is the first day of the lunar year 2026
        GregorianLunarCalendar newYear = new GregorianLunarCalendar(2026, Calendar.FEBRUARY, 17, 9, 30);
        assertEquals(2026, newYear.get(GregorianLunarCalendar.LUNAR_YEAR));
        assertEquals(1, newYear.get(GregorianLunarCalendar.LUNAR_MONTH));
        assertEquals(1, newYear.get(GregorianLunarCalendar.LUNAR_DAY));

        GregorianLunarCalendar leap = new GregorianLunarCalendar(true, 2025, -6, 1, 8, 0);
        assertEquals(2025, leap.get(Calendar.YEAR));
        assertEquals(Calendar.JULY, leap.get(Calendar.MONTH));
        assertEquals(25, leap.get(Calendar.DAY_OF_MONTH));
        assertEquals(8, leap.get(Calendar.HOUR_OF_DAY));

        // a year later there is no leap sixth month: the plain sixth month is taken
        leap.add(GregorianLunarCalendar.LUNAR_YEAR, 1);
        assertEquals(6, leap.get(GregorianLunarCalendar.LUNAR_MONTH));
        leap.set(GregorianLunarCalendar.LUNAR_DAY, 15);
        assertEquals(15, leap.get(GregorianLunarCalendar.LUNAR_DAY));
    }
}
