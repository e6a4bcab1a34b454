/*
 * Gives each card element a random UUID string as its ID, which the id constructor replaces, plus
 * an integer tag that each subclass defines.
 */
package com.telnero.ecard.view.editor.entity;

import java.io.Serializable;
import java.util.UUID;

public abstract class BaseEntity implements Serializable {
	public String ID = UUID.randomUUID().toString();

	public abstract int getObjectTag();

	@Override
    public String toString() {
        return "BaseEntity [ID=" + this.ID + "]";
    }

	BaseEntity() {
	}

	BaseEntity(final String id) {
		this.ID = id;
	}
}
