/*
 * Runs Baidu POI searches behind the app's PoiSearcher interface. searchPoi and searchNearby turn
 * the app's option objects into Baidu options and start an asynchronous search on one shared
 * PoiSearch. Results come back to onGetPoiResult because the constructor registers this object on
 * that PoiSearch. Each result is wrapped in CompatPoiResult and handed to the listener; a null
 * result or a missing listener is logged and the result dropped. Detail results are ignored, and
 * cancel destroys the PoiSearch.
 */
package com.telnero.ecard.framework.map;

import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.telnero.ecard.framework.util.Logger;

public class BaiduPoiSearcher implements OnGetPoiSearchResultListener, PoiSearcher {
    private PoiResultListener listener;
    /**
     * Created when the fields are initialised, before the constructor body registers this object
     * as its callback.
     */
    private PoiSearch poiSearch = PoiSearch.newInstance();

    @Override // com.telnero.ecard.framework.map.PoiSearcher
    public void cancel() {
        this.poiSearch.destroy();
    }

    public BaiduPoiSearcher() {
        this.poiSearch.setOnGetPoiSearchResultListener(this);
    }

    @Override // com.telnero.ecard.framework.map.PoiSearcher
    public void setResultListener(PoiResultListener poiResultListener) {
        this.listener = poiResultListener;
    }

    @Override // com.telnero.ecard.framework.map.PoiSearcher
    public void searchPoi(PoiCityOption poiCityOption) {
        // A null option starts no search, so no result callback follows.
        if (poiCityOption == null) {
            Logger.warning("BDPoiSearch", "searchNearby - option is null");
            return;
        }
        PoiCitySearchOption poiCitySearchOption = new PoiCitySearchOption();
        PoiCitySearchOption city = poiCitySearchOption.city(poiCityOption.getCity());
        PoiCitySearchOption keyword = city.keyword(poiCityOption.getKeyword());
        // PoiCityOption offers no setter for these, so capacity -1 and page 0 are always passed
        // through unchanged.
        PoiCitySearchOption pageCapacity = keyword.pageCapacity(poiCityOption.getPageCapacity());
        PoiCitySearchOption pageNum = pageCapacity.pageNum(poiCityOption.getPageNum());
        this.poiSearch.searchInCity(pageNum);
    }

    @Override // com.telnero.ecard.framework.map.PoiSearcher
    public void searchNearby(PoiNearbyOption poiNearbyOption) {
        if (poiNearbyOption == null) {
            Logger.warning("BDPoiSearch", "searchNearby - option is null");
            return;
        }
        PoiNearbySearchOption poiNearbySearchOption = new PoiNearbySearchOption();
        PoiNearbySearchOption keyword = poiNearbySearchOption.location(poiNearbyOption.getLocation()).keyword(poiNearbyOption.getKeyword());
        // Location, keyword, page capacity (always 20 from PoiNearbyOption) and page number are
        // always copied; radius and sort type below are copied only when set.
        PoiNearbySearchOption radius = keyword.pageCapacity(poiNearbyOption.getPageCapacity()).pageNum(poiNearbyOption.getPageNum());
        // -1 means no radius was set
        if (-1 != poiNearbyOption.getRadius()) {
            radius = radius.radius(poiNearbyOption.getRadius());
        }
        // With no sort type chosen, the Baidu option keeps its own default.
        if (poiNearbyOption.getSortType() != null) {
            radius = radius.sortType(poiNearbyOption.getSortType());
        }
        this.poiSearch.searchNearby(radius);
    }

    @Override // com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
    public void onGetPoiResult(PoiResult poiResult) {
        if (poiResult == null) {
            Logger.warning("BDPoiSearch", "onGetPoiResult - poiResult is null");
        } else if (this.listener == null) {
            Logger.warning("BDPoiSearch", "onGetPoiResult - listener is null");
        } else {
            this.listener.onPoiResult(new CompatPoiResult(poiResult));
        }
    }

    @Override // com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
    }
}
