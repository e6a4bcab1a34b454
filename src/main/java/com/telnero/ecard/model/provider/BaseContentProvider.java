/*
 * Base for content providers that serve one database per name, taken from the first path segment
 * of each URI, with the remaining segments rebuilt under MessagingContract.baseUri by parseUri.
 * applyBatch and bulkInsert hold EcardDatabaseHelper.lock and run the default ContentProvider
 * work, which dispatches to the subclass's insert, update and delete, inside one transaction, so a
 * failure part-way commits nothing. queryFirstId reads a single _id, and notifyChange2 and
 * notifyChange3 tell registered observers that a URI's data changed.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.message.push.MessagingContract;

import java.util.ArrayList;
import java.util.List;


public abstract class BaseContentProvider extends ContentProvider {

    /**
     * Set per instance from the runtime class, so each subclass logs under its own simple name.
     */
    protected final String logTag = getClass().getSimpleName();

    /**
     * Joins two WHERE clauses with AND, each in parentheses, so an OR in either stays inside it.
     * If s1 is empty, s2 is returned unchanged, even when it is null; if only s2 is empty, s1 is
     * returned. Example: "a=1" and "b=2 OR c=3" give "(a=1) AND (b=2 OR c=3)".
     */
    public static String combineSelection(String s1, String s2) {
        if (!TextUtils.isEmpty(s1)) {
            if (TextUtils.isEmpty(s2)) {
                s2 = s1;
            } else {
                s2 = "(" + s1 + ") AND (" + s2 + ")";
            }
        }
        return s2;
    }

    /**
     * Returns the _id of the first row in tableName that sql and selectionArgs match, or 0 when no
     * database is found, the cursor is null or nothing matches; the finally block closes the
     * cursor even if reading it throws.
     */
    protected long queryFirstId(String dbName, String tableName, String sql, String[] selectionArgs) {
        long rs = 0;
        DatabaseWrapper db = EcardDatabaseHelper.getInstance(getContext(), dbName);

        if (db != null) {
            Cursor cursor = null;

            try {
                cursor = db.query(tableName, new String[] { "_id" }, sql,
                        selectionArgs, null, null, null);

                if (cursor != null && cursor.moveToNext()) {
                    rs = cursor.getInt(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return rs;
    }

    /**
     * Same as notifyChange2 with syncToNetwork false.
     */
    public void notifyChange3(Uri uri) {
        notifyChange2(uri, false);
    }

    public void notifyChange2(Uri uri, boolean syncToNetwork) {
        // A null observer means no registered observer is left out of the notification.
        getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
    }

    @Override
    public String getType(Uri uri) {
        // Null tells callers that no MIME type is known for any URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        Logger.info(logTag, " onCreate " + logTag + " successfully...");
        // Returning true reports to the platform that the provider loaded.
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)

            throws OperationApplicationException {
        // Only the first operation's URI picks the database for the whole batch; a null or empty
        // list falls back to the client id from LoginModel.getAccountInfo.
        String dbName = operations != null && operations.size() > 0 ? (parseUri(operations.get(0).getUri())).first : LoginModel.getAccountInfo(getContext()).getClientId();
        EcardDatabaseHelper helper = EcardDatabaseHelper.getInstance(getContext(), dbName);
        ContentProviderResult[] results = null;

        // Without a helper the operations are not run at all and null is returned.
        if (helper == null) {
            results = null;
        } else {
            synchronized (EcardDatabaseHelper.lock) {
                try {
                    helper.beginTransaction();
                    results = super.applyBatch(operations);
                    helper.setTransactionSuccessful();
                } catch (Exception ex) {
                    Logger.info(logTag, "transaction failed", ex);
                    // Callers catch OperationApplicationException, so every failure arrives as one.
                    if (ex instanceof OperationApplicationException) throw (OperationApplicationException) ex;
                    throw new OperationApplicationException(ex.getMessage(), ex);
                } finally {
                    // Runs on every path, so the transaction is always closed; a batch that threw
                    // never reached setTransactionSuccessful, so its work is not committed.
                    helper.endTransaction();
                }
            }
        }
        return results;
    }
    /**
     * Splits a URI into a database name and a URI under MessagingContract.baseUri. Example: path
     * segments "abc", "messages", "5" give "abc" and baseUri/messages/5; a URI with no path gives
     * "" and baseUri itself.
     */
    protected Pair<String, Uri> parseUri(Uri uri) {
        uri.getAuthority();
        List<String> segs = uri.getPathSegments();
        String dbName = segs.size() > 0 ? segs.get(0) : "";
        Uri rsUri = MessagingContract.baseUri;

        for (int i = 1; i < segs.size(); i++) {
            rsUri = Uri.withAppendedPath(rsUri, segs.get(i));
        }
        return new Pair<String, Uri>(dbName, rsUri);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Pair<String, Uri> temp = parseUri(uri);
        EcardDatabaseHelper helper = EcardDatabaseHelper.getInstance(getContext(), temp.first);
        int count = 0;

        if (helper == null) {
            count = 0;
        } else {
            synchronized (EcardDatabaseHelper.lock) {
                try {
                    helper.beginTransaction();
                    count = super.bulkInsert(uri, values);
                    helper.setTransactionSuccessful();
                } catch (Exception ex) {
                    Logger.info(logTag, "transaction failed", ex);
                    // bulkInsert cannot declare checked exceptions, so those are wrapped in
                    // RuntimeException while runtime ones are rethrown unchanged.
                    throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex);
                } finally {
                    helper.endTransaction();
                }
            }

            // A failed insert propagates its exception, so observers hear only about inserts that
            // returned a count.
            if (count > 0) {
                notifyChange3(uri);
            }
        }
        return count;
    }

}
