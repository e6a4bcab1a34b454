/*
 * Adapts the Baidu geocoder to the app's GeoCodeSearch interface. The constructor creates a
 * GeoCoder and registers this object as its result callback. Each forward or reverse result is
 * then wrapped in a Compat result type and passed to the listener set through
 * setGeoCodeResultListener. A result that arrives null, or that arrives before any listener is
 * set, is logged as a warning and dropped.
 */
package com.telnero.ecard.framework.map;

import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.telnero.ecard.framework.util.Logger;

public class BaiduGeoCoder implements OnGetGeoCoderResultListener, GeoCodeSearch {
    private GeoCoder geoCoder = null;
    private GeoCodeResultListener listener;

    @Override // com.telnero.ecard.framework.map.GeoCodeSearch
    public void cancel() {
        // Nothing here creates a new GeoCoder, so after cancel the field still points at the
        // destroyed one.
        this.geoCoder.destroy();
    }

    public BaiduGeoCoder() {
        this.geoCoder = GeoCoder.newInstance();
        this.geoCoder.setOnGetGeoCodeResultListener(this);
    }

    @Override // com.telnero.ecard.framework.map.GeoCodeSearch
    public void setGeoCodeResultListener(GeoCodeResultListener geoCodeResultListener) {
        this.listener = geoCodeResultListener;
    }

    @Override // com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        if (geoCodeResult == null) {
            Logger.warning("BDGeoCoder", "onGetGeoCodeResult - result is null");
        } else if (this.listener == null) {
            Logger.warning("BDGeoCoder", "onGetGeoCodeResult - no listener to receive result");
        } else {
            // The listener gets the location, address and error code copied out of the Baidu
            // result, not the Baidu object itself.
            this.listener.onGeoCodeResult(new CompatGeoCodeResult(geoCodeResult));
        }
    }

    @Override // com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        if (reverseGeoCodeResult == null) {
            Logger.warning("BDGeoCoder", "onGetReverseGeoCodeResult - reverseGeoCodeResult is null");
        } else if (this.listener == null) {
            Logger.warning("BDGeoCoder", "onGetReverseGeoCodeResult - no listener to receive result");
        } else {
            this.listener.onReverseGeoCodeResult(new CompatReverseGeoCodeResult(reverseGeoCodeResult));
        }
    }
}
