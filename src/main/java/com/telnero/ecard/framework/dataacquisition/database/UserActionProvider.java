/*
 * Serves the useraction URIs by running SQL on the database from the DatabaseHelper singleton. Its
 * UriMatcher maps the authority's paths to match codes. delete, insert and query pass the caller's
 * selection, values and sort order to SQLiteDatabase without changing them. update changes nothing
 * and returns 0. If the helper is null, or the URI matches neither registered path, the method
 * logs and returns 0 or null.
 */
package com.telnero.ecard.framework.dataacquisition.database;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.provider.BaseContentProvider;
import com.telnero.ecard.model.provider.DatabaseHelper;

public class UserActionProvider extends BaseContentProvider {
    private static final String TAG = "UserActionProvider";

    /**
     * Codes that uriMatcher.match returns: 101 for the table path and 1011 for the table path
     * followed by a number.
     */
    private static final int USERACTION = 101;//useraction
    private static final int USERACTION_ID = 1011;//useraction/#

    /**
     * NO_MATCH makes the root URI and unknown paths return -1, which falls to each switch's
     * default.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);//初始化

    static{
        //UriMatcher 用于匹配 Uri
        uriMatcher.addURI(UserActionContract.AUTHORITY, "useraction", USERACTION);
        uriMatcher.addURI(UserActionContract.AUTHORITY, "useraction/#", USERACTION_ID); //'#' 匹配任意位数，这里无用
    }

    /**
     * START methods to override
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        // A null helper means no database is available; count then stays 0.
        DatabaseHelper dbOpenHelper = DatabaseHelper.getInstance(getContext());
        if(dbOpenHelper == null){
            Logger.error(TAG, "insert " + uri + " 数据库打开有问题，请检查！");
        }else{
            int id = uriMatcher.match(uri);
            Logger.verbose(TAG, "insert match:" + id);
            String table = "";
            switch (id) {
                case USERACTION:
                    table = UserActionContract.UserActionEntry.TABLE_NAME;
                    break;
                case USERACTION_ID:
                    break;
                default:
                    return 0;
            }

            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            // A null where removes every row; count is the number of rows deleted.
            count = db.delete(table, where, whereArgs);
            Logger.verbose(TAG, "insert count:" + count);
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        Uri return_uri = null;
        DatabaseHelper dbOpenHelper = DatabaseHelper.getInstance(getContext());
        if(dbOpenHelper == null){
            Logger.error(TAG, "insert " + uri + " 数据库打开有问题，请检查！");
        }else {
            int id = uriMatcher.match(uri);
            Logger.verbose(TAG, "insert match:" + id);
            long rowid = 0;
            String table = "";
            switch (id) {
                case USERACTION:
                    table = UserActionContract.UserActionEntry.TABLE_NAME;
                    break;
                case USERACTION_ID:
                    break;
                default:
                    return null;
            }
            SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
            // A null nullColumnHack means empty values cannot insert a row; SQLiteDatabase.insert
            // returns -1 on failure.
            rowid = db.insert(table, null, cv);
            Logger.verbose(TAG, "insert id:" + rowid);
            return_uri = Uri.withAppendedPath(uri, String.valueOf(rowid));
        }

        return return_uri;
    }

    @Override
    public int update(Uri uri, ContentValues cv, String where, String[] whereArgs) {
        // Reports 0 rows changed for every call.
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        DatabaseHelper dbOpenHelper = DatabaseHelper.getInstance(this.getContext());
        if(dbOpenHelper == null){
            Logger.warning(TAG, "UserActionProvider.query  数据库打开有问题，请检查！");
        }else{
            String table = "";
            int id = uriMatcher.match(uri);
            switch (id) {
                case USERACTION:
                    table = UserActionContract.UserActionEntry.TABLE_NAME;
                    break;
                case USERACTION_ID:
                    break;
                default:
                    // An unmatched URI returns a null cursor.
                    return cursor;
            }

            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            // groupBy and having are not used, and sortOrder may carry LIMIT and OFFSET as
            // UserActionDao sends it; the caller owns the cursor and must close it.
            cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        }

        return cursor;
    }
}
