package com.telnero.ecard.model.card;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One labelled value on a card, such as a phone number or an email. Serializable, so it can travel
 * inside Company and CardInfo.
 */
public class CardItem implements Serializable {

    /**
     * A null list gives an empty result. The output keeps the input order and length, including
     * null values. The list must not contain null elements, because item.getValue() would throw a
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

	private int labelType;

	private int inputType;

	private int sortOrder;
    private int ocrType;
    private long serverId;
    private long localId;
    private long parentId;

	public CardItem() {
	}

	/**
	 * Only label and value are set. primary is false and every numeric field is 0 until set.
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
}
