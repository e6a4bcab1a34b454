/*
 * Plain serializable record for one card, holding its identifiers, sync flags, name, image URIs
 * and optional in-memory front and back bitmaps. Callers fill it through setters and read it back
 * through getters and toString. The bitmaps are transient, so they never travel with the
 * serialized object and come back null after deserialization, while the URIs do travel.
 */
package com.telnero.ecard.model.card2;

import android.graphics.Bitmap;

import java.io.Serializable;

public class CardBean implements Serializable {
    private int id;
    /**
     * Starts at 0 until setSortInAll is called.
     */
    private int sortInAll = 0;
    private String clientId;
    private String serverId;
    private String cardId;
    private int status;
    /**
     * Public fields, read and written directly rather than through accessors.
     */
    public boolean deleted;
    public boolean synced;
    private String modifyTime;
    private String cardName;
    private String frontImgUri;
    private String backImgUri;
    /**
     * Transient because a Bitmap is not Serializable; the URI fields are what survive
     * serialization.
     */
    private transient Bitmap frontImg;
    private transient Bitmap backImg;

    public int getId() {
        return id;
    }

    public void setSortInAll(int sortInAll) {
        this.sortInAll = sortInAll;
    }

    /**
     * Writes the same field as setFrontBitmap, so either call replaces the other's value.
     */
    public void setFrontImg(Bitmap frontImg) {
        this.frontImg = frontImg;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Writes the same field as setBackBitmap.
     */
    public void setBackImg(Bitmap backImg) {
        this.backImg = backImg;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getFrontImgUri() {
        return frontImgUri;
    }

    public void setFrontImgUri(String frontImgUri) {
        this.frontImgUri = frontImgUri;
    }

    public String getBackImgUri() {
        return backImgUri;
    }

    public void setBackImgUri(String backImgUri) {
        this.backImgUri = backImgUri;
    }

    public int getSortInAll() {
        return sortInAll;
    }

    @Override
    public String toString() {
        // Includes the bitmaps, so it prints null for them after deserialization.
        return "CardBean{" +
                "id=" + id +
                ", clientId='" + clientId + '\'' +
                ", serverId='" + serverId + '\'' +
                ", cardId='" + cardId + '\'' +
                ", status=" + status +
                ", deleted=" + deleted +
                ", synced=" + synced +
                ", modifyTime='" + modifyTime + '\'' +
                ", cardname='" + cardName + '\'' +
                ", frontImgUri='" + frontImgUri + '\'' +
                ", backImgUri='" + backImgUri + '\'' +
                ", frontImg=" + frontImg +
                ", backImg=" + backImg +
                ", sortInAll=" + sortInAll +
                '}';
    }

    public void setFrontBitmap(Bitmap frontImg) {
        this.frontImg = frontImg;
    }

    public void setBackBitmap(Bitmap backImg) {
        this.backImg = backImg;
    }
}
