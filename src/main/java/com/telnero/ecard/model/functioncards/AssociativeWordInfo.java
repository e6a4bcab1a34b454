/*
 * Plain data holder for one associative word result: an id, the word text and a card type. All
 * three are public fields; description and cardType have getters and setters, while id has only a
 * setter.
 */
package com.telnero.ecard.model.functioncards;

/**
 * 联想词接口返回的结构体
 */
public class AssociativeWordInfo {
    public int id;
    /**
     * 联想词
     */
    public String description;
    /**
     * 卡片类型
     */
    public int cardType;

    public void setId(int i) {
        this.id = i;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    @Override
    public String toString() {
        // The text labels the class AssoWordInfo and the type field cardtype.
        final StringBuilder sb = new StringBuilder("AssoWordInfo{");
        sb.append("id=").append(id);
        sb.append(", description='").append(description).append('\'');
        sb.append(", cardtype=").append(cardType);
        sb.append('}');
        return sb.toString();
    }
}
