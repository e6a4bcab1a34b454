/*
 * A concrete async model whose queries parse to nothing; it is useful for inserts, updates and
 * deletes.
 */
package com.telnero.ecard.model.account;

import android.content.Context;
import android.database.Cursor;

public class SimpleDataModel extends AsyncDataModel{
    /**
     * 构造函数
     *
     * @param callback QueryCallback
     */
    public SimpleDataModel(Context context, String userId, QueryCallback callback) {
        super(context, userId, callback);
    }

    @Override
    protected Object parseResult(int token, Object cookie, Cursor cursor) {
        // onQueried therefore always receives a null result.
        return null;
    }
}
