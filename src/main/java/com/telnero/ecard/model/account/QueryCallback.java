/*
 * Receives the results of async insert, update, delete and query operations, each tagged with the
 * token and cookie passed when it started.
 */
package com.telnero.ecard.model.account;

import android.net.Uri;

public interface QueryCallback {
    void onQueried(int token, Object cookie, Object result);

    void onInserted(int token, Object cookie, Uri uri);

    void onDeleted(int token, Object cookie, int result);

    void onUpdated(int token, Object cookie, int result);
}
