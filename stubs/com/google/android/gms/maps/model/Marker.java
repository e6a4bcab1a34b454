/* Stand-in for Google Play services maps' Marker. The app only removes markers of this kind; the stand-in map never adds any. */
package com.google.android.gms.maps.model;

public final class Marker {
    private Marker() {
    }

    public void remove() {
    }
}
