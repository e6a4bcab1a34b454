/*
 * Event carrying a sort index and a visibility flag, both fixed at construction. The no-argument
 * constructor leaves them at 0 and false.
 */
package com.telnero.ecard.model.state;

import com.telnero.ecard.model.event.BaseEvent;

public class ModelStatus extends BaseEvent {
	private int sortIndex;
	private boolean visible;

    public ModelStatus() {
        super();
    }

    public ModelStatus(int sortIndex, boolean visible) {
		super();
        this.sortIndex = sortIndex;
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

    public int getSortIndex() {
        return sortIndex;
    }
}
