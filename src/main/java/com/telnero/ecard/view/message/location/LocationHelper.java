/*
 * Static wrappers around the Baidu location, geocoding and POI search SDKs. Each feature keeps its
 * client and the caller's callback in static fields. An entry method stores the callback and
 * starts a request, a listener class reports the outcome to any non-null callback, and a clear
 * method destroys the client and nulls the callbacks. So each feature handles one request at a
 * time, and a new call replaces the callback of any request still pending. stopLocation tears down
 * whatever location client and listener are stored.
 */
package com.telnero.ecard.view.message.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.oramapservice.OraPoiInfo;

import java.util.ArrayList;
import java.util.List;

public class LocationHelper {

    public static LocationClient locationClient = null;
    public static LocationClientOption locationOption = null;
    public static LocationCallback locationCallback = null;
    public static LocationReceiver locationListener = null;
    /**
     * Reset to 500 by stopLocation. At values below 1000 a failed fix stops location, while at
     * 1000 or more failures leave the client running for later fixes.
     */
    public static int locateInterval = 500;

    /**
     * Unregisters before stopping so no further fixes reach the receiver, then nulls every field.
     * Calling it with nothing stored is harmless.
     */
    public static void stopLocation() {
        locateInterval = 500;
        if (locationClient != null) {
            if (locationListener != null) {
                locationClient.unRegisterLocationListener(locationListener);
            }
            locationClient.stop();
        }
        locationListener = null;
        locationCallback = null;
        locationClient = null;
        locationOption = null;
    }

