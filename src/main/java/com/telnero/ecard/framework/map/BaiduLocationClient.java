/*
 * Wraps the Baidu LocationClient behind LocationUpdates. The constructor sets GPS on, bd09ll
 * coordinates, optional address lookup, a scan span and no cache, then starts updates at once.
 * Each fix arrives in onReceiveLocation and goes to the listener given to setListener, if one is
 * set. stopUpdates and startUpdates pause and resume the same client. destroy stops it, drops the
 * listener and unregisters this callback.
 */
package com.telnero.ecard.framework.map;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.telnero.ecard.framework.util.Logger;

public class BaiduLocationClient implements BDLocationListener, LocationUpdates {
    private BDLocationListener listener;
    private LocationClient client = null;

    public BaiduLocationClient(Context context, int scanSpan, boolean needAddress) {
        // spans under one second fall back to the default of five seconds
        if (scanSpan < 1000) {
            scanSpan = 5000;
        }
        // The application context is used so the client holds no reference to an Activity passed
        // in by the caller.
        this.client = new LocationClient(context.getApplicationContext());
        this.client.registerLocationListener(this);
        LocationClientOption locationClientOption = new LocationClientOption();
        locationClientOption.setOpenGps(true);
        locationClientOption.setCoorType("bd09ll");
        locationClientOption.setIsNeedAddress(needAddress);
        locationClientOption.setScanSpan(scanSpan);
        locationClientOption.disableCache(true);
        this.client.setLocOption(locationClientOption);
        // Updates begin here, so the caller need not call startUpdates after construction; for
        // example, new BaiduLocationClient(ctx, 500, true) starts at once with a 5000 ms span.
        this.client.start();
    }

    public BaiduLocationClient(Context context, boolean needAddress) {
        // Five seconds, the same value the main constructor falls back to.
        this(context, 5000, needAddress);
    }

    @Override // com.telnero.ecard.framework.map.LocationUpdates
    public void startUpdates() {
        Logger.debug("BDAPIHelper", "startLocationUpdates");
        this.client.start();
    }

    public void setListener(BDLocationListener bDLocationListener) {
        this.listener = bDLocationListener;
    }

    @Override // com.telnero.ecard.framework.map.LocationUpdates
    public void stopUpdates() {
        Logger.debug("BDAPIHelper", "stopLocationUpdates");
        this.client.stop();
    }

    @Override // com.telnero.ecard.framework.map.LocationUpdates
    public void destroy() {
        Logger.debug("BDAPIHelper", "release");
        // The client is stopped before the listener is cleared and this callback unregistered, so
        // it is idle when this object detaches from it.
        stopUpdates();
        this.listener = null;
        this.client.unRegisterLocationListener(this);
    }

    @Override // com.baidu.location.BDLocationListener
    public void onReceiveLocation(BDLocation bDLocation) {
        Logger.debug("BDAPIHelper", "onReceiveLocation - bdLocation : " + bDLocation);
        // A fix that arrives before setListener, or after destroy, is logged and dropped.
        if (this.listener != null) {
            this.listener.onReceiveLocation(bDLocation);
        }
    }
}
