/*
 * Carries one contact item as a BaseBean with plain getters and setters and no validation. Every
 * value is stored and returned unchanged, and the ints and strings default to 0 and null until
 * set.
 */
package com.telnero.ecard.model.cards.group;

import com.telnero.ecard.model.bean.BaseBean;

public class CardContact extends BaseBean {
    /**
     * Starts at -1 rather than 0 until setLocalId is called.
     */
    private long localId = -1;
    private int kind;
    private String title;
    private String subtitle;
    private int status;
    private int priority;
    private String address;
    private String extra;
    private int level;
    private String url;
    private String mobile;
    private String organization;

    public long getLocalId() {
        return localId;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getKind() {
        return kind;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAddress() {
        return address;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUrl() {
        return url;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public int getPriority() {
        return priority;
    }

    public String getExtra() {
        return extra;
    }

    public String getMobile() {
        return mobile;
    }

    public int getLevel() {
        return level;
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Reads kind, so it always matches getKind.
     */
    public int getType() {
        return kind;
    }

    /**
     * Reads level, so it always matches getLevel.
     */
    public int getPermission() {
        return level;
    }
}
