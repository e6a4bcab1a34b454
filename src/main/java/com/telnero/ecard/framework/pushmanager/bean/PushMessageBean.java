/*
 * Holds one push message's id, notify flag, type, parameter string and date text; toString leaves
 * out the id and the flag.
 */
package com.telnero.ecard.framework.pushmanager.bean;

public class PushMessageBean {

	public int id;
	public boolean isShowNotify;
	public int messagetype;
	public String params;
	public String dateTime;
	
	@Override
	public String toString() {
		return "PushMessageBean [messageType=" + messagetype + ", messageJson="
				+ params + ", dateTime=" + dateTime + "]";
	}
	
}
