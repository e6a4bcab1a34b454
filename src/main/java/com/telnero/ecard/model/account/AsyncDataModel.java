/*
 * Base for models that run ContentResolver operations off the main thread through
 * AsyncQueryHandler and report each result to a QueryCallback. The constructor sets the
 * application context, resolves the user id and opens that user's message store. A subclass turns
 * each query cursor into a result object in parseResult. The nested handler gets that object and
 * hands it on to onQueried, and forwards insert, update and delete results unchanged to the
 * matching callback method.
 */
package com.telnero.ecard.model.account;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.message.push.MessageProviderUtil;

import java.lang.ref.WeakReference;

/**
 * 异步查询数据模型的基类
 */
public abstract class AsyncDataModel {
    protected final String tag = getClass().getSimpleName();
    protected String userId;
    protected QueryHandler queryHandler;
    protected QueryCallback callback;
    protected MessageProviderUtil messageStore;
    protected Context appContext;

    /**
     * 构造函数
     *
     * @param callback QueryCallback
     */
    public AsyncDataModel(Context context, String userId, QueryCallback callback) {
        appContext = BaseApplication.getAppContext();
        this.callback = callback;
        // Without a callback no handler is created, so queryHandler stays null and the model
        // cannot start async operations through it.
        if (callback != null)
            queryHandler = new QueryHandler(appContext.getContentResolver(),
                    this);
        // An empty or null id falls back to the logged-in account's user name, so the message
        // store below is always opened for a concrete user.
        this.userId = TextUtils.isEmpty(userId) ? LoginModel.getAccountInfo(context).getMUserName() : userId;
        messageStore = MessageProviderUtil.getInstance(context, this.userId);
    }

    /**
     * 解析结果
     *
     * @param token  Token
     * @param cookie Cookie
     * @param cursor Cursor
     * @return the result of parsed
     */
    protected abstract Object parseResult(int token, Object cookie,
                                          Cursor cursor);


    /**
     * Holds its model only weakly, so a pending operation does not keep the model alive; if the
     * model has been collected, the result is dropped with no callback.
     */
    public static class QueryHandler extends AsyncQueryHandler {
        private WeakReference<AsyncDataModel> ownerRef;

        /**
         * 构造
         *
         * @param cr ContentResolver
         */
        public QueryHandler(ContentResolver cr, AsyncDataModel owner) {
            super(cr);
            ownerRef = new WeakReference<AsyncDataModel>(owner);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            super.onDeleteComplete(token, cookie, result);

            if (ownerRef.get() != null) {
                if (ownerRef.get().callback != null)
                    ownerRef.get().callback.onDeleted(token, cookie, result);
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);

            if (ownerRef.get() != null) {
                if (ownerRef.get().callback != null)
                    ownerRef.get().callback.onInserted(token, cookie, uri);
            }
        }

        /**
         * Query results go through parseResult before the callback; other operations pass their
         * raw values straight through.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            try {

                if (ownerRef.get() != null) {
                    if (ownerRef.get().callback != null) {
                        Object object = ownerRef.get().parseResult(token,
                                cookie, cursor);
                        ownerRef.get().callback.onQueried(token, cookie, object);
                    }
                }
            } finally {
                // The cursor is closed here even when the owner or its callback is gone or
                // parseResult throws, so parseResult must copy what it needs and must not return
                // the cursor itself or keep it.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);

            if (ownerRef.get() != null) {
                if (ownerRef.get().callback != null)
                    ownerRef.get().callback.onUpdated(token, cookie, result);
            }
        }
    }
}
