/*
 * Links a message, within a conversation, to one file, and carries that file as a FileModel. The
 * Cursor constructor reads the current row, which must contain both the link columns and the
 * file's own columns. From them it builds the FileModel, so one query result fills both objects.
 * getFileId falls back to the attached model's id when no file id has been set.
 */
package com.telnero.ecard.model.message.bean;

import android.database.Cursor;

import java.io.Serializable;

public class MessageAttachment implements Serializable {
    private long id;
    private long fileId;
    private long messageId;
    private long conversationId;
    private FileModel attachment;

    /**
     * Leaves every id at 0 and the attachment null until the setters are called.
     */
    public MessageAttachment() {
    }

    /**
     * Does not set id, so it stays 0. getColumnIndexOrThrow throws if any named column is missing
     * from the query.
     */
    public MessageAttachment(Cursor cursor) {
        setMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("message_id")));
        setFileId(cursor.getLong(cursor.getColumnIndexOrThrow("file_id")));
        setConversationId(cursor.getLong(cursor.getColumnIndexOrThrow("conversation_id")));
        FileModel attachment = new FileModel();
        // file_id is read twice: once into fileId and once as the FileModel's id, so the two agree
        // after this constructor.
        attachment.setId(cursor.getLong(cursor.getColumnIndexOrThrow("file_id")));
        attachment.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
        attachment.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("file_path")));
        attachment.setFileUrl(cursor.getString(cursor.getColumnIndexOrThrow("file_url")));
        attachment.setThumbnailPath(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_path")));
        attachment.setThumbnailUrl(cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url")));
        attachment.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
        attachment.setFileType(cursor.getInt(cursor.getColumnIndexOrThrow("file_type")));
        attachment.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow("file_size")));
        attachment.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow("duration")));
        attachment.setFileStatus(cursor.getInt(cursor.getColumnIndexOrThrow("file_status")));
        // Height is read as a long and width as an int, and both are then cast to the model's
        // float fields.
        attachment.setHeight((float)cursor.getLong(cursor.getColumnIndexOrThrow("file_height")));
        attachment.setWidth((float)cursor.getInt(cursor.getColumnIndexOrThrow("file_width")));
        setAttachment(attachment);
    }

    /**
     * When fileId is 0 and an attachment exists, copies the attachment's id into fileId and keeps
     * it there. For example fileId 0 with attachment id 42 returns 42, and later calls return 42
     * directly. With no attachment it returns 0.
     */
    public long getFileId() {
        if (fileId == 0 && attachment != null) {
            fileId = attachment.getId();
        }
        return fileId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setAttachment(FileModel attachment) {
        this.attachment = attachment;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public FileModel getAttachment() {
        return attachment;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public String toString() {
        // Leaves out conversationId, and prints fileId as currently stored without the getFileId
        // fallback.
        return "MessageAttachment [id=" + id + ", fileId=" + fileId
                + ", messageId=" + messageId + ", attachment=" + attachment
                + "]";
    }

}
