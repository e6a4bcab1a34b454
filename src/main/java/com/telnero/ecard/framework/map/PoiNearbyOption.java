/*
 * Fluent option holder for a nearby keyword search around a LatLng; its setters return this so
 * calls chain. BaiduPoiSearcher copies the values into Baidu options. Page capacity is fixed at
 * 20, and sort type has no setter, so it stays null and the searcher leaves the Baidu sort unset.
 */
package com.telnero.ecard.framework.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.poi.PoiSortType;

public class PoiNearbyOption {
    private String keyword;
    private LatLng location;
    private final int pageCapacity = 20;
    private PoiSortType sortType;
    /**
     * -1 marks an unset radius, and BaiduPoiSearcher then does not set a radius on the Baidu
     * option.
     */
    private int radius = -1;
    private int pageNum = 0;

    public PoiNearbyOption setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public PoiNearbyOption setLocation(LatLng location) {
        this.location = location;
        return this;
    }

    public PoiNearbyOption setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public LatLng getLocation() {
        return this.location;
    }

    public PoiNearbyOption setPageNum(int pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    public PoiSortType getSortType() {
        return this.sortType;
    }

    public int getRadius() {
        return this.radius;
    }

    public int getPageNum() {
        return this.pageNum;
    }

    public int getPageCapacity() {
        // Returns the constant directly; the field holds the same 20.
        return 20;
    }
}
