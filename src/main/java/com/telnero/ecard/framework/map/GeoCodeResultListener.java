package com.telnero.ecard.framework.map;

/**
 * Receives the results of a GeoCodeSearch.
 */
public interface GeoCodeResultListener {
    void onGeoCodeResult(CompatGeoCodeResult result);

    void onReverseGeoCodeResult(CompatReverseGeoCodeResult result);
}
