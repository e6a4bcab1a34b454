/*
 * Reads search entries from a SQLite database bundled as a raw resource. openDatabase copies that
 * resource into the app's databases directory the first time, then opens the file. Each load
 * method opens the database, maps every row of its table into a HashMap with searchText,
 * searchPinyin, searchPinyinFull and searchName keys, and closes it again. If opening fails the
 * load methods return an empty list.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.model.cards.group.CardBinding;
import com.telnero.ecard.model.cards.group.CardRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchDbHelper {
	
	/**
	 * Holds only the handle of the current load call; each call reassigns and closes it.
	 */
	SQLiteDatabase database;
	private final String databaseDir = "/data/data/com.telnero.ecard/databases";
	private final String databaseName = "oradatabases.db";

	public SearchDbHelper() {
		super();
	}

    /**
     * Columns are read by position (0 id, 1 name, 2 phone, 3 email), so the table's column order
     * must match.
     */
    private CardRecord readAddressRecord(Cursor cursor) {
		CardRecord record = new CardRecord();
		record.setContactId(cursor.getLong(0));
		record.resetContactId(cursor.getLong(0));
		record.setDisplayName(cursor.getString(1));
		record.setPhone(cursor.getString(2));
		record.setEmail(cursor.getString(3));
		return record;
	}
	private CardBinding readScrollRecord(Cursor cursor) {
		CardBinding record = new CardBinding();
		record.setEntryId(cursor.getLong(0));
		record.resetEntryId(cursor.getLong(0));
		record.setName(cursor.getString(1));
		record.setPhone(cursor.getString(2));
		record.setEmail(cursor.getString(3));
		return record;
	}
	/**
	 * Returns null on any exception, including a failed copy.
	 */
	private SQLiteDatabase openDatabase() {
		SQLiteDatabase db = null;
		try {
			File file = new File(databaseDir);
			if (!file.exists())
				file.mkdir();

			File file1 = new File(databaseDir + "/" + databaseName);
			// The copy happens only when the file is absent, so an existing file is never replaced
			// by the resource.
			if (!file1.exists()) {
				InputStream inputStream = BaseApplication.getAppContext().getResources().openRawResource(R.raw.oradatabase);
				FileOutputStream fileOutputStream = null;
				// If the copy throws before completing, the finally block deletes the partial file
				// so a later call copies again instead of opening a truncated database.
				boolean copied = false;
				try {
					fileOutputStream = new FileOutputStream(databaseDir + "/" + databaseName);
					byte buffer[] = new byte[8192];
					int count = 0;
			        // Copies in 8 KB chunks until read returns -1 at end of stream.
			        while((count = inputStream.read(buffer)) > 0) {
			            fileOutputStream.write(buffer, 0, count);
			        }
			        fileOutputStream.close();
			        copied = true;
				} finally {
					if (!copied) {
						file1.delete();
						if (fileOutputStream != null)
							fileOutputStream.close();
					}
			        inputStream.close();
				}
			}

			String databaseFilename = databaseDir + "/" + databaseName;
			db = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null);
		} catch (Exception exception) {
			
		}
		return db;
	}
	public ArrayList<HashMap<String, String>> loadScrollEntries(){
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		// The database is reopened on every call and closed once the rows are read.
		database = openDatabase();
		if (database == null)
			return data;
		Cursor cursor = database.rawQuery("select * from Scroll", null);
		if (cursor.getCount() > 0 && cursor != null) {
			while (cursor.moveToNext()) {
				CardBinding binding = readScrollRecord(cursor);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("searchText", binding.getPhone() + " " + binding.getEmail());
				// searchPinyin carries the phone and searchPinyinFull the email.
				map.put("searchPinyin", binding.getPhone());
				map.put("searchPinyinFull", binding.getEmail());
				map.put("searchName", binding.getName());
				data.add(map);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return data;
	}
	/**
	 * Same mapping as loadScrollEntries, read from the Address table, with the display name as
	 * searchName.
	 */
	public ArrayList<HashMap<String, String>> loadAddressEntries() {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		database = openDatabase();
		if (database == null)
			return data;
		Cursor cursor = database.rawQuery("select * from Address", null);
		if (cursor.getCount() > 0 && cursor != null) {
			while (cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				CardRecord record = readAddressRecord(cursor);
				map.put("searchText", record.getPhone() + " " + record.getEmail());
				map.put("searchPinyin", record.getPhone());
				map.put("searchPinyinFull", record.getEmail());
				map.put("searchName", record.getDisplayName());
				data.add(map);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		database.close();
		return data;
	}
}