    public static class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            if (locationCallback != null) {
                // Fires on every received fix, before the result is checked, so callers see
                // onLocating even when the fix then fails.
                locationCallback.onLocating();
            }
            // A fix counts as failed when it is null, has no province or city, or no callback is
            // waiting.
            if (bdLocation == null || bdLocation.getProvince() == null || bdLocation.getCity() == null
                    || locationCallback == null) {
                if (locationCallback != null) {
                    locationCallback.onFailure();
                }
                if (locateInterval < 1000) {
                    stopLocation();
                }
            } else {
                OraPoiInfo oraPoiInfo = new OraPoiInfo();
                oraPoiInfo.setCity(bdLocation.getCity());
                oraPoiInfo.setLatitude(bdLocation.getLatitude());
                oraPoiInfo.setLongitude(bdLocation.getLongitude());
                int loctype = bdLocation.getLocType();
                // The name is filled with the street only for network-based fixes; other fix types
                // leave it unset.
                if (loctype == BDLocation.TypeNetWorkLocation) {
                    oraPoiInfo.setName(bdLocation.getStreet());
                }
                if (locationCallback != null) {
                    locationCallback.onSuccess(oraPoiInfo);
                }
                // A successful fix always stops location, so each request reports at most one
                // success.
                stopLocation();
            }
        }
    }

    public interface LocationCallback {

        void onSuccess(OraPoiInfo place);

        void onLocating();

        void onFailure();
    }


    public static SuggestionSearch suggestionSearch = null;
    public static SearchMarker searchCallback = null;

    public interface SearchMarker {

    }


    public static GeoCoder geoCoder = null;
    public static GeoCallback geoCallback = null;
    public static ReverseGeoCallback reverseCallback = null;

    /**
     * Reuses the stored GeoCoder or creates one, then sets a fresh listener and stores the
     * callback, replacing any earlier one.
     */
    public static void reverseGeocode(double lat, double lon, ReverseGeoCallback callback) {
        reverseCallback = callback;
        if (geoCoder == null)
            geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new GeoCodeListener());
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(lat, lon)));
    }

    public static class GeoCodeListener implements OnGetGeoCoderResultListener {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
            // A successful forward geocode is turned into a reverse geocode of its location, so
            // the final result arrives in onGetReverseGeoCodeResult.
            if (geoCodeResult != null && geoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(geoCodeResult.getLocation()));
            } else {
                if (geoCallback != null) {
                    geoCallback.onFailure();
                }
                if (reverseCallback != null) {
                    reverseCallback.onFailure();
                }
                clearGeoCoder();
            }
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
            // Fills city, street and coordinates from the address details. Both callbacks are
            // notified and the coder is then destroyed either way.
            OraPoiInfo poiInfo = new OraPoiInfo();
            if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                poiInfo.setCity(reverseGeoCodeResult.getAddressDetail().city);
                poiInfo.setName(reverseGeoCodeResult.getAddressDetail().street);
                poiInfo.setLatitude(reverseGeoCodeResult.getLocation().latitude);
                poiInfo.setLongitude(reverseGeoCodeResult.getLocation().longitude);
                if (geoCallback != null) {
                    geoCallback.onSuccess(poiInfo);
                }
                if (reverseCallback != null) {
                    reverseCallback.onSuccess(poiInfo, reverseGeoCodeResult.getPoiList());
                }
                clearGeoCoder();
            } else {
                if (geoCallback != null) {
                    geoCallback.onFailure();
                }
                if (reverseCallback != null) {
                    reverseCallback.onFailure();
                }
                clearGeoCoder();
            }
        }
    }

    /**
     * Destroys the coder, so the next reverseGeocode call creates a new instance.
     */
    public static void clearGeoCoder() {
        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
        geoCallback = null;
        reverseCallback = null;
    }

    public interface GeoCallback {

        void onSuccess(OraPoiInfo place);

        void onFailure();
    }

    public interface ReverseGeoCallback {

        void onSuccess(OraPoiInfo place, List<PoiInfo> pois);

        void onFailure();
    }


    public static PoiSearch poiSearch = null;
    public static PoiListCallback poiListCallback = null;
    public static PoiDetailCallback poiDetailCallback = null;

    public interface PoiListCallback {

        void onSuccess(List<OraPoiInfo> pois, PoiResult result);

        void onFailure();
    }

    public interface PoiDetailCallback {

        void onSuccess(OraPoiInfo pois);

        void onFailure();
    }

    /**
     * index is passed as the page number. A null city or keyword fails right away through the
     * callback, without starting a search.
     */
    public static void searchPoi(String city, String where, int index, PoiListCallback callback) {
        poiListCallback = callback;
        if (city == null || where == null) {
            if (poiListCallback != null) {
                poiListCallback.onFailure();
            }
            clearPoiSearch();
            return;
        }
        if (poiSearch == null) {
            poiSearch = PoiSearch.newInstance();
        }
        poiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener());
        poiSearch.searchInCity(new PoiCitySearchOption().city(city).keyword(where).pageNum(index));
    }

    public static class PoiSearchListener implements OnGetPoiSearchResultListener {
        @Override
        public void onGetPoiResult(PoiResult result) {

            // Only RESULT_NOT_FOUND is treated as an error code here; other error codes that still
            // carry a POI list go down the success path.
            if (result == null || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND ||
                    result.getAllPoi() == null) {
                if (poiListCallback != null) {
                    poiListCallback.onFailure();
                }
                clearPoiSearch();
                return;
            }

            // Copies each SDK POI into an OraPoiInfo, keeping list order; the raw PoiResult is
            // also handed on for paging details.
            List<OraPoiInfo> poiInfos = new ArrayList<>();
            if (result.getAllPoi() != null) {
                for (PoiInfo info : result.getAllPoi()) {
                    OraPoiInfo poiInfo = new OraPoiInfo();
                    poiInfo.setAddress(info.address);
                    poiInfo.setCity(info.city);
                    poiInfo.setLatitude(info.location.latitude);
                    poiInfo.setLongitude(info.location.longitude);
                    poiInfo.setUid(info.uid);
                    poiInfo.setName(info.name);
                    poiInfos.add(poiInfo);
                    Logger.info("poi","lat==" + info.location.latitude + "--lon==" + info.location.longitude + "--热点名==" + info.name);
                }
            }
            if (poiListCallback != null) {
                poiListCallback.onSuccess(poiInfos, result);
            }
            clearPoiSearch();
        }

        @Override
        public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
            // Any error code fails here, unlike the list search, which rejects only
            // RESULT_NOT_FOUND.
            if (poiDetailResult == null || poiDetailResult.error != SearchResult.ERRORNO.NO_ERROR) {
                if (poiDetailCallback != null) {
                    poiDetailCallback.onFailure();
                }
                clearPoiSearch();
                return;
            }
            OraPoiInfo poiInfo = new OraPoiInfo();
            poiInfo.setName(poiDetailResult.getName());
            poiInfo.setAddress(poiDetailResult.getAddress());
            poiInfo.setLatitude(poiDetailResult.getLocation().latitude);
            poiInfo.setLongitude(poiDetailResult.getLocation().longitude);
            poiInfo.setUid(poiDetailResult.getUid());
            if (poiDetailCallback != null) {
                poiDetailCallback.onSuccess(poiInfo);
            }
            clearPoiSearch();
        }
    }

    /**
     * Called after every outcome, so each search creates a new PoiSearch and the detail callback
     * is cleared along with the list callback.
     */
    public static void clearPoiSearch() {
        if (poiSearch != null) {
            poiSearch.destroy();
            poiSearch = null;
        }
        poiListCallback = null;
        poiDetailCallback = null;
    }
}
