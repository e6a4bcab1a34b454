/* Stand-in for Google Play services maps' Polyline: a line on the stand-in GoogleMap, which draws nothing; it keeps its points until removed. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;

    public Polyline(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void remove() {
        points.clear();
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
