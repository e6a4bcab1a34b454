package com.telnero.ecard.m7.imkfsdk.chat.entity;

/**
 * A row of the message list's conversation table, as MessageManager.insertConversation writes it.
 */
public class ConversationInfo {
    private String identityId;
    private String type;
    private String content;
    private String contentType;
    private String title;
    private long date;
    private int readState;
    private int unreadCount;
    private int priority;

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    /** The conversation's source, e.g. "11" for the online service. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** The kind of the latest message, e.g. "61" for text. */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** 0 unread, 1 read. */
    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "ConversationInfo{identityId=" + identityId + ", type=" + type + ", contentType=" + contentType
                + ", title=" + title + ", date=" + date + ", readState=" + readState + ", unreadCount=" + unreadCount
                + ", priority=" + priority + ", content=" + content + "}";
    }
}
