/* Stand-in for the Baidu search SDK's GeoCodeResult (address to position). No caller starts a forward geocode, so the stand-in GeoCoder never makes one. */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
    private LatLng location;
    private String address;

    public LatLng getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }
}
