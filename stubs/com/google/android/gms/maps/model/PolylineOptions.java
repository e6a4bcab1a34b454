/* Stand-in for Google Play services maps' PolylineOptions: the line to add to the stand-in GoogleMap, which draws nothing. */
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
