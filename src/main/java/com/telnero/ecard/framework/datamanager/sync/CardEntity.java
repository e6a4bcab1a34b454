/*
 * Holds a business card's data split into a front and a back side, each a CardInfo with lists of
 * name, phone, email, IM and company entries. Every leaf value is a Data, whose snake_case fields
 * are reached through both snake_case and camel-case accessors that share the same field. Data
 * converts to and from CardItem: the CardItem constructor copies label, value, primary flag, OCR
 * type and sort order, and toField rebuilds a CardItem for a given input type. The primary flag is
 * kept as "1" or "0" in title_self_def, and the sort order as a decimal string in is_changed.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.text.TextUtils;

import com.telnero.ecard.model.card.CardItem;

import java.util.List;

public class CardEntity {
	public static class CardInfo {
		private List<Data> IM;
		private List<Data> mobile;
		private List<Data> email;
		private List<Name> name;
		private List<Company> company;

		public List<Company> getCompany() {
			return company;
		}

		public List<Data> getEmail() {
			return email;
		}

		public List<Data> getIM() {
			return IM;
		}

		public List<Data> getMobile() {
			return mobile;
		}

		public List<Name> getName() {
			return name;
		}

		/**
		 * True only when the name, mobile and company lists are all null; IM and email are not
		 * consulted, so a side holding only those still counts as null.
		 */
		public boolean isNull(){
			return (name == null && mobile == null && company == null);
		}

		public void setCompany(List<Company> company) {
			this.company = company;
		}

		public void setEmail(List<Data> email) {
			this.email = email;
		}

		public void setIM(List<Data> iM) {
			IM = iM;
		}

		public void setMobile(List<Data> mobile) {
			this.mobile = mobile;
		}

		public void setName(List<Name> name) {
			this.name = name;
		}
	}

	public static class Company {
		private List<Data> address;
		private List<Data> company_name;
		private List<Data> department;
		private List<Data> email;
		private List<Data> fax;
		private List<Data> job;
		private List<Data> telephone;
		private List<Data> web;

		public List<Data> getAddress() {
			return address;
		}

		/**
		 * getCompanyName and getCompany_name read the same field, and setCompanyName and
		 * setCompany_name write it, so either spelling gives the same value.
		 */
		public List<Data> getCompanyName() {
			return company_name;
		}

		public List<Data> getCompany_name() {
			return company_name;
		}

		public List<Data> getDepartment() {
			return department;
		}

		public List<Data> getEmail() {
			return email;
		}

		public List<Data> getFax() {
			return fax;
		}

		public List<Data> getJob() {
			return job;
		}

		public List<Data> getTelephone() {
			return telephone;
		}

		public List<Data> getWeb() {
			return web;
		}

		public void setAddress(List<Data> address) {
			this.address = address;
		}

		public void setCompanyName(List<Data> company_name) {
			this.company_name = company_name;
		}

		public void setCompany_name(List<Data> company_name) {
			this.company_name = company_name;
		}

		public void setDepartment(List<Data> department) {
			this.department = department;
		}

		public void setEmail(List<Data> email) {
			this.email = email;
		}

		public void setFax(List<Data> fax) {
			this.fax = fax;
		}

		public void setJob(List<Data> job) {
			this.job = job;
		}

		public void setTelephone(List<Data> telephone) {
			this.telephone = telephone;
		}

		public void setWeb(List<Data> web) {
			this.web = web;
		}
	}


	public static class Data {

		private String input;

		private String is_changed;

		private String is_chinese;

		private String title;

		private String title_self_def;

		private String value;

		public Data() {}

		/**
		 * isPrimary is stored as "1" or "0"; input and is_changed stay null, so getIs_changed
		 * reports "0" for such an entry.
		 */
		public Data(String title, String value, boolean isPrimary) {
			setTitle(title);
			setValue(value);
			setTitleSelfDef(isPrimary);
		}

		/**
		 * The OCR type is kept as its decimal string in input and the sort order as is_changed,
		 * e.g. sort order 3 becomes "3".
		 */
		public Data(CardItem ci) {
			setTitle(ci.getLabel());
			setValue(ci.getValue());
			setTitleSelfDef(ci.isPrimary());
			setInput(ci.getOcrType() + "");
			setIsChanged(ci.getSortOrder());
			setInput(ci.getOcrType() + "");
		}

		public String getInput() {
			return input;
		}

		public String getIsChanged() {
			return getIs_changed();
		}

		public String getIs_changed() {
			// A missing is_changed reads as "0", which toField turns into sort order 0.
			return is_changed == null ? "0" : is_changed;
		}

		public String getIs_chinese() {
			return is_chinese;
		}

		public String getTitle() {
			return title;
		}

		public boolean getTitleSelfDef() {
			// Only the exact string "1" gives true; null, "0" or any other text gives false.
			return "1".equals(getTitle_self_def()) ? true : false;
		}

		public String getTitle_self_def() {
			return title_self_def;
		}

		public String getValue() {
			return value;
		}

		public void setInput(String input) {
			this.input = input;
		}

		public void setIsChanged(int isChanged) {
			setIs_changed(isChanged + "");
		}

		public void setIs_changed(String is_changed) {
			this.is_changed = is_changed;
		}

		public void setIs_chinese(String is_chinese) {
			this.is_chinese = is_chinese;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setTitleSelfDef(boolean primary) {
			setTitle_self_def(primary?"1":"0");
		}

		public void setTitle_self_def(String title_self_def) {
			this.title_self_def = title_self_def;
		}

		public void setValue(String value) {
			this.value = value;
		}

		/**
		 * Sort order is 0 when is_changed is empty or "0", otherwise its integer value, e.g. "5"
		 * gives 5; a non-numeric string makes Integer.parseInt throw NumberFormatException.
		 */
		public CardItem toField(int type) {
			CardItem ci = new CardItem(getTitle(), getValue());
			ci.setPrimary(getTitleSelfDef());
			ci.setInputType(type);
			if (TextUtils.isEmpty(getIsChanged()) || "0".equals(getIsChanged()))
				ci.setSortOrder(0);
			else
				ci.setSortOrder(Integer.parseInt(getIsChanged()));
			return ci;
		}
	}

	/**
	 * is_change is a field of its own, separate from the inherited is_changed that toField reads.
	 * The (title, value) constructor always marks the entry as not primary.
	 */
	public static class Name extends Data {

		private String given_name;

		private String is_change;

		private String surname;

		public Name(){}

		public Name(String title, String value) {
			super(title, value, false);
		}

		public String getGivenName() {
			return getGiven_name();
		}

		public String getGiven_name() {
			return given_name;
		}

		public String getIs_change() {
			return is_change;
		}

		public String getSurname() {
			return surname;
		}

		public void setGivenName(String given_name) {
			setGiven_name(given_name);
		}

		public void setGiven_name(String given_name) {
			this.given_name = given_name;
		}

		public void setIs_change(String is_change) {
			this.is_change = is_change;
		}

		public void setSurname(String surname) {
			this.surname = surname;
		}
	}

	/**
	 * Either side may be null until set; callers must check before reading it.
	 */
	private CardInfo back;


	private CardInfo front;

	public CardEntity() {
	}

	public CardInfo getBack() {
		return back;
	}

	public CardInfo getFront() {
		return front;
	}

	public void setBack(CardInfo back) {
		this.back = back;
	}

	public void setFront(CardInfo front) {
		this.front = front;
	}
}
