/* Stand-in for Google Play services maps' CameraUpdate: a camera move for the stand-in GoogleMap, which draws nothing and so has no camera to move. */
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
