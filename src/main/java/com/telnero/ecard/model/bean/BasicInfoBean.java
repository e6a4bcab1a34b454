/*
 * Plain serializable holder for one person's basic contact details: name, English name, company,
 * title, mobile, email and address as strings, with telephones and websites as lists. Every field
 * starts empty rather than null. The list setters copy into the bean's own lists, and toString
 * flattens both lists through joinList.
 */
package com.telnero.ecard.model.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 基本信息对象
 */
public class BasicInfoBean implements Serializable {
    /**
     * Every string starts as "" and each list as an empty ArrayList, so toString prints empty
     * values instead of "null" unless a setter is given null.
     */
    private String name = "";
    private String englishName = "";
    private String company = "";
    private String title = "";
    private String mobile = "";
    private List<String> telephones = new ArrayList<>();
    private String email = "";
    private String address = "";
    private List<String> websites = new ArrayList<>();

    /**
     * Appends ";" after each element, including the last, e.g. ["a", "b"] becomes "a;b;" and an
     * empty list becomes "".
     */
    private String joinList(List<String> strings) {
        StringBuffer stringBuffer = new StringBuffer();
        for (String string : strings) {
            stringBuffer.append(string).append(";");
        }
        return stringBuffer.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies the elements into the bean's own list instead of keeping the caller's reference, so
     * later changes to the argument don't show here; a null argument makes addAll throw
     * NullPointerException.
     */
    public void setTelephones(List<String> telephones) {
        this.telephones.clear();
        this.telephones.addAll(telephones);
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    /**
     * Same copy rule as setTelephones: the old entries are cleared first, and the bean's list
     * keeps its identity.
     */
    public void setWebsites(List<String> websites) {
        this.websites.clear();
        this.websites.addAll(websites);
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // mobile is printed without quotes, unlike the other strings, and both lists go through
        // joinList, so a list ["x"] shows as "x;".
        return "BasicInfoBean{" +
                "name='" + name + '\'' +
                ", englishName='" + englishName + '\'' +
                ", company='" + company + '\'' +
                ", title='" + title + '\'' +
                ", mobile=" + mobile +
                ", telephones=" + joinList(telephones) +
                ", email='" + email + '\'' +
                ", address='" + address + '\'' +
                ", websites=" + joinList(websites) +
                '}';
    }

}
