/*
 * Mutable event carrying a list of names and a FunctionCardBean. Both stay null until their
 * setters are called.
 */
package com.telnero.ecard.model.event;

import com.telnero.ecard.model.bean.FunctionCardBean;

import java.util.List;

public class CardUpdateEvent extends BaseEvent {
    private List<String> names;
    private FunctionCardBean card;
    public List<String> getNames() {
        return names;
    }

    public void setCard(FunctionCardBean card) {
        this.card = card;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public FunctionCardBean getCard() {
        return card;
    }

}
