package com.telnero.ecard.view.programme.widget;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * The remark/schedule date picker: MonthYearCalendarView (Gregorian or lunar date plus time) with
 * the members its screens call, and change events carrying the picked Calendar.
 */
public class GregorianLunarCalendarView extends MonthYearCalendarView {

    public interface OnDateChangedListener {
        void onDateChanged(DateChangeEvent e);
    }

    public static class DateChangeEvent {
        private final Calendar calendar;

        public DateChangeEvent(Calendar calendar) {
            this.calendar = calendar;
        }

        public Calendar getCalendar() {
            return calendar;
        }

        public Calendar getDate() {
            return calendar;
        }
    }

    private boolean lunarEnabled = false;

    public GregorianLunarCalendarView(Context context) {
        super(context);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GregorianLunarCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnDateChangedListener(final OnDateChangedListener listener) {
        setOnDateChangedListener(listener == null ? null : new MonthYearCalendarView.OnDateChangedListener() {
            @Override
            public void onDateChanged(CalendarData data) {
                listener.onDateChanged(new DateChangeEvent(data.getCalendar()));
            }
        });
    }

    /** Shows today, in Gregorian mode. */
    public void reset() {
        resetToToday();
    }

    public void setDate(Calendar calendar) {
        setCalendar(calendar);
    }

    /** Whether the pickers take input. */
    public void setSelectable(boolean selectable) {
        getNumberPickerYear().setEnabled(selectable);
        getNumberPickerMonth().setEnabled(selectable);
        getNumberPickerDay().setEnabled(selectable);
        getNumberPickerHour().setEnabled(selectable);
        getNumberPickerMinute().setEnabled(selectable);
    }

    /** Whether selectLunar may switch to the lunar calendar. */
    public void setLunarEnabled(boolean lunarEnabled) {
        this.lunarEnabled = lunarEnabled;
    }

    /** Shows the picked date in the Gregorian calendar. */
    public void selectGregorian() {
        if (!getIsGregorian()) {
            setCalendarInternal(getCalendarData().getCalendar(), true, true);
        }
    }

    /** Shows the picked date in the lunar calendar, when that is enabled. */
    public void selectLunar() {
        if (lunarEnabled && getIsGregorian()) {
            setCalendarInternal(getCalendarData().getCalendar(), false, true);
        }
    }
}
