/*
 * Holds one message row as a Serializable bean, with share fields, third-party fields and vcard
 * fields. The Cursor constructor copies each column of the row into the fields through the
 * setters. Plain getters and setters then carry the values to and from other code. Identity rests
 * on serverMessageId alone, because equals and hashCode both use it. Message and conversation ids
 * reach an attached MessageAttachment only when the attachment was set before those ids. The
 * location id can be filled from a held LocationModel.
 */
package com.telnero.ecard.model.message.bean;

import android.database.Cursor;
import android.text.TextUtils;

import com.telnero.ecard.model.card.CardInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Default Java serialization writes every non-transient field. So location, attachment and each
 * CardInfo in cardList must also be Serializable when they are non-null, or writing the bean fails
 * with NotSerializableException.
 */
public class MessageBean implements Serializable{
    //CHECKSTYLE:OFF
    public MessageBean() {}

    /**
     * Reads the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row. Columns read through getColumnIndexOrThrow make construction fail with
     * IllegalArgumentException when the query projection lacks them. Only message_icon is treated
     * as optional.
     */
    public MessageBean(Cursor cursor) {
        // The attachment field is still null at this point, so setMessageId and setConversationId
        // only store the ids here. Nothing is pushed into an attachment.
        setMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        setConversationId(cursor.getLong(cursor.getColumnIndex("conversation_id")));
        setConversationType(cursor.getInt(cursor.getColumnIndexOrThrow("conversation_type")));
        setPublisher(cursor.getString(cursor.getColumnIndexOrThrow("publisher")));
        setPublisherName(cursor.getString(cursor.getColumnIndexOrThrow("publisher_name")));
        setPublisherPhoto(cursor.getString(cursor.getColumnIndexOrThrow("publisher_photo")));
        setReceiver(cursor.getString(cursor.getColumnIndexOrThrow("receiver")));
        setReceiverName(cursor.getString(cursor.getColumnIndexOrThrow("receiver_name")));
        setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
        setContentType(cursor.getInt(cursor.getColumnIndexOrThrow("content_type")));
        // The date column is kept as the string the cursor returns; nothing here parses it.
        setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
        setMessageBox(cursor.getInt(cursor.getColumnIndexOrThrow("message_box")));
        setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        // Status, read and message_box are stored as raw ints, and this class attaches no meaning
        // to their values.
        setRead(cursor.getInt(cursor.getColumnIndexOrThrow("read")));
        // Only the id is read; the location field stays null. getLocationId therefore returns this
        // stored value unchanged, 0 included.
        setLocationId(cursor.getLong(cursor.getColumnIndexOrThrow("location_id")));
        setServerMessageId(cursor.getString(cursor.getColumnIndexOrThrow("server_message_id")));

        // The share_icon, share_title and share_url columns fill the three share fields one to
        // one.
        setShareIcon(cursor.getString(cursor.getColumnIndexOrThrow("share_icon")));
        setShareTitle(cursor.getString(cursor.getColumnIndexOrThrow("share_title")));
        setShareUrl(cursor.getString(cursor.getColumnIndexOrThrow("share_url")));
        setTilteName(cursor.getString(cursor.getColumnIndexOrThrow("tilte_name")));


        setThirdpartyUri(cursor.getString(cursor.getColumnIndexOrThrow("thirdparty_uri")));
        setTitleContent(cursor.getString(cursor.getColumnIndexOrThrow("title_content")));
        setThirdpartyFilePath(cursor.getString(cursor.getColumnIndexOrThrow("thirdparty_filePath")));
        setIndexId(cursor.getInt(cursor.getColumnIndexOrThrow("index_id")));
        setThirdpartyString(cursor.getString(cursor.getColumnIndexOrThrow("thirdparty_string")));

        // The history column is stored in isHistory.
        setIsHistory(cursor.getInt(cursor.getColumnIndexOrThrow("history")));
        setContentId(cursor.getString(cursor.getColumnIndexOrThrow("content_id")));

        setExchid(cursor.getString(cursor.getColumnIndexOrThrow("exchid")));
        setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
        setClientid(cursor.getString(cursor.getColumnIndexOrThrow("clientid")));
        setPicture(cursor.getString(cursor.getColumnIndexOrThrow("picture")));

        setHolderName(cursor.getString(cursor.getColumnIndexOrThrow("holderName")));
        setHolderAvar(cursor.getString(cursor.getColumnIndexOrThrow("holderAvar")));


        setVcard(cursor.getString(cursor.getColumnIndexOrThrow("vcard")));
        setShared(cursor.getString(cursor.getColumnIndexOrThrow("shared")));

        setCertification(cursor.getInt(cursor.getColumnIndexOrThrow("certification")));
        setRelationship(cursor.getInt(cursor.getColumnIndexOrThrow("relationship")));

        // Each vcard_* column fills the vcard field of the matching name. The exceptions are
        // vcard_front and vcard_back, which go to the front and back image paths, and
        // vcard_timestamp, which goes to vcardTimStamp.
        setVcardId(cursor.getString(cursor.getColumnIndexOrThrow("vcard_id")));
        setVcardName(cursor.getString(cursor.getColumnIndexOrThrow("vcard_name")));
        setVcardCompany(cursor.getString(cursor.getColumnIndexOrThrow("vcard_company")));
        setVcardPosition(cursor.getString(cursor.getColumnIndexOrThrow("vcard_position")));
        setVcardKey(cursor.getString(cursor.getColumnIndexOrThrow("vcard_key")));
        setVcardTimStamp(cursor.getString(cursor.getColumnIndexOrThrow("vcard_timestamp")));
        setVcardFrontImagePath(cursor.getString(cursor.getColumnIndexOrThrow("vcard_front")));
        setVcardBackImagePath(cursor.getString(cursor.getColumnIndexOrThrow("vcard_back")));

        // These two columns back getIgnored and getMerged as well as getIsFox and getIsAddOk,
        // since both pairs use the same fields.
        setIsFox(cursor.getInt(cursor.getColumnIndexOrThrow("is_fox")));
        setIsAddOk(cursor.getInt(cursor.getColumnIndexOrThrow("is_add_ok")));


        // An optional message icon overrides the publisher photo
        if (cursor.getColumnIndex("message_icon") >= 0) {
            // Because this runs after publisher_photo was read, the override happens whenever
            // message_icon is in the projection, whatever the row holds in that column.
            setPublisherPhoto(cursor.getString(cursor.getColumnIndex("message_icon")));
        }
    }


