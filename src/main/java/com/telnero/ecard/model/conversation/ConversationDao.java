/*
 * Reads and writes conversation rows behind the messaging content provider. Lookups query the
 * conversations URI through the ContentResolver and build beans with readConversation or the
 * ConversationBean cursor constructor. Updates and deletes go through MessageProviderUtil, and
 * inserts go through the inherited messageStore with a caller-supplied command. parseResult turns
 * the cursors of the asynchronous commands 101, 107 and 109 into beans. markConversationsRead
 * batches the conversation and message read updates into one applyBatch call and then posts a
 * dispatcher message.
 */
package com.telnero.ecard.model.conversation;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.AsyncDataModel;
import com.telnero.ecard.model.account.QueryCallback;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.push.MessageProviderUtil;
import com.telnero.ecard.model.message.push.MessagingContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConversationDao extends AsyncDataModel {


    public ConversationDao(Context context, QueryCallback callback) {
        super(context, null, callback);
    }

    /**
     * Looks every column up by name, so the cursor's column order does not matter. A missing
     * column makes getColumnIndexOrThrow throw. Integer flags such as has_draft and is_top become
     * true for any value above 0.
     */
    private ConversationBean readConversation(Cursor c){
        ConversationBean conversation = new ConversationBean();
        conversation.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        conversation.setIsIgnore(c.getInt(c.getColumnIndexOrThrow("is_ignore")));
        conversation.setIsRead(c.getInt(c.getColumnIndexOrThrow("read")));
        conversation.setIsOk(c.getInt(c.getColumnIndexOrThrow("is_ok")));
        conversation.setType(c.getInt(c.getColumnIndexOrThrow("type")));
        conversation.setIdentityId(c.getString(c.getColumnIndexOrThrow("identity_id")));
        conversation.setParentId(c.getInt(c.getColumnIndexOrThrow("parent_id")));
        conversation.setLevel(c.getInt(c.getColumnIndexOrThrow("level")));
        conversation.setContentType(c.getInt(c.getColumnIndexOrThrow("content_type")));
        conversation.setContent(c.getString(c.getColumnIndexOrThrow("content")));
        conversation.setUuid(c.getString(c.getColumnIndexOrThrow("uuid")));
        conversation.setFromUuid(c.getString(c.getColumnIndexOrThrow("fromuuid")));
        conversation.setClientId(c.getString(c.getColumnIndexOrThrow("clientid")));
        conversation.setThirdPartyString(c.getString(c.getColumnIndexOrThrow("thirdpartyString")));
        conversation.setDate(c.getString(c.getColumnIndexOrThrow("date")));
        conversation.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
        conversation.setUnreadCount(c.getInt(c.getColumnIndexOrThrow("unread_count")));

        conversation.setHasDraft(c.getInt(c.getColumnIndexOrThrow("has_draft")) > 0);
        conversation.setIsTop(c.getInt(c.getColumnIndexOrThrow("is_top")) > 0);
        conversation.setSetTopTime(c.getString(c.getColumnIndexOrThrow("set_top_time")));
        conversation.setShielded(c.getInt(c.getColumnIndexOrThrow("shielded")) > 0);
        conversation.setDisturb(c.getInt(c.getColumnIndexOrThrow("disturb")) > 0);
        conversation.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        conversation.setIcon(c.getString(c.getColumnIndexOrThrow("icon")));
        return conversation;
    }

    /**
     * The id is concatenated into the selection instead of bound. The return value is the
     * provider's count of updated rows.
     */
    public int updateIsOk(long id, int isOk) {
        ContentValues values = new ContentValues();
        values.put("is_ok", isOk);
        return MessageProviderUtil.getInstance(appContext).update(MessagingContract.ProviderPaths.conversationsUri, values
                , "_id = " + id, null);
    }

    /**
     * Builds one conversation row from a message. unread_count always starts at 1, and the
     * message's read value is stored in the status column. Text fields that are null or empty are
     * left out entirely rather than stored blank.
     */
    public Uri insertMessage(final int command, MessageBean messageBean){
        ContentValues values = new ContentValues();
        Logger.debug(tag, "syncInsertMessage message : " + messageBean);
        values.put("date", messageBean.getDate());
        values.put("is_show", messageBean.getIsShow());
        values.put("content_type", messageBean.getContentType());
        values.put("status", messageBean.getRead());
        values.put("unread_count", 1);
        values.put("type", messageBean.getConversationType());

        if(!TextUtils.isEmpty(messageBean.getThirdpartyString())){
            values.put("thirdpartyString", messageBean.getThirdpartyString());
        }
        // The uuid column takes the first non-empty value among the uuid, the vcard id and the
        // content id. For example, a message with no uuid and vcard id v1 stores v1.
        if(!TextUtils.isEmpty(messageBean.getUuid())){
            values.put("uuid", messageBean.getUuid());
        }else if(!TextUtils.isEmpty(messageBean.getVcardId())){
            values.put("uuid", messageBean.getVcardId());
        }else if(!TextUtils.isEmpty(messageBean.getContentId())){
            values.put("uuid", messageBean.getContentId());
        }
        if(!TextUtils.isEmpty(messageBean.getFromUuid())){
            values.put("fromuuid", messageBean.getFromUuid());
        }
        if(!TextUtils.isEmpty(messageBean.getContent())){
            values.put("content", messageBean.getContent());
        }
        if(!TextUtils.isEmpty(messageBean.getClientid())){
            values.put("clientid", messageBean.getClientid());
        }
        if(!TextUtils.isEmpty(messageBean.getTitleContent())){
            values.put("title", messageBean.getTitleContent());
        }
        if(!TextUtils.isEmpty(messageBean.getPicture())){
            values.put("icon", messageBean.getPicture());
        }
        if(!TextUtils.isEmpty(messageBean.getServerMessageId())){
            values.put("identity_id", messageBean.getServerMessageId());
        }

        // The command is handed through to messageStore together with the values, and the
        // provider's resulting URI is returned as is.
        Uri uri = messageStore.insert(command, MessagingContract.ProviderPaths.conversationsUri, values);

        return uri;
    }


    /**
     * Despite the parameter name, the filter is on content_type. The first matching row is
     * returned, or null when there is none.
     */
    public ConversationBean getConversationByType(final int type){
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = contentResolver.query(MessagingContract.ProviderPaths.conversationsUri, null,
                "content_type = ?", new String[]{type + ""}, null);
        ConversationBean conversationBean = null;
        try{
            if(cursor != null && cursor.moveToNext()){
                Logger.verbose(tag, "syncQueryConversationCountWithType      cursor.getCount: " + cursor.getCount());
                conversationBean = new ConversationBean(cursor);
            }
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return conversationBean;
    }

    /**
     * An empty or null uuid returns null without running a query. Both uuid and content_type must
     * match.
     */
    public ConversationBean getConversationByUuid(final int type, String uuid){
        ConversationBean conversationBean = null;
        if(TextUtils.isEmpty(uuid))
            return conversationBean;
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = contentResolver.query(MessagingContract.ProviderPaths.conversationsUri, null,
                "uuid = ? and content_type = ?",
                new String[]{uuid, type + ""}, null);
        try{
            if(cursor != null && cursor.moveToNext()){
                Logger.verbose(tag, "syncQueryMessageWithIdentifyId      cursor.getCount: " + cursor.getCount());
                conversationBean = new ConversationBean(cursor);
            }
        }finally{
            if(cursor != null)
                cursor.close();
        }

        return conversationBean;
    }

    /**
     * The id is appended to the conversations URI as a path segment instead of passed in a
     * selection, and only the first row is read.
     */
    public ConversationBean getConversationById(long id){
        ConversationBean conversation = null;
        Cursor cursor = appContext.getContentResolver().query(Uri.withAppendedPath(MessagingContract.ProviderPaths.conversationsUri, id + "")
                , null, null, null, null);
        if(cursor != null && cursor.moveToFirst())
        {
            conversation = readConversation(cursor);
        }
        if (cursor != null)
            cursor.close();
        return conversation;
    }

    public ConversationBean getConversationByIdentity(String identity) {
        ConversationBean conversation = null;

        Cursor cursor = appContext.getContentResolver().query(MessagingContract.ProviderPaths.conversationsUri, null
                , "identity_id = ? "
                , new String[]{identity}, null);
        if(cursor != null && cursor.moveToFirst())
        {
            conversation = readConversation(cursor);
        }
        if (cursor != null)
            cursor.close();
        return conversation;
    }

    /**
     * The identity is bound as an argument while the type is concatenated into the selection. Only
     * the first matching row is mapped.
     */
    public ConversationBean getConversationByIdentityAndType(String identity, int type) {
        ConversationBean conversation = null;
        Cursor cursor = appContext.getContentResolver().query(MessagingContract.ProviderPaths.conversationsUri, null
                , "identity_id = ? AND type = " + type
                , new String[]{identity}, null);
        if(cursor != null && cursor.moveToFirst())
        {
            conversation = readConversation(cursor);
        }
        if (cursor != null)
            cursor.close();
        return conversation;
    }


    /**
     * Commands 107 and 109 yield a single bean or null. Command 101 yields a list, which is empty
     * rather than null when there are no rows. The cursor is closed here only for these three
     * commands; any other command returns null and leaves the cursor as it is.
     */
    @Override
    protected Object parseResult(int command, Object data, Cursor cursor) {
        Object result = null;
        switch (command) {
            case 107:
            case 109:
                if(cursor != null && cursor.moveToFirst())
                    result = readConversation(cursor);
                if(cursor != null)
                    cursor.close();
                break;
            case 101:
                List<ConversationBean> conversationList = new ArrayList<ConversationBean>();
                result = conversationList;
                if(cursor != null && cursor.moveToFirst()) {
                    do {
                        conversationList.add(readConversation(cursor));
                    }while(cursor.moveToNext());
                }
                if(cursor != null)
                    cursor.close();
                break;
        }
        return result;
    }


    /**
     * Builds one bound placeholder per conversation. Ids 4, 9 and 12 give the selection _id IN
     * (?,?,?) with the arguments 4, 9 and 12.
     */
    public void markConversationsRead(List<ConversationBean> toMarkAsRead){
        final ArrayList<ContentProviderOperation> operations =
                new ArrayList<ContentProviderOperation>();
        StringBuilder ids = new StringBuilder();
        List<String> idArgs = new ArrayList<String>();
        for(ConversationBean cvt : toMarkAsRead){
            if(ids.length() > 0)
                ids.append(',');
            ids.append('?');
            idArgs.add(String.valueOf(cvt.getId()));
        }
        // This first operation clears unread_count and sets read on every conversation in
        // toMarkAsRead with unread_count > 0. The loop below then updates the
        // messages themselves.
        operations.add(
                 ContentProviderOperation
                         .newUpdate(messageStore.getUri(MessagingContract.ProviderPaths.conversationsUri))
                         .withValue("unread_count", 0)
                         .withValue("read", 1)
                         .withSelection("unread_count>0 AND _id IN (" + ids + ")", idArgs.toArray(new String[0]))
                         .withYieldAllowed(true)
                         .build());
        // Message-level updates are added only for conversations of type 13 or 16 whose bean still
        // reports unread messages. Each one targets the message list under that conversation's
        // identity id and sets read only where read is 0.
        for(ConversationBean cvt : toMarkAsRead){
            if(cvt.getUnreadCount() > 0){
                if(cvt.getType() == 13
                        || cvt.getType() == 16){
                    operations.add(ContentProviderOperation.newUpdate(
                            MessageProviderUtil.getUri(Uri.withAppendedPath
                                    (MessagingContract.ProviderPaths.messagesListIdentifyUri,
                                            cvt.getIdentityId()), appContext))
                            .withValue("read", 1)
                            .withSelection("read = 0", null)
                            .withYieldAllowed(true)
                            .build());
                }
            }
        }


        // All operations go to the com.telnero.ecard.messaging.provider authority in one
        // applyBatch call. An OperationApplicationException is only logged, and other exceptions
        // are not caught here.
        try {
            ContentProviderResult[] cprs = MessageProviderUtil.getInstance(appContext).applyBatch
                    ("com.telnero.ecard.messaging.provider", operations);
            Logger.error(tag, "setConversationMessageRead success -> cprs = " + Arrays.toString(cprs));
        } catch (OperationApplicationException e) {
            Logger.info(tag, " setConversationMessageRead -> failed. ", e);
        }
        // The dispatcher message is sent after the batch whether it succeeded or failed, so
        // listeners are notified in either case.
        Message message = new Message();
        message.what = 268451875;
        MessageDispatcher.getInstance().handleMessage(message);
    }

    /**
     * An id of -1 returns -1 without touching the provider. Otherwise the conversation row with
     * that _id is deleted and the provider's count is returned.
     */
    public int deleteMessage(long id) {
        if(id == -1)
            return -1;
        return MessageProviderUtil.getInstance(appContext).delete(0,
                MessagingContract.ProviderPaths.conversationsUri, "_id = ? "
                , new String[]{id + ""});
    }

    /**
     * Sets the given read value and always clears unread_count, so the conversation's counter is
     * reset even when read_status is 0. The message rows themselves are not changed.
     */
    public int markMessageRead(long id, int read_status) {
        ContentValues values = new ContentValues();
        values.put("read", read_status);
        values.put("unread_count",0);
        return MessageProviderUtil.getInstance(appContext).update(MessagingContract.ProviderPaths.conversationsUri, values
                , "_id = " + id, null);
    }

    /**
     * An empty or null identity returns -1 without a delete. Otherwise every conversation row
     * carrying that identity_id is removed.
     */
    public int deleteByIdentity(String identity) {
        if(TextUtils.isEmpty(identity))
            return -1;
        return MessageProviderUtil.getInstance(appContext).delete(0,
                MessagingContract.ProviderPaths.conversationsUri, "identity_id = ? "
                , new String[]{identity});
    }


    /**
     * Updates is_ok on every row with this identity_id, not only the first one, and returns the
     * count of updated rows.
     */
    public int updateIsOkByIdentity(String identity, int isOk) {
        ContentValues values = new ContentValues();
        values.put("is_ok", isOk);
        return MessageProviderUtil.getInstance(appContext).update(MessagingContract.ProviderPaths.conversationsUri, values
                , "identity_id = ? ", new String[]{String.valueOf(identity)});
    }
}
