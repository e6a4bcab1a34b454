/*
 * Chooses a geocoder once, at create, from the region stored by MapStatus2, then forwards listener
 * and teardown calls to it. NotCN gets GeoCoderFallback; CN and Default both get BaiduGeoCoder.
 */
package com.telnero.ecard.framework.map;

import android.content.Context;

public class GeoCoderProvider {
    private GeoCodeSearch geoCoder;

    private GeoCoderProvider(MapStatus2.LocationRegion locationRegion, Context context) {
        this.geoCoder = null;
        if (MapStatus2.LocationRegion.NotCN.equals(locationRegion)) {
            this.geoCoder = new GeoCoderFallback(context);
        } else {
            this.geoCoder = new BaiduGeoCoder();
        }
    }

    public static GeoCoderProvider create(Context context) {
        return new GeoCoderProvider(MapStatus2.loadLocationRegion(context), context);
    }

    public void destroy() {
        // For the Baidu implementation this destroys the underlying GeoCoder; for the fallback it
        // only sets a flag.
        this.geoCoder.cancel();
    }

    public void setListener(GeoCodeResultListener geoCodeResultListener) {
        this.geoCoder.setGeoCodeResultListener(geoCodeResultListener);
    }
}
