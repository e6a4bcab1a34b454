/*
 * Holds two counters, start and numfound, plus a list of ListData entries; toString prints all
 * three.
 */
package com.telnero.ecard.framework.pushmanager.bean;

import java.util.ArrayList;

public class PushMessageResultBean {

	public int start;
	public int numfound;
	public ArrayList<ListData> list;

	@Override
	public String toString() {
		return "ResultBean [start=" + start + ", numfound=" + numfound
				+ ", list=" + list + "]";
	}

}
