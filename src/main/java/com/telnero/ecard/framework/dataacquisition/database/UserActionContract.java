/*
 * Fixes the provider authority, the content URI and the column names of the useraction table, so
 * that UserActionDao and UserActionProvider use the same strings.
 */
package com.telnero.ecard.framework.dataacquisition.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * useraction contract.
 */
public interface  UserActionContract {
    String AUTHORITY = "com.telnero.ecard.useraction.provider";
    Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + UserActionEntry.TABLE_NAME);


    class UserActionEntry implements BaseColumns {//BaseColumns 提供 _id 主键

        public static final String TABLE_NAME = "useraction";

        public static final String ACTION_TYPE = "action_type";
        public static final String DATA = "data";
        public static final String TIMESTAMP = "timestamp";


        public static final String CLIENTID = "client_id";
        public static final String LOGPRIORITY = "logpriority";
        public static final String SENDTYPE = "sendtype";
        public static final String TIMELINESS = "timeliness";
    }

}
