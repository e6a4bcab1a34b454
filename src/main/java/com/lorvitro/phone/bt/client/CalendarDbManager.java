/*
 * Keeps the last reported calendar events in the calendar table and converts between rows and
 * CalendarData. CalendarController reads every row with queryAll to compare against the system
 * calendar. It then inserts or deletes single rows by composite event id as changes are applied,
 * or wipes the table with deleteAll. One writable handle is opened in the constructor and used by
 * every method.
 */
package com.lorvitro.phone.bt.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import com.lorvitro.phone.bt.log.Logger;

class CalendarDbManager {
    private CalendarDbHelper calendarDbHelper;
    private SQLiteDatabase database;

    CalendarDbManager(Context context) {
        this.calendarDbHelper = new CalendarDbHelper(context.getApplicationContext());
        // getWritableDatabase runs CalendarDbHelper.onCreate the first time the file is created.
        this.database = calendarDbHelper.getWritableDatabase();
    }

    private String getColumnString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    /**
     * 清空表格
     */
    void deleteAll() {
        database.execSQL("delete from calendar");
    }

    /**
     * 插入数据
     */
    void insert(CalendarData calendarData) {
        try {
            database.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("allDay", calendarData.getAllDay());
            values.put("attendees", calendarData.getAttendees());
            values.put("description", calendarData.getDescription());
            values.put("duration", calendarData.getDuration());
            values.put("endTime", calendarData.getEndTime());
            values.put("calendarId", calendarData.getEventId());
            values.put("startTime", calendarData.getStartTime());
            values.put("location", calendarData.getLocation());
            values.put("remindTime", calendarData.getRemindTime());
            values.put("recurrenceRule", calendarData.getRecurrenceRule());
            values.put("eventTimezone", calendarData.getTimeZone());
            values.put("title", calendarData.getTitle());
            values.put("diaplayname", calendarData.getDisplayName());

            database.insert("calendar", null, values);
            values.clear();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * 根据id删除一条数据
     */
    void deleteByCalendarId(String eventId) {
        database.delete("calendar", "calendarId = ?", new String[]{eventId});
    }

    /**
     * 查询表中所有数据
     */
    ArrayList<CalendarData> queryAll() {
        Logger.debug("CalDBManager", "---------------取出本地保存的日历数据---------------");
        ArrayList<CalendarData> calendarDatas = new ArrayList<>();
        Cursor cursor = database.query("calendar", null, null, null, null, null, null);
        // The cursor is closed on both branches, whether or not it has rows.
        if (cursor != null && cursor.getCount() > 0) {
            CalendarData data;
            while (cursor.moveToNext()) {
                data = new CalendarData();
                data.setRemindTime(getColumnString(cursor, "remindTime"));
                data.setAllDay(getColumnString(cursor, "allDay"));
                data.setAttendees(getColumnString(cursor, "attendees"));
                data.setEndTime(getColumnString(cursor, "endTime"));
                data.setEventId(getColumnString(cursor, "calendarId"));
                data.setLocation(getColumnString(cursor, "location"));
                data.setDescription(getColumnString(cursor, "description"));
                data.setRecurrenceRule(getColumnString(cursor, "recurrenceRule"));
                data.setStartTime(getColumnString(cursor, "startTime"));
                data.setTitle(getColumnString(cursor, "title"));
                data.setTimeZone(getColumnString(cursor, "eventTimezone"));
                data.setDuration(getColumnString(cursor, "duration"));
                data.setDisplayName(getColumnString(cursor, "diaplayname"));
                calendarDatas.add(data);
                Logger.debug("CalDBManager", "查询本地保存的日历: " + data.toString());
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return calendarDatas;
    }
}
