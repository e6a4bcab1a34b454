/*
 * Creates a table named messagetable in a database named "SmartCardDB". It has text columns
 * address, body, date, sendId and send, plus an autoincrement key. That name differs from
 * CalendarDbHelper's "SmartCardDB.db", so the two helpers open separate files.
 */
package com.lorvitro.phone.bt.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class MessageDbHelper extends SQLiteOpenHelper {

    private static final String MESSAGE_DB_NAME = "SmartCardDB";
    private static final int MESSAGE_DB_VERSION = 1;


    MessageDbHelper (Context context){

        super(context, MESSAGE_DB_NAME, null, MESSAGE_DB_VERSION);


    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "create table if not exists messagetable(_id integer primary key autoincrement," +
                "address  text," +
                "body text," +
                "date text," +
                "sendId text," +
                "send text" +
                ")";
        db.execSQL(createTable);
    }



    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
