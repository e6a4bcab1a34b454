/*
 * Collects one contact's fields as lists plus selection flags. ContactLoader fills them through
 * the add methods and reads them back through getters. Each label list lines up by index with its
 * value list only as long as callers add a value and its label together. List getters return the
 * live lists, not copies, so a caller's changes appear in the profile. Several getters alias one
 * field, for example getMobiles and getPhones both return mobileNumbers.
 */
package com.telnero.ecard.model.cards.group;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class CardProfile {

    private List<String> addresses;
    private List<String> departments;
    /**
     * Parallel to emails by index.
     */
    private List<String> emailLabels;
    private List<String> emails;
    private List<String> extras;
    private List<String> faxLabels;
    private List<String> faxNumbers;
    private String name;
    private List<String> organizations;
    private Bitmap photo;
    private List<String> mobileNumbers;
    private List<String> workNumbers;
    private List<String> websites;
    /**
     * Parallel to mobileNumbers by index.
     */
    private List<String> mobileLabels;
    private List<String> workLabels;
    private String sectionLetter;
    private List<String> imAccounts;
    private List<String> imLabels;
    private boolean checked;
    private boolean enabled;
    private boolean starred;
    private boolean duplicateChecked;
    private boolean notDuplicate;


    /**
     * Every list starts empty and is never replaced, so list getters never return null. name and
     * photo start null, and sectionLetter starts at "#", which ContactComparator sorts after the
     * A-Z letters.
     */
    public CardProfile() {
        this.addresses = new ArrayList<String>();
        this.departments = new ArrayList<String>();
        this.emailLabels = new ArrayList<String>();
        this.emails = new ArrayList<String>();
        this.extras = new ArrayList<String>();
        this.faxLabels = new ArrayList<String>();
        this.faxNumbers = new ArrayList<String>();
        this.mobileNumbers = new ArrayList<String>();
        this.organizations = new ArrayList<String>();
        this.workNumbers = new ArrayList<String>();
        this.websites = new ArrayList<String>();
        this.mobileLabels = new ArrayList<String>();
        this.workLabels = new ArrayList<String>();
        this.imAccounts = new ArrayList<String>();
        this.imLabels = new ArrayList<String>();
        this.sectionLetter = "#";
        this.checked = false;
        this.enabled = false;
        this.starred = false;

    }

    public String getName() {
        return this.name;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True when the work numbers, organizations, websites, emails, addresses, extras, departments
     * and fax numbers are all empty and, if includeName is true, name is null. Mobile numbers, IM
     * accounts and the photo are not checked, so a profile holding only a mobile number counts as
     * empty.
     */
    public boolean isEmptyProfile(boolean includeName) {
        return (!includeName || this.name == null) && (this.workNumbers == null || this.workNumbers.size() <= 0) && (this.organizations == null || this.organizations.size() <= 0) && (this.websites == null || this.websites.size() <= 0) && (this.emails == null || this.emails.size() <= 0) && (this.addresses == null || this.addresses.size() <= 0) && (this.extras == null || this.extras.size() <= 0) && (this.departments == null || this.departments.size() <= 0) && (this.faxNumbers == null || this.faxNumbers.size() <= 0);
    }

    public Bitmap getPhoto() {
        return this.photo;
    }

    public void addMobileNumber(String s) {
        this.mobileNumbers.add(s);
    }

    public void setChecked(boolean b) {
        this.checked = b;
    }

    public List<String> getMobileNumbers() {
        return this.mobileNumbers;
    }

    public void addWorkNumber(String s) {
        this.workNumbers.add(s);
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public List<String> getWorkNumbers() {
        return workNumbers;
    }

    public void addWebsite(String s) {
        this.websites.add(s);
    }

    public void setStarred(boolean b) {
        this.starred = b;
    }

    public List<String> getWebsites() {
        return this.websites;
    }

    public void addFaxNumber(String s) {
        this.faxNumbers.add(s);
    }

    public List<String> getFaxNumbers() {
        return faxNumbers;
    }

    public void addEmail(String s) {
        this.emails.add(s);
    }

    public List<String> getEmails() {
        return emails;
    }

    public void addAddress(String s) {
        this.addresses.add(s);
    }

    public List<String> getAddresses() {
        return addresses;
    }

    public void addOrganization(String s) {
        this.organizations.add(s);
    }

    public List<String> getOrganizations() {
        return organizations;
    }

    public void addDepartment(String s) {
        this.departments.add(s);
    }

    public List<String> getExtras() {
        return this.extras;
    }

    public void addEmailLabel(String s) {
        this.emailLabels.add(s);
    }

    public List<String> getDepartments() {
        return departments;
    }

    public void addFaxLabel(String s) {
        this.faxLabels.add(s);
    }

    public List<String> getEmailLabels() {
        return emailLabels;
    }

    public void addWorkLabel(String s) {
        this.workLabels.add(s);
    }

    public List<String> getFaxLabels() {
        return faxLabels;
    }

    public void addMobileLabel(String s) {
        this.mobileLabels.add(s);
    }

    public List<String> getWorkLabels() {
        return workLabels;
    }

    public void setSectionLetter(String s) {
        this.sectionLetter = s;
    }

    public List<String> getMobileLabels() {
        return mobileLabels;
    }

    public void addImAccount(String s) {
        this.imAccounts.add(s);
    }

    public String getSectionLetter() {
        return sectionLetter;
    }


    public void addImLabel(String s) {
        this.imLabels.add(s);
    }

    public List<String> getImAccounts() {
        return imAccounts;
    }

    public List<String> getImLabels() {
        return imLabels;
    }

    /**
     * True only when both flags are set.
     */
    public boolean isCheckedAndEnabled() {
        return enabled && checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStarred() {
        return starred;
    }

    /**
     * Same bitmap as getPhoto.
     */
    public Bitmap getAvatar() {
        return photo;
    }

    public List<String> getCompanyNames() {
        return organizations;
    }

    public List<String> getFaxes() {
        return faxNumbers;
    }

    public List<String> getMobiles() {
        return mobileNumbers;
    }

    /**
     * Returns mobileNumbers, the same list as getMobiles. Work numbers come from getOfficePhones.
     */
    public List<String> getPhones() {
        return mobileNumbers;
    }

    public List<String> getOfficePhones() {
        return workNumbers;
    }

    /**
     * The job titles: ContactLoader files the organization's data4 (its title) in departments.
     */
    public List<String> getPositions() {
        return departments;
    }

    /**
     * Returns the whole emails list.
     */
    public List<String> getWorkEmails() {
        return emails;
    }

    /**
     * Same value as getSectionLetter.
     */
    public String getSortLetter() {
        return sectionLetter;
    }

    public boolean isDuplicateChecked() {
        return duplicateChecked;
    }

    public void setDuplicateChecked(boolean duplicateChecked) {
        this.duplicateChecked = duplicateChecked;
    }

    public boolean isNotDuplicate() {
        return notDuplicate;
    }

    public void setNotDuplicate(boolean notDuplicate) {
        this.notDuplicate = notDuplicate;
    }
}
