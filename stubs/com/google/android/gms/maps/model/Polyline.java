/* Stand-in for Google Play services maps' Polyline: a line on the stand-in GoogleMap, which draws nothing. */
package com.google.android.gms.maps.model;

public final class Polyline {
    public void remove() {
    }
}
