package com.telnero.ecard.view.functioncards.bus.event;

/**
 * Posted on the RxBus when a card-bag card was saved or deleted: the screens of the add flow
 * that are still open close themselves.
 */
public class CardCloseEvent {

    private final long id;
    private final String name;

    public CardCloseEvent(long id, String name) {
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
