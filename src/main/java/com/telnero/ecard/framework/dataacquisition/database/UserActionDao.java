/*
 * Reads, inserts and deletes user action rows by sending every request through the ContentResolver
 * to UserActionContract.CONTENT_URI, so every call is handled by UserActionProvider. An instance
 * holds only a Context. The query methods close their cursors in finally, print any exception, and
 * return whatever they had gathered before it. An empty table gives 0 from countUserActions and
 * null, not an empty collection, from the two collection queries.
 */
package com.telnero.ecard.framework.dataacquisition.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * UserAction dao.
 */
public class UserActionDao {
    private final String TAG = "UserActionDao";
    private Context context;

    public UserActionDao() {
        // Takes the application context, so the DAO can be built where no caller Context is at
        // hand.
        context = BaseApplication.getAppContext();
    }

    public UserActionDao(Context context) {
        this.context = context;
    }

    //====== @查询操作
    public int countUserActions() {
        int result = 0;

        // Fetches every row with all columns just to read the cursor's row count; no selection is
        // applied.
        Cursor cursor = context.getContentResolver().query(UserActionContract.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                result = cursor.getCount();
            }
        } catch (Exception e) {
            // An exception here leaves result at 0.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }
    //====== @查询操作

    public int deleteUserActions(String where, String[] args) {
        Logger.verbose(TAG, "deleteUserAction  where:" + where);
        if (null != args) {
            for (String condition : args) {
                Logger.verbose(TAG, "deleteUserAction  condition:" + condition);
            }
        }
        // where and args reach SQLiteDatabase.delete unchanged; a null where deletes every row,
        // and the return value is the number of rows removed.
        return context.getContentResolver().delete(UserActionContract.CONTENT_URI, where, args);
    }

    //====== @插入记录

    public long insertUserAction(UserAction userAction) {
        // Stays 0 when the resolver returns no URI, for example when the provider could not open
        // its database.
        long return_id = 0;

        ContentValues values = new ContentValues();
        values.put(UserActionContract.UserActionEntry.ACTION_TYPE, userAction.getActionType());
        values.put(UserActionContract.UserActionEntry.DATA, userAction.getData());
        values.put(UserActionContract.UserActionEntry.TIMESTAMP, userAction.getTimestamp());
        values.put(UserActionContract.UserActionEntry.CLIENTID, userAction.getClientId());

        // sendType and timeliness are not put into the values, so those columns receive no value
        // from this insert.
        values.put(UserActionContract.UserActionEntry.LOGPRIORITY, userAction.getLogPriority());

        Uri uri = context.getContentResolver().insert(UserActionContract.CONTENT_URI, values);
        if (uri != null) {
            // The provider appends the new row id to the request URI, e.g. .../useraction/42
            // yields 42; a failed SQLite insert gives rowid -1, so -1 comes back here.
            return_id = Long.parseLong(uri.getLastPathSegment());
        }

        return return_id;

    }
    //====== @插入记录

    public ArrayList<UserAction> queryUserActions(String clientId, int offset, int limit) {
        ArrayList<UserAction> result_uas = null;

        String selection = UserActionContract.UserActionEntry.CLIENTID + "=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = clientId;
        // Paging is put into the sort clause because the provider passes sortOrder straight into
        // the SQL; limit 50 and offset 100 give "timestamp ASC  LIMIT 50 OFFSET 100", which is
        // rows 101 to 150, oldest first.
        String sortOrder = UserActionContract.UserActionEntry.TIMESTAMP + " ASC  LIMIT " + limit + " OFFSET " + offset;

        Cursor cursor = context.getContentResolver().query(UserActionContract.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        try {
            if (cursor != null) {
                // The list is created only when rows exist, so no matching rows returns null and
                // callers must check for it.
                if (cursor.getCount() > 0) {
                    result_uas = new ArrayList<UserAction>();
                }

                while (cursor.moveToNext()) {
                    UserAction ua = new UserAction();
                    // Lookup by column name works because the null projection returns every
                    // column.
                    ua.setId(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                    ua.setClientId(cursor.getString(cursor.getColumnIndex(UserActionContract.UserActionEntry.CLIENTID)));
                    ua.setActionType(cursor.getString(cursor.getColumnIndex(UserActionContract.UserActionEntry.ACTION_TYPE)));
                    ua.setData(cursor.getString(cursor.getColumnIndex(UserActionContract.UserActionEntry.DATA)));
                    ua.setLogPriority(cursor.getInt(cursor.getColumnIndex(UserActionContract.UserActionEntry.LOGPRIORITY)));
                    ua.setSendType(cursor.getString(cursor.getColumnIndex(UserActionContract.UserActionEntry.SENDTYPE)));
                    ua.setTimeliness(cursor.getString(cursor.getColumnIndex(UserActionContract.UserActionEntry.TIMELINESS)));
                    ua.setTimestamp(cursor.getLong(cursor.getColumnIndex(UserActionContract.UserActionEntry.TIMESTAMP)));

                    if (null != result_uas) {
                        result_uas.add(ua);
                    }
                }

            }
        } catch (Exception e) {
            // If a row fails partway through, the rows already added are still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result_uas;
    }

    /**
     * 全表查询 useraction , 收集 client_id
     */
    public HashSet<String> queryClientIds() {
        // Stays null when the table is empty.
        HashSet<String> result_clientids = null;

        // A whole-table read with no filter; each row adds at most one entry, and repeats collapse
        // in the HashSet.
        Cursor cursor = context.getContentResolver().query(UserActionContract.CONTENT_URI, null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    result_clientids = new HashSet<String>();
                }

                while (cursor.moveToNext()) {
                    String clientIdString = cursor.getString(cursor.getColumnIndex(UserActionContract.UserActionEntry.CLIENTID));
                    if (TextUtils.isEmpty(clientIdString)) {
                        // Null and empty client ids both become "", so the set can hold "" as a
                        // key for actions that have no client.
                        clientIdString = "";
                    }

                    if (null != result_clientids) {
                        result_clientids.add(clientIdString);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result_clientids;
    }

}
