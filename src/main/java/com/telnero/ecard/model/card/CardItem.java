/*
 * Holds one labelled value of a card with its input type, label, primary flag, OCR type, ids and
 * change state, and extractValues turns a list of items into their values. Several accessors are
 * aliases: getType, setType and getCategory use inputType, getContent and setContent use value,
 * isCustom and setCustom use primary, and setCompanyId writes parentId.
 */
package com.telnero.ecard.model.card;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardItem implements Serializable {

    /**
     * Returns a new list with one value per item in the same order, null values included; a null
     * list gives an empty list, and a null element makes item.getValue() throw
     * NullPointerException.
     */
    public static List<String> extractValues(List<CardItem> items){
        List<String> values = new ArrayList<String>();
        if(null!=items){
            for(CardItem item:items){
                values.add(item.getValue());
            }
        }

        return values;
    }

	private String label;

	private String value;

	private boolean primary;

	/**
	 * Only written in this class; no getter reads it here.
	 */
	private int labelType;

	private int inputType;

	private int sortOrder;
    /**
     * CardInfo.createItem sets 3 for every item built from a profile.
     */
    private int ocrType;
    private long serverId;
    private long localId;
    private long parentId;
    private int inputMode;
    private long cardId;
    private int changeState;

	public CardItem() {
	}

	/**
	 * Leaves inputType at 0 and primary false, so the item is neither typed nor custom until set.
	 */
	public CardItem(String label, String value ) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLocalId(long localId) {
		this.localId = localId;
	}

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public String getValue() {
		return value;
	}

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setOcrType(int ocrType) {
		this.ocrType = ocrType;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public int getInputType() {
		return inputType;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

    public int getOcrType() {
        return ocrType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Same result as extractValues, including its handling of null lists and null values.
     */
    public static List<String> toValues(List<CardItem> items) {
        return extractValues(items);
    }

    /**
     * The category of an item is its input type (0 mobile, 1 telephone, 2 department, 3 job,
     * 4 fax, 5 email, 6 website, 7 address, 8 name, 9 company ...).
     */
    public int getCategory() {
        return inputType;
    }

    public int getType() {
        return inputType;
    }

    public void setType(int type) {
        this.inputType = type;
    }

    public String getContent() {
        return value;
    }

    public void setContent(String content) {
        this.value = content;
    }

    /**
     * An item with its own label (not the type's default one) is primary.
     */
    public boolean isCustom() {
        return primary;
    }

    public void setCustom(boolean custom) {
        this.primary = custom;
    }

    /**
     * Writes parentId, the same field setParentId writes.
     */
    public void setCompanyId(long companyId) {
        this.parentId = companyId;
    }

    public int getInputMode() {
        return inputMode;
    }

    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }

    /**
     * Returns changeState, the field setChangeState writes.
     */
    public int getChangeFlag() {
        return changeState;
    }

    public void setChangeState(int changeState) {
        this.changeState = changeState;
    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }
}
