/*
 * Wraps a single MarkBaseEntity named front; the default constructor fills it with empty lists,
 * and the wrapper itself is not Serializable.
 */
package com.telnero.ecard.view.editor.entity;

public class MarkInfoEntity {
	public MarkBaseEntity front;

	@Override
    public String toString() {
        return "MarkInfoEntity [front=" + this.front + "]";
    }
	public MarkInfoEntity() {
		this.front = new MarkBaseEntity();
	}
	public MarkInfoEntity(final MarkBaseEntity front) {
		super();
		this.front = front;
	}
	public MarkBaseEntity getfront() {
		return this.front;
	}
	public void setfront(final MarkBaseEntity front) {
		this.front = front;
	}

}
