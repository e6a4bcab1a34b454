package com.telnero.ecard.framework.map.clusterutil.clustering;

import android.graphics.Bitmap;

import com.baidu.mapapi.model.LatLng;

/**
 * A point that ClusterManager groups: its position, and its own marker picture (or null).
 */
public interface ClusterItem {
    LatLng getPosition();

    Bitmap getBitmap();
}
