/*
 * Shows a date-and-time wheel of five number pickers (year, month, day, hour, minute) that runs in
 * Gregorian or lunar mode, with lunar fields read through the custom calendar fields 801 to 803. A
 * caller sets a date through setCalendar or resetToToday, which clamps it to the year range,
 * builds the label arrays and then configures each picker from that calendar. Every picker reports
 * to onValueChanged, which keeps the day range, and in lunar mode the leap-month layout,
 * consistent with the chosen year and month before handing a CalendarData snapshot to the
 * registered OnDateChangedListener. The gregorian flag and currentCalendar are shared state set by
 * setCalendarInternal and read again whenever the year picker is hidden.
 */
package com.telnero.ecard.view.programme.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.view.numberpicker.NumberPicker;
import com.telnero.ecard.view.programme.time.GregorianLunarCalendar;
import com.telnero.ecard.view.programme.time.LunarCalendarUtils;

import java.util.Calendar;

/*
 * 此类是2个日历的结合，日历标识符来达到切换效果
 * 农历字段: 801 = 农历年, 802 = 农历月, 803 = 农历日
 * */
public class MonthYearCalendarView extends LinearLayout implements NumberPicker.OnValueChangedListener {
    /**
     * Lowest selectable year, one before the current year; being static, it is fixed when the
     * class is first loaded and shared by every instance.
     */
    private static final int startYear = Calendar.getInstance().get(Calendar.YEAR) - 1;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    /**
     * Label arrays handed to configurePicker, which requires each one to hold at least max - min +
     * 1 entries for the range it is given, or it throws.
     */
    private String[] gregorianYearNames;
    private String[] gregorianMonthNames;
    private String[] gregorianDayNames;
    private String[] lunarYearNames;
    private String[] lunarMonthNames;
    private String[] lunarDayNames;
    private String[] hourNames;
    private String[] minuteNames;
    /**
     * Lunar month labels for the year last reached through the year picker, replaced in
     * updateMonthDay with the layout for that year's leap month.
     */
    private String[] monthNames;
    /**
     * Copy of the calendar last given to setCalendarInternal, rebuilt on month changes; it
     * supplies the year whenever the year picker is not visible.
     */
    private GregorianLunarCalendar currentCalendar;

    /**
     * Upper year bound, inclusive, used by the range check, the clamp and the year picker's
     * maximum.
     */
    private int yearStop = 2100;
    /**
     * Number of year slots, computed once from the initial yearStop when the instance is created;
     * with yearStop 2100 it is 2100 - startYear + 1.
     */
    private int yearCount = yearStop - startYear + 1;

    //选择器颜色
    private int themeColor = 0xFF3388FF;
    //选中区颜色
    private int highlightColor = 0xFFEE5544;
    //文本颜色
    private int normalColor = 0xFF555555;
    //是否是阳历
    private boolean gregorian = true;
    /**
     * Overwritten from the first styleable attribute in readAttributes when the layout sets it.
     */
    private boolean animated = true;
    private boolean memory = false;
    //记录日历监听事件
    private OnDateChangedListener dateChangedListener;


    public MonthYearCalendarView(Context context) {
        super(context);
        initViews(context);
    }

