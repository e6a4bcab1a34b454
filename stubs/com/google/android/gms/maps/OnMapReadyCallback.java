/* Stand-in for Google Play services maps' OnMapReadyCallback: told on the main Looper when the stand-in map is ready. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
