/*
 * Pairs a label string with an int value, both set only by the constructor.
 */
package com.telnero.ecard.model.cards.group;

public class CardLabel {
    private int value;
    private String label;

    public CardLabel(String label,int value){
        this.label = label;
        this.value = value;
    }
}
