/* Stand-in for the Baidu search SDK's PoiSortType. The stand-in nearby search always lists nearest first. */
package com.baidu.mapapi.search.poi;

public enum PoiSortType {
    comprehensive,
    distance_from_near_to_far
}
