/*
 * Adapts the Baidu map SDK to the app's MapView2 interface. It owns one Baidu MapView and drives
 * that view's camera, snapshots and lifecycle, and it reports marker clicks and drags. addOverlay
 * attaches a Baidu Marker to a MapOverlayItem and records the item in the MapOverlayItem registry.
 * The marker callbacks later look the item up by its Marker in that same registry and hand it to
 * whichever listener has been set. The registry is emptied in onDestroy, and getProjection returns
 * this object itself as the Projection2.
 */
package com.telnero.ecard.framework.map.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.telnero.ecard.framework.util.Logger;

public class BaiduMapView implements BaiduMap.OnMarkerClickListener, BaiduMap.OnMarkerDragListener, MapView2, MapView2.Projection2 {
    private static final String TAG = "BDMapView";

    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * Cached Baidu projection; it is null until the first getProjection call and is refreshed on
     * each call after that.
     */
    private Projection projection;
    /**
     * Set through setOnMarkerClickListener; while it is null, marker clicks are logged and
     * reported as not handled.
     */
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;

    /**
     * Creates the Baidu view at once and hides its built-in zoom buttons. It then registers this
     * object as the map's marker click and drag listener, so every marker event on this map passes
     * through the methods below.
     */
    public  BaiduMapView(Context context) {
        this.mapView = new MapView(context);
        this.mapView.showZoomControls(false);
        this.baiduMap = this.mapView.getMap();
        this.baiduMap.setOnMarkerClickListener(this);
        this.baiduMap.setOnMarkerDragListener(this);
    }

    /**
     * Returns the item it was given in every case. A null item, or one with no position, comes
     * back untouched. Otherwise the item's icon bitmap becomes a Baidu marker at its position. Any
     * exception while building the marker is logged, and the item is returned without a marker.
     */
    @Override
    public MapOverlayItem addOverlay(MapOverlayItem compatMarker) {
        if (null == compatMarker) {
            Logger.warning(TAG, "addOverlayInternal - CompatMarker is null");
            return compatMarker;
        } else if (null == compatMarker.getPosition()) {
            Logger.warning(TAG, "addOverlayInternal - CompatMarker not contains position");
            return compatMarker;
        }

        try {
            MarkerOptions makerOpt = new MarkerOptions().position(compatMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(compatMarker.getIcon()));
            Marker marker = this.baiduMap.addOverlay(makerOpt);
            compatMarker.setMarker(marker);
        } catch (Exception e) {
            Logger.warning(TAG, "addOverlayInternal - failed to create marker: " + e);
            return compatMarker;
        }

        // Only items whose marker was built are registered. An item whose marker could not be
        // built is returned with no marker attached and is not registered.
        MapOverlayItem.register(compatMarker);

        return compatMarker;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Passes a null center, so only the zoom branch of setCenterWithZoom can run: a level from 2
     * to 21 is animated and anything else is ignored.
     */
    @Override
    public void setZoomLevel(float zoomLevel) {
        setCenterWithZoom(null, zoomLevel);
    }

    @Override
    public void takeSnapshot(BaiduMap.SnapshotReadyCallback snapshotReadyCallback) {
        this.baiduMap.snapshot(snapshotReadyCallback);
    }

    /**
     * Passes zoom 0, which lies outside both zoom ranges, so only the center is animated.
     */
    @Override
    public void setCenter(LatLng latLng) {
        setCenterWithZoom(latLng, 0);
    }

    /**
     * Chooses between one combined update and separate ones by range. Example: a center with zoom
     * 15 takes the combined path. The same center with zoom 21 misses the 3 to 20 range, so the
     * center is animated first, and zoom 21, which lies inside 2 to 21, follows as a second
     * update.
     */
    @Override
    public void setCenterWithZoom(LatLng latLng, float zoomLevel) {
        // Specify center and zoom simultaneously
        if (latLng != null && zoomLevel >= 3.0f && zoomLevel <= 20.0f) {
            baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, zoomLevel));
        } else {
            // Only set center
            if (latLng != null) {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(latLng));
            }

