/* Stand-in for the Baidu Map SDK's MapStatusUpdate: a camera change (new centre and/or zoom) that BaiduMap applies. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Keeps what this update leaves unset (null centre, NaN zoom) and clamps the zoom to the map's range. */
    MapStatus applyTo(MapStatus current, float minZoom, float maxZoom) {
        float z = Float.isNaN(zoom) ? current.zoom : Math.max(minZoom, Math.min(maxZoom, zoom));
        return new MapStatus(target != null ? target : current.target, z);
    }
}