    private String thirdpartyString;
    /**
     * The Cursor constructor does not read holdernum; only setHoldernum fills it.
     */
    private int holdernum;

    public String getClientid() {
        return clientid;
    }

    private String thirdpartyFilePath;


    public void setFootContent(String footContent) {
        this.footContent = footContent;
    }

    public String getPicture() {
        return picture;
    }

    public void setThirdpartyString(String thirdpartyString) {
        this.thirdpartyString = thirdpartyString;
    }

    public int getHoldernum() {
        return holdernum;
    }

    public void setThirdpartyFilePath(String thirdpartyFilePath) {
        this.thirdpartyFilePath = thirdpartyFilePath;
    }

    public String getVcard() {
        return vcard;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getHolderAvar() {
        return holderAvar;
    }

    public String getThirdpartyUri() {
        return thirdpartyUri;
    }

    public void setVcardId(String vcardId) {
        this.vcardId = vcardId;
    }

    public void setVcardName(String vcardName) {
        this.vcardName = vcardName;
    }

    public void setVcardPosition(String vcardPosition) {
        this.vcardPosition = vcardPosition;
    }

    public void setVcardCompany(String vcardCompany) {
        this.vcardCompany = vcardCompany;
    }

    public String getTilteName() {
        return tilteName;
    }

    public void setVcardFrontImagePath(String vcardFrontImagePath) {
        this.vcardFrontImagePath = vcardFrontImagePath;
    }

    public String getTitleContent() {
        return titleContent;
    }

    public void setVcardBackImagePath(String vcardBackImagePath) {
        this.vcardBackImagePath = vcardBackImagePath;
    }

    public String getShared() {
        return shared;
    }

    public void setVcardKey(String vcardKey) {
        this.vcardKey = vcardKey;
    }

    public int getCertification() {
        return certification;
    }

    public void setVcardTimStamp(String vcardTimStamp) {
        this.vcardTimStamp = vcardTimStamp;
    }

    public int getRelationship() {
        return relationship;
    }

    public void setFromUuid(String fromUuid) {
        this.fromUuid = fromUuid;
    }

    public String getThirdpartyString() {
        return thirdpartyString;
    }

    public String getThirdpartyFilePath() {
        return thirdpartyFilePath;
    }

    public String getVcardId() {
        return vcardId;
    }

    public String getVcardName() {
        return vcardName;
    }

    public String getVcardPosition() {
        return vcardPosition;
    }

    public String getVcardCompany() {
        return vcardCompany;
    }

    public String getVcardFrontImagePath() {
        return vcardFrontImagePath;
    }

    public String getVcardBackImagePath() {
        return vcardBackImagePath;
    }

    public String getVcardKey() {
        return vcardKey;
    }

    public String getVcardTimStamp() {
        return vcardTimStamp;
    }

    public int getIsFox() {
        return isFox;
    }

    public int getIsAddOk() {
        return isAddOk;
    }


    public int getIsShow() {
        return isShow;
    }

    /**
     * Returns the bean's own list rather than a copy, so a caller that adds or removes cards
     * changes this bean.
     */
    public List<CardInfo> getCardList() {
        return cardList;
    }

    /**
     * The Cursor constructor does not read fromUuid; only setFromUuid fills it.
     */
    private String fromUuid;

    public int getIndexId() {
        return indexId;
    }

    public void setIndexId(int indexId) {
        this.indexId = indexId;
    }

    /**
     * Keeps a present attachment's message id in step with the bean. setAttachment copies no ids,
     * so attach first and then set the ids. Otherwise, call this setter and setConversationId
     * again after setAttachment.
     */
    public void setMessageId(long messageId) {
        this.messageId = messageId;
        if (attachment != null) {
            attachment.setMessageId(messageId);
        }
    }

    /**
     * A null location clears the reference but keeps the previous locationId. For example, a model
     * with id 12 sets locationId to 12, and a later setLocation(null) leaves it at 12.
     */
    public void setLocation(LocationModel location) {
        this.location = location;
        if (location != null) {
            this.locationId = location.getId();
        }
    }

    /**
     * Stores the reference only. The bean's current messageId and conversationId are not written
     * into the attachment.
     */
    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    /**
     * Replaces the initial empty list with the given reference. Passing null makes getCardList
     * return null from then on.
     */
    public void setCardList(List<CardInfo> cardList) {
        this.cardList = cardList;
    }

    public String getFromUuid() {
        return fromUuid;
    }

    public int getIsHistory() {
        return isHistory;
    }

    public void setIsHistory(int isHistory) {
        this.isHistory = isHistory;
    }

    /**
     * Same propagation rule as setMessageId, applied to the conversation id.
     */
    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
        if (attachment != null) {
            attachment.setConversationId(conversationId);
        }
    }


    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    /**
     * Filled from the _id column. It is separate from serverMessageId, and only serverMessageId
     * decides equality.
     */
    private long messageId;

