/*
 * Declares the subset of SQLiteDatabase operations that provider code uses, so it can reach any
 * database through one type. Callers of the transaction methods go begin, then
 * setTransactionSuccessful only on success, then endTransaction, as BaseContentProvider does.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentValues;
import android.database.Cursor;

public interface DatabaseWrapper {

	public int update(String tableName, ContentValues cv, String sql, String[] sqlArgs);

	public int delete(String tableName, String sql, String[] sqlArgs);

	public long insert(String tableName, String nullColumnHack, ContentValues cv);

	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);
	public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

	public void beginTransaction();

	public void execSQL(String sql);
	public void execSQL(String sql, String[] args);

	public long replace(String tableName, String nullColumnHack, ContentValues initialValues);

	public Cursor rawQuery(String sql, String[] selectionArgs);

	public void endTransaction();
	
	public void setTransactionSuccessful();
}
