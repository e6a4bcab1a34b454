/*
 * Wraps a Baidu or Google map marker together with the position and bitmap it was built from, and
 * keeps a class-wide registry so that a raw marker from a map callback can be matched back to its
 * wrapper. All registry methods and the marker removal lock the class object.
 */
package com.telnero.ecard.framework.map.view;

import android.graphics.Bitmap;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import java.util.HashSet;

public class MapOverlayItem {
    /**
     * A wrapper instance registered more than once is stored only once.
     */
    private static HashSet<MapOverlayItem> registry = new HashSet<>();
    private LatLng position;
    private Bitmap icon;

    private Object marker;
    private boolean hidden = false;
    public static synchronized void register(MapOverlayItem marker) {
        registry.add(marker);
    }
    /**
     * Linear scan that compares by reference, so only the exact object passed to setMarker
     * matches; returns null when nothing matches.
     */
    public static synchronized MapOverlayItem findByMarker(Object raw) {
        for (MapOverlayItem m: registry) {
            if (m != null && raw == m.getMarker()) {
                return m;
            }
        }
        return null;
    }
    public static synchronized void unregister(MapOverlayItem marker) {
        registry.remove(marker);
    }
    public static synchronized void clearAll() {
        registry.clear();
    }
    public LatLng getPosition() {
        return this.position;
    }
    public MapOverlayItem setIcon2(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public MapOverlayItem setPosition(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * Requires a Baidu Marker to be stored: a Google marker makes the cast throw
     * ClassCastException, and null throws NullPointerException.
     */
    public void setMarkerIcon (BitmapDescriptor icon) {
        Marker m = (Marker) marker;
        m.setIcon(icon);
    }

    public void setMarker(Object marker) {
        this.marker = marker;
    }

    public Bitmap getIcon() {
        return this.icon;
    }

    public Object getMarker() {
        return this.marker;
    }

    /**
     * Unregisters first, so the wrapper leaves the registry even with no marker attached; the
     * map-side removal depends on the concrete marker type.
     */
    public void removeFromMap() {
        unregister(this);
        if (marker == null) {
            return;
        }
        if (marker instanceof Marker) {
            synchronized (MapOverlayItem.class) {
                ((Marker) marker).remove();
            }
        } else if (marker instanceof com.google.android.gms.maps.model.Marker) {
            synchronized (MapOverlayItem.class) {
                ((com.google.android.gms.maps.model.Marker) marker).remove();
            }
        }
    }
}
