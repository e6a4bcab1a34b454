/*
 * A FrameLayout that embeds a Baidu-backed MapView2 as a full-size child and forwards every
 * MapView2 call to it, so layouts and callers deal with a single view type. Construction loads the
 * location region through MapStatus2 first and then builds the delegate. The host must pass its
 * lifecycle calls through, because the pause state kept here also decides whether touches reach
 * the map.
 */
package com.telnero.ecard.framework.map.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.telnero.ecard.framework.map.MapStatus2;

public class CompatMapView extends FrameLayout implements MapView2 {
    /**
     * Set only by initMapView; it stays null when the two-argument constructor runs in the layout
     * editor.
     */
    private MapView2 delegate = null;
    /**
     * True from onPause until onResume; read by onInterceptTouchEvent.
     */
    private boolean paused = false;
    public CompatMapView(Context context) {
        super(context);

        initMapView(context);
    }

    public CompatMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor, which leaves delegate null.
        if(!isInEditMode()) {
            initMapView(context);
        }
    }

    public CompatMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initMapView(context);
    }

    /**
     * Loads the location region before the delegate exists. It then adds the delegate's view so
     * that it fills this layout on both axes.
     */
    private void initMapView(Context context) {
        MapStatus2.loadLocationRegion(context);

        // Init mapView
        this.delegate = new BaiduMapView(context);

        /**
         * Add mapView itself to the top level ViewGroup
         */
        View delegateView = delegate.getMapView();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        delegateView.setLayoutParams(lp);
        addView(delegateView);
    }

    @Override
    public MapOverlayItem addOverlay(MapOverlayItem overlayItem) {
        // Locks on the MapOverlayItem class, so adding a marker, which registers the item in that
        // class's registry, is serialized with any other code holding the same lock.
        synchronized (MapOverlayItem.class) {
            return delegate.addOverlay(overlayItem);
        }
    }

    @Override
    public void onResume() {
        this.paused = false;

        delegate.onResume();
    }

    @Override
    public void setZoomLevel(float zoomLevel) {
        delegate.setZoomLevel(zoomLevel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public void takeSnapshot(BaiduMap.SnapshotReadyCallback snapshotReadyCallback) {
        delegate.takeSnapshot(snapshotReadyCallback);
    }

    @Override
    public void setCenter(LatLng latLng) {
        delegate.setCenter(latLng);
    }

    @Override
    public void setCenterWithZoom(LatLng latLng, float zoomLevel) {
        delegate.setCenterWithZoom(latLng, zoomLevel);
    }

    @Override
    public void onPause() {
        this.paused = true;

        delegate.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        delegate.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        delegate.onDestroy();
    }

    @Override
    public void onStart() {
        delegate.onStart();
    }

    /**
     * Called with the host's onLowMemory. The map view keeps nothing here that it could drop.
     */
    public void onLowMemory() {
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        return super.dispatchHoverEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStop() {
        delegate.onStop();
    }

    @Override
    public MapStatus getMapStatus() {
        return delegate.getMapStatus();
    }

    /**
     * Returns this wrapper rather than the inner Baidu view, so callers that place the map in a
     * layout move the whole frame.
     */
    @Override
    public View getMapView() {
        return this;
    }

    @Override
    public float getMaxZoomLevel() {
        return delegate.getMaxZoomLevel();
    }

    @Override
    public float getMinZoomLevel() {
        return delegate.getMinZoomLevel();
    }

    @Override
    public Projection2 getProjection() {
        return delegate.getProjection();
    }

    @Override
    public float getZoomLevel() {
        return delegate.getZoomLevel();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While paused, this frame intercepts every touch and the map child receives none;
        // otherwise nothing is intercepted.
        return paused;
    }

    @Override
    public void setMyLocationData(MyLocationData myLocationData) {
        delegate.setMyLocationData(myLocationData);
    }

    @Override
    public void setMyLocationEnabled(boolean myLocationEnabled) {
        delegate.setMyLocationEnabled(myLocationEnabled);
    }

    @Override
    public void setOnMapClickListener(BaiduMap.OnMapClickListener onMapClickListener) {
        delegate.setOnMapClickListener(onMapClickListener);
    }

    @Override
    public void setOnMapLoadedCallback(BaiduMap.OnMapLoadedCallback onMapLoadedCallback) {
        delegate.setOnMapLoadedCallback(onMapLoadedCallback);
    }

    @Override
    public void setOnMapStatusChangeListener(BaiduMap.OnMapStatusChangeListener onMapStatusChangeListener) {
        delegate.setOnMapStatusChangeListener(onMapStatusChangeListener);
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        delegate.setOnMarkerClickListener(listener);
    }

    @Override
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        delegate.setOnMarkerDragListener(listener);
    }
}
