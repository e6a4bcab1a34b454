/*
 * Holds one page of POI search results as a SearchResult: the POI list, paging counters, total
 * count, suggested cities and error code. One constructor copies these from a Baidu PoiResult. The
 * other builds a result from given values and marks it error-free. toString summarises the list
 * sizes and counters.
 */
package com.telnero.ecard.framework.map;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.List;

public class CompatPoiResult extends SearchResult {
    private List<PoiInfo> allPoi;
    private int currentPageCapacity;
    private int currentPageNum;
    private List<CityInfo> suggestCityList;
    private int totalPageNum;
    private int totalPoiNum;

    public List<PoiInfo> getAllPoi() {
        return this.allPoi;
    }

    public CompatPoiResult(PoiResult poiResult) {
        // With a null source, every field stays null or zero and error is not assigned.
        if (poiResult != null) {
            this.allPoi = poiResult.getAllPoi();
            this.currentPageNum = poiResult.getCurrentPageNum();
            this.totalPageNum = poiResult.getTotalPageNum();
            this.currentPageCapacity = poiResult.getCurrentPageCapacity();
            this.totalPoiNum = poiResult.getTotalPoiNum();
            this.suggestCityList = poiResult.getSuggestCityList();
            this.error = poiResult.error;
        }
    }

    public CompatPoiResult(List<PoiInfo> allPoi, int currentPageNum, int totalPageNum, int currentPageCapacity, int totalPoiNum, List<CityInfo> suggestCityList) {
        this.allPoi = allPoi;
        this.currentPageNum = currentPageNum;
        this.totalPageNum = totalPageNum;
        this.currentPageCapacity = currentPageCapacity;
        this.totalPoiNum = totalPoiNum;
        this.suggestCityList = suggestCityList;
        // Values passed in directly count as a successful search, so code that checks error treats
        // them like a good Baidu result.
        this.error = SearchResult.ERRORNO.NO_ERROR;
    }

    @Override
    public String toString() {
        // Null lists print as size 0; for example, a result with no POIs and no suggestions shows
        // "allPoi.size : 0" and "suggestCityList.size : 0".
        return "allPoi.size : " + (this.allPoi == null ? 0 : this.allPoi.size()) + ", currentPageNum : " + this.currentPageNum + ", totalPageNum : " + this.totalPageNum + ", currentPageCapacity : " + this.currentPageCapacity + ", totalPoiNum : " + this.totalPoiNum + ", suggestCityList.size : " + (this.suggestCityList != null ? this.suggestCityList.size() : 0);
    }
}
