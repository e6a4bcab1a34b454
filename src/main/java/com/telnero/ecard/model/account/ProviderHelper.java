/*
 * Gives subclasses database access for a given database name through EcardDatabaseHelper. When the
 * helper returns no database, openProvider returns an object that does nothing, so callers can
 * always call its methods without a null check on the database itself. They still have to check
 * the results.
 */
package com.telnero.ecard.model.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.telnero.ecard.model.provider.EcardDatabaseHelper;
import com.telnero.ecard.model.provider.DatabaseWrapper;

public class ProviderHelper {
    protected Context context;
    /**
     * Passed unchanged to EcardDatabaseHelper.getInstance on every openProvider call; no database
     * is cached in this class.
     */
    protected String dbName;

    public ProviderHelper(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    public DatabaseWrapper openProvider() {
        DatabaseWrapper db = EcardDatabaseHelper.getInstance(context, dbName);
        // In the fallback, update and delete report 0 rows, insert and replace return -1 as SQLite
        // does on failure, each query returns a null Cursor, and the transaction and execSQL calls
        // do nothing.
        if(db == null){
            // no database available: return a no-op implementation
            return new DatabaseWrapper() {
                @Override
                public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
                    return 0;
                }

                @Override
                public int delete(String table, String whereClause, String[] whereArgs) {
                    return 0;
                }

                @Override
                public long insert(String table, String nullColumnHack, ContentValues values) {
                    return -1;
                }

                @Override
                public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
                    // Callers must null-check cursors from this object, since every query here
                    // returns null instead of an empty cursor.
                    return null;
                }

                @Override
                public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
                    return null;
                }

                @Override
                public void beginTransaction() {

                }

                @Override
                public void execSQL(String sql) {

                }

                @Override
                public void execSQL(String sql, String[] bindArgs) {

                }

                @Override
                public long replace(String table, String nullColumnHack, ContentValues values) {
                    return -1;
                }

                @Override
                public Cursor rawQuery(String sql, String[] bindArgs) {
                    return null;
                }

                @Override
                public void endTransaction() {

                }

                @Override
                public void setTransactionSuccessful() {

                }
            };
        }
        return db;
    }
}
