/*
 * Plain holder of a title, subtitle, note and numeric key, each stored as given with no checks.
 * Unset values stay null or 0.
 */
package com.telnero.ecard.model.cards.group;

public class CardDetail {
    private String title;
    private String subtitle;
    private String note;
    private long key;

    public String getTitle() {
        return title;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getKey() {
        return key;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
