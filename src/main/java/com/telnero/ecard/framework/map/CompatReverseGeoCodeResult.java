/*
 * Copies the error code, formatted address, address components, location and nearby POI list from
 * a Baidu ReverseGeoCodeResult into a SearchResult subclass. GeoCodeResultListener receives this
 * wrapper in place of the Baidu result type. A null source leaves every field unset.
 */
package com.telnero.ecard.framework.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.util.List;

public class CompatReverseGeoCodeResult extends SearchResult {
    private String address;
    private ReverseGeoCodeResult.AddressComponent addressDetail;
    private LatLng location;
    private List<PoiInfo> poiList;

    public CompatReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        if (reverseGeoCodeResult != null) {
            this.error = reverseGeoCodeResult.error;
            this.address = reverseGeoCodeResult.getAddress();
            this.addressDetail = reverseGeoCodeResult.getAddressDetail();
            this.location = reverseGeoCodeResult.getLocation();
            this.poiList = reverseGeoCodeResult.getPoiList();
        }
    }
}
