/*
 * Holds one conversation row, built either empty or from a database Cursor already positioned on
 * that row. The Cursor constructor fills every field through its setter, looking up each column by
 * name. Integer flag columns become booleans by testing > 0, except isIgnore, isRead and isOk,
 * which keep their raw int. toString dumps every field for logging.
 */
package com.telnero.ecard.model.message.bean;

import android.database.Cursor;

/**
 * 对话框实体
 */
public class ConversationBean {

	private int type;
	private long id;
	private String uuid;
	private String fromUuid;
	private String thirdPartyString;
	private String identityId;
	private int parentId;
	private int level;
	private String icon;
	private String title;
	private int contentType;
	private String content;
	private String date;
	private int status;
	private int unreadCount;
	/**
	 * These booleans come from integer columns in the Cursor constructor, where any value above 0
	 * means true.
	 */
	private boolean hasDraft;
	private boolean isTop;
	private String setTopTime;
	private boolean shielded;
	private boolean disturb;
	private boolean isShow;

    public ConversationBean() {
    }

    /**
     * Reads the cursor's current row and does not move the cursor. getColumnIndexOrThrow throws
     * IllegalArgumentException if any named column is absent, so the query must select all of
     * them.
     */
    public ConversationBean(Cursor cursor){
        setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        // isIgnore, isRead and isOk are stored as raw ints rather than booleans, so callers
        // compare the numbers themselves.
        setIsIgnore(cursor.getInt(cursor.getColumnIndexOrThrow("is_ignore")));
        setIsRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")));
        setIsOk(cursor.getInt(cursor.getColumnIndexOrThrow("is_ok")));
        setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        setIdentityId(cursor.getString(cursor.getColumnIndexOrThrow("identity_id")));
        setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
        setFromUuid(cursor.getString(cursor.getColumnIndexOrThrow("fromuuid")));
        setClientId(cursor.getString(cursor.getColumnIndexOrThrow("clientid")));
        setThirdPartyString(cursor.getString(cursor.getColumnIndexOrThrow("thirdpartyString")));
        setParentId(cursor.getInt(cursor.getColumnIndexOrThrow("parent_id")));
        setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("level")));
        setContentType(cursor.getInt(cursor.getColumnIndexOrThrow("content_type")));
        setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
        setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
        setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        setUnreadCount(cursor.getInt(cursor.getColumnIndexOrThrow("unread_count")));
        // Any positive value maps to true. For example has_draft = 2 gives true, and 0 or a
        // negative value gives false.
        setHasDraft(cursor.getInt(cursor.getColumnIndexOrThrow("has_draft")) > 0);
        setIsTop(cursor.getInt(cursor.getColumnIndexOrThrow("is_top")) > 0);
        setSetTopTime(cursor.getString(cursor.getColumnIndexOrThrow("set_top_time")));
        setShielded(cursor.getInt(cursor.getColumnIndexOrThrow("shielded")) > 0);
        setDisturb(cursor.getInt(cursor.getColumnIndexOrThrow("disturb")) > 0);
        // Inverted on purpose: a stored is_show > 0 yields isShow = false, and 0 yields true. For
        // example is_show = 1 gives false.
        setIsShow(cursor.getInt(cursor.getColumnIndexOrThrow("is_show")) > 0?false:true);
        setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        setIcon(cursor.getString(cursor.getColumnIndexOrThrow("icon")));
    }

	public long getId() {
		return id;
	}
	public void setType(int pType) {
		this.type = pType;
	}
	public void setId(long pId) {
		this.id = pId;	
	}
	public void setIdentityId(String pIdentityId) {
		this.identityId = pIdentityId;	
	}
	public void setHasDraft(boolean pHasDraft) {
		this.hasDraft = pHasDraft;
	}
	public int getType() {
		return type;
	}

	public void setIcon(String pIcon) {
		this.icon = pIcon;
	}

	public void setIsTop(boolean pIsTop) {
		this.isTop = pIsTop;
	}

	public void setParentId(int pParentId) {
		this.parentId = pParentId;
	}

	public String getIdentityId() {
		return identityId;
	}

	public void setTitle(String pTitle) {
		this.title = pTitle;
	}

	public void setShielded(boolean pShielded) {
		this.shielded = pShielded;
	}

	public void setLevel(int pLevel) {
		this.level = pLevel;
	}

	public String getIcon() {
		return icon;
	}

	public void setContent(String pContent) {
		this.content = pContent;
	}

	public void setDisturb(boolean pDisturb) {
		this.disturb = pDisturb;
	}

	public void setContentType(int pContentType) {
		this.contentType = pContentType;
	}

	public String getTitle() {
		return title;
	}

	public void setDate(String pDate) {
		this.date = pDate;
	}
	
	public void setIsShow(boolean pIsShow) {
		this.isShow = pIsShow;
	}

	public void setStatus(int pStatus) {
		this.status = pStatus;
	}
	
	public int getContentType() {
		return contentType;
	}

	public void setSetTopTime(String pSetTopTime) {
		this.setTopTime = pSetTopTime;
	}

	public void setUnreadCount(int pUnreadCount) {
		this.unreadCount = pUnreadCount;
	}

	public String getContent() {
		return content;
	}

	public void setUuid(String pUuid) {
		this.uuid = pUuid;
	}
	
	/**
	 * Declared next to its setter rather than with the other fields; it holds the raw is_ignore
	 * column value.
	 */
	private int isIgnore;
	public void setIsIgnore(int pIsIgnore) {
		this.isIgnore = pIsIgnore;
	}

	public String getDate() {
		return date;
	}

	public void setFromUuid(String pFromUuid) {
		this.fromUuid = pFromUuid;
	}

	/**
	 * Raw is_ok column value, kept as an int.
	 */
	private int isOk;

	public void setIsOk(int pIsOk) {
		this.isOk = pIsOk;
	}

	public int getStatus() {
		return status;
	}

	public void setThirdPartyString(String pThirdPartyString) {
		this.thirdPartyString = pThirdPartyString;
	}

	/**
	 * Raw read column value, kept as an int.
	 */
	private int isRead;
	public void setIsRead(int pIsRead) {
		isRead = pIsRead;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * Filled from the clientid column in the Cursor constructor.
	 */
	private String clientId;
	public void setClientId(String pClientId) {
		this.clientId = pClientId;
	}

	public String getUuid() {
		return uuid;
	}
	public String getFromUuid() {
		return fromUuid;
	}
	public String getThirdPartyString() {
		return thirdPartyString;
	}
	public int getIsIgnore() {
		return isIgnore;
	}
	public int getIsOk() {
		return isOk;
	}

	public int getIsRead() {
		return isRead;
	}
	public String getClientId() {
		return clientId;
	}

	@Override
	public String toString() {
		// Uses lower-case labels for a few fields, such as fromuuid and clientid, so log text does
		// not match the field names exactly.
		return "ConversationBean{" +
				"id=" + id +
				", type=" + type +
				", uuid='" + uuid + '\'' +
				", fromuuid='" + fromUuid + '\'' +
				", thirdpartyString='" + thirdPartyString + '\'' +
				", identityId='" + identityId + '\'' +
				", parentId=" + parentId +
				", level=" + level +
				", icon='" + icon + '\'' +
				", title='" + title + '\'' +
				", contentType=" + contentType +
				", content='" + content + '\'' +
				", date='" + date + '\'' +
				", status=" + status +
				", unreadCount=" + unreadCount +
				", hasDraft=" + hasDraft +
				", isTop=" + isTop +
				", settopTime='" + setTopTime + '\'' +
				", shielded=" + shielded +
				", disturb=" + disturb +
				", is_show=" + isShow +
				", isIgnore=" + isIgnore +
				", isOk=" + isOk +
				", isRead=" + isRead +
				", clientid='" + clientId + '\'' +
				'}';
	}
}