            // Only set zoom level
            if (zoomLevel >= 2.0f && zoomLevel <= 21.0f) {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.zoomTo(zoomLevel));
            }
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        // Removes everything drawn on the map; the MapOverlayItem registry keeps its entries until
        // onDestroy.
        this.baiduMap.clear();
    }

    @Override
    public void onPause() {
        this.mapView.onPause();
    }

    @Override
    public void onResume() {
        this.mapView.onResume();
    }

    @Override
    public void onDestroy() {
        // The Baidu view's own onDestroy is posted to the view's message queue and runs one second
        // later, while the overlay registry below is cleared at once.
        this.mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BaiduMapView.this.baiduMap != null && BaiduMapView.this.mapView != null) {
                    BaiduMapView.this.mapView.onDestroy();
                }
            }
        }, 1000);

        MapOverlayItem.clearAll();
    }

    @Override
    public MapStatus getMapStatus() {
        return this.baiduMap.getMapStatus();
    }

    @Override
    public View getMapView() {
        return this.mapView;
    }

    @Override
    public float getMaxZoomLevel() {
        return this.baiduMap.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return this.baiduMap.getMinZoomLevel();
    }

    @Override
    public Projection2 getProjection() {
        // Refreshes the cached projection on every call, so each caller sees the map's current
        // projection.
        this.projection = this.baiduMap.getProjection();
        return this;
    }

    @Override
    public float getZoomLevel() {
        return this.baiduMap.getMapStatus().zoom;
    }

    /**
     * Maps the Baidu marker back to its MapOverlayItem through the registry that addOverlay fills.
     * Returns false when no listener is set or the marker is not registered there; otherwise
     * returns the listener's own answer.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (null == markerClickListener) {
            Logger.warning(TAG, "onMarkerClick - CompatOnMarkerClickListener is null");
            return false;
        }

        MapOverlayItem compatMarker = MapOverlayItem.findByMarker(marker);
        if (null == compatMarker) {
            Logger.warning(TAG, "onMarkerClick - compatMarker is null");
            return false;
        }

        return markerClickListener.onMarkerClick(compatMarker);
    }

    /**
     * Drag events use the same lookup as clicks; without a listener or a registered item they are
     * logged and dropped.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        if (null == markerDragListener) {
            Logger.warning(TAG, "onMarkerDrag - CompatOnMarkerDragListener is null");
            return;
        }

        MapOverlayItem compatMarker = MapOverlayItem.findByMarker(marker);
        if (null == compatMarker) {
            Logger.warning(TAG, "onMarkerDrag - compatMarker is null");
            return;
        }

        markerDragListener.onMarkerDrag(compatMarker);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        if (null == markerDragListener) {
            Logger.warning(TAG, "onMarkerDragEnd - CompatOnMarkerDragListener is null");
            return;
        }

        MapOverlayItem compatMarker = MapOverlayItem.findByMarker(marker);
        if (null == compatMarker) {
            Logger.warning(TAG, "onMarkerDragEnd - compatMarker is null");
            return;
        }

        markerDragListener.onMarkerDragEnd(compatMarker);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        if (null == markerDragListener) {
            Logger.warning(TAG, "onMarkerDragStart - CompatOnMarkerDragListener is null");
            return;
        }

        MapOverlayItem compatMarker = MapOverlayItem.findByMarker(marker);
        if (null == compatMarker) {
            Logger.warning(TAG, "onMarkerDragStart - compatMarker is null");
            return;
        }

        markerDragListener.onMarkerDragStart(compatMarker);
    }

    @Override
    public void setMyLocationData(MyLocationData myLocationData) {
        baiduMap.setMyLocationData(myLocationData);
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        baiduMap.setMyLocationEnabled(myLocationEnabled);
    }

    @Override
    public void setOnMapClickListener(BaiduMap.OnMapClickListener onMapClickListener) {
        baiduMap.setOnMapClickListener(onMapClickListener);
    }

    @Override
    public void setOnMapLoadedCallback(BaiduMap.OnMapLoadedCallback onMapLoadedCallback) {
        baiduMap.setOnMapLoadedCallback(onMapLoadedCallback);
    }

    @Override
    public void setOnMapStatusChangeListener(BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener) {
        baiduMap.setOnMapStatusChangeListener(onMapStatusChangeListener);
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    @Override
    public void setOnMarkerDragListener(OnMarkerDragListener onMarkerDragListener) {
        this.markerDragListener = onMarkerDragListener;
    }
}
