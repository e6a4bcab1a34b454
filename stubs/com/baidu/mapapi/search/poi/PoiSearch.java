/* Stand-in for the Baidu search SDK's PoiSearch: searches the local PlaceTable by keyword in a city or around a
 * point (within the radius, nearest first) and posts a page of it on the main Looper to the listener set at that
 * time; none after destroy. */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;

public class PoiSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;
    private boolean destroyed;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        return answer(new PoiResult(PlaceTable.find(option.city, option.keyword, null, 0), option.pageNum, option.pageCapacity));
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option.location == null) {
            return false;
        }
        return answer(new PoiResult(PlaceTable.find(null, option.keyword, option.location, option.radius), option.pageNum, option.pageCapacity));
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private boolean answer(final PoiResult result) {
        if (destroyed) {
            return false;
        }
        main.post(() -> {
            if (!destroyed && listener != null) {
                listener.onGetPoiResult(result);
            }
        });
        return true;
    }
}
