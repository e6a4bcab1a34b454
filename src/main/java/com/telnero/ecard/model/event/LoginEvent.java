/*
 * Event with an id and a name, passed to BaseEvent with operation 0. getType and getData return
 * those same two values as getId and getName. toString shows id, name and oper.
 */
package com.telnero.ecard.model.event;

public class LoginEvent extends BaseEvent {
    long id;
    String name;

    public LoginEvent(long id, String name) {
        super(0);
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getType() {
        return id;
    }

    public String getData() {
        return name;
    }

    @Override
    public String toString() {
        return "id:" + id + ",name:" + name + ",op:" + oper;
    }
}
