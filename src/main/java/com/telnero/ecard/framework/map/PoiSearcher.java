package com.telnero.ecard.framework.map;

/**
 * A POI search behind PoiSearchProvider: each search answers once through the listener.
 */
public interface PoiSearcher {
    void setResultListener(PoiResultListener poiResultListener);

    void searchPoi(PoiCityOption poiCityOption);

    void searchNearby(PoiNearbyOption poiNearbyOption);

    /**
     * Stops delivering results and releases the searcher.
     */
    void cancel();
}
