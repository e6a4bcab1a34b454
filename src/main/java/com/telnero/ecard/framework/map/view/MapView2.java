/*
 * Declares the map operations used by the app's views: lifecycle forwarding, markers wrapped as
 * MapOverlayItem, camera centre and zoom, my-location display, snapshots and map callbacks. Its
 * parameter and return types come from the Baidu map SDK, so an implementation takes Baidu
 * coordinates, listeners and status objects.
 */
package com.telnero.ecard.framework.map.view;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

public interface MapView2 {
    interface OnMarkerClickListener {
        boolean onMarkerClick(MapOverlayItem marker);
    }

    interface OnMarkerDragListener {
        void onMarkerDragStart(MapOverlayItem marker);
        void onMarkerDrag(MapOverlayItem marker);
        void onMarkerDragEnd(MapOverlayItem marker);
    }

    /**
     * Declares no members, so a caller of getProjection gets only an opaque handle.
     */
    interface Projection2 {

    }

    /*************************************** life cycle events ****************************************/
    void onCreate(Bundle savedInstanceState);
    void onSaveInstanceState(Bundle outState);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();

    /**
     * Requests a snapshot of the map through the given callback.
     *
     * @param callback
     */
    void takeSnapshot(BaiduMap.SnapshotReadyCallback callback);

    MapOverlayItem addOverlay(MapOverlayItem overlay);

    void setOnMarkerClickListener(OnMarkerClickListener callback);
    void setOnMarkerDragListener(OnMarkerDragListener callback);

    /**
     * Centre coordinates are Baidu LatLng values.
     */
    void setCenter(LatLng center);
    void setCenterWithZoom(LatLng center, float zoom);
    void setZoomLevel(float zoom);
    void setMyLocationEnabled(boolean flag);
    void setMyLocationData(MyLocationData data);

    MapStatus getMapStatus();
    float getZoomLevel();
    float getMaxZoomLevel();
    float getMinZoomLevel();

    Projection2 getProjection();

    void setOnMapLoadedCallback(BaiduMap.OnMapLoadedCallback callback);

    void setOnMapClickListener(BaiduMap.OnMapClickListener callback);
    View getMapView();
    void setOnMapStatusChangeListener(BaiduMap.OnMapStatusChangeListener listener);
}
