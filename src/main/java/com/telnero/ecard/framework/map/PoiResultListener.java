package com.telnero.ecard.framework.map;

/**
 * Receives the result of a PoiSearcher search.
 */
public interface PoiResultListener {
    void onPoiResult(CompatPoiResult poiResult);
}
