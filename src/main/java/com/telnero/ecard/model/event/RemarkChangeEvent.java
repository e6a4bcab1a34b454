/*
 * Event carrying a remark id; it writes the operation code directly into BaseEvent's oper field.
 */
package com.telnero.ecard.model.event;

public class RemarkChangeEvent extends BaseEvent {
    private long id;
    public RemarkChangeEvent(long id, int oper) {
        this.id = id;
        this.oper = oper;
    }
}
