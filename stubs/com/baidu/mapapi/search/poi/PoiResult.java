/* Stand-in for the Baidu search SDK's PoiResult: one page of the places a stand-in POI search found (null list when none). */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {
    private final List<PoiInfo> allPoi;
    private final int currentPageNum;
    private final int totalPageNum;
    private final int currentPageCapacity;
    private final int totalPoiNum;

    /** Cuts page pageNum (from 0) of pageCapacity entries (10 when not positive) out of all the places found. */
    PoiResult(List<PoiInfo> found, int pageNum, int pageCapacity) {
        int capacity = pageCapacity > 0 ? pageCapacity : 10;
        int from = Math.max(0, pageNum) * capacity;
        this.totalPoiNum = found.size();
        this.totalPageNum = (found.size() + capacity - 1) / capacity;
        this.currentPageNum = Math.max(0, pageNum);
        this.currentPageCapacity = capacity;
        this.allPoi = from < found.size() ? new ArrayList<>(found.subList(from, Math.min(found.size(), from + capacity))) : null;
        this.error = found.isEmpty() ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public List<PoiInfo> getAllPoi() {
        return allPoi;
    }

    public int getCurrentPageNum() {
        return currentPageNum;
    }

    public int getTotalPageNum() {
        return totalPageNum;
    }

    public int getCurrentPageCapacity() {
        return currentPageCapacity;
    }

    public int getTotalPoiNum() {
        return totalPoiNum;
    }

    public List<CityInfo> getSuggestCityList() {
        return new ArrayList<>();
    }
}
