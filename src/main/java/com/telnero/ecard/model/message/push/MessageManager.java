/*
 * Gives screens one place to read and change a user's messages and conversations, nearly always by
 * forwarding to a MessageStore built from the user id held in BaseModel and the optional query
 * callback. Methods that take conversation or message ids reject any id at or below zero: they log
 * and return 0 without touching the store. Conversation rows are written as ContentValues and
 * stored through insertOrUpdateConversation. The online service conversation is kept under the
 * fixed identity id "default_online_service_identity_id": addOnLineServiceConversation creates it,
 * and resetOnlineServiceUnread only writes when getDefaultIdentityId returns that id.
 * sendClickStat posts a click statistic to the API with a freshly fetched access token.
 */
package com.telnero.ecard.model.message.push;

import android.content.ContentValues;
import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.m7.imkfsdk.chat.entity.ConversationInfo;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.account.QueryCallback;
import com.telnero.ecard.model.account.SimpleDataModel;
import com.telnero.ecard.model.conversation.ConversationDao;
import com.telnero.ecard.model.conversation.MessageStore;
import com.telnero.ecard.model.message.bean.MessageBean;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MessageManager extends BaseModel {
    private MessageStore messageDao;
    private ConversationDao conversationDao;
    private SimpleDataModel conversationManager = null;

    /**
     * Convenience form for callers with no query callback; the stores below then get a null
     * callback.
     */
    public MessageManager(Context appContext) {
        this(appContext, null);
    }

    public MessageManager(Context appContext, QueryCallback privateQueryCallback) {
        super(appContext);

        // userId is read after super(appContext) has run, so the store is scoped to the user
        // BaseModel knows about when the manager is built.
        messageDao = new MessageStore(appContext, userId, privateQueryCallback);
        conversationDao = new ConversationDao(appContext, null);
        conversationManager = new SimpleDataModel(appContext, userId, privateQueryCallback);
    }

    /**
     * 获取未读信息的数量
     *
     * @return 数量
     */
    public int getUnreadMessageCount() {
        // Runs on the calling thread and returns the store's count as is.
        return messageDao.syncQueryUnreadMessageCount();
    }

    /**
     * 会话读取标记
     *
     * @param conversationId 会话ID
     * @return 数量
     */
    public int updateReadState(long conversationId) {
        // Ids of 0 or below are invalid here; returning 0 tells the caller no row changed, and the
        // new Exception carries the caller's stack into the debug log.
        if (conversationId <= 0) {
            Logger.debug(tag,
                    "syncUpdateReadState params error, please check it.",
                    new Exception());
            return 0;
        }
        return messageDao.setConversationMessageRead(conversationId);
    }

    /**
     * 删除会话中指定消息
     *
     * @param conversationId 会话ID
     * @param messageId      消息ID
     * @return 数量
     */
    public int deleteMessage(long conversationId, long messageId) {
        // Both ids must be positive, e.g. (5, 0) returns 0 without reaching the store.
        if (conversationId <= 0 || messageId <= 0) {
            Logger.debug(tag,
                    "syncDeleteMessage params error, please check it.",
                    new Exception());
            return 0;
        }

        return messageDao.deleteMessage(conversationId, messageId);
    }

    /**
     * Insert a conversation to DB
     *
     * @param conversation the conversation info
     * @return insert result
     */
    public long insertConversation(ConversationInfo conversation) {
        // Copies eight conversation fields into the column keys the store expects; the status
        // column is not set here, unlike in addOnLineServiceConversation.
        ContentValues conversationValues = new ContentValues();
        conversationValues.put("type", conversation.getType());
        conversationValues.put("read", conversation.getReadState());
        conversationValues.put("identity_id", conversation.getIdentityId());
        conversationValues.put("content", conversation.getContent());
        conversationValues.put("date", conversation.getDate());
        conversationValues.put("title", conversation.getTitle());
        conversationValues.put("content_type", conversation.getContentType());
        conversationValues.put("unread_count", conversation.getUnreadCount());

        // The result is whatever the store's insert-or-update yields; this method adds no
        // interpretation.
        return messageDao.insertOrUpdateConversation(conversationValues);
    }

    /**
     * 查询消息列表
     *
     * @param conversationId 会话ID
     * @param selection      限定
     * @param selectionArgs  限定范围
     * @return 消息列表
     */
    public List<MessageBean> queryMessages(long conversationId, String selection, String[] selectionArgs) {
        return messageDao.queryMessages(conversationId, selection, selectionArgs);
    }

    public void postMessage(int taskId, Object object, int idsCount, int mailCount) {
        // The four arguments are handed to startConversationQuery unchanged; any result comes back
        // through the store, not through this method.
        messageDao.startConversationQuery(taskId, object, idsCount, mailCount);
    }

    public void sendClickStat(String id, String type) {
        RequestParams params = new RequestParams();
        params.put("activityid", id);
        params.put("clicktype", type);

        // The token is fetched before the request is built, and the request is then posted with a
        // null third argument to ApiClient.post.
        String token = TokenServiceManager.fetchAccessToken(true);
        // Each handler override only calls super, so the caller gets no result and a failed post
        // changes no state here.
        ApiClient.post(appContext, token, null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    public boolean isConversationExists(String identityId) {
        // The identity id is passed to the store's table-existence check, so the answer depends on
        // a table for that id and not on a row lookup.
        return messageDao.isTableExist(identityId);
    }

    /**
     * Delete messages in conversation
     *
     * @param conversationId conversation id
     * @return count
     */
    public int deleteAllMessages(long conversationId) {
        // Same guard as the other id-based methods: 0 or below logs and returns 0.
        if (conversationId <= 0) {
            Logger.debug(tag,
                    "syncDeleteConversationAllMessage params error, please check it.", new Exception());
            return 0;
        }

        return messageDao.deleteMessagesByConversation(conversationId);
    }

    public int updateMessageReadState(long conversationId, long messageId) {
        // Both ids must be positive before the single message is marked read.
        if (conversationId <= 0 || messageId <= 0) {
            Logger.debug(tag,
                    "syncUpdateMessageReadState params error, please check it.", new Exception());
            return 0;
        }

        return messageDao.markMessageRead(conversationId, messageId);
    }

    public List<String> getIdentityIds() {
        return messageDao.getContentIds();
    }

    /**
     * The values hold only unread_count = 0, so the store's insert-or-update decides which row
     * receives it.
     */
    public long resetOnlineServiceUnread() {
        ContentValues values = new ContentValues();
        values.put("unread_count", 0);
        String identityId = getDefaultIdentityId();
        // The literal is on the left, so a null identity id falls through to -1 rather than
        // throwing; any other id also returns -1 with no write.
        if ("default_online_service_identity_id".equals(identityId)) {
            return messageDao.insertOrUpdateConversation(values);
        } else {
            return -1;
        }
    }

    /**
     * Builds the online service conversation: type 11, content_type 61, status 1, read 1 and zero
     * unread, with title and content taken from string resources and the date set to now.
     */
    public long addOnLineServiceConversation() {
        Logger.debug(tag, "syncOnLineServiceConversations");
        ContentValues conversationValues = new ContentValues();
        conversationValues.put("type", 11);
        conversationValues.put("identity_id",
                "default_online_service_identity_id");
        conversationValues.put("content",
                appContext.getResources().getString(R.string.online_service_message));
        conversationValues.put("date", System.currentTimeMillis());
        conversationValues.put("title",
                appContext.getResources().getString(R.string.settings_online_service));
        conversationValues.put("content_type", 61);
        conversationValues.put("status", 1);
        conversationValues.put("unread_count", 0);// 消息数初始化为 0
        conversationValues.put("read", 1);
        Logger.debug(tag, "syncOnLineServiceConversations conValues : " + conversationValues);
        // The store's insert-or-update result is returned unchanged, so calling this again goes
        // through the same upsert.
        long addResult = messageDao.insertOrUpdateConversation(conversationValues);

        return addResult;
    }


    /**
     * 获取未名片的最新会话
     */
    public long getLatestConversationId() {
        // The returned id is the value of the store's resetConversationUnread call.
        return messageDao.resetConversationUnread();
    }

    /**
     * get conversation total unread count
     */
    public int getTotalUnreadCount() {
        return messageDao.getConversationUnreadCount();
    }

    public String getDefaultIdentityId() {
        // resetOnlineServiceUnread compares this value against the fixed online service identity
        // id.
        return messageDao.getConversationsId();
    }
}
