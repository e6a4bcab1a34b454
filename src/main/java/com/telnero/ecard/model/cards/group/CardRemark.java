/*
 * Represents a serializable remark on a card. Its public fields can be set directly or through
 * accessors. Two remarks are equal when their contents match and DateUtils.formatYearMonth gives
 * the same string for both remarkTime values, whatever their ids or server ids. hashCode uses
 * those same two values, so such remarks count as duplicates in hash-based sets. setCardServerId
 * writes vcardId, and setCreateTime writes remarkTime.
 */
package com.telnero.ecard.model.cards.group;

import com.telnero.ecard.view.myself.util.DateUtils;

import java.io.Serializable;

public class CardRemark implements Serializable {
    /**
     * Stays -1 until setRemarkId, and remarkTime and startTime use the same default.
     */
    public long remarkId = -1L;
    public String serverId;

    public long cardId;
    public String vcardId;
    public long remarkTime = -1L;
    public String content;
    /**
     * Defaults to 0, not -1 like the other times.
     */
    public long alarmTime = 0;
    public int repeat;
    public String userId;
    public int status;
    public long modifyTime;
    public int type;
    public int tag;
    private Comment comment;
    public long startTime = -1l;
    public long endTime;

    public long getEndTime() {
        return endTime;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setVcardId(String vcardId) {
        this.vcardId = vcardId;
    }

    public int getTag() {
        return tag;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setUserId(String userid) {
        this.userId = userid;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setModifyTime(long modifytime) {
        this.modifyTime = modifytime;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRemarkId(long remarkId) {
        this.remarkId = remarkId;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setRemarkTime(long remarkTime) {
        this.remarkTime = remarkTime;
    }

    public String getVcardId() {
        return vcardId;
    }

    public void setCardId(long cardid) {
        this.cardId = cardid;
    }

    public String getUserId() {
        return userId;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public long getRemarkId() {
        return remarkId;
    }

    public String getServerId() {
        return serverId;
    }

    public long getRemarkTime() {
        return remarkTime;
    }

    public String getContent() {
        return content;
    }

    public int getStatus() {
        return status;
    }

    public long getCardId() {
        return cardId;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    @Override
    public boolean equals(Object o) {
        // Null and non-CardRemark arguments are never equal.
        if (o != null && (o instanceof CardRemark)) {
            CardRemark cr = (CardRemark) o;
            // Contents match when both are null or the strings are equal. The formatted remark
            // times must then be equal strings as well.
            if (((this.content == null && cr.getContent() == null) ||
                    (this.content != null && this.content.equals(cr.getContent())))
                    && DateUtils.formatYearMonth(cr.getRemarkTime()).equals(DateUtils.formatYearMonth(this.remarkTime))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows the usual 31 * h + x form over the values equals compares. A null content or
        // formatted time contributes 0, so null content with time string f hashes to f.hashCode().
        int result = content == null ? 0 : content.hashCode();
        Object yearMonth = DateUtils.formatYearMonth(this.remarkTime);
        result = 31 * result + (yearMonth == null ? 0 : yearMonth.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Labelled RemarkBean. endTime is not included in the text.
        return "RemarkBean{" +
                "id=" + remarkId +
                ", serverId='" + serverId + '\'' +
                ", cardId=" + cardId +
                ", vcardId='" + vcardId + '\'' +
                ", remarkTime=" + remarkTime +
                ", content='" + content + '\'' +
                ", alarmTime=" + alarmTime +
                ", repeat=" + repeat +
                ", userid='" + userId + '\'' +
                ", status=" + status +
                ", modifytime=" + modifyTime +
                ", mComment=" + comment +
                ", type=" + type +
                ", tag =" + tag +
                ", starttime=" + startTime +
                '}';
    }

    /**
     * Author and body are set only by the constructor and read through the getters.
     */
    public static class Comment {
        String author;
        String body;

        public Comment(String author, String body) {
            this.author = author;
            this.body = body;
        }

        public String getAuthor() {
            return author;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * Writes vcardId, the same field as setVcardId.
     */
    public void setCardServerId(String vcardId) {
        this.vcardId = vcardId;
    }

    /**
     * The creation time in seconds is the remark time.
     */
    public void setCreateTime(long remarkTime) {
        this.remarkTime = remarkTime;
    }
}
