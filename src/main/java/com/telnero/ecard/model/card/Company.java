/*
 * Groups one company's card items into eight lists, each set and read as a whole through its
 * getter and setter, plus companyId and groupId. Getters return the stored list itself, null until
 * set. Aliases share the lists: getCompanyNames, setCompanyNames and getItems use emails;
 * getTelephones, setTelephones and getMobiles use departments; getTitles, setTitles and
 * getPositions use faxes.
 */
package com.telnero.ecard.model.card;

import java.io.Serializable;
import java.util.List;

/**
 * 公司信息
 */
public class Company implements Serializable {
    /**
     * Only written in this class; no getter reads it here.
     */
    private int type;
    /**
     * Filled with type 2 items by the CardInfo CardProfile constructor.
     */
    private List<CardItem> phones;

    private List<CardItem> faxes;

    private List<CardItem> emails;

    /**
     * Filled with the type 4 fax numbers by the CardInfo CardProfile constructor;
     * CardInfo.collect(4) reads it.
     */
    private List<CardItem> addresses;

    /**
     * Filled with type 5 email items by the CardInfo CardProfile constructor; CardInfo.collect(5)
     * reads it.
     */
    private List<CardItem> websites;

    /**
     * Filled with type 6 website items by the CardInfo CardProfile constructor.
     */
    private List<CardItem> jobs;

    /**
     * Filled with type 7 address items by the CardInfo CardProfile constructor.
     */
    private List<CardItem> names;

    private List<CardItem> departments;

    public long getCompanyId() {
		return companyId;
	}

	public void setType(int type) {
        this.type = type;
    }

	public void setCompanyId(long companyId) {
		this.companyId = companyId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public List<CardItem> getEmails() {
        return emails;
    }

    public void setPhones(List<CardItem> phones) {
        this.phones = phones;
    }

    public List<CardItem> getPhones() {
        return phones;
    }

    public void setFaxes(List<CardItem> faxes) {
        this.faxes = faxes;
    }

    public List<CardItem> getFaxes() {
        return faxes;
    }

    public void setAddresses(List<CardItem> addresses) {
        this.addresses = addresses;
    }

    public List<CardItem> getAddresses() {
        return addresses;
    }

    public void setWebsites(List<CardItem> websites) {
        this.websites = websites;
    }

    public List<CardItem> getWebsites() {
        return websites;
    }

    public void setJobs(List<CardItem> jobs) {
        this.jobs = jobs;
    }

    public List<CardItem> getJobs() {
        return jobs;
    }

    public void setNames(List<CardItem> names) {
        this.names = names;
    }

    public List<CardItem> getNames() {
        return names;
    }

    public void setDepartments(List<CardItem> departments) {
        this.departments = departments;
    }

    public List<CardItem> getDepartments() {
        return departments;
    }

    /**
     * Declared after the methods; as a field it still starts at 0 like groupId.
     */
    private long companyId;
	private long groupId;

	public void setEmails(List<CardItem> emails) {
		this.emails = emails;
	}

    /**
     * Items are filed by input type (see CardInfo): company names (9) in emails, telephones (1)
     * in departments, job titles (3) in faxes.
     */
    public List<CardItem> getCompanyNames() {
        return emails;
    }

    public void setCompanyNames(List<CardItem> companyNames) {
        this.emails = companyNames;
    }

    public List<CardItem> getItems() {
        return emails;
    }

    public List<CardItem> getTelephones() {
        return departments;
    }

    public void setTelephones(List<CardItem> telephones) {
        this.departments = telephones;
    }

    public List<CardItem> getMobiles() {
        return departments;
    }

    public List<CardItem> getTitles() {
        return faxes;
    }

    public void setTitles(List<CardItem> titles) {
        this.faxes = titles;
    }

    public List<CardItem> getPositions() {
        return faxes;
    }

    /**
     * Returns groupId, so setGroupId changes what getCardId returns.
     */
    public long getCardId() {
        return groupId;
    }
}
