/*
 * Serializable holder for a card's extra contact details and a sort order. Values go in through
 * setters, and only company and title are read back through getters.
 */
package com.telnero.ecard.model.card2;

import java.io.Serializable;

public class CardExtras implements Serializable {
    private String title;
    private String nickname;
    private String subtitle;
    /**
     * Stays 0 unless setSortOrder is called.
     */
    private int sortOrder;
    private String company;
    private String email;
    private String phone;

    public String getCompany() {
        return company;
    }

    public void setSortOrder(int sortOrder){
        this.sortOrder=sortOrder;
    }

    public void setPhone(String phone){
        this.phone=phone;
    }

    public String getTitle() {
        return title;
    }

    public void setEmail(String email){
        this.email=email;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
