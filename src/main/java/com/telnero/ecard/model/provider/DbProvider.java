/*
 * Opens and creates "template.db" at version 1, holding a wallet_templates table indexed on
 * server_id and a wallet_binvalue table indexed on binvalue in descending order. getInstance keeps
 * one helper per process; the static getWritableDatabase and getReadableDatabase take a Context,
 * build that helper if needed and wrap the matching SQLiteDatabase in TemplateDbWrapper, which
 * returns default results instead of touching a null database.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnero.ecard.framework.util.Logger;

public class DbProvider extends SQLiteOpenHelper {

	private final static int DATABASE_VERSION = 1;
	private static String DATABASE_NAME = "template.db";
	public static Object lock = new Object();
	private static DbProvider instance;

	private static String[] BANK_NAMES = {"工商银行" , "平安银行", "中国银行", "光大银行", "建设银行",
										  "兴业银行","交通银行", "招商银行", "浦发银行", "中信银行"};
	private static String[] EMAIL_SUFFIXES = {"@qq.com", "@163.com", "@126.com", "@sina.com"
											 , "@139.com", "@189.cn", "@wo.cn"};
	public DbProvider(Context context){
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbProvider(Context context, String name, SQLiteDatabase.CursorFactory factory, int version ) {
		super(context,name,factory,version);
	}

	/**
	 * Double-checked lazy creation; the first caller's context is kept for the life of the
	 * process.
	 */
	public static DbProvider getInstance(Context context) {
		if (instance == null) {
			synchronized (DbProvider.class) {
				if (instance == null) {
					instance = new DbProvider(context);
				}
			}
		}

		return instance;
	}

    /**
     * A static overload taking a Context, separate from the inherited no-argument instance method
     * it calls on the singleton; each call makes a new wrapper around the cached database.
     */
    public static DatabaseWrapper getWritableDatabase(Context context) {
        getInstance(context);
        return instance!=null ? new TemplateDbWrapper(instance.getWritableDatabase()) : new TemplateDbWrapper(null);
    }

	/**
	 * SQLiteOpenHelper serves the same writable database here unless it can only be opened
	 * read-only.
	 */
	public static DatabaseWrapper getReadableDatabase(Context context){
		getInstance(context);
		return instance!=null ?new TemplateDbWrapper(instance.getReadableDatabase()): new TemplateDbWrapper(null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.debug("TemplateDBOpenHelper", "onCreate");
		// Runs once, when the file is created; server_id gets its own index so lookups by that
		// column avoid a full table scan.
		db.execSQL("CREATE TABLE \"main\".wallet_templates ("+
							"\n_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
			  			    "\nserver_id TEXT,"+
						    "\npicpatha text,"+
				            "\npicpathb text,"+
				            "\nthumbnail text,"+
							"\ncardtype integer,"+
							"\ncardtypename text,"+
				            "\ncardunits integer,"+
				            "\ncardunitsname text,"+
				            "\ndescription text,"+
				            "\nkeyword text,"+
				            "\nrule text,"+
							"\nbin text,"+
				            "\npersonnum text,"+
				            "\nstate integer,"+
				            "\ncreate_time text," +
				            "\nmodify_time text" +
				");");
		db.execSQL("CREATE INDEX \"main\".\"idx_wallet_template_server_id\""+
				"\nON \"wallet_templates\" (\"server_id\" ASC);\n");

		db.execSQL("CREATE TABLE \"main\".wallet_binvalue ("+
						"\n_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
						"\ntempId text,"+
						"\nbinvalue text,"+
						"\nlength integer);");

		// DESC only sets the order stored in the index; SQLite can still use it for equality
		// lookups on binvalue.
		db.execSQL("CREATE INDEX \"main\".\"idx_bin\""+
				"\nON \"wallet_binvalue\" (\"binvalue\" DESC);\n");

	}



	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug("TemplateDBOpenHelper", "onUpgrade");
	}

    /**
     * Each method forwards to db when one is held and otherwise returns 0, -1 for insert, or null
     * for queries, or does nothing.
     */
    private static class TemplateDbWrapper implements DatabaseWrapper{
        SQLiteDatabase db;

        public TemplateDbWrapper(SQLiteDatabase db) {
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
            // -1 is also the value SQLiteDatabase.insert returns on failure, so one check covers
            // both cases.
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
