package com.telnero.ecard.view.programme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.numberpicker.NumberPicker;
import com.telnero.ecard.view.programme.widget.GregorianLunarCalendarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The schedule/remark date picker (as AddCardCommentTextActivity uses it): a Gregorian date shown in the lunar
 * calendar lands in 2025's leap sixth month, and turning the year carries the month into a year without one, or
 * into one with the same leap month.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarPickerTest {

    @Test
    public void aLeapMonthDateMovesToTheSameMonthOfTheNextLunarYear() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GregorianLunarCalendarView view = new GregorianLunarCalendarView(screen);
        List<Calendar> picked = new ArrayList<>();
        view.setOnDateChangedListener((GregorianLunarCalendarView.OnDateChangedListener) e -> picked.add((Calendar) e.getDate().clone()));
        view.setLunarEnabled(true);
        view.setCalendar(new GregorianCalendar(2025, Calendar.JULY, 25, 9, 30));
        view.selectLunar();

        NumberPicker year = view.findViewById(R.id.picker_year);
        NumberPicker month = view.findViewById(R.id.picker_month);
        NumberPicker day = view.findViewById(R.id.picker_day);
        // lunar 2025 has 13 months; 25 July 2025 is the first day of the leap sixth, the seventh in the picker
        assertEquals(2025, year.getValue());
        assertEquals(13, month.getMaxValue());
        assertEquals(7, month.getValue());
        assertTrue(month.getDisplayedValues()[6], month.getDisplayedValues()[6].startsWith("闰"));
        assertEquals(1, day.getValue());

        year.setValue(2026);
        view.onValueChanged(year, 2025, 2026);
        // 2026 has no leap month: the sixth month, which begins on 14 July 2026
        assertEquals(12, month.getMaxValue());
        assertEquals(6, month.getValue());
        Calendar last = picked.get(picked.size() - 1);
        assertEquals("2026-07-14 09:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(last.getTime()));

        // lunar 2036 has the same leap month as 2025 (the sixth): the seventh month, eighth in the picker, stays
        // what the wheel shows and what the picker gives
        view.setCalendar(new GregorianCalendar(2025, Calendar.AUGUST, 25, 9, 30));
        view.selectLunar();
        assertEquals("七", month.getDisplayedValues()[month.getValue() - 1]);
        year.setValue(2036);
        view.onValueChanged(year, 2025, 2036);
        assertEquals(13, month.getMaxValue());
        assertEquals("七", month.getDisplayedValues()[month.getValue() - 1]);
        last = picked.get(picked.size() - 1);
        assertEquals("2036-08-24 09:30", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(last.getTime())); // lunar 2036, seventh month, third day
    }

    @Test
    public void turningTheMonthKeepsTheChosenDay() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        GregorianLunarCalendarView view = new GregorianLunarCalendarView(screen);
        List<Calendar> picked = new ArrayList<>();
        view.setOnDateChangedListener((GregorianLunarCalendarView.OnDateChangedListener) e -> picked.add((Calendar) e.getDate().clone()));
        view.setCalendar(new GregorianCalendar(2025, Calendar.JANUARY, 5, 9, 30));
        NumberPicker month = view.findViewById(R.id.picker_month);
        month.setValue(2);
        view.onValueChanged(month, 1, 2);
        assertEquals(5, ((NumberPicker) view.findViewById(R.id.picker_day)).getValue());
        assertEquals("2025-02-05", new SimpleDateFormat("yyyy-MM-dd").format(picked.get(picked.size() - 1).getTime()));
    }
}
