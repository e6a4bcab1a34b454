/*
 * Holds one FAQ entry's title, info text and question id in public fields with setters. Only title
 * and question id have getters, so info is read from the field itself or seen through toString.
 */
package com.telnero.ecard.model.config;

public class FaqInfo {

	public String title;

	public String info;

	public String questionId;

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public String getQuestionId() {
		return questionId;
	}

	public void setInfo(String info) {
		this.info = info;
	}
	
	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	@Override
	public String toString() {
		return "OraFAQInfo [strFAQTitle=" + title
				+ ", strFAQInfo=" + info + ", strQuestionid=" + questionId
				+ "]";
	}
	

}
