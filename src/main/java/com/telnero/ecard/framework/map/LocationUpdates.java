package com.telnero.ecard.framework.map;

/**
 * A source of location fixes that can be started, stopped and released.
 */
public interface LocationUpdates {
    void startUpdates();

    void stopUpdates();

    void destroy();
}
