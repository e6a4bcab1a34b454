/* Stand-in for Google Play services maps' GoogleMap (the map renderer can't be had): a plain map that draws
 * nothing; the lines added to it are plain Polyline objects. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {
    GoogleMap() {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options.getPoints());
    }
}
