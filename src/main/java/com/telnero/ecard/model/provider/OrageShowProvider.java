/*
 * Exposes a per-account messaging database through a content provider: files, locations,
 * conversations, messages, message attachments and a contacts map, each reachable as a whole table
 * or by row id. Delete, insert and update take the account's client id and the inner URI from
 * parseUri. Query first matches the URI as given, using the logged-in account's client id, and
 * calls parseUri only when that fails. Insert first looks for an existing row (by URL, address,
 * vcard id, identity or server message id), then either returns it, updates it in place, or
 * inserts a new row when none is found. Message rows can live in per-conversation tables named by
 * EcardDatabaseHelper.getMessageTableName, so a message insert first resolves or creates its
 * owning conversation, and the messages_list URIs reach such a table through a conversation id or
 * an identity id.
 */
package com.telnero.ecard.model.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.login.LoginModel;

import java.util.Arrays;

/**
 * 消息数据库的ContentProvider：文件、位置、会话、消息、附件以及联系人映射表。
 */
public class OrageShowProvider extends BaseContentProvider {
    /**
     * Maps paths under the messaging authority to integer codes. Each table code has a "/#"
     * partner (101/1011, 103/1033, 401/4011, 402/4022, 403/4033, 1401/1402), which lets delete and
     * update fall through from the id case into the table case.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Projection used for attachment queries joined with files. The _id column is qualified and
     * aliased so that the result's _id is the attachment row and not the joined file row.
     */
    private static final String[] attachmentColumns;
    private static final String[] contactsMapColumns;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        //message relative
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "files", 101);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "files/#", 1011);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "locations", 103);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "locations/#", 1033);

        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "conversations", 401);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "conversations/#", 4011);

        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "messages", 402);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "messages/#", 4022);
        // The "#" form is registered before the "*" form, so a numeric segment goes to 40222 and
        // any other text to 40221. Both forms name a per-conversation message table.
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "messages_list/#", 40222);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "messages_list/*", 40221);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "messages_list_id/#", 40223);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "messages_list_identify/*", 40224);

        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "message_attachments", 403);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "message_attachments/#", 4033);

        //contact map
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "contacts_map", 1401);
        uriMatcher.addURI("com.telnero.ecard.messaging.provider", "contacts_map/#", 1402);

        attachmentColumns = new String[]{
                "message_attachments._id AS _id",
                "file_id",
                "message_id",
                "conversation_id",
                "flag",
                "duration",
                "file_name",
                "file_path",
                "file_size",
                "file_status",
                "file_type",
                "file_url",
                "mime_type",
                "thumbnail_path",
                "thumbnail_url",
                "file_height",
                "file_width"
        };
        // Projection for the contacts_map query that joins locations five times. Each level adds
        // the joined location's coordinates and address, plus a subquery that counts the
        // contacts_map rows sharing that level's id. For example, level2_count is the number of
        // contacts with the same location_level2 as this row.
        contactsMapColumns = new String[]{
                " main_data.* ",
                " location.latitude AS main_latitude, location.longitude AS main_longitude,  location.address AS main_address,  location.detail_address AS main_detail_address",
                " level1.latitude AS level1_latitude,  level1.longitude AS level1_longitude, level1.address AS level1_address, level1.detail_address AS level1_detail_address, (SELECT count(*) FROM contacts_map WHERE location_level1 = main_data.location_level1) AS level1_count",
                " level2.latitude AS level2_latitude,  level2.longitude AS level2_longitude, level2.address AS level2_address, level2.detail_address AS level2_detail_address, (SELECT count(*) FROM contacts_map WHERE location_level2 = main_data.location_level2) AS level2_count",
                " level3.latitude AS level3_latitude,  level3.longitude AS level3_longitude, level3.address AS level3_address, level3.detail_address AS level3_detail_address, (SELECT count(*) FROM contacts_map WHERE location_level3 = main_data.location_level3) AS level3_count",
                " level4.latitude AS level4_latitude,  level4.longitude AS level4_longitude, level4.address AS level4_address, level4.detail_address AS level4_detail_address, (SELECT count(*) FROM contacts_map WHERE location_level4 = main_data.location_level4) AS level4_count"
        };
    }

    /**
     * 通过文件URL获取文件ID
     *
     * @param clientId 客户端用户ID
     * @param values   文件的数据集合
     */
    private long queryFileIdByUrl(String clientId, ContentValues values) {
        // A value of 0 means "no existing row", and insert then adds a new file row.
        long fileId = 0;
        String path = values.getAsString("file_path");
        String url = values.getAsString("file_url");
        String selection = "";
        String[] selectionArgs = null;
        // When both path and url are present, both must match. A url alone matches by url only. A
        // path without a url is never looked up, so such a file is always inserted as new.
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
            selection = "file_path = ? AND file_url = ? ";
            selectionArgs = new String[]{path, url};
        } else if (!TextUtils.isEmpty(url)) {
            selection = "file_url = ? ";
            selectionArgs = new String[]{url};
        } else {
            return fileId;
        }

        fileId = queryFirstId(clientId, "files", selection, selectionArgs);
        return fileId;
    }

    /**
     * queryLocationIdByAddress(通过地址查询地址ID)
     */
    private long queryLocationIdByAddress(String clientId, ContentValues values) {
        long locationId = 0;
        String address = values.getAsString("address");
        // With no address there is nothing to match on, so 0 is returned and every address-less
        // location insert creates a new row.
        if (TextUtils.isEmpty(address)) {
            return locationId;
        }
        String selection = "address = ? ";
        String[] selectionArgs = new String[]{address};

        locationId = queryFirstId(clientId, "locations", selection, selectionArgs);
        return locationId;
    }

    /**
     * Finds an existing contacts_map row by vcard_id. The value returned is the row _id, not the
     * vcard id. A missing or empty vcard_id gives 0, so insert adds a new row.
     */
    private long queryContactIdByVcardId(String clientId, ContentValues values) {
        long vcardId = 0;
        String strVcardId = values.getAsString("vcard_id");
        if (TextUtils.isEmpty(strVcardId)) {
            return vcardId;
        }
        String selection = "vcard_id = ? ";
        String[] selectionArgs = new String[]{strVcardId};

        vcardId = queryFirstId(clientId, "contacts_map", selection, selectionArgs);
        return vcardId;
    }

    /**
     * getTableAndConversationIdInContentValues(获取消息所属表名并且将所属会话ID填入ContentValues中)
     */
    private String ensureConversationIdentity(String clientId, ContentValues values) {
        long conversationId = 0;
        String queryIdentityId;
        // conversation_type must be present, because the Integer is unboxed here.
        int conversationType = values.getAsInteger("conversation_type");
        // Picks the identity that keys the conversation. Types 1 and 5 with message_box 2, and
        // types 6 and 7, use the publisher. Types 301, 201 and 9 use a fixed identity string. All
        // other types use the receiver. createConversation repeats this mapping, and both must
        // stay in step, or a newly created conversation would not be found on the next message.
        if ((conversationType == 1 || conversationType == 5)
                && values.getAsInteger("message_box").intValue() == 2) {
            queryIdentityId = values.getAsString("publisher");
        } else if (conversationType == 6 || conversationType == 7) {
            queryIdentityId = values.getAsString("publisher");
        } else if (conversationType == 301) {
            queryIdentityId = "default_system_message_identity_id";
        } else if (conversationType == 201) {
            queryIdentityId = "default_pending_items_identity_id";
        } else if (conversationType == 9) {
            queryIdentityId = "default_communicate_identity_id";
        } else {
            queryIdentityId = values.getAsString("receiver");
        }
        // The type is concatenated as an integer, while the identity is passed as a bound
        // argument.
        String queryWhere = "type = " + conversationType + " AND identity_id = ? ";
        conversationId = queryFirstId(clientId, "conversations", queryWhere, new String[]{queryIdentityId});
        boolean createNewConversationSuccess = false;
        // No conversation matches this type and identity, so one is created from the same values.
        if (conversationId <= 0) { // conversation not exist，创建新的
            conversationId = createConversation(clientId, values);
            if (conversationId > 0) {
                createNewConversationSuccess = true;
            }
        }
        // Writes the found or created id into the caller's values, so the message row stores its
        // conversation_id.
        values.put("conversation_id", conversationId);

        String ret = "";
        EcardDatabaseHelper dbHelper = EcardDatabaseHelper.getInstance(getContext(), clientId);
        if (dbHelper != null) {
            // The message table name is derived from the conversation type and the same identity
            // used for the lookup.
            ret = dbHelper.getMessageTableName(conversationType, queryIdentityId);

            // 在创建会话成功的时候进行处理一次
            if (createNewConversationSuccess && (conversationType == 301 ||
                    conversationType == 201 ||
                    conversationType == 9)) {

                // For the three fixed-identity types, after a new conversation is created, every
                // row already in that message table (the where clause is null) gets the new
                // conversation_id.
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("conversation_id", conversationId);
                dbHelper.update(ret, contentValues, null, null);
            }
        }
        return ret;
    }

    /**
     * queryConversationIdByIdentity
     * 查询指定会话的内部Id
     */
    private long queryConversationIdByIdentity(String clientId, ContentValues values) {

        long conversationId = 0;

        // type must be present for the unboxing. The type is concatenated, and identity_id is
        // bound as an argument.
        int type = values.getAsInteger("type");
        String identityId = values.getAsString("identity_id");
        // An empty identity skips the lookup. The insert then always adds a new conversation.
        if (TextUtils.isEmpty(identityId)) {
            return conversationId;
        }

        String selection = "type = " + type + " AND identity_id = ? ";
        String[] selectionArgs = new String[]{identityId};

        conversationId = queryFirstId(clientId, "conversations", selection, selectionArgs);
        return conversationId;
    }

    /**
     * createNewConversation(创建会话，返回新会话的ID)
     */
    private long createConversation(String clientId, ContentValues values) {
        long conversationId = 0;
        String title = "";
        String icon = "";
        // conversation_type and read must both be present, because both are unboxed.
        int conversationType = values.getAsInteger("conversation_type");
        int readFlag = values.getAsInteger("read");
        String queryIdentityId;
        Logger.verbose(logTag, "createNewConversation   clientId:" + clientId + "   type:" + conversationType);
        // Uses the same identity mapping as ensureConversationIdentity. The title comes from
        // publisher_name or receiver_name, and the fixed-identity types start with an empty title.
        if ((conversationType == 1 || conversationType == 5)
                && values.getAsInteger("message_box").intValue() == 2) {
            queryIdentityId = values.getAsString("publisher");
            title = values.getAsString("publisher_name");
        } else if (conversationType == 6 || conversationType == 7) {
            queryIdentityId = values.getAsString("publisher");
            title = values.getAsString("publisher_name");
        } else if (conversationType == 301) {
            queryIdentityId = "default_system_message_identity_id";
        } else if (conversationType == 201) {
            queryIdentityId = "default_pending_items_identity_id";
        } else if (conversationType == 9) {
            queryIdentityId = "default_communicate_identity_id";
        } else {
            queryIdentityId = values.getAsString("receiver");
            title = values.getAsString("receiver_name");
        }
        ContentValues conversationValues = new ContentValues();
        conversationValues.put("type", conversationType);
        conversationValues.put("read", readFlag);
        conversationValues.put("identity_id", queryIdentityId);
        conversationValues.put("identity_id", queryIdentityId);
        // Chooses the icon per type. Type 5 takes thirdparty_string, type 9 takes its title from a
        // string resource, and the default case turns a null or empty title into "".
        switch (conversationType) {
            case 4:
                icon = "";
                break;
            case 5:
                icon = values.getAsString("thirdparty_string");
                conversationValues.put("icon", icon);
                break;
            case 6:
                icon = "http://img4.imgtn.bdimg.com/it/u=764681164,3379572420&fm=21&gp=0.jpg";
                break;
            case 7:
                icon = "";
                break;
            case 9:
                title = getContext().getResources().getString(R.string.communicate_title);
                icon = "";
                break;
            case 301:
                icon = "";
                break;
            default:
                if (TextUtils.isEmpty(title)) {
                    title = "";
                }
                icon = "";
                break;
        }
        conversationValues.put("title", title);
        conversationValues.put("icon", icon);

        EcardDatabaseHelper dbHelper = EcardDatabaseHelper.getInstance(getContext(), clientId);
        if (dbHelper != null) {
            // conversationId stays 0 when no database helper is available.
            conversationId = dbHelper.insert("conversations", null, conversationValues);
        }
        Logger.info(logTag, "createNewConversation id = " + conversationId + ", title = " + title);
        return conversationId;
    }

    /**
     * queryMessageIdByServerId(通过消息的状态以及消息的服务器ID查询消息的内部ID)
     */
    protected long queryMessageIdByServerId(String clientId, String messageTable, ContentValues values) {
        long messageId = 0;
        // message_box must be present. Only message_box 2 messages are checked for duplicates;
        // every other message is inserted as new.
        int mesBox = values.getAsInteger("message_box").intValue();
        if (mesBox != 2) {
            return messageId;
        }

        String serverMessageId = values.getAsString("server_message_id");
        if (TextUtils.isEmpty(serverMessageId)) {
            return messageId;
        }
        String selection = "server_message_id = ? ";
        String[] selectionArgs = new String[]{serverMessageId};

        messageId = queryFirstId(clientId, messageTable, selection, selectionArgs);
        // When a duplicate exists, history is removed from the caller's values. If insert then
        // updates that row, its stored history column is left unchanged.
        if (messageId > 0) {
            values.remove("history");
        }
        return messageId;
    }

    /**
     * 通过会话的ID 返回消息所属表名
     *
     * @param messageSetId 会话ID
     * @param clientId     客户端用户ID
     * @return String
     */
    protected String getTableForConversationId(String messageSetId, String clientId) {
        // "messages" is the fallback when there is no helper or no matching conversation. Callers
        // treat that value as "not resolved" and stop early.
        String tableName = "messages";
        EcardDatabaseHelper dbHelper = EcardDatabaseHelper.getInstance(getContext(), clientId);
        if (dbHelper != null) {
            // messageSetId is concatenated into the where clause. The URI codes that reach here
            // matched "#", so it is digits.
            Cursor cursor = dbHelper.query("conversations",
                    new String[]{"type", "identity_id"},
                    "_id = " + messageSetId,
                    null,
                    null,
                    null,
                    null);
            if (cursor != null) {
                try {
                    // Only the first matching conversation decides the table name.
                    if (cursor.moveToNext()) {
                        tableName = dbHelper.getMessageTableName(cursor.getInt(0), cursor.getString(1));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return tableName;
    }

    /**
     * Same as getTableForConversationId, but the lookup uses identity_id as a bound argument. If
     * several conversation types share an identity, the first row returned decides the table.
     */
    protected String getTableForIdentityId(String identityId, String clientID) {
        String tableName = "messages";
        EcardDatabaseHelper dbHelper = EcardDatabaseHelper.getInstance(getContext(), clientID);
        if (dbHelper != null) {
            Cursor cursor = dbHelper.query("conversations",
                    new String[]{"type", "identity_id"},
                    "identity_id = ? ", new String[]{identityId}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        tableName = dbHelper.getMessageTableName(cursor.getInt(0), cursor.getString(1));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return tableName;
    }

    /**
     * Delete from database.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        DatabaseWrapper sqlDatabase = null;
        int effectedRows = 0;
        String selectionMe = null;
        String table;
        // The outer URI carries the client id. Only the inner URI returned by parseUri is matched
        // below.
        Pair<String, Uri> pair = parseUri(uri);
        String clientId = pair.first;
        Logger.info(logTag, "delete uri = " + uri + ", pair.second = " + pair.second);
        uri = pair.second;
        // Each id case sets an _id filter and deliberately falls through into its table case. For
        // example, files/7 gives selectionMe "_id = 7" with table "files".
        switch (uriMatcher.match(uri)) {
            case 4033:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 403:
                table = "message_attachments";
                break;
            case 1033:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 103:
                table = "locations";
                break;
            case 1011:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 101:
                table = "files";
                break;
            case 4011:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 401:
                table = "conversations";
                break;
            case 40222:
            case 40223:
                table = getTableForConversationId(uri.getLastPathSegment(), clientId);
                // An unresolved conversation deletes nothing, instead of falling back to the
                // shared messages table.
                if (TextUtils.equals(table, "messages")) {
                    return effectedRows;
                }
                break;
            case 40221:
            case 40224:
                table = getTableForIdentityId(uri.getLastPathSegment(), clientId);
                if (TextUtils.equals(table, "messages")) {
                    return effectedRows;
                }
                break;
            case 4022:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 402:
                table = "messages";
                break;
            case 1402:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 1401:
                table = "contacts_map";
                break;
            default:
                Logger.error(logTag, "delete -> 请检查您的URI是否封装正确 uri = " + uri + " 如封装正确，请检查是否提供了对应的操作方法");
                return effectedRows;
        }
        // The row-id filter and the caller's selection are merged by combineSelection before the
        // delete.
        selection = combineSelection(selectionMe, selection);
        // When some exception occurs(sqlDatabase is null) the function return.
        sqlDatabase = EcardDatabaseHelper.getInstance(getContext(), clientId);
        if (null == sqlDatabase) {
            Logger.warning(logTag, "The database is closed, so the operation is return.");
            return effectedRows;
        }
        effectedRows = sqlDatabase.delete(table, selection, selectionArgs);
        return effectedRows;
    }

    /**
     * insert into database.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Logger.info(logTag, "insert uri = " + uri + ", values = " + values);
        String table = null;
        EcardDatabaseHelper sqlDatabase = null;
        Uri returnUri = null;
        // Holds the id of an existing matching row. Any value of 0 or less leads to a fresh
        // insert.
        long returnId = -1;
        // Decides whether an existing duplicate row is overwritten with the new values, or left as
        // it is with only its id returned.
        boolean updateTag = true;

        Pair<String, Uri> pair = parseUri(uri);
        String clientId = pair.first;
        sqlDatabase = EcardDatabaseHelper.getInstance(getContext(), clientId);
        switch (uriMatcher.match(pair.second)) {
            case 403:
                // Setting 0 without a lookup means every attachment insert creates a new row.
                returnId = 0; //关闭重复检测
                updateTag = false;
                table = "message_attachments";
                break;
            case 103:
                returnId = queryLocationIdByAddress(clientId, values);
                table = "locations";
                break;
            case 1401:
                returnId = queryContactIdByVcardId(clientId, values);
                table = "contacts_map";
                break;
            case 401:
                returnId = queryConversationIdByIdentity(clientId, values);
                table = "conversations";
                // An existing conversation is returned by id and never overwritten.
                updateTag = false;
                break;
            case 101:
                returnId = queryFileIdByUrl(clientId, values);
                table = "files";
                break;
            case 402:
                table = "messages"; // get the table name.
                // Without a conversation_id, the conversation is found or created, and its id is
                // put into values before the table is chosen.
                if (!values.containsKey("conversation_id")) {
                    table = ensureConversationIdentity(clientId, values);
                } else {
                    int conversationType = values.getAsInteger("conversation_type");
                    String tableName = values.getAsString("receiver");
                    // Types 1 and 5 with message_box 2, and types 6 and 7, switch to the publisher
                    // here. Other types use the receiver to name the table.
                    if (((conversationType == 1 || conversationType == 5) &&
                            values.getAsInteger("message_box").intValue() == 2)
                            || conversationType == 6 || conversationType == 7) {
                        tableName = values.getAsString("publisher");
                    }
                    if (sqlDatabase != null) {
                        table = sqlDatabase.getMessageTableName(conversationType, tableName);
                    }
                }
                // The table is resolved before the duplicate check, so the server id is looked up
                // in the per-conversation table.
                returnId = queryMessageIdByServerId(clientId, table, values);
                // Only conversation_type 13 duplicates are updated in place. Duplicates of other
                // types keep their row, and its id is returned.
                updateTag = values.getAsInteger("conversation_type").intValue() == 13;
                break;
            default:
                Logger.error(logTag, "insert -> 请检查您的URI是否封装正确 uri = " + uri + " 如封装正确，请检查是否提供了对应的操作方法");
                return returnUri;
        }

        // When some exception occurs(sqlDatabase is null) the function return.
        if (null == sqlDatabase) {
            Logger.warning(logTag, "The database is closed, so the operation is return.");
            return returnUri;
        }
        // For example, inserting a location whose address is already stored as row 12 gives
        // returnId 12 and updateTag true. Row 12 is updated, and the result URI ends in /12.
        if (0 < returnId) {
            if (updateTag) {
                // The existing row is updated in the same table the duplicate was found in.
                sqlDatabase.update(table, values, "_id = ?", new String[]{String.valueOf(returnId)});
            }
        } else {
            returnId = sqlDatabase.insert(table, null, values);
        }
        // The id is appended to the outer URI as received, not to the inner URI from parseUri.
        returnUri = Uri.withAppendedPath(uri, String.valueOf(returnId));

        return returnUri;
    }

    /**
     * query from database.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        DatabaseWrapper database = null;
        Cursor cursor = null;
        String selectionMe = null;
        String table = null;

        // The raw URI is tried first with the logged-in account. Only a NO_MATCH leads to parsing
        // a client id out of the URI.
        int uriId = uriMatcher.match(uri);
        String clientId = LoginModel.getAccountInfo(getContext()).getClientId();
        if (uriId == UriMatcher.NO_MATCH) {
            Pair<String, Uri> pair = parseUri(uri);
            clientId = pair.first;
            uriId = uriMatcher.match(pair.second);
            Logger.info(logTag, "query clientId = " + clientId + ", uri = " + pair.second);
        }

        switch (uriId) {
            case 103:
                table = "locations";
                break;
            case 1033:
                selectionMe = "_id = " + uri.getLastPathSegment();
                table = "locations";
                break;
            case 1401:
                // Joins each contact to its main location and four level locations. The caller's
                // projection is replaced by contactsMapColumns.
                table = "contacts_map" + " AS main_data " +
                        " LEFT JOIN locations AS location ON location._id = location_main LEFT JOIN locations AS level1 ON level1._id = location_level1 LEFT JOIN locations as level2 ON level2._id = location_level2 LEFT JOIN locations as level3 ON level3._id = location_level3 LEFT JOIN locations as level4 ON level4._id = location_level4";
                projection = contactsMapColumns;
                break;
            case 403:
                // The caller's projection is ignored here as well; attachmentColumns is used
                // instead.
                table = " message_attachments LEFT JOIN files ON files._id = message_attachments.file_id ";
                projection = attachmentColumns;
                break;
            case 4033:
                table = " message_attachments LEFT JOIN files ON files._id = message_attachments.file_id ";
                // Unlike delete and update, where 4033 targets an attachment _id, here the id
                // selects by message_id. For example, message_attachments/5 returns every
                // attachment of message 5.
                selectionMe = "message_attachments.message_id = " + uri.getLastPathSegment();
                projection = attachmentColumns;
                break;
            case 4022:
                selectionMe = "_id = " + uri.getLastPathSegment();
                table = "messages";
                break;
            case 4011:
                selectionMe = "_id = " + uri.getLastPathSegment();
                table = "conversations";
                break;
            case 402:
                table = "messages";
                break;
            case 1011:
                selectionMe = "_id = " + uri.getLastPathSegment();
                table = "files";
                break;
            case 101:
                table = "files";
                break;
            case 401:
                table = "conversations";
                break;
            case 40222:
            case 40223:
                // Returns a null cursor when the conversation does not resolve to its own message
                // table.
                table = getTableForConversationId(uri.getLastPathSegment(), clientId);
                if (TextUtils.equals(table, "messages")) {
                    return cursor;
                }
                break;
            case 40221:
            case 40224:
                table = getTableForIdentityId(uri.getLastPathSegment(), clientId);
                if (TextUtils.equals(table, "messages")) {
                    return cursor;
                }
                break;
            default:
                Logger.error(logTag, "query -> 请检查您的URI是否封装正确 uri = " + uri + " 如封装正确，请检查是否提供了对应的操作方法");
                return cursor;
        }

        selection = combineSelection(selectionMe, selection);
        // When some exception occurs(sqlDatabase is null) the function return.
        database = EcardDatabaseHelper.getInstance(getContext(), clientId);
        if (null == database) {
            Logger.warning(logTag, "The database is closed, so the operation is return.");
            return cursor;
        }
        Logger.debug(logTag, "query table :" + table +
                " , projection : " + Arrays.toString(projection) +
                " , where : " + selection + " , selectionArgs : " + Arrays.toString(selectionArgs));
        // No grouping or having clause is used; the sort order is passed through from the caller.
        cursor = database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        Logger.info(logTag, "update uri = " + uri + ", selection = " + selection + "  update values = " + values);
        DatabaseWrapper sqlDatabase = null;
        int effectedRows = 0;
        String selectionMe = null;
        String table;
        Pair<String, Uri> pair = parseUri(uri);
        String clientId = pair.first;
        Logger.info(logTag, "update uri = " + pair.second + ", pair.second = " + pair.second);
        uri = pair.second;

        // Uses the same fall-through scheme as delete: an id case adds the _id filter, then takes
        // its table from the following case.
        switch (uriMatcher.match(uri)) {
            case 4033:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 403:
                table = "message_attachments";
                break;
            case 1033:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 103:
                table = "locations";
                break;
            case 1402:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 1401:
                table = "contacts_map";
                break;
            case 1011:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 101:
                table = "files";
                break;
            case 4022:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 402:
                table = "messages";
                break;
            case 4011:
                selectionMe = "_id = " + uri.getLastPathSegment();
            case 401:
                table = "conversations";
                break;
            case 40222:
            case 40223:
                table = getTableForConversationId(uri.getLastPathSegment(), clientId);
                // An unresolved conversation updates no rows.
                if (TextUtils.equals(table, "messages")) {
                    return effectedRows;
                }
                break;
            case 40221:
            case 40224:
                table = getTableForIdentityId(uri.getLastPathSegment(), clientId);
                if (TextUtils.equals(table, "messages")) {
                    return effectedRows;
                }
                break;
            default:
                Logger.error(logTag, "update -> 请检查您的URI是否封装正确 uri = " + uri + " 如封装正确，请检查是否提供了对应的操作方法");
                return effectedRows;
        }

        // The _id filter, when present, is merged with the caller's selection before the update.
        selection = combineSelection(selectionMe, selection);
        // When some exception occurs(sqlDatabase is null) the function return.
        sqlDatabase = EcardDatabaseHelper.getInstance(getContext(), clientId);
        if (null == sqlDatabase) {
            Logger.warning(logTag, "The database is closed, so the operation is return.");
            return effectedRows;
        }
        effectedRows = sqlDatabase.update(table, values, selection, selectionArgs);

        return effectedRows;
    }
}
