/*
 * Holds one list entry's id, timestamp, type and contact; toString prints all four.
 */
package com.telnero.ecard.framework.pushmanager.bean;

public class ListData {
	public int id;
	public long datetime;
	public int type;
	public String contact;
	
	@Override
	public String toString() {
		return "ListData [id=" + id + ", datetime=" + datetime + ", type="
				+ type + ", contact=" + contact + "]";
	}
	
}
