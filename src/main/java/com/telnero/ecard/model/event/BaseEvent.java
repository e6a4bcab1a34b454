package com.telnero.ecard.model.event;

/**
 * Base of the bus events: oper tells what happened (add, change, delete ...), as each event's
 * posters and subscribers agree.
 */
public class BaseEvent {
    protected int oper;

    public BaseEvent() {
    }

    public BaseEvent(int oper) {
        this.oper = oper;
    }

    public int getOper() {
        return oper;
    }

    public void setOper(int oper) {
        this.oper = oper;
    }
}
