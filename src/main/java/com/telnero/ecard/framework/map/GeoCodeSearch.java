package com.telnero.ecard.framework.map;

/**
 * A geocoder behind GeoCoderProvider: results go to the one listener that was set.
 */
public interface GeoCodeSearch {
    void setGeoCodeResultListener(GeoCodeResultListener geoCodeResultListener);

    /**
     * Stops delivering results and releases the geocoder.
     */
    void cancel();
}
