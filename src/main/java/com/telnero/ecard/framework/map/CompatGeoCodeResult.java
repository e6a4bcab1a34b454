/*
 * Copies the location, address and error code out of a Baidu GeoCodeResult into a SearchResult
 * subclass; a null source leaves all three unset. Only the location has a getter.
 */
package com.telnero.ecard.framework.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;

public class CompatGeoCodeResult extends SearchResult {
    private String address;
    private LatLng location;

    public LatLng getLocation() {
        return this.location;
    }

    public CompatGeoCodeResult(GeoCodeResult geoCodeResult) {
        if (geoCodeResult != null) {
            this.location = geoCodeResult.getLocation();
            this.address = geoCodeResult.getAddress();
            this.error = geoCodeResult.error;
        }
    }
}
