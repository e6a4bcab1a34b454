/*
 * Creates the SQLite file holding the calendar table, which CalendarDbManager reads and writes
 * with one row per reported event occurrence.
 */
package com.lorvitro.phone.bt.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class CalendarDbHelper extends SQLiteOpenHelper {

    /**
     * Differs from MessageDbHelper's "SmartCardDB", so the two helpers open separate database
     * files.
     */
    private static final String CALENDAR_DB_NAME = "SmartCardDB.db";
    private static final int CALENDAR_DB_VERSION = 1;


    CalendarDbHelper(Context context) {
        super(context, CALENDAR_DB_NAME, null, CALENDAR_DB_VERSION);


    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns mirror CalendarData except state. calendarId holds the composite event id and
        // diaplayname holds the display name, and CalendarDbManager must use these exact
        // spellings. calendarId has no unique constraint.
        String createTable = "create table if not exists calendar(_id integer primary key autoincrement," +
                "calendarId text," +
                "title text," +
                "startTime text," +
                "endTime text," +
                "description text," +
                "eventTimezone text," +
                "location text," +
                "remindTime text," +
                "allDay text," +
                "attendees text," +
                "recurrenceRule text," +
                "duration text,"+
                "diaplayname text"+
                ")";
        db.execSQL(createTable);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
