package com.telnero.ecard.view.programme.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnero.ecard.view.programme.time.GregorianLunarCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The remark date picker: a date set shows in both calendars and comes back unchanged. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GregorianLunarCalendarViewTest {

    @Test
    public void switchesBetweenGregorianAndLunar() {
        GregorianLunarCalendarView view = new GregorianLunarCalendarView(RuntimeEnvironment.getApplication());
        Calendar date = new GregorianCalendar(2026, Calendar.FEBRUARY, 17, 9, 30);
        view.setCalendar(date);
        assertTrue(view.getIsGregorian());
        assertEquals(date.getTimeInMillis(), view.getCalendarData().getCalendar().getTimeInMillis());

        view.selectLunar();
        assertTrue("lunar mode needs setLunarEnabled", view.getIsGregorian());
        view.setLunarEnabled(true);
        view.selectLunar();
        assertFalse(view.getIsGregorian());
        MonthYearCalendarView.CalendarData lunar = view.getCalendarData();
        assertEquals(2026, lunar.year);
        assertEquals(1, lunar.month);
        assertEquals(1, lunar.day);
        Calendar back = lunar.getCalendar();
        assertEquals(17, back.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, back.get(GregorianLunarCalendar.LUNAR_DAY));

        view.selectGregorian();
        assertTrue(view.getIsGregorian());
        assertEquals(date.getTimeInMillis(), view.getCalendarData().getCalendar().getTimeInMillis());
    }
}
