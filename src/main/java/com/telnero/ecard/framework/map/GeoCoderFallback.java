/*
 * Implements GeoCodeSearch over the Android platform Geocoder, created with the device's default
 * locale; GeoCoderProvider picks it for the NotCN region. cancel only sets a flag and the listener
 * is only stored, so neither call releases the Geocoder.
 */
package com.telnero.ecard.framework.map;

import android.content.Context;
import android.location.Geocoder;

import java.util.Locale;

public class GeoCoderFallback implements GeoCodeSearch {
    protected Geocoder geocoder;
    private GeoCodeResultListener listener;
    private boolean cancelled = false;

    public GeoCoderFallback(Context context) {
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override // com.telnero.ecard.framework.map.GeoCodeSearch
    public void cancel() {
        this.cancelled = true;
    }

    @Override // com.telnero.ecard.framework.map.GeoCodeSearch
    public void setGeoCodeResultListener(GeoCodeResultListener geoCodeResultListener) {
        this.listener = geoCodeResultListener;
    }
}
