/*
 * Holds one process-wide Otto Bus whose ThreadEnforcer.ANY lets events be posted and handlers
 * registered from any thread.
 */
package com.telnero.ecard.model.event;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Bus提供类
 */
public class BusProvider {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus() {
        return bus;
    }
}
