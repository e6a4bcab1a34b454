/* Stand-in for the Baidu Map SDK's BitmapDescriptor: the bitmap that a marker is drawn with. */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
