/*
 * Event carrying an id and a name; it always passes 0 to BaseEvent as its operation.
 */
package com.telnero.ecard.model.event;

public class BusEvent extends BaseEvent {
	long id;
	String name;
	
	public BusEvent(long id, String name) {
		super(0);
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
}
