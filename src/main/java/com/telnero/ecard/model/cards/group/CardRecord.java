/*
 * Holds a contact id with a display name, phone and email as plain mutable fields. setContactId
 * and resetContactId both overwrite the same id, and there is no getter for it.
 */
package com.telnero.ecard.model.cards.group;

public class CardRecord {

    private long contactId;
    private String displayName;
    private String phone;
    private String email;

    public String getDisplayName() {
        return displayName;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhone() {
        return phone;
    }

    public void resetContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
