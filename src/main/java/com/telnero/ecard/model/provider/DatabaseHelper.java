/*
 * Opens and creates the shared "Common.db" SQLite database at version 6, with a MyAccountData
 * table keyed by ClientID and a useraction table with an autoincrement _id. getInstance keeps one
 * helper per process, and getDatabase hands out its readable database inside CommonDbWrapper, an
 * implementation of DatabaseWrapper that returns default results instead of touching a null
 * database.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 6;

	private static final String DATABASE_NAME = "Common.db";

	public static final Object lock = new Object();


	private static DatabaseHelper instance;

	public DatabaseHelper(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Lazy creation with double-checked locking; the context of the first call is the one kept,
	 * and contexts passed later are ignored.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (DatabaseHelper.class) {
				if (instance == null) {
					instance = new DatabaseHelper(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Each call builds a new wrapper, but SQLiteOpenHelper caches the opened database, so all
	 * wrappers share one connection.
	 */
	public static DatabaseWrapper getDatabase(Context context) {
		getInstance(context);

		return instance != null ? new CommonDbWrapper(instance.getReadableDatabase()) : new CommonDbWrapper(null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database file is first created. Because
		// ClientID is the primary key, insert rejects a second row with the same ClientID, while
		// replace overwrites the existing one.
		db.execSQL("create table MyAccountData"
				+ "(ClientID text primary key,"
				+ "ContactID text,"
				+ "Email text,"
				+ "MobilePhone text,"
				+ "Password text,"
				+ "Name text,"
				+ "Country text,"
				+ "Portrait text,"
				+ "LastUploadTime integer,"
				+ "Avatar text,"
				+ "LastDownloadTime integer,"
				+ "DeviceID text,"
				+ "Token_string text,"
				+ "Login_status integer,"
				+ "UserName_string text,"
				+ "Login_Time text,"
				+ "Token_expired integer,"
				+ "imid integer,"
				+ "passed integer, "
				+ "Invitecode text, "
				+ "Expirydate text, "
				+ "Overdays text"
				+ ")");

		// timestamp is declared LONG, which SQLite gives NUMERIC affinity rather than INTEGER,
		// since the type name contains no "INT".
		db.execSQL("CREATE TABLE \"main\".\"useraction\" ("
				+ "\n_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "\nclient_id TEXT,"
				+ "\naction_type TEXT,"
				+ "\ndata TEXT,"
				+ "\nlogpriority TEXT,"
				+ "\nsendtype TEXT,"
				+ "\ntimeliness TEXT,"
				+ "\ntimestamp LONG"
				+ "\n)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * With a null database, update, delete and replace return 0, insert returns -1, query and
	 * rawQuery return null, and the transaction and execSQL methods do nothing, so callers must
	 * check cursors for null.
	 */
	private static class CommonDbWrapper implements DatabaseWrapper {
		SQLiteDatabase db;

		public CommonDbWrapper(SQLiteDatabase db) {
			this.db = db;
		}


		@Override
		public int update(String tableName, ContentValues cv, String sql, String[] sqlArgs) {
			return db == null? 0 : db.update(tableName, cv, sql, sqlArgs);
		}

		@Override
		public int delete(String tableName, String sql, String[] sqlArgs) {
			return db == null? 0 : db.delete(tableName, sql, sqlArgs);
		}

		@Override
		public long insert(String tableName, String nullColumnHack, ContentValues cv) {
			return db == null? -1 : db.insert(tableName, nullColumnHack, cv);
		}

		@Override
		public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
			return db == null? null : db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
		}

		@Override
		public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
			return db == null? null : db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}

		@Override
		public void beginTransaction() {
			if (db != null) {
				db.beginTransaction();
			}
		}

		@Override
		public void execSQL(String sql) {
			if (db != null) {
				db.execSQL(sql);
			}
		}

		@Override
		public void execSQL(String sql, String[] args) {
			if (db != null) {
				db.execSQL(sql, args);
			}
		}

		@Override
		public long replace(String tableName, String nullColumnHack, ContentValues initialValues) {
			return db == null? 0 : db.replace(tableName, nullColumnHack, initialValues);
		}

		@Override
		public Cursor rawQuery(String sql, String[] selectionArgs) {
			return db != null? db.rawQuery(sql, selectionArgs) : null;
		}

		@Override
		public void endTransaction() {
			if (db != null) {
				db.endTransaction();
			}
		}

		@Override
		public void setTransactionSuccessful() {
			if (db != null) {
				db.setTransactionSuccessful();
			}
		}
	}

}