    public long getMessageId() {
        return messageId;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    /**
     * Setting 0 while a location is held lets the next getLocationId call restore the id from that
     * location.
     */
    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public void setPublisherPhoto(String publisherPhoto) {
        this.publisherPhoto = publisherPhoto;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setMessageBox(int messageBox) {
        this.messageBox = messageBox;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    /**
     * Compares only serverMessageId. TextUtils.equals treats two nulls as equal, so two beans that
     * both lack a server id are equal even when their local ids and content differ. The getClass
     * check means an instance of a subclass never equals a plain MessageBean.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MessageBean msg = (MessageBean) o;

        return TextUtils.equals(this.serverMessageId, msg.serverMessageId);
    }

    public String getPublisher() {
        return publisher;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getPublisherPhoto() {
        return publisherPhoto;
    }

    public void setHoldernum(int holdernum) {
        this.holdernum = holdernum;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The hash comes from serverMessageId, the same field that equals compares.
     */
    @Override
    public int hashCode() {
        // A null server id hashes to 31, so beans that equals treats as equal share a hash.
        return (serverMessageId == null ? 0 : serverMessageId.hashCode()) + 31;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setCertification(int certification) {
        this.certification = certification;
    }

    /**
     * Changing this while the bean sits in a HashSet, or serves as a HashMap key, changes its hash
     * and makes later lookups miss. Remove the bean first and re-add it after the change.
     */
    public void setServerMessageId(String serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setRelationship(int relationship) {
        this.relationship = relationship;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getContent() {
        return content;
    }

    public void setIsFox(int isFox) {
        this.isFox = isFox;
    }

    public void setShareIcon(String shareIcon) {
        this.shareIcon = shareIcon;
    }

    public int getContentType() {
        return contentType;
    }

    public void setIsAddOk(int isAddOk) {
        this.isAddOk = isAddOk;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getContentId() {
        return contentId;
    }

    public void setExchid(String exchid) {
        this.exchid = exchid;
    }

    public String getDate() {
        return date;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMessageBox() {
        return messageBox;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public int getStatus() {
        return status;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getRead() {
        return read;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

    /**
     * Fills locationId lazily when it is 0 and a location is held, and keeps that value
     * afterwards. For example, setLocation with a model whose id is 5, followed by
     * setLocationId(0), makes this call return 5 and store it. With no location held it returns
     * the stored value as is.
     */
    public long getLocationId() {
        if (locationId == 0 && location != null) {
            locationId = location.getId();
        }
        return locationId;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getServerMessageId() {
        return serverMessageId;
    }

    public void setHolderAvar(String holderAvar) {
        this.holderAvar = holderAvar;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setThirdpartyUri(String thirdpartyUri) {
        this.thirdpartyUri = thirdpartyUri;
    }



    /**
     * Lists every field, including location, attachment and cardList through their own toString.
     * The output can be long and carries names, content and vcard values.
     */
    @Override
    public String toString() {
        return "MessageBean{" +
                "id=" + messageId +
                ", conversationId=" + conversationId +
                ", conversationType=" + conversationType +
                ", publisher='" + publisher + '\'' +
                ", publisherName='" + publisherName + '\'' +
                ", publisherPhoto='" + publisherPhoto + '\'' +
                ", receiver='" + receiver + '\'' +
                ", receiverName='" + receiverName + '\'' +
                ", content='" + content + '\'' +
                ", contentType=" + contentType +
                ", ContentId='" + contentId + '\'' +
                ", date='" + date + '\'' +
                ", messageBox=" + messageBox +
                ", status=" + status +
                ", read=" + read +
                ", locationId=" + locationId +
                ", serverMessageId='" + serverMessageId + '\'' +
                ", contentWithXml='" + contentWithXml + '\'' +
                ", thirdpartyUri='" + thirdpartyUri + '\'' +
                ", tilteName='" + tilteName + '\'' +
                ", titleContent='" + titleContent + '\'' +
                ", thirdpartyString='" + thirdpartyString + '\'' +
                ", thirdpartyFilePath='" + thirdpartyFilePath + '\'' +
                ", contentImage='" + contentImage + '\'' +
                ", source='" + source + '\'' +
                ", sourceIcon='" + sourceIcon + '\'' +
                ", footContent='" + footContent + '\'' +
                ", footIcon='" + footIcon + '\'' +
                ", location=" + location +
                ", attachment=" + attachment +
                ", shareUrl='" + shareUrl + '\'' +
                ", shareIcon='" + shareIcon + '\'' +
                ", shareTitle='" + shareTitle + '\'' +
                ", indexid=" + indexId +
                ", isHistory=" + isHistory +
                ", shouldDownload=" + shouldDownload +
                ", isDecodeError=" + isDecodeError +
                ", exchid='" + exchid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", clientid='" + clientid + '\'' +
                ", picture='" + picture + '\'' +
                ", holderName='" + holderName + '\'' +
                ", holderAvar='" + holderAvar + '\'' +
                ", holdernum=" + holdernum +
                ", vcard='" + vcard + '\'' +
                ", shared='" + shared + '\'' +
                ", certification=" + certification +
                ", relationship=" + relationship +
                ", fromUuid='" + fromUuid + '\'' +
                ", vcardId='" + vcardId + '\'' +
                ", vcardName='" + vcardName + '\'' +
                ", vcardPosition='" + vcardPosition + '\'' +
                ", vcardCompany='" + vcardCompany + '\'' +
                ", vcardFrontImagePath='" + vcardFrontImagePath + '\'' +
                ", vcardBackImagePath='" + vcardBackImagePath + '\'' +
                ", vcardKey='" + vcardKey + '\'' +
                ", vcardTimStamp='" + vcardTimStamp + '\'' +
                ", isFox=" + isFox +
                ", isAddOk=" + isAddOk +
                ", isShow=" + isShow +
                ", cardList=" + cardList +
                '}';
    }

    public String getShareIcon() {
        return shareIcon;
    }

    public void setTilteName(String tilteName) {
        this.tilteName = tilteName;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setContentImage(String contentImage) {
        this.contentImage = contentImage;
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setTitleContent(String titleContent) {
        this.titleContent = titleContent;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getExchid() {
        return exchid;
    }

    public void setShared(String shared) {
        this.shared = shared;
    }

    public String getUuid() {
        return uuid;
    }

    public void setFootIcon(String footIcon) {
        this.footIcon = footIcon;
    }

    private long conversationId;
    private String exchid;
    private String uuid;
    private int conversationType;

    private String publisher;
    private String publisherName;
    private String publisherPhoto;

    private String receiver;
    private String receiverName;

    /**
     * Content is read from the content column and returned by getContent.
     */
    private String content;
    private String clientid;
    /**
     * The same field is returned by both getContentType and getMessageType.
     */
    private int contentType;
    private String contentId;

    private String picture;
    private String date;
    private int messageBox;

    private String holderName;
    private String holderAvar;
    private int status;
    private int read;

    private String vcard;
    private String shared;

    private int certification;
    private int relationship;
    private long locationId;
    /**
     * The only input to equals and hashCode.
     */
    private String serverMessageId;
    private String contentWithXml;

    /**
     * Read from the tilte_name column and returned by both getTilteName and getTitle.
     */
    private String tilteName;

//share  string
    private String shareUrl;
    private String shareIcon;
    private String shareTitle;

    private String thirdpartyUri;
private String vcardId;
    private String vcardName;

    private String vcardPosition;
    private String vcardCompany;
    private String vcardFrontImagePath;
    private String vcardBackImagePath;
    private String vcardKey;
    private String vcardTimStamp;
    private int indexId;

    private int isHistory;

    private boolean shouldDownload;

    private boolean isDecodeError;


    private String titleContent;



    private String contentImage;
        private String source;
    private String sourceIcon;
    private String footContent;
    private String footIcon;



    /**
     * The Cursor constructor fills neither location nor attachment; they arrive only through
     * setLocation and setAttachment.
     */
    private LocationModel location;
    private MessageAttachment attachment;
    /**
     * These flags start at 0. The Cursor constructor overwrites isFox and isAddOk from the is_fox
     * and is_add_ok columns.
     */
    private int isFox = 0;
    private int isAddOk = 0;
    private int isShow = 0;

    /**
     * Starts as an empty ArrayList, so a new bean returns a usable list instead of null. The
     * Cursor constructor leaves it empty.
     */
    private List<CardInfo> cardList = new ArrayList<>();

    /**
     * A repeated-card reminder that was ignored is marked in is_fox, one that was merged in
     * is_add_ok.
     */
    public int getIgnored() {
        return isFox;
    }

    /**
     * Writes the same field as setIsFox, so whichever of the two runs last decides the value.
     */
    public void setIgnored(int ignored) {
        this.isFox = ignored;
    }

    public int getMerged() {
        return isAddOk;
    }

    /**
     * Writes the same field as setIsAddOk, so whichever of the two runs last decides the value.
     */
    public void setMerged(int merged) {
        this.isAddOk = merged;
    }

    /**
     * Returns contentType, the same value as getContentType.
     */
    public int getMessageType() {
        return contentType;
    }

    /**
     * Returns tilteName, the same value as getTilteName.
     */
    public String getTitle() {
        return tilteName;
    }
}
