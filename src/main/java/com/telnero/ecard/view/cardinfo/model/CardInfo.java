/*
 * Holds one business card's contact text (name, title, company, department, mobile, address, fax,
 * website, email, note) and five int attributes as plain mutable fields, with no validation. Every
 * field has a setter, but only fax, address, website, email and type have getters, so the other
 * values cannot be read back through this class. Each field stays null or 0 until its setter runs.
 */
package com.telnero.ecard.view.cardinfo.model;

public class CardInfo {
    /**
     * Setters store whatever they get, including null or an empty string, without any check.
     */
    private String name,title, company,department, mobile,address,fax,  website;
    private String email,note;
    private int count,type;
    private int kind;
    private int level;
    private int priority;


    public String getFax() {
        return fax;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAddress() {
        return address;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public int getType() {
        return type;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWebsite() {
        return website;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setWebsite(String website) {
        this.website = website;
    }


    public String getEmail() {
        return email;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

}
