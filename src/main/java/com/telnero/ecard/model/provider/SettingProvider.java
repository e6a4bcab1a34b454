/*
 * Serves one settings table from EcardDatabaseHelper through two URI forms: the whole table and a
 * single row by numeric id. For the row form, the id is ANDed with any caller selection. Insert
 * accepts only the table form, and every method throws IllegalArgumentException for an unmatched
 * URI.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class SettingProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.telnero.ecard.settings", "settings", 1);
        // "#" matches only numeric segments, so settings/abc does not match code 2.
        uriMatcher.addURI("com.telnero.ecard.settings", "settings/#", 2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedCount = 0;
        // The helper is obtained on each call, with no client id, rather than once when the
        // provider is created.
        EcardDatabaseHelper helper = EcardDatabaseHelper.getInstance(getContext());
        switch (uriMatcher.match(uri)) {
            case 1: {
                deletedCount = helper.delete("settings", selection, selectionArgs);
                break;
            }

            case 2: {
                // parseId reads the last segment as a long. For example, settings/3 with selection
                // "key=?" becomes "(key=?) and _id=3". The parentheses keep an OR in the caller's
                // selection from widening past the id filter.
                String whereClause = "_id" + "=" + ContentUris.parseId(uri);
                if ((selection != null) && !("".equals(selection))) {
                    whereClause = "(" + selection + ") and " + whereClause;
                }
                deletedCount = helper.delete("settings", whereClause, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
            }

        }
        return deletedCount;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case 1: {
                // Code 1 reports the directory MIME type and code 2 the single-item type.
                type = "vnd.android.cursor.dir/histories";
                break;
            }
            case 2: {
                type = "vnd.android.cursor.item/histories";
                break;
            }
            default: {
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
            }

        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = -1;
        Uri dropUri = null;
        EcardDatabaseHelper helper = EcardDatabaseHelper.getInstance(getContext());
        switch (uriMatcher.match(uri)) {
            case 1: {
                id = helper.insert("settings", null, values);
                // A negative id means the insert failed, and the method then returns null instead
                // of a row URI.
                if (id >= 0) {
                    dropUri = ContentUris.withAppendedId(uri, id);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
            }
        }

        return dropUri;
    }

    @Override
    public boolean onCreate() {
        // No setup is done here, because every operation obtains the database helper itself.
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        EcardDatabaseHelper helper = EcardDatabaseHelper.getInstance(getContext());
        switch (uriMatcher.match(uri)) {
            case 1: {
                cursor = helper.query("settings", projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            }
            case 2: {
                String whereClause = "_id" + "=" + ContentUris.parseId(uri);
                if ((selection != null) && !("".equals(selection))) {
                    whereClause = "(" + selection + ") and " + whereClause;
                }
                cursor = helper.query("settings", projection, whereClause, selectionArgs, null, null,
                        sortOrder);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
            }

        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int updateCount = 0;
        EcardDatabaseHelper helper = EcardDatabaseHelper.getInstance(getContext());
        switch (uriMatcher.match(uri)) {
            case 1: {
                // The table form passes the caller's selection through unchanged, so a null
                // selection updates every settings row.
                updateCount = helper.update("settings", values, selection, selectionArgs);
                break;
            }

            case 2: {
                String whereClause = "_id" + "=" + ContentUris.parseId(uri);
                if ((selection != null) && !("".equals(selection))) {
                    whereClause = "(" + selection + ") and " + whereClause;
                }
                updateCount = helper.update("settings", values, whereClause, selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
            }
        }
        return updateCount;
    }


}
