/*
 * Exposes the MyAccountData table to other components as a ContentProvider under the authority
 * com.telnero.ecard.myaccount. A URI ending in RegisterData addresses the whole table, and one
 * ending in RegisterData/<number> addresses the row with that rowid. Query, update and delete
 * accept both forms and turn the item form into an extra rowid condition on the caller's
 * selection. Insert accepts only the collection form and returns the new row's URI. Each operation
 * fetches the database from DatabaseHelper when it runs, and any other URI raises
 * IllegalArgumentException.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * 使用UriMatcher的方法分析URI路径
 */
public class MyAccountProvider extends ContentProvider{

    /**
     * Maps URIs to code 1 for the table and code 2 for a single row; anything else yields NO_MATCH
     * and reaches the default branch.
     */
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.telnero.ecard.myaccount", "RegisterData", 1);
        // The # wildcard matches only a numeric segment, so RegisterData/abc is rejected.
        uriMatcher.addURI("com.telnero.ecard.myaccount", "RegisterData/#", 2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The returned instance is discarded; only the call matters before the database is fetched
        // on the next line.
        DatabaseHelper.getInstance(getContext());
        DatabaseWrapper db = DatabaseHelper.getDatabase(getContext());
        switch(uriMatcher.match(uri)){
            // An item URI (code 2) narrows the selection to its row id, then is handled like the
            // collection URI.
            case 2:
                selection = DatabaseUtils.concatenateWhere(selection, "rowid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
            case 1:
                return db.delete("MyAccountData", selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Both the collection URI and the item URI are recognized.
        switch(uriMatcher.match(uri)){
            case 1:
                // Directory type for the whole table; the item type below is for a single row.
                return "vnd.android.cursor.dir/RegisterData";
            case 2:
                return "vnd.android.cursor.item/RegisterData";
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        DatabaseHelper.getInstance(getContext());
        DatabaseWrapper db = DatabaseHelper.getDatabase(getContext());
        switch(uriMatcher.match(uri)){
            // Only the collection URI is accepted, so inserting against RegisterData/5 throws. The
            // new rowid is appended to the URI: a row stored with id 12 comes back as
            // .../RegisterData/12.
            case 1:
                long rowid = db.insert("MyAccountData", null, values);
                return ContentUris.withAppendedId(uri, rowid);
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public boolean onCreate() {
        // No setup is done here; each operation opens the database when it runs.
        System.out.println("  ----- onCreate -----");
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        DatabaseHelper.getInstance(getContext());
        DatabaseWrapper db = DatabaseHelper.getDatabase(getContext());
        switch(uriMatcher.match(uri)){
            case 2:
                // Example: for .../RegisterData/5 with selection "name=?" and args ["a"], this
                // yields "(name=?) AND (rowid=?)" with args ["a", "5"]; with a null selection it
                // is just "rowid=?".
                selection = DatabaseUtils.concatenateWhere(selection, "rowid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
            case 1:
                return db.query("MyAccountData", projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        DatabaseHelper.getInstance(getContext());
        DatabaseWrapper db = DatabaseHelper.getDatabase(getContext());
        switch(uriMatcher.match(uri)){
            case 2:
                // Same row-id narrowing as query, so a caller's selection can only further limit
                // which row changes.
                selection = DatabaseUtils.concatenateWhere(selection, "rowid=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
            case 1:
                return db.update("MyAccountData", values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unkwon Uri:" + uri.toString());
        }
    }
}
