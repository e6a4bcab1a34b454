/*
 * Fluent option holder for a city keyword search, passed through PoiSearchProvider.searchInCity to
 * a searcher's searchPoi. Only city and keyword have setters, so page capacity stays -1 and page
 * number stays 0.
 */
package com.telnero.ecard.framework.map;

public class PoiCityOption {
    private String city;
    private String keyword;
    /**
     * BaiduPoiSearcher hands this -1 unchanged to the Baidu page capacity option.
     */
    private int pageCapacity = -1;
    private int pageNum = 0;

    public PoiCityOption setCity(String city) {
        this.city = city;
        return this;
    }

    public String getCity() {
        return this.city;
    }

    public PoiCityOption setKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public int getPageCapacity() {
        return this.pageCapacity;
    }

    public int getPageNum() {
        return this.pageNum;
    }
}
