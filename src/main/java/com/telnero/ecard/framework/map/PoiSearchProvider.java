/*
 * Picks a POI searcher once, from the region stored by MapStatus2: GooglePoiSearch for NotCN,
 * BaiduPoiSearcher for CN and Default. Search, listener and close calls are forwarded to it. Set
 * the listener before searching, since the Baidu searcher drops results that arrive with no
 * listener.
 */
package com.telnero.ecard.framework.map;

import android.content.Context;

public class PoiSearchProvider {
    private PoiSearcher searcher = null;

    private PoiSearchProvider(MapStatus2.LocationRegion locationRegion) {
        if (MapStatus2.LocationRegion.NotCN.equals(locationRegion)) {
            this.searcher = new GooglePoiSearch();
        } else {
            this.searcher = new BaiduPoiSearcher();
        }
    }

    public static PoiSearchProvider create(Context context) {
        return new PoiSearchProvider(MapStatus2.loadLocationRegion(context));
    }

    public void close() {
        if (this.searcher != null) {
            // On the Baidu searcher this destroys its PoiSearch.
            this.searcher.cancel();
        }
    }

    public void searchInCity(PoiCityOption poiCityOption) {
        this.searcher.searchPoi(poiCityOption);
    }

    public void searchNearby(PoiNearbyOption poiNearbyOption) {
        this.searcher.searchNearby(poiNearbyOption);
    }

    public void setListener(PoiResultListener poiResultListener) {
        this.searcher.setResultListener(poiResultListener);
    }
}
