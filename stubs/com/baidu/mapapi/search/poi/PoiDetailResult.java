/* Stand-in for the Baidu search SDK's PoiDetailResult. No caller asks for a POI's details, so the stand-in PoiSearch never makes one. */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
    private String name;
    private String address;
    private String uid;
    private LatLng location;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getUid() {
        return uid;
    }

    public LatLng getLocation() {
        return location;
    }
}
