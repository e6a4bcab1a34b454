package com.telnero.ecard.view.programme.time;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A GregorianCalendar that also reads and moves by the Chinese lunar date through three extra
 * fields: 801 lunar year, 802 lunar month (negative for a leap month, see LunarCalendarUtils),
 * 803 lunar day. The time of day is kept when the lunar date is set.
 */
public class GregorianLunarCalendar extends GregorianCalendar {

    public static final int LUNAR_YEAR = 801;
    public static final int LUNAR_MONTH = 802;
    public static final int LUNAR_DAY = 803;

    public GregorianLunarCalendar(Calendar c) {
        super();
        setTimeZone(c.getTimeZone());
        setTimeInMillis(c.getTimeInMillis());
    }

    /** month is 0..11 as in Calendar. */
    public GregorianLunarCalendar(int year, int month, int day, int hour, int minute) {
        super(year, month, day, hour, minute);
    }

    public GregorianLunarCalendar(boolean lunar, int lunarYear, int lunarMonth, int lunarDay) {
        this(lunar, lunarYear, lunarMonth, lunarDay, 0, 0);
    }

    /** With lunar false the date is taken as Gregorian with month 1..12. */
    public GregorianLunarCalendar(boolean lunar, int year, int month, int day, int hour, int minute) {
        super();
        clear();
        if (lunar) {
            setLunarDate(year, month, day);
        } else {
            super.set(year, month - 1, day);
        }
        super.set(Calendar.HOUR_OF_DAY, hour);
        super.set(Calendar.MINUTE, minute);
    }

    private ChineseCalendar toChinese() {
        ChineseCalendar cc = new ChineseCalendar(android.icu.util.TimeZone.getTimeZone(getTimeZone().getID()));
        cc.setTimeInMillis(getTimeInMillis());
        return cc;
    }

    /** Moves to the lunar date, keeping the time of day; a missing leap month or day is clamped. */
    private void setLunarDate(int lunarYear, int lunarMonth, int lunarDay) {
        if (lunarMonth < 0 && LunarCalendarUtils.getLeapMonth(lunarYear) != -lunarMonth) {
            lunarMonth = -lunarMonth;
        }
        int days = LunarCalendarUtils.getLunarDaysInMonth(lunarYear, lunarMonth);
        if (lunarDay > days) {
            lunarDay = days;
        }
        if (lunarDay < 1) {
            lunarDay = 1;
        }
        int hour = super.get(Calendar.HOUR_OF_DAY);
        int minute = super.get(Calendar.MINUTE);
        int second = super.get(Calendar.SECOND);
        ChineseCalendar cc = new ChineseCalendar(android.icu.util.TimeZone.getTimeZone(getTimeZone().getID()));
        cc.clear();
        cc.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + LunarCalendarUtils.EXTENDED_YEAR_OFFSET);
        cc.set(ChineseCalendar.MONTH, Math.abs(lunarMonth) - 1);
        cc.set(ChineseCalendar.IS_LEAP_MONTH, lunarMonth < 0 ? 1 : 0);
        cc.set(ChineseCalendar.DAY_OF_MONTH, lunarDay);
        setTimeInMillis(cc.getTimeInMillis());
        super.set(Calendar.HOUR_OF_DAY, hour);
        super.set(Calendar.MINUTE, minute);
        super.set(Calendar.SECOND, second);
    }

    @Override
    public int get(int field) {
        switch (field) {
            case LUNAR_YEAR:
                return toChinese().get(ChineseCalendar.EXTENDED_YEAR) - LunarCalendarUtils.EXTENDED_YEAR_OFFSET;
            case LUNAR_MONTH: {
                ChineseCalendar cc = toChinese();
                int month = cc.get(ChineseCalendar.MONTH) + 1;
                return cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? -month : month;
            }
            case LUNAR_DAY:
                return toChinese().get(ChineseCalendar.DAY_OF_MONTH);
            default:
                return super.get(field);
        }
    }

    @Override
    public void set(int field, int value) {
        switch (field) {
            case LUNAR_YEAR:
                setLunarDate(value, get(LUNAR_MONTH), get(LUNAR_DAY));
                break;
            case LUNAR_MONTH:
                setLunarDate(get(LUNAR_YEAR), value, get(LUNAR_DAY));
                break;
            case LUNAR_DAY:
                setLunarDate(get(LUNAR_YEAR), get(LUNAR_MONTH), value);
                break;
            default:
                super.set(field, value);
        }
    }

    @Override
    public void add(int field, int amount) {
        switch (field) {
            case LUNAR_YEAR:
                setLunarDate(get(LUNAR_YEAR) + amount, get(LUNAR_MONTH), get(LUNAR_DAY));
                break;
            case LUNAR_MONTH: {
                int day = get(LUNAR_DAY);
                ChineseCalendar cc = toChinese();
                cc.set(ChineseCalendar.DAY_OF_MONTH, 1);
                cc.add(ChineseCalendar.MONTH, amount);
                int month = cc.get(ChineseCalendar.MONTH) + 1;
                setLunarDate(cc.get(ChineseCalendar.EXTENDED_YEAR) - LunarCalendarUtils.EXTENDED_YEAR_OFFSET,
                        cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? -month : month, day);
                break;
            }
            case LUNAR_DAY:
                super.add(Calendar.DAY_OF_MONTH, amount);
                break;
            default:
                super.add(field, amount);
        }
    }
}
