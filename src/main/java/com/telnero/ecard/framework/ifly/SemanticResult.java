/*
 * Holds one parsed semantic result: the return code and recognized text, the service and operation
 * names, and the slot values that SemanticJsonParser copies in. Every field starts null, or 0 for
 * returnCode, and stays that way unless its setter is called; the parser sets slot fields only
 * when rc is 0 and the slot is present.
 */
package com.telnero.ecard.framework.ifly;

import java.util.ArrayList;
import java.util.List;

public class SemanticResult {
	private String text;
	private String datetime;
	private String date;
	private String type;
	private String time;
	private String dateOrig;
	private String queried;
	private String keyword;
	private String cardType;
	private String company;
	private String content;
	private String vocation;
	/**
	 * Ordered place parts from country down to area; absent parts are left out rather than stored
	 * as null.
	 */
	private List<String> location;
	private String operation; // 操作名称
	private String service;   // 服务名称
	private String name;
	private String groupName;
	private String place;
	/**
	 * Defaults to 0, the same value the parser treats as success, so a result whose code was never
	 * set reads as success.
	 */
	private int returnCode;   // 返回码

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public void setLocation(List<String> location) {
		this.location = location;
	}

	public String getCardType(){
		return cardType;
	}

	public void setCardType(String keyType){
		this.cardType = keyType;
	}

	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getReturnCode() {
		return returnCode;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public String getOperation() {
		return operation;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getService() {
		return service;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setPlace(String place) {
		this.place = place;
	}
	public String getPlace() {
		return place;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setVocation(String vocation) {
		this.vocation = vocation;
	}

	/**
	 * Creates and stores an empty list the first time it is called with none set, so this never
	 * returns null and items added through the returned list are kept for later calls.
	 */
	public List<String> getLocation() {
		if(location == null)
			location = new ArrayList<String>();
		return location;
	}
	/**
	 * Holds the whole datetime slot as text, while date, type, time and dateOrig hold its members.
	 */
	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}
	public String getVocation() {
		return vocation;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getDatetime() {
		return datetime;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getDate() {
		return date;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getType() {
		return type;
	}
	public void setDateOrig(String dateOrig) {
		this.dateOrig = dateOrig;
	}
	public String getTime() {
		return time;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public String getDateOrig() {
		return dateOrig;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setQueried(String person) {
		this.queried = person;
	}
	public String getQueried() {
		return queried;
	}
}
