/* Stand-in for the Baidu Map SDK's MapPoi (a labelled point tapped on the base map). The stand-in map has no base-map labels, so none is ever handed out. */
package com.baidu.mapapi.map;

public final class MapPoi {
    private MapPoi() {
    }
}
