/*
 * Holds an entry id with a name, phone and email as plain mutable fields. setEntryId and
 * resetEntryId both overwrite the same id, and there is no getter for it.
 */
package com.telnero.ecard.model.cards.group;

public class CardBinding {

    private long entryId;
    private String name;
    private String phone;
    private String email;

    public String getName() {
        return name;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void resetEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getPhone() {
        return phone;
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
