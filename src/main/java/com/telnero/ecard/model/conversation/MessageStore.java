package com.telnero.ecard.model.conversation;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.BadgeHelper;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.AsyncDataModel;
import com.telnero.ecard.model.account.QueryCallback;
import com.telnero.ecard.model.message.bean.ConversationBean;
import com.telnero.ecard.model.message.bean.FileModel;
import com.telnero.ecard.model.message.bean.LocationModel;
import com.telnero.ecard.model.message.bean.MessageAttachment;
import com.telnero.ecard.model.message.bean.MessageBean;
import com.telnero.ecard.model.message.push.MessageProviderUtil;
import com.telnero.ecard.model.message.push.MessagingContract;
import com.telnero.ecard.model.message.util.SnsXmlParser;
import com.telnero.ecard.model.provider.EcardDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessageStore extends AsyncDataModel {

    public MessageStore(Context appContext, String userId, QueryCallback callback) {
        super(appContext, userId, callback);
    }

    /**
     * Empty strings are not written. Returns the new row id from the URI's last segment and also
     * sets it on the file. Returns 0 when the insert returns null, and the file's id is then left
     * unchanged.
     */
    private long insertFile(int syncFlag, FileModel file) {

        ContentValues cv = new ContentValues();
        cv.put("duration", file.getDuration());
        if (!TextUtils.isEmpty(file.getFileName())) {
            cv.put("file_name", file.getFileName());
        }

        if (!TextUtils.isEmpty(file.getFilePath())) {
            cv.put("file_path", file.getFilePath());
        }

        if (!TextUtils.isEmpty(file.getFileUrl())) {
            cv.put("file_url", file.getFileUrl());
        }

        if (!TextUtils.isEmpty(file.getThumbnailPath())) {
            cv.put("thumbnail_path", file.getThumbnailPath());
        }

        if (!TextUtils.isEmpty(file.getThumbnailUrl())) {
            cv.put("thumbnail_url", file.getThumbnailUrl());
        }

        cv.put("file_size", file.getFileSize());
        cv.put("file_status", file.getFileStatus());
        cv.put("file_type", file.getFileType());
        cv.put("mime_type", file.getMimeType());
        cv.put("file_height", file.getHeight());
        cv.put("file_width", file.getWidth());
        Uri uri = messageStore.insert(syncFlag, MessagingContract.ProviderPaths.filesUri, cv);
        Logger.info(tag, "insertFile uri = " + uri + "  <--> file = " + file);

        if (uri == null) {
            return 0;
        }

        file.setId(Long.valueOf(uri.getLastPathSegment()));
        return Long.valueOf(uri.getLastPathSegment());
    }

    /**
     * Returns the new location row id, or 0 when the insert returns null. An empty image path is
     * not written.
     */
    private long insertLocation(int syncFlag, LocationModel location) {

        ContentValues cv = new ContentValues();
        cv.put("address", location.getAddress());
        cv.put("detail_address", location.getDetailAddress());
        if (!TextUtils.isEmpty(location.getImagePath())) {
            cv.put("image_path", location.getImagePath());
        }

        cv.put("latitude", location.getLatitude());
        cv.put("longitude", location.getLongitude());
        Uri uri = messageStore.insert(syncFlag, MessagingContract.ProviderPaths.locationsUri, cv);
        Logger.info(tag, "insertLocation uri = " + uri + "  <--> location = " + location);

        if (uri == null) {
            return 0;
        }
        return Long.valueOf(uri.getLastPathSegment());
    }

    /**
     * The file row goes in first so its id can be stored as file_id; a failed file insert leaves
     * file_id at 0. Returns the attachment row id, or 0 when that insert returns null.
     */
    private long insertMessageAttachment(int syncFlag, MessageAttachment attachment) {
        long fileId = insertFile(syncFlag, attachment.getAttachment());
        attachment.setFileId(fileId);
        ContentValues cv = new ContentValues();
        cv.put("file_id", attachment.getFileId());
        cv.put("message_id", attachment.getMessageId());
        cv.put("conversation_id", attachment.getConversationId());
        Uri uri = messageStore.insert(syncFlag, MessagingContract.ProviderPaths.messageAttachmentsUri, cv);

        if (uri == null) {
            return 0;
        }


        attachment.setId(Long.valueOf(uri.getLastPathSegment()));

        Logger.info(tag, "insertMessageAttachment uri = " + uri + "  <--> att = " + attachment);
        attachment.setId(Long.valueOf(uri.getLastPathSegment()));

        return Long.valueOf(uri.getLastPathSegment());
    }

    /**
     * A null cursor gives an empty list; a non-null cursor is always closed.
     */
    private List<ConversationBean> parseConversations(Cursor cursor) {
        ArrayList<ConversationBean> list = new ArrayList<ConversationBean>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(new ConversationBean(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * A null cursor gives an empty list. The cursor is closed before attachments are merged.
     */
    private List<MessageBean> parseMessageList(Cursor cursor, boolean readAttachment) {
        Logger.info(tag, "parseMessageList :" + cursor + ", mergeAttachment = " + readAttachment);
        List<MessageBean> list = new ArrayList<MessageBean>();
        if (cursor != null) {
            try {
                list = new ArrayList<MessageBean>();

                while (cursor.moveToNext()) {
                    MessageBean model = new MessageBean(cursor);
                    // Content type 1001 with a third-party file is filled from that file and
                    // written back with sync flag 2 before being listed. A parse or update failure
                    // is only printed, and the message is still added.
                    if (model.getContentType() == 1001
                            && !TextUtils.isEmpty(model.getThirdpartyFilePath())) {
                        try {
                            SnsXmlParser xmlParse = new SnsXmlParser();
                            xmlParse.parse(model.getThirdpartyFilePath(), model, model.getServerMessageId());
                            // 更新名片夺回中attachment
                            syncUpdateMessage(2, model);

                            File file = new File(model.getThirdpartyFilePath());
                            if (file != null && file.exists()) {
                                // Only a file ending in "zip" is removed after parsing; any other
                                // file stays on disk.
                                if (model.getThirdpartyFilePath().endsWith("zip")) {
                                    file.delete();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    list.add(model);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Merging issues its own queries and runs only after the message cursor is closed.
            if (readAttachment) {
                mergeMessageAttachments(list);
                mergeMessageLocations(list);
            }
        }
        return list;
    }

    private void mergeMessageAttachments(List<MessageBean> messageBeanList) {
        ArrayList<MessageBean> attachmentMsgBeanList = new ArrayList<>();
        for (MessageBean model : messageBeanList) {
            int contentType = model.getContentType();
            switch (contentType) {
                // Only these content types get their attachment rows loaded.
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 14:
                case 15:
                    attachmentMsgBeanList.add(model);
                    break;
            }
        }

        if (attachmentMsgBeanList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (MessageBean messageBean : attachmentMsgBeanList) {
                // Message ids are joined as a SQL list, e.g. ids 7 and 9 give "7,9"; the trailing
                // comma is removed below.
                sb.append(messageBean.getMessageId()).append(',');
            }
            sb.delete(sb.length() - 1, sb.length());

            // All listed messages are taken to share the first one's conversation; attachment rows
            // stored under another conversation id are not found.
            long conversationId = attachmentMsgBeanList.get(0).getConversationId();
            Uri uri = messageStore.getUri(MessagingContract.ProviderPaths.messageAttachmentsUri);
            String where = "conversation_id = "
                    + conversationId + " AND message_id IN (" + sb.toString() + ")";

            Cursor cursor = appContext.getContentResolver().query(uri, null, where, null, null);
            if (cursor != null) {
                try {
                    List<MessageAttachment> attachmentList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        attachmentList.add(new MessageAttachment(cursor));
                    }

                    // Each message takes its first matching attachment row. A message with no row
                    // keeps the attachment it already had.
                    for (MessageBean messageBean : attachmentMsgBeanList) {
                        for (MessageAttachment att : attachmentList) {
                            if (messageBean.getMessageId() == att.getMessageId()) {
                                messageBean.setAttachment(att);
                                break;
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }


    private void mergeMessageLocations(List<MessageBean> messageBeanList) {
        Logger.debug(tag, "mergeMessageLocations start");
        ArrayList<MessageBean> locationMsgBeanList = new ArrayList<>();
        for (MessageBean model : messageBeanList) {
            // Only positive location ids are loaded, so a message whose location insert returned 0
            // is read back without a location.
            if (model.getLocationId() > 0) {
                locationMsgBeanList.add(model);
            }
        }

        if (locationMsgBeanList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (MessageBean messageBean : locationMsgBeanList) {
                Logger.debug(tag, "mergeMessageLocations model.getLocationId() : " + messageBean.getLocationId());
                Logger.debug(tag, "mergeMessageLocations sb : " + sb);
                Uri uri = messageStore.getUri(MessagingContract.ProviderPaths.locationsUri);
                String where = "_id IN (" + messageBean.getLocationId()
                        + ")";
                Logger.debug(tag, "mergeMessageLocations where : " + where);

                // One query per message; the row fetched by _id replaces the model's location.
                Cursor cursor = appContext.getContentResolver().query(uri, null, where, null, null);
                if (cursor != null) {
                    try {
                        List<LocationModel> locationList = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            messageBean.setLocation(new LocationModel(cursor));
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * 设置某一会话的消息都已读
     */
    public int setConversationMessageRead(long conversationId) {
        // Both updates go in one batch: the conversation's unread_count is zeroed and its unread
        // messages get read = 1. Returns 1 when the batch yields results and 0 when it throws
        // OperationApplicationException.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        operations.add(ContentProviderOperation
                .newUpdate(messageStore.getUri(MessagingContract.ProviderPaths.conversationsUri))
                .withValue("unread_count", 0)
                .withSelection("_id = " + conversationId, null)
                .withYieldAllowed(true)
                .build());

        Uri messageUri = MessagingContract.ProviderPaths.messagesListIdUri;
        operations.add(ContentProviderOperation
                .newUpdate(messageStore.getUri(Uri.withAppendedPath(messageUri,
                        String.valueOf(conversationId))))
                .withValue("read", 1)
                .withSelection("read = 0", null)
                .withYieldAllowed(true)
                .build());

        ContentProviderResult[] cprs = null;
        try {
            // The authority has to name the provider that serves these URIs, or the batch cannot
            // be applied.
            cprs = messageStore.applyBatch("com.telnero.ecard.messaging.provider",
                    operations);

            Logger.error(tag, "setConversationMessageRead success -> cprs = "
                    + Arrays.toString(cprs));
        } catch (OperationApplicationException e) {
            Logger.info(tag, " setConversationMessageRead -> failed. ", e);
        }
        return cprs == null ? 0 : 1;
    }

    public int updateMessageFox(long conversationId, int isFox, long messageid) {
        Uri messageUri = MessagingContract.ProviderPaths.messagesListIdUri;
        Uri uri = Uri.withAppendedPath(messageUri, String.valueOf(conversationId));
        ContentValues cv = new ContentValues(1);
        cv.put("is_fox", isFox);
        // Setting is_fox also marks the message read.
        cv.put("read", 1);

        String where = "_id = " + messageid;
        return messageStore.update(0, uri, cv, where, null);
    }

    public int deleteMessage(long conversationId, long messageId) {
        Uri messageUri = MessagingContract.ProviderPaths.messagesListIdUri;
        Uri uri = Uri.withAppendedPath(messageUri, String.valueOf(conversationId));
        // The row must match _id and also sit under this conversation's URI.
        String where = "_id = " + messageId;

        return messageStore.delete(0, uri, where, null);
    }

    public int deleteMessageByServerId(long conversationId, String serverMessageId) {
        Uri messageUri = MessagingContract.ProviderPaths.messagesListIdUri;
        Uri uri = Uri.withAppendedPath(messageUri, String.valueOf(conversationId));
        String where = "server_message_id = ?";

        return messageStore.delete(0, uri, where, new String[]{String.valueOf(serverMessageId)});

    }

    //插入和更新会话
    public long insertOrUpdateConversation(ContentValues conValues) {
        // Writes conValues over the row whose identity_id is the default online service identity
        // when that row exists; otherwise it inserts a new conversation row. The two branches
        // return what dbHelp.update and dbHelp.insert return respectively.
        EcardDatabaseHelper dbHelp = EcardDatabaseHelper.getInstance(appContext, userId);
        String idOwn = "default_online_service_identity_id";
        String selection = "identity_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(idOwn)};
        long result = -1;
        String conId = getConversationsId();
        Logger.debug(tag, "insertOrUpdateConversations conId : " + conId + " , conValues : " + conValues);

        if (dbHelp != null && "default_online_service_identity_id".equals(conId)) {
            result = dbHelp.update("conversations",
                    conValues, selection, selectionArgs);
        } else {
            result = dbHelp.insert("conversations", null, conValues);
        }
        Logger.debug(tag, "insertOrUpdateConversations  result : " + result);
        return result;
    }


    // 根据消息的相关数据解析出所属会话ID
    public long resolveConversationId(MessageBean model) {
        // A positive id already on the model is kept. Otherwise the conversation is looked up by
        // identity and type, and the first match's _id is returned, or 0 when there is none.
        long conversationId = 0;
        if (model.getConversationId() > 0) {
            conversationId = model.getConversationId();
        } else {
            int conversationType = model.getConversationType();
            String identityId = null;
            // && binds tighter than ||, so this reads (type 1 and box 2) or type 6 or type 7.
            // Those take the publisher as the conversation identity; all others take the receiver.
            if (conversationType == 1
                    && model.getMessageBox() == 2
                    || conversationType == 6
                    || conversationType == 7) {
                identityId = model.getPublisher();
            } else {
                identityId = model.getReceiver();
            }
            Uri uri = MessagingContract.ProviderPaths.conversationsUri;
            Cursor cursor = appContext.getContentResolver().query(uri, null,
                    "identity_id = ? AND type = " + conversationType,
                    new String[]{identityId}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        conversationId = cursor.getLong(cursor
                                .getColumnIndex("_id"));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return conversationId;
    }

    /**
     * Conversation types 301 and 201 are handed entirely to ConversationDao. Every other message
     * is built field by field here.
     */
    public Uri syncInsertMessage(int syncFlag, MessageBean model) {
        Uri messageUri = null;
        if (model != null
                && (model.getConversationType() == 301 || model.getConversationType() == 201)) {
            ConversationDao condao = new ConversationDao(appContext, null);
            messageUri = condao.insertMessage(syncFlag, model);
            return messageUri;
        }

        ContentValues cv = new ContentValues();
        Logger.debug(tag, "syncInsertMessage message : " + model);
        Logger.debug(tag, "syncInsertMessage message.getLocation() : " + model.getLocation());

        // The location row goes in first so its id can fill location_id. It stays inserted even if
        // the message insert then fails.
        if (model.getLocation() != null) {
            long locationId = insertLocation(syncFlag, model.getLocation());
            model.setLocationId(locationId);
        }

        cv.put("content_type", model.getContentType());
        cv.put("conversation_type", model.getConversationType());
        cv.put("message_box", model.getMessageBox());
        cv.put("date", model.getDate());
        cv.put("read", model.getRead());
        cv.put("status", model.getStatus());
        cv.put("index_id", model.getIndexId());
        cv.put("history", model.getIsHistory());

        String date = model.getDate();
        if (date != null) {
            cv.put("date", date);
        }
        cv.put("title_content", model.getTitleContent());
        String content = model.getContent();
        if (content != null) {
            cv.put("content", content);
        }

        if (model.getConversationId() > 0) {
            cv.put("conversation_id", model.getConversationId());
        }
        // Third part object
        cv.put("server_message_id", model.getServerMessageId());
        if (model.getThirdpartyUri() != null) {
            cv.put("thirdparty_uri", model.getThirdpartyUri());
        }

        if (model.getThirdpartyFilePath() != null) {
            cv.put("thirdparty_filePath", model.getThirdpartyFilePath());
        }

        if (model.getThirdpartyString() != null) {
            cv.put("thirdparty_string", model.getThirdpartyString());
        }

        if (model.getTilteName() != null) {
            cv.put("tilte_name", model.getTilteName());
        }

        if (model.getTitleContent() != null) {
            cv.put("title_content", model.getTitleContent());
        }

        if (model.getLocation() != null) {
            cv.put("location_id", model.getLocationId());
        }
        if (!TextUtils.isEmpty(model.getPublisher())) {
            cv.put("publisher", model.getPublisher());
            cv.put("publisher_name", model.getPublisherName());
            cv.put("publisher_photo", model.getPublisherPhoto());
        }
        if (!TextUtils.isEmpty(model.getReceiver())) {
            cv.put("receiver", model.getReceiver());
            cv.put("receiver_name", model.getReceiverName());
        }

        cv.put("content_id", model.getContentId());
        if (!TextUtils.isEmpty(model.getExchid())) {
            cv.put("exchid", model.getExchid());
        }
        if (!TextUtils.isEmpty(model.getUuid())) {
            cv.put("uuid", model.getUuid());
        }
        if (!TextUtils.isEmpty(model.getClientid())) {
            cv.put("clientid", model.getClientid());
        }

        if (!TextUtils.isEmpty(model.getPicture())) {
            cv.put("picture", model.getPicture());
        }
        if (!TextUtils.isEmpty(model.getHolderName())) {
            cv.put("holderName", model.getHolderName());
        }
        if (!TextUtils.isEmpty(model.getHolderAvar())) {
            cv.put("holderAvar", model.getHolderAvar());
        }
        cv.put("relationship", model.getRelationship());
        // -1 marks holdernum as unset and leaves the column out; certification below follows the
        // same rule.
        if (model.getHoldernum() != -1) {
            cv.put("holdernum", model.getHoldernum());
        }

        if (!TextUtils.isEmpty(model.getVcard())) {
            cv.put("vcard", model.getVcard());
        }

        Logger.debug(tag, "syncInsertMessage message.getCertification() : " + model.getCertification());
        if (model.getCertification() != -1) {
            cv.put("certification", model.getCertification());
        }
        cv.put("is_show", model.getIsShow());

        if (!TextUtils.isEmpty(model.getShared())) {
            cv.put("shared", model.getShared());
        }

        if (!TextUtils.isEmpty(model.getShareIcon())) {
            cv.put("share_icon", model.getShareIcon());
        }

        if (!TextUtils.isEmpty(model.getShareTitle())) {
            cv.put("share_title", model.getShareTitle());
        }
        if (!TextUtils.isEmpty(model.getShareUrl())) {
            cv.put("share_url", model.getShareUrl());
        }
        // 名片夺回
        if (!TextUtils.isEmpty(model.getVcardId())) {
            cv.put("vcard_id", model.getVcardId());
        }
        if (!TextUtils.isEmpty(model.getVcardName())) {
            cv.put("vcard_name", model.getVcardName());
        }
        if (!TextUtils.isEmpty(model.getVcardCompany())) {
            cv.put("vcard_company", model.getVcardCompany());
        }

        if (!TextUtils.isEmpty(model.getVcardPosition())) {
            cv.put("vcard_position", model.getVcardPosition());
        }

        if (!TextUtils.isEmpty(model.getVcardKey())) {
            cv.put("vcard_key", model.getVcardKey());
        }

        if (!TextUtils.isEmpty(model.getVcardTimStamp())) {
            cv.put("vcard_timestamp", model.getVcardTimStamp());
        }
        if (!TextUtils.isEmpty(model.getVcardFrontImagePath())) {
            cv.put("vcard_front", model.getVcardFrontImagePath());
        }

        if (!TextUtils.isEmpty(model.getVcardBackImagePath())) {
            cv.put("vcard_back", model.getVcardBackImagePath());
        }

        // Null on failure, and then no attachment is written.
        messageUri = messageStore.insert(syncFlag, MessagingContract.ProviderPaths.messagesUri, cv);

        if (messageUri != null) {
            Logger.info(tag, "testInsertMessage uri = " + messageUri
                    + "  <--> message = " + model);
            model.setMessageId(Long.valueOf(messageUri.getLastPathSegment()));
            // The conversation is resolved after the insert, so conversation_id is in the row only
            // when the model already had a positive id. A resolved id is set on the model only.
            long conversationId = model.getConversationId();
            if (conversationId <= 0) {
                conversationId = resolveConversationId(model);
            }
            Logger.debug(tag, "syncInsertMessage conversationId : " + conversationId);
            model.setConversationId(conversationId);

            // 处理附件
            MessageAttachment attModel = model.getAttachment();
            if (attModel != null) {
                insertMessageAttachment(syncFlag, attModel);
            }

        }
        return messageUri;
    }

    /**
     * Token 101 yields conversations. Tokens 102, 105, 106 and 107 yield messages without merging.
     * Tokens 103, 104 and 1031 yield messages with attachments and locations merged. Any other
     * token yields null.
     */
    @Override
    protected Object parseResult(int token, Object cookie, Cursor cursor) {
        List<?> mAdapter = null;
        switch (token) {
            case 101:
                mAdapter = parseConversations(cursor);
                break;
            case 102:
            case 105:
            case 106:
            case 107:
                mAdapter = parseMessageList(cursor, false);
                break;

            case 103:
            case 104:
            case 1031:
                mAdapter = parseMessageList(cursor, true);
                break;
        }
        return mAdapter;
    }

    /**
     * Content ids of the default online service identity's messages, newest first. Returns null
     * rather than an empty list when there are none.
     */
    public List<String> getContentIds() {
        Uri uri = Uri.withAppendedPath(messageStore.getUri(MessagingContract.ProviderPaths.messagesListIdentifyUri),
                "default_online_service_identity_id");
        Cursor c = appContext.getContentResolver().query(uri, null,  null, null,
                "date DESC ");

        if (c != null) {
            try {
                List<String> list = new ArrayList<String>();
                while (c.moveToNext()) {
                    list.add(c.getString(c.getColumnIndexOrThrow("content_id")));
                }
                if (list != null && list.size() > 0) {
                    return list;
                }
            } finally {
                c.close();
            }
        }
        return null;
    }


    /**
     * Newest first, with attachments and locations merged into each message.
     */
    public List<MessageBean> queryMessages(long conversationId, String selection, String[] selectionArgs) {
        Uri uri1 = Uri.withAppendedPath(
                messageStore.getUri(MessagingContract.ProviderPaths.messagesListIdUri),
                String.valueOf(conversationId));
        Logger.debug(tag, "queryMessageWithConversationId uri : " + uri1 + " ," + selection + " , " + Arrays.toString(selectionArgs));
        Cursor cursor = appContext.getContentResolver().query(uri1, null, selection, selectionArgs,
                "date DESC ");

        return parseMessageList(cursor, true);
    }

    public void startConversationQuery(int token, Object cookie, int limit, int offset) {

        Uri uri = messageStore.getUri(MessagingContract.ProviderPaths.conversationsUri);

        // Pinned conversations come first, then the newest. A limit of 0 means no paging.
        // Otherwise, e.g. limit 20 and offset 40 append " LIMIT 20 OFFSET 40" to the sort order,
        // as the query takes no separate limit.
        String sortOrder = "is_top DESC,date DESC ";
        if (limit != 0) {
            sortOrder += " LIMIT " + limit + " OFFSET " + offset;
        }
        // Only conversations with is_show = 0 are listed.
        queryHandler.startQuery(token,
                cookie,
                uri,
                null,
                "is_show = ?",
                new String[]{String.valueOf(0)},
                sortOrder);

    }

    /**
     * Returns false for a null name, a missing helper or any query error; the error is logged, not
     * thrown.
     */
    public boolean isTableExist(String tableName) {
        boolean result = false;
        if (tableName == null) {
            return false;
        }
        EcardDatabaseHelper dbHelper;
        dbHelper = EcardDatabaseHelper.getInstance(appContext, userId);
        if (dbHelper == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            // sqlite_sequence lists only tables that use AUTOINCREMENT and have had a row
            // inserted, so any other table reports false here.
            String sql = "SELECT count(*) FROM sqlite_sequence WHERE name = ?";
            cursor = dbHelper.rawQuery(sql, new String[]{tableName.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }

        } catch (Exception e) {
            Logger.debug(tag, "isTabbleExist:" + tableName, e);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Sums unread_count over every conversation row, adjusts it for one conversation, pushes the
     * result to the launcher badge and returns it. Without a context it returns 0 and sets no
     * badge.
     */
    public int syncQueryUnreadMessageCount() {
        int count = 0;
        if (appContext != null) {
            Uri uri = messageStore.getUri(MessagingContract.ProviderPaths.conversationsUri);
            String[] projectionCount = new String[]{"unread_count"};
            Logger.debug(tag, "syncQueryUnreadMessageCount -- uri : " + uri + " ,projection : " + Arrays.toString(projectionCount));
            Cursor cursor = appContext.getContentResolver()
                    .query(uri, projectionCount, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    count += cursor.getInt(0);// UNREAD_COUNT
                }
                cursor.close();
                cursor = null;
            }

            Logger.debug(tag, "handleUIMessage  syncQueryUnreadMessageCount1 : " + count);

            ConversationDao mConversationDao = new ConversationDao(appContext, null);
            // 合并主页Snskit的未读信息
            ConversationBean conversationBean = mConversationDao.getConversationByIdentityAndType("default_business_card_repeat_identity_id",
                    16);
            if (conversationBean != null) {
                Logger.debug(tag, "handleUIMessage  syncQueryUnreadMessageCount1 conversationBean.getIsRead() : "
                        + conversationBean.getIsRead());
                // The type 16 conversation with this identity counts as one unread item at most.
                // For example, a total of 12 with 5 of them there gives 7 when it is read and 8
                // when it is not.
                if (conversationBean.getIsRead() == 1) {
                    count -= conversationBean.getUnreadCount();
                } else {
                    count = count - conversationBean.getUnreadCount() + 1;
                }
            }

            Logger.debug(tag, "handleUIMessage  syncQueryUnreadMessageCount : " + count);
            BadgeHelper.setBadgeCount(appContext, count);
        }
        return count;
    }


    /**
     * Rewrites the message row matched by _id under its conversation's URI, so the model's message
     * id must be set. Unlike the insert, share fields are written only for content types 13, 14,
     * 17, 18 and 62, and vcard fields only for 5. is_show is not written.
     */
    public int syncUpdateMessage(int syncFlag, MessageBean model) {
        ContentValues cv = new ContentValues();
        Logger.debug(tag, "syncUpdateMessage message : " + model);
        Logger.debug(tag, "syncUpdateMessage message.getLocation() : " + model.getLocation());

        // Each call with a location inserts a new location row and points location_id at it.
        if (model.getLocation() != null) {
            long locationId = insertLocation(syncFlag, model.getLocation());
            model.setLocationId(locationId);
        }

        cv.put("content_type", model.getContentType());
        cv.put("conversation_type", model.getConversationType());
        cv.put("message_box", model.getMessageBox());
        cv.put("date", model.getDate());
        cv.put("read", model.getRead());
        cv.put("status", model.getStatus());
        cv.put("index_id", model.getIndexId());
        cv.put("history", model.getIsHistory());

        String date = model.getDate();
        if (date != null) {
            cv.put("date", date);
        }
        cv.put("title_content", model.getTitleContent());
        String content = model.getContent();
        if (content != null) {
            cv.put("content", content);
        }

        if (model.getConversationId() > 0) {
            cv.put("conversation_id", model.getConversationId());
        }
        // Third part object
        cv.put("server_message_id", model.getServerMessageId());
        if (model.getThirdpartyUri() != null) {
            cv.put("thirdparty_uri", model.getThirdpartyUri());
        }

        if (model.getThirdpartyFilePath() != null) {
            cv.put("thirdparty_filePath", model.getThirdpartyFilePath());
        }

        if (model.getThirdpartyString() != null) {
            cv.put("thirdparty_string", model.getThirdpartyString());
        }

        if (model.getTilteName() != null) {
            cv.put("tilte_name", model.getTilteName());
        }

        if (model.getTitleContent() != null) {
            cv.put("title_content", model.getTitleContent());
        }

        if (model.getLocation() != null) {
            cv.put("location_id", model.getLocationId());
        }
        if (!TextUtils.isEmpty(model.getPublisher())) {
            cv.put("publisher", model.getPublisher());
            cv.put("publisher_name", model.getPublisherName());
            cv.put("publisher_photo", model.getPublisherPhoto());
        }
        if (!TextUtils.isEmpty(model.getReceiver())) {
            cv.put("receiver", model.getReceiver());
            cv.put("receiver_name", model.getReceiverName());
        }

        cv.put("content_id", model.getContentId());
        if (!TextUtils.isEmpty(model.getExchid())) {
            cv.put("exchid", model.getExchid());
        }
        if (!TextUtils.isEmpty(model.getUuid())) {
            cv.put("uuid", model.getUuid());
        }
        if (!TextUtils.isEmpty(model.getClientid())) {
            cv.put("clientid", model.getClientid());
        }

        if (!TextUtils.isEmpty(model.getPicture())) {
            cv.put("picture", model.getPicture());
        }
        if (!TextUtils.isEmpty(model.getHolderName())) {
            cv.put("holderName", model.getHolderName());
        }
        if (!TextUtils.isEmpty(model.getHolderAvar())) {
            cv.put("holderAvar", model.getHolderAvar());
        }
        cv.put("relationship", model.getRelationship());
        if (model.getHoldernum() != -1) {
            cv.put("holdernum", model.getHoldernum());
        }

        if (!TextUtils.isEmpty(model.getVcard())) {
            cv.put("vcard", model.getVcard());
        }

        Logger.debug(tag, "syncInsertMessage message.getCertification() : " + model.getCertification());
        if (model.getCertification() != -1) {
            cv.put("certification", model.getCertification());
        }

        if (!TextUtils.isEmpty(model.getShared())) {
            cv.put("shared", model.getShared());
        }
        if (model.getContentType() == 13
                || model.getContentType() == 14
                || model.getContentType() == 17
                || model.getContentType() == 18
                || model.getContentType() == 62) {

            // These three are written even when empty or null.
            cv.put("share_icon", model.getShareIcon());
            cv.put("share_title", model.getShareTitle());
            cv.put("share_url", model.getShareUrl());
        }
        if (model.getContentType() == 5) {
            if (!TextUtils.isEmpty(model.getVcardId())) {
                cv.put("vcard_id", model.getVcardId());
            }
            if (!TextUtils.isEmpty(model.getVcardName())) {
                cv.put("vcard_name", model.getVcardName());
            }
            if (!TextUtils.isEmpty(model.getVcardCompany())) {
                cv.put("vcard_company", model.getVcardCompany());
            }

            if (!TextUtils.isEmpty(model.getVcardPosition())) {
                cv.put("vcard_position", model.getVcardPosition());
            }

            if (!TextUtils.isEmpty(model.getVcardKey())) {
                cv.put("vcard_key", model.getVcardKey());
            }

            if (!TextUtils.isEmpty(model.getVcardTimStamp())) {
                cv.put("vcard_timestamp", model.getVcardTimStamp());
            }
            if (!TextUtils.isEmpty(model.getVcardFrontImagePath())) {
                cv.put("vcard_front", model.getVcardFrontImagePath());
            }

            if (!TextUtils.isEmpty(model.getVcardBackImagePath())) {
                cv.put("vcard_back", model.getVcardBackImagePath());
            }
        }

        // The conversation is resolved only to build the URI; unlike the insert, the model is not
        // updated.
        long conversationId = model.getConversationId();
        if (conversationId <= 0) {
            conversationId = resolveConversationId(model);
        }
        Uri uri = Uri.withAppendedPath(MessagingContract.ProviderPaths.messagesListIdUri,
                conversationId + "");
        return MessageProviderUtil.getInstance(appContext).update(
                syncFlag, uri, cv,
                "_id = ?",
                new String[]{model.getMessageId() + ""});
    }


    public int deleteMessagesByConversation(long conversationId) {
        Uri uri1 = Uri.withAppendedPath(
                MessagingContract.ProviderPaths.messagesListIdUri,
                String.valueOf(conversationId));

        // A null selection removes every message under this conversation's URI.
        return messageStore.delete(0, uri1, null, null);
    }

    public int markMessageRead(long conversationId, long messageid) {
        Uri messageUri = MessagingContract.ProviderPaths.messagesListIdUri;
        Uri uri = Uri.withAppendedPath(messageUri, String.valueOf(conversationId));
        ContentValues cv = new ContentValues(1);
        cv.put("read", 1);

        String where = "_id = " + messageid;
        return messageStore.update(0, uri, cv, where, null);
    }

    /**
     * Marks the default online service conversation read and zeroes its unread_count. Returns -1
     * when that conversation does not exist.
     */
    public long resetConversationUnread() {
        EcardDatabaseHelper dbHelp = EcardDatabaseHelper.getInstance(appContext, userId);
        String idOwn = "default_online_service_identity_id";
        String selection = "identity_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(idOwn)};
        String conId = getConversationsId();
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put("read", 1);

        cvUpdate.put("unread_count", 0);
        long result = -1;
        if (dbHelp != null && "default_online_service_identity_id".equals(conId)) {
            result = dbHelp.update("conversations",
                    cvUpdate, selection, selectionArgs);
        }
        Logger.debug(tag, "insertOrUpdateConversations  result : " + result);
        return result;

    }

    /**
     * Returns the identity_id of the default online service conversation, or null when it is
     * absent. The callers here use it as an existence check.
     */
    public String getConversationsId() {
        EcardDatabaseHelper dbHelp = EcardDatabaseHelper.getInstance(appContext, userId);
        String idOwn = "default_online_service_identity_id";
        String selection = "identity_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(idOwn)};
        String result = null;
        if (dbHelp != null) {
            Cursor cursor = dbHelp.query("conversations",
                    new String[]{"identity_id"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        Logger.debug("NewMsgReceiver",
                                "NewMsgReceiver getConversationsID  : "
                                        + cursor.getString(0));
                        result = cursor.getString(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        Logger.debug(tag, "getConversationsID id : " + result);
        return result;
    }


    /**
     * The unread_count of the default online service conversation, or 0 when that row is absent.
     */
    public int getConversationUnreadCount() {
        EcardDatabaseHelper dbHelp = EcardDatabaseHelper.getInstance(appContext, userId);
        String idOwn = "default_online_service_identity_id";
        String selection = "identity_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(idOwn)};
        int unReadCount = 0;
        if (dbHelp != null) {
            Cursor cursor = dbHelp.query("conversations",
                    new String[]{"unread_count"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        Logger.debug("NewMsgReceiver",
                                "NewMsgReceiver getConversationsID  unReadCount : "
                                        + cursor.getInt(0));
                        unReadCount = cursor.getInt(0);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        Logger.debug(tag, "getConversationsID unReadCount : " + unReadCount);
        return unReadCount;
    }
}
