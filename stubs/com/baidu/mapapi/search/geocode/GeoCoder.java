/* Stand-in for the Baidu search SDK's GeoCoder: a reverse geocode answers from the local PlaceTable (the nearest
 * place within PlaceTable.ADDRESS_RANGE_METRES gives the address, the places within 5 km the POI list; none near:
 * RESULT_NOT_FOUND). The answer is posted on the main Looper to the listener set at that time; none after destroy. */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {
    private static final int POI_RADIUS_METRES = 5000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;
    private boolean destroyed;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (destroyed || option == null || option.location == null) {
            return false;
        }
        PlaceTable.Place place = PlaceTable.nearest(option.location);
        final ReverseGeoCodeResult result;
        if (place == null) {
            result = new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null, option.location, null);
        } else {
            ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
            detail.province = place.province;
            detail.city = place.poi.city;
            detail.district = place.district;
            detail.street = place.street;
            result = new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, place.poi.address, detail, option.location,
                    PlaceTable.find(null, null, option.location, POI_RADIUS_METRES));
        }
        main.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetReverseGeoCodeResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
