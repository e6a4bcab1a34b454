/*
 * Event holding a text and an on/off flag, built through BaseEvent's no-argument constructor.
 */
package com.telnero.ecard.model.event;

public class AutoSyncSwitchEvent extends BaseEvent {
    private String text;
    private boolean enabled;

    public AutoSyncSwitchEvent(String text, boolean enabled) {
        super();
        this.text = text;
        this.enabled = enabled;
    }

}
