/* Stand-in for the Baidu search SDK's OnGetGeoCoderResultListener: receives the stand-in GeoCoder's answers on the main Looper. */
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
    void onGetGeoCodeResult(GeoCodeResult result);

    void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
