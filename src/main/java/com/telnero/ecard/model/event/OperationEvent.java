/*
 * Event whose toString prints BaseEvent's operation code and its id as "oper:<op> id:<id>".
 */
package com.telnero.ecard.model.event;

public class OperationEvent extends BaseEvent {
    private long id;

    @Override
    public String toString() {
        return "oper:" + oper + " id:" + id;
    }
}
