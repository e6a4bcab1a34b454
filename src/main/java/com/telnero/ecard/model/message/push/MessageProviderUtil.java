package com.telnero.ecard.model.message.push;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telnero.ecard.model.login.LoginModel;

import java.util.ArrayList;

/**
 * Reaches the messaging provider (OrageShowProvider) for one user: each MessagingContract URI gets
 * the user's client id as its first path segment, which BaseContentProvider.parseUri takes as the
 * database (client_<id>.db) and strips again.
 */
public class MessageProviderUtil {
    private final ContentResolver resolver;
    private final String userId;

    private MessageProviderUtil(Context context, String userId) {
        this.resolver = context.getApplicationContext().getContentResolver();
        this.userId = userId;
    }

    /**
     * For the logged-in user.
     */
    public static MessageProviderUtil getInstance(Context context) {
        return getInstance(context, null);
    }

    public static MessageProviderUtil getInstance(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) {
            userId = LoginModel.getAccountInfo(context).getClientId();
        }
        return new MessageProviderUtil(context, userId);
    }

    /**
     * contract URI content://authority/path becomes content://authority/userId/path.
     */
    private static Uri withUser(Uri uri, String userId) {
        Uri.Builder builder = uri.buildUpon().path("").appendPath(userId == null ? "" : userId);
        for (String segment : uri.getPathSegments()) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    public Uri getUri(Uri uri) {
        return withUser(uri, userId);
    }

    public static Uri getUri(Uri uri, Context context) {
        return withUser(uri, LoginModel.getAccountInfo(context).getClientId());
    }

    /**
     * syncFlag tells whether the change comes from a sync; the provider treats both alike.
     */
    public Uri insert(int syncFlag, Uri uri, ContentValues values) {
        return resolver.insert(getUri(uri), values);
    }

    public int update(int syncFlag, Uri uri, ContentValues values, String where, String[] whereArgs) {
        return resolver.update(getUri(uri), values, where, whereArgs);
    }

    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return update(0, uri, values, where, whereArgs);
    }

    public int delete(int syncFlag, Uri uri, String where, String[] whereArgs) {
        return resolver.delete(getUri(uri), where, whereArgs);
    }

    /**
     * The operations must already carry user URIs (see getUri).
     */
    public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        try {
            return resolver.applyBatch(authority, operations);
        } catch (RemoteException e) {
            throw new OperationApplicationException(e.getMessage());
        }
    }
}
