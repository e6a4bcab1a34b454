/*
 * Event for an operation on one card. It carries the operation code in BaseEvent's oper, the card
 * id, an enabled flag and an optional text set after construction. getId and getCardId return the
 * same id. The no-argument constructor leaves the id at 0 and the flag false.
 */
package com.telnero.ecard.model.event;

public class CardEvent extends BaseEvent {

    private long id;

    private boolean enabled;

    private String text;

    public CardEvent() {
        super();
    }

    public CardEvent(int op, long id, boolean enabled) {
        super(op);
        this.id = id;
        this.enabled = enabled;
    }

    public long getId() {
        return id;
    }

    public long getCardId() {
        return id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "oper:" + oper + " id:" + id;
    }
}
