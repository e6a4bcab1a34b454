/*
 * Event naming a card by id and name, with an operation code kept in BaseEvent's oper. The
 * two-argument constructor uses operation 0, and the flag stays false unless the four-argument
 * constructor sets it. toString prints, for example, "id:5,name:card,op:0".
 */
package com.telnero.ecard.model.event;

public class CardChangeEvent extends BaseEvent {
    private long id;
    private String name;
    private boolean enabled;

    public CardChangeEvent(long id, int oper, String name) {
        super(oper);
        this.id = id;
        this.name = name;
        this.enabled = false;
    }

    public CardChangeEvent(long id, int oper, String name, boolean enabled) {
        super(oper);
        this.id = id;
        this.name = name;
        this.enabled = enabled;
    }

    public CardChangeEvent(long id, String name) {
        super(0);
        //super(0);是父类的构造函数
        this.id = id;
        this.name = name;
        this.enabled = false;
    }



    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "id:" + id + ",name:" + name + ",op:" + oper;
    }
}