    public MonthYearCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes replace the field defaults before the pickers are inflated; the one-argument
        // constructor keeps the defaults.
        readAttributes(context, attrs);
        initViews(context);
    }

    public MonthYearCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews(context);
    }

    /**
     * Combines a caller-chosen year, month and day with the hour and minute currently shown, so
     * the pickers must already be inflated; month is a picker position that CalendarData converts.
     */
    private CalendarData buildCalendarData(int year, int month, int day, boolean gregorian) {
        int hour = hourPicker.getValue();
        int minute = minutePicker.getValue();
        return new CalendarData(year, month, day, hour, minute, gregorian);
    }

    /**
     * clamp
     */
    private Calendar clampCalendar(Calendar calendar, int minYear, int maxYear, boolean gregorian) {
        // Only the Gregorian YEAR field decides the direction, in both modes. In Gregorian mode
        // the calendar is edited in place and keeps its time of day: a year before minYear becomes
        // January 1 of minYear, a year after maxYear becomes the last day of December of maxYear.
        int year = calendar.get(Calendar.YEAR);
        if (gregorian) {
            if (year < minYear) {
                calendar.set(Calendar.YEAR, minYear);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            }
            if (year > maxYear) {
                calendar.set(Calendar.YEAR, maxYear);
                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                int days = LunarCalendarUtils.getGregorianDaysInMonth(maxYear, 12);
                calendar.set(Calendar.DAY_OF_MONTH, days);
            }
        } else {
            // In lunar mode a new calendar replaces the argument: month 1 day 1 of minYear when
            // the year is strictly nearer minYear, otherwise month 12 of maxYear on the day count
            // from getLunarDaysInMonth; an equal distance goes to maxYear.
            if (Math.abs(year - minYear) < Math.abs(year - maxYear)) {
                //近minYear
                calendar = new GregorianLunarCalendar(true, minYear, 1, 1);
            } else {
                //近maxYear
                int day = LunarCalendarUtils.getLunarDaysInMonth(maxYear, 12);
                calendar = new GregorianLunarCalendar(true, maxYear, 12, day);
            }
        }
        return calendar;
    }

    /**
     * 根据年月的变化来动态调整 天数 范围
     */
    private void updateDayRange(int originYear, int targetYear, int originMonth, int targetMonth, final boolean gregorian) {
        // Months here are picker positions. The day picker is rebuilt only when the two month
        // lengths differ; either way the listener receives the target year and month with the day
        // left on the picker.
        int currentDay = dayPicker.getValue();
        int originDays = LunarCalendarUtils.getDaysInMonth(originYear, originMonth, gregorian);
        int targetDays = LunarCalendarUtils.getDaysInMonth(targetYear, targetMonth, gregorian);

        if (originDays == targetDays) {
            if (dateChangedListener != null) {
                dateChangedListener.onDateChanged(buildCalendarData(targetYear, targetMonth, currentDay, gregorian));
            }
        } else {
            // A day within the new month is kept; a larger one drops to the last day, so day 31
            // with targetDays 30 becomes 30.
            if (currentDay > targetDays) {
                currentDay = targetDays;
            }
            configurePicker(dayPicker, currentDay, 1, targetDays, (gregorian ? gregorianDayNames : lunarDayNames), true, true);
            if (dateChangedListener != null) {
                dateChangedListener.onDateChanged(buildCalendarData(targetYear, targetMonth, currentDay, gregorian));
            }
        }
    }

    /**
     * 同步调整 月-日 变量值
     */
    private void updateMonthDay(int originYear, int targetYear, final boolean gregorian) {
        // Runs after the year picker moves, with the old and new years; the month position stays
        // where it is, and only the day range and, in lunar mode, the month layout are adjusted.
        int currentMonth = monthPicker.getValue();
        int currentDay = dayPicker.getValue();
        if (gregorian) {
            //下面条件不成立时，原日期可能会溢出
            int originDays = LunarCalendarUtils.getDaysInMonth(originYear, currentMonth, true);
            int targetDays = LunarCalendarUtils.getDaysInMonth(targetYear, currentMonth, true);
            if (originDays == targetDays) {
                if (dateChangedListener != null) {
                    dateChangedListener.onDateChanged(buildCalendarData(targetYear, currentMonth, currentDay, gregorian));
                }
            } else {
                if (currentDay > targetDays) {
                    currentDay = targetDays;
                }
                configurePicker(dayPicker, currentDay, 1, targetDays, gregorianDayNames, true, true);
                if (dateChangedListener != null) {
                    dateChangedListener.onDateChanged(buildCalendarData(targetYear, currentMonth, currentDay, gregorian));
                }
            }
        } else {
            // A leap month of 0 means a 12-slot year, as updateMonthPicker shows; equal leap
            // months in both years mean each month position keeps its meaning.
            int leapMonth2 = LunarCalendarUtils.getLeapMonth(targetYear);
            int leapMonth1 = LunarCalendarUtils.getLeapMonth(originYear);
            if (leapMonth2 == leapMonth1) {
                //闰月相同
                int originLunarMonth = LunarCalendarUtils.pickerValueToLunarMonth(currentMonth, leapMonth1);
                int targetLunarMonth = LunarCalendarUtils.pickerValueToLunarMonth(currentMonth, leapMonth2);
                int originDays = LunarCalendarUtils.getLunarDaysInMonth(originYear, originLunarMonth);
                int targetDays = LunarCalendarUtils.getLunarDaysInMonth(targetYear, targetLunarMonth);
                monthNames = LunarCalendarUtils.getLunarMonthNames(leapMonth2); //月份的展示集合, with the leap month where the year has one
                // The month picker is reconfigured at the same position with 13 slots when the
                // target year has a leap month and 12 otherwise.
                configurePicker(monthPicker, currentMonth, 1, (leapMonth2 != 0 ? 13 : 12), monthNames, false, true);
                if (originDays == targetDays) {
                    if (dateChangedListener != null) {
                        dateChangedListener.onDateChanged(buildCalendarData(targetYear, currentMonth, currentDay, gregorian));
                    }
                } else {
                    if (currentDay > targetDays) {
                        currentDay = targetDays;
                    }
                    //农历的日集合
                    configurePicker(dayPicker, currentDay, 1, targetDays, lunarDayNames, true, true);
                    if (dateChangedListener != null) {
                        dateChangedListener.onDateChanged(buildCalendarData(targetYear, currentMonth, currentDay, gregorian));
                    }
                }
            } else {
                //闰月不同
                monthNames = LunarCalendarUtils.getLunarMonthNames(leapMonth2);
                // The position is turned into a month number under the old year's leap layout and
                // back into a position under the new year's, so the same month stays selected even
                // when positions shift; Math.abs drops any sign from the converted value.
                int lunarMonth = Math.abs(LunarCalendarUtils.pickerValueToLunarMonth(currentMonth, leapMonth1));
                int newMonth = LunarCalendarUtils.lunarMonthToPickerValue(lunarMonth, leapMonth2);

                configurePicker(monthPicker, newMonth, 1, (leapMonth2 != 0 ? 13 : 12), monthNames, false, true);
                //重新计算
                int originDays = LunarCalendarUtils.getDaysInMonth(originYear, currentMonth, false);
                int targetDays = LunarCalendarUtils.getDaysInMonth(targetYear, newMonth, false);
                if (originDays == targetDays) {
                    if (dateChangedListener != null) {
                        dateChangedListener.onDateChanged(buildCalendarData(targetYear, newMonth, currentDay, gregorian));
                    }
                } else {
                    if (currentDay > targetDays) {
                        currentDay = targetDays;
                    }
                    configurePicker(dayPicker, currentDay, 1, targetDays, lunarDayNames, true, true);
                    if (dateChangedListener != null) {
                        dateChangedListener.onDateChanged(buildCalendarData(targetYear, newMonth, currentDay, gregorian));
                    }
                }
            }
        }
    }

    /**
     * init views
     */
    private void initViews(Context context) {
        // Passing this as root inflates the layout into this view; registering this view on all
        // five pickers routes every change through onValueChanged, which tells them apart by
        // identity.
        View view = inflate(context, R.layout.layout_view_gregorian_lunar_calendar_new_month, this);
        yearPicker = (NumberPicker) view.findViewById(R.id.picker_year);
        monthPicker = (NumberPicker) view.findViewById(R.id.picker_month);
        dayPicker = (NumberPicker) view.findViewById(R.id.picker_day);
        hourPicker = (NumberPicker) view.findViewById(R.id.picker_hour);
        minutePicker = (NumberPicker) view.findViewById(R.id.picker_minute);

        yearPicker.setOnValueChangedListener(this);
        monthPicker.setOnValueChangedListener(this);
        dayPicker.setOnValueChangedListener(this);
        hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);
    }

    /**
     * read attributes
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Without an attribute set nothing is read and all field defaults stay.
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.GregorianLunarCalendarView);
            // Only attributes actually present are visited; getIndex gives the position in the
            // GregorianLunarCalendarView styleable, where 0 to 3 set animation, theme, highlight
            // and normal colors and any other index is ignored.
            int attributeCount = attributes.getIndexCount();
            for (int i = 0; i < attributeCount; i++) {
                int index = attributes.getIndex(i);
                if (index == 0) {
                    animated = attributes.getBoolean(index, true);
                } else if (index == 1) {
                    themeColor = attributes.getColor(index, 0xFF3388FF);
                }
                if (index == 2) {
                    highlightColor = attributes.getColor(index, 0xFFEE5544);
                }
                if (index == 3) {
                    normalColor = attributes.getColor(index, 0xFF555555);
                }
            }
            // A TypedArray must be recycled once read and not touched afterwards.
            attributes.recycle();
        }
    }

    /**
     * @param value               当前值
     * @param isChangeDisplayedVa 是否需要修改显示的字符串
     * @param needAnim            是否需要使用动画 true:主要用于月日时分
     */
    private void configurePicker(NumberPicker picker, int value, int min, int max, String[] newDisplayedVales, boolean isChangeDisplayedVa, boolean needAnim) {
        // Rejects label arrays that are null, empty or shorter than the new range; a day picker
        // set to 1..30 needs at least 30 labels.
        if (newDisplayedVales == null) {
            throw new IllegalArgumentException("newDisplayedVales should not be null.");
        }
        if (newDisplayedVales.length == 0) {
            throw new IllegalArgumentException("newDisplayedVales's length should not be 0.");
        }
        int newSpan = max - min + 1;
        if (newDisplayedVales.length < newSpan) {
            throw new IllegalArgumentException("newDisplayedVales's length should not be less than newSpan.");
        }
        int oldMin = picker.getMinValue();
        int oldMax = picker.getMaxValue();
        int oldSpan = oldMax - oldMin + 1;
        int oldValue = picker.getValue();
        // The minimum goes first; then the maximum and labels are set in the order that keeps the
        // range no wider than the label list at each step: when widening, e.g. 28 to 31 days,
        // labels come first, and when narrowing, 31 to 30, the maximum is lowered first.
        picker.setMinValue(min);   //先设置最小值,防止设置最大值时,可能出现的范围冲突
        if (newSpan > oldSpan) {    //先设置值列表,再setMaxValue
            picker.setDisplayedValues(newDisplayedVales);
            picker.setMaxValue(max);
        } else {        //先setMaxValue,再setDisplayedValues
            picker.setMaxValue(max);
            picker.setDisplayedValues(newDisplayedVales);
        }
        if (animated && needAnim) {
            picker.setValue(value);
        } else {
            picker.setValue(value);
        }
    }

    /**
     * build displayValues
     */
    private void buildDisplayValues(GregorianLunarCalendar calendar, boolean gregorian) {
        // Year and month labels are built once and cached; day labels are rebuilt on every call,
        // 31 in Gregorian mode and 30 in lunar mode, so they cover the longest month.
        GregorianLunarCalendar copy = (GregorianLunarCalendar) calendar.clone();
        if (gregorian) {
            if (gregorianYearNames == null) {
                gregorianYearNames = new String[yearCount];
                for (int i = 0; i < yearCount; i++) {
                    StringBuilder sb = new StringBuilder();
                    // Slot 0 pairs with picker value startYear and gets a fixed text instead of a
                    // year; slot i shows startYear + i followed by the year suffix.
                    if (i == 0) {
                        gregorianYearNames[i] = "无";
                    } else {
                        gregorianYearNames[i] = sb.append(String.valueOf(startYear + i)).append(getContext().getResources().getString(R.string.year)).toString();
                    }
                }
            }
            if (gregorianMonthNames == null) {
                gregorianMonthNames = new String[12];
                for (int i = 0; i < 12; i++) {
                    gregorianMonthNames[i] = String.valueOf(i + 1) + getContext().getResources().getString(R.string.month);
                }
            }
            gregorianDayNames = new String[31];
            copy.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 31; i++) {
                gregorianDayNames[i] = (i + 1) + getContext().getResources().getString(R.string.day);
                copy.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            if (lunarYearNames == null) {
                lunarYearNames = new String[yearCount];
                for (int i = 0; i < yearCount; i++) {
                    StringBuilder sb = new StringBuilder();
                    // As in the Gregorian branch, slot 0 has the fixed text and every later slot
                    // uses the lunar year name of startYear + i.
                    if (i == 0) {
                        lunarYearNames[i] = "无";
                    } else {
                        lunarYearNames[i] = sb.append(LunarCalendarUtils.getLunarYearName(startYear + i)).append(getContext().getResources().getString(R.string.year)).toString();
                    }
                }
            }
            if (lunarMonthNames == null) {
                lunarMonthNames = new String[12];
                for (int i = 0; i < 12; i++) {
                    lunarMonthNames[i] = LunarCalendarUtils.getLunarMonthName(i + 1) + getContext().getResources().getString(R.string.month);
                }
            }
            lunarDayNames = new String[30];
            // This branch reads the hour and minute pickers, so initViews must have run first.
            int y = calendar.get(801);
            int m = calendar.get(802);
            int hour = hourPicker.getValue();
            int minute = minutePicker.getValue();
            copy.set(803, 1);
            for (int i = 0; i < 30; i++) {
                GregorianLunarCalendar lunarCalendar = (GregorianLunarCalendar) new CalendarData(y, m, i + 1, hour, minute, this.gregorian).getCalendar();
                // Each lunar day label depends only on its index i + 1, not on the month being
                // shown.
                lunarDayNames[i] = LunarCalendarUtils.getLunarDayName(i + 1) + getContext().getResources().getString(R.string.day);
                lunarCalendar.add(803, 1);
            }
        }

        // Hour labels 0..23 and minute labels 0..59 are built once and line up with the hour range
        // set in updateHourPicker.
        if (hourNames == null) {
            hourNames = new String[24];
            for (int i = 0; i < 24; i++) {
                hourNames[i] = String.valueOf(i + 0);
            }
        }
        if (minuteNames == null) {
            minuteNames = new String[60];
            for (int i = 0; i < 60; i++) {
                minuteNames[i] = String.valueOf(i + 0);
            }
        }
    }

    /**
     * update pickers
     *
     * @param needAnim  styleable-动画  参数去的是阴阳历切换
     */
    private void updatePickers(GregorianLunarCalendar calendar, final boolean gregorian, boolean needAnim) {
        // Labels are built before any picker is configured, since each update method hands these
        // arrays to configurePicker; every picker then takes its value from the same calendar, not
        // from another picker.
        buildDisplayValues(calendar, gregorian);
        updateYearPicker(calendar, gregorian, needAnim);
        updateMonthPicker(calendar, gregorian, needAnim);
        updateDayPicker(calendar, gregorian, needAnim);
        updateHourPicker(calendar, gregorian, needAnim);
        updateMinutePicker(calendar, gregorian, needAnim);
    }

    /**
     * set Calendar
     *
     * @param isGregorian   是否是阳历
     */
    protected void setCalendarInternal(Calendar c, boolean isGregorian, boolean alphaAnimated) {
        // A null calendar means the current date and time.
        if (c == null) {
            c = Calendar.getInstance();
        }
        // Out-of-range input is clamped to startYear..yearStop before the year picker is set to
        // that range.
        if (!isInRange(c, startYear, yearStop, isGregorian)) {
            c = clampCalendar(c, startYear, yearStop, isGregorian);
        }
        // The mode is stored before the pickers are filled; onValueChanged and getCalendarData
        // read it afterwards.
        this.gregorian = isGregorian;
        GregorianLunarCalendar cc;
        if (c instanceof GregorianLunarCalendar) {
            cc = (GregorianLunarCalendar) c;
        } else {
            cc = new GregorianLunarCalendar(c);
        }
        // currentCalendar holds a clone, so later changes to it in onValueChanged do not alter the
        // calendar passed in.
        currentCalendar = (GregorianLunarCalendar) cc.clone();
        updatePickers(cc, gregorian, alphaAnimated);
    }

    /**
     * update yearPicker
     */
    private void updateYearPicker(GregorianLunarCalendar calendar, final boolean gregorian, boolean needAnim) {
        // The year picker spans startYear..yearStop in both modes; Gregorian mode shows the YEAR
        // field and lunar mode the lunar year field 801.
        if (gregorian) {
            int y = calendar.get(Calendar.YEAR);
            configurePicker(yearPicker, y, startYear, yearStop, gregorianYearNames, false, needAnim);
        } else {
            int y = calendar.get(801);
            configurePicker(yearPicker, y, startYear, yearStop, lunarYearNames, false, needAnim);
        }
    }

    /**
     * @return true if c in range, false otherwise.
     */
    private boolean isInRange(Calendar c, int startYear, int endYear, boolean gregorian) {
        // Inclusive on both ends: with bounds S and 2100, S and 2100 are in range, S - 1 and 2101
        // are not.
        int y;
        if (gregorian) {
            y = c.get(Calendar.YEAR);//公历
        } else {
            y = c.get(801);//农历
        }
        return !(startYear > y || y > endYear);
    }

    /**
     * update month-picker
     */
    private void updateMonthPicker(GregorianLunarCalendar calendar, final boolean gregorian, boolean needAnim) {
        int newDisplayValue;
        int newMax;
        String[] newDisplayedValues;
        if (gregorian) {
            // Calendar.MONTH counts from 0, so January becomes picker value 1.
            newDisplayValue = calendar.get(Calendar.MONTH) + 1;
            newMax = 12;
            newDisplayedValues = gregorianMonthNames;
        } else {
            int leapMonth = LunarCalendarUtils.getLeapMonth(calendar.get(801));
            // With no leap month positions equal month numbers across 12 slots; otherwise the
            // picker gets 13 slots and the month is mapped to its position in that layout.
            if (leapMonth == 0) {
                newMax = 12;
                newDisplayValue = calendar.get(802);
                newDisplayedValues = lunarMonthNames;
            } else {
                newMax = 13;
                newDisplayValue = LunarCalendarUtils.lunarMonthToPickerValue(calendar.get(802), leapMonth);
                newDisplayedValues = LunarCalendarUtils.getLunarMonthNames(leapMonth);
            }
        }
        configurePicker(monthPicker, newDisplayValue, 1, newMax, newDisplayedValues, false, needAnim);
    }

    /**
     * update day-picker
     */
    private void updateDayPicker(GregorianLunarCalendar calendar, final boolean gregorian, boolean needAnim) {
        if (gregorian) {
            // The maximum is the length of the calendar's own month, so a 30-day month gives
            // values 1..30 even though 31 labels exist.
            int newMax = LunarCalendarUtils.getGregorianDaysInMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            int newDisplayValue = calendar.get(Calendar.DATE);
            configurePicker(dayPicker, newDisplayValue, 1, newMax, gregorianDayNames, false, needAnim);
        } else {
            // The lunar range comes from the lunar year and month fields and stays within the 30
            // lunar day labels.
            int newMax = LunarCalendarUtils.getLunarDaysInMonth(calendar.get(801), calendar.get(802));
            int newDisplayValue = calendar.get(803);
            configurePicker(dayPicker, newDisplayValue, 1, newMax, lunarDayNames, false, needAnim);
        }
    }

    /**
     * update hourPicker
     */
    private void updateHourPicker(GregorianLunarCalendar calendar, final boolean gregorian, boolean needAnim) {
        // Hours run 0..23 against 24 labels, so label index equals the hour.
        int newMax = 23;
        int newDisplayValue = calendar.get(Calendar.HOUR_OF_DAY);
        configurePicker(hourPicker, newDisplayValue, 0, newMax, hourNames, false, needAnim);
    }

    /**
     * update minutePicker
     */
    private void updateMinutePicker(GregorianLunarCalendar calendar, final boolean gregorian, boolean needAnim) {
        // Minute bounds come from the calendar's actual minimum and maximum for MINUTE and must
        // fit the 60 minute labels, or configurePicker throws.
        int newMin = calendar.getActualMinimum(Calendar.MINUTE);
        int newMax = calendar.getActualMaximum(Calendar.MINUTE);
        int newDisplayValue = calendar.get(Calendar.MINUTE);
        configurePicker(minutePicker, newDisplayValue, newMin, newMax, minuteNames, false, needAnim);
    }

    public void resetToToday() {
        // Re-applies the stored colors, then shows the current date and time in Gregorian mode
        // without animation.
        applyColors(themeColor, normalColor);
        Calendar c = Calendar.getInstance();
        setCalendarInternal(c, true, false);
    }

    /**
     * apply colors
     */
    public void applyColors(int themeColor, int normalColor) {
        setThemeColor(themeColor);
        setNormalColor(normalColor);
    }

    /**
     * set picker visibility
     */
    public void setPickerVisibility(NumberPicker picker, int visibility) {
        // Does nothing when the visibility is unchanged or is not GONE, VISIBLE or INVISIBLE.
        if (picker.getVisibility() == visibility) {
            return;
        }
        if (visibility == GONE || visibility == VISIBLE || visibility == INVISIBLE) {
            picker.setVisibility(visibility);
        }
    }

    @Override
    public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
        if (picker == null) {
            return;
        }

        if (picker == yearPicker) {
            // For the year picker oldVal and newVal are years, not positions.
            updateMonthDay(oldVal, newVal, gregorian);
        } else if (picker == monthPicker) {
            //修正日集合
            int originDispalyYear = yearPicker.getValue();
            int newDisplayYear = originDispalyYear;
            currentCalendar = (GregorianLunarCalendar) getCalendarData().getCalendar();
            // With the year picker hidden the year lives only in currentCalendar, so a wrap of the
            // month wheel moves it: 12 to 1 gives oldVal - newVal = 11 and adds a year, 1 to 12
            // gives -11 and subtracts one.
            if (yearPicker.getVisibility() != VISIBLE) {
                originDispalyYear = gregorian ? currentCalendar.get(Calendar.YEAR) : currentCalendar.get(801);
                if (oldVal - newVal == 11) {
                    if (gregorian) {
                        currentCalendar.add(Calendar.YEAR, 1);
                    } else {
                        currentCalendar.add(801, 1);
                    }
                } else if (oldVal - newVal == -11) {
                    if (gregorian) {
                        currentCalendar.add(Calendar.YEAR, -1);
                    } else {
                        currentCalendar.add(801, -1);
                    }
                }
                newDisplayYear = gregorian ? currentCalendar.get(Calendar.YEAR) : currentCalendar.get(801);
            }
            // Day labels are rebuilt for the current mode; their text depends only on the day
            // index.
            GregorianLunarCalendar copy = (GregorianLunarCalendar) currentCalendar.clone();
            if (gregorian) {
                gregorianDayNames = new String[31];
                copy.set(Calendar.DAY_OF_MONTH, 1);

                for (int i = 0; i < 31; i++) {
                    gregorianDayNames[i] = (i + 1) + getContext().getResources().getString(R.string.day);
                    copy.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else {
                //获取新的值
                lunarDayNames = new String[30];
                for (int i = 0; i < 30; i++) {
                    StringBuilder sb = new StringBuilder();
                    int year = yearPicker.getValue();
                    if (yearPicker.getVisibility() != VISIBLE) {
                        year = gregorian ? currentCalendar.get(Calendar.YEAR) : currentCalendar.get(801);
                    }
                    int month = monthPicker.getValue();
                    int hour = hourPicker.getValue();
                    int minute = minutePicker.getValue();
                    GregorianLunarCalendar lunarCalendar = (GregorianLunarCalendar) new CalendarData(year, month, i + 1, hour, minute, gregorian).getCalendar();
                    lunarDayNames[i] = sb.append(LunarCalendarUtils.getLunarDayName(i + 1)).append(getContext().getResources().getString(R.string.day)).toString();
                    lunarCalendar.add(803, i);
                }
            }
            // The day picker is first ranged to the month held in currentCalendar, then
            // updateDayRange compares the old and new months and notifies the listener.
            updateDayPicker(currentCalendar, gregorian, true);
            // When the old and new month lengths differ, updateDayRange keeps the shown day,
            // limited to the last day of the new month. For example, going from day 31 of a
            // 31-day month to a 30-day one selects day 30.
            updateDayRange(originDispalyYear, newDisplayYear, oldVal, newVal, gregorian);
        } else if (picker == dayPicker) {
            // Day, hour and minute changes need no range work and only report the current picker
            // state.
            if (dateChangedListener != null) {
                dateChangedListener.onDateChanged(getCalendarData());
            }
        } else if (picker == hourPicker) {
            if (dateChangedListener != null) {
                dateChangedListener.onDateChanged(getCalendarData());
            }
        } else if (picker == minutePicker) {
            if (dateChangedListener != null) {
                dateChangedListener.onDateChanged(getCalendarData());
            }
        }
    }

    /**
     * Always shows the given date in Gregorian mode, without animation, after re-applying the
     * stored colors.
     */
    public void setCalendar(Calendar c) {
        applyColors(themeColor, normalColor);
        setCalendarInternal(c, true, false);
    }

    /**
     * set hourPicker and minutePicker visisbility
     */
    public void setHourMinuteVisibility(boolean isVisibility) {
        // Hiding uses GONE rather than INVISIBLE, so hidden hour and minute pickers take no layout
        // space.
        if (isVisibility) {
            setNumberPickerHourVisibility(VISIBLE);
            setNumberPickerMinuteVisibility(VISIBLE);
        } else {
            setNumberPickerHourVisibility(GONE);
            setNumberPickerMinuteVisibility(GONE);
        }
    }

    public CalendarData getCalendarData() {
        // The year comes from the year picker unless it is hidden, in which case currentCalendar
        // supplies it in the current mode's year field; month stays a raw picker position for
        // CalendarData to convert.
        int y = yearPicker.getValue();
        if (yearPicker.getVisibility() != VISIBLE) {
            y = gregorian ? currentCalendar.get(Calendar.YEAR) : currentCalendar.get(801);
        }
        int m = monthPicker.getValue();
        int d = dayPicker.getValue();
        int hour = hourPicker.getValue();
        int minute = minutePicker.getValue();
        return new CalendarData(y, m, d, hour, minute, gregorian);
    }

    public boolean getIsGregorian() {
        return gregorian;
    }

    public View getNumberPickerDay() {
        return dayPicker;
    }

    public View getNumberPickerHour() {
        return hourPicker;
    }

    public View getNumberPickerMinute() {
        return minutePicker;
    }

    public View getNumberPickerMonth() {
        return monthPicker;
    }

    public View getNumberPickerYear() {
        return yearPicker;
    }

    public void setMemory(boolean memory) {
        this.memory = memory;
    }

    public void setNormalColor(int normalColor) {
    }

    public void setNumberPickerDayVisibility(int visibility) {
        setPickerVisibility(dayPicker, visibility);
    }

    public void setNumberPickerHourVisibility(int visibility) {
        setPickerVisibility(hourPicker, visibility);
    }

    public void setNumberPickerMinuteVisibility(int visibility) {
        setPickerVisibility(minutePicker, visibility);
    }

    public void setNumberPickerMonthVisibility(int visibility) {
        setPickerVisibility(monthPicker, visibility);
    }

    public void setNumberPickerYearVisibility(int visibility) {
        setPickerVisibility(yearPicker, visibility);
    }

    /**
     * set OnDateChanged Listener
     */
    public void setOnDateChangedListener(OnDateChangedListener onDateChangedListener) {
        this.dateChangedListener = onDateChangedListener;
    }

    public void setThemeColor(int themeColor) {
    }

    /**
     * Only the upper bound changes, taking effect at the next setCalendar call; yearCount keeps
     * the value computed at creation, so the year label arrays keep their size.
     */
    public void setYEAR_STOP(int yearStop) {
        this.yearStop = yearStop;
    }

    /**
     * Snapshot of a picked date; month is a picker position, and calendar is built once in the
     * constructor, so changing the public fields later does not update it.
     */
    public static class CalendarData {
        public int year;
        public int month;
        public int day;
        public int hour;
        public int minute;
        public boolean gregorian = false;    //是否是公历，true:公历  false：农历
        public GregorianLunarCalendar calendar;

        public CalendarData(int year, int month, int day, int hour, int minute, boolean gregorian) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.gregorian = gregorian;
            buildCalendar();
        }

        private void buildCalendar() {
            if (gregorian) {//from 0-11
                // Picker months start at 1 and Calendar months at 0, so picker month 3 becomes 2.
                calendar = new GregorianLunarCalendar(year, month - 1, day, hour, minute);
            } else {
                // In lunar mode the picker position is converted through the year's leap layout
                // before the lunar calendar is built.
                int lunarMonth = LunarCalendarUtils.pickerValueToLunarMonthOfYear(month, year);
                calendar = new GregorianLunarCalendar(true, year, lunarMonth, day, hour, minute);
            }
        }

        public Calendar getCalendar() {
            return calendar;
        }
    }

    /**
     * Receives a fresh CalendarData for each date change that onValueChanged handles, after any
     * day-range adjustment has been applied.
     */
    public interface OnDateChangedListener {
        void onDateChanged(final CalendarData data);
    }
}
