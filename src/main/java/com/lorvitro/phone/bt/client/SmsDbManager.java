package com.lorvitro.phone.bt.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitro.phone.bt.log.Logger;

import java.util.ArrayList;

/**
 * Owns one writable handle to messagetable. SmsController matches rows by the sendId column.
 */
class SmsDbManager {
	private SQLiteDatabase database;
	private MessageDbHelper dbHelper;

	SmsDbManager(Context context) {
		dbHelper = new MessageDbHelper(context);
		// Opened once in the constructor and reused by every method, on whatever thread calls
		// them.
		database = dbHelper.getWritableDatabase();
	}
	

	void clearAll() {
		database.execSQL("delete from messagetable");
	}

	void insert(SmsData smsData) {
		try {
			// Exceptions are logged and swallowed. endTransaction in finally rolls back when
			// setTransactionSuccessful was not reached.
			database.beginTransaction();
			ContentValues cv = new ContentValues();
			cv.put("address", smsData.getAddress());
			cv.put("body", smsData.getBody());
			cv.put("date", smsData.getDate());
			cv.put("sendId", smsData.getSendId());
			Logger.debug("MsgDBmanager","insert: " + smsData);
			// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so
			// that case still commits an empty transaction.
			database.insert("messagetable", null, cv);
			cv.clear();
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.exception("MsgDBmanager","insert: ", e);
		} finally {
			database.endTransaction();
		}
	}
	void deleteBySendId(String sendId){
		// Removes every row with this sendId, duplicates included.
		database.delete("messagetable", "sendId = ?", new String[]{sendId});
	}

	/**
	 * No ORDER BY, so rows come in table order. An empty table gives an empty list.
	 */
	ArrayList<SmsData> queryAll() {
		Logger.debug("MsgDBmanager","---------------取出本地保存的短信数据---------------");
		ArrayList<SmsData> list = new ArrayList<SmsData>();
		Cursor cursor = database.query("messagetable", null, null,
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				SmsData smsData = new SmsData();
				String address = cursor.getString(cursor
						.getColumnIndex("address"));
				String body = cursor.getString(cursor
						.getColumnIndex("body"));
				String time = cursor.getString(cursor
						.getColumnIndex("date"));
				String sendId = cursor.getString(cursor
						.getColumnIndex("sendId"));
				smsData.setAddress(address);
				smsData.setBody(body);
				smsData.setDate(time);
				smsData.setSendId(sendId);
				list.add(smsData);
				Logger.debug("MsgDBmanager","查询本地保存的短信: " + smsData.toString());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		Logger.debug("MsgDBmanager","查询本地保存的短信数量： " + list.size());
		return list;
	}
}
