/* Stand-in for the Baidu search SDK's OnGetPoiSearchResultListener: receives the stand-in PoiSearch's answers on the main Looper. */
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {
    void onGetPoiResult(PoiResult result);

    void onGetPoiDetailResult(PoiDetailResult result);
}
