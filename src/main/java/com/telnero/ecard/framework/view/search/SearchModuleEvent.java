/*
 * Event that carries a module id: the constructor stores it as given and getModuleId returns it.
 */
package com.telnero.ecard.framework.view.search;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.event.BaseEvent;

public class SearchModuleEvent extends BaseEvent {
    private int moduleId;
    public SearchModuleEvent(int moduleId) {
        Logger.debug("dev", "moduleId");
        this.moduleId = moduleId;
    }

    public int getModuleId() {
        return this.moduleId;
    }
}
