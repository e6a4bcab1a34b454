/*
 * Tracks the device position through Android's LocationManager and reports it as JSON. start picks
 * the network or GPS provider if it is enabled, seeds lastLocation with the last known fix and
 * subscribes locationListener. Each new fix replaces lastLocation and sends "true" to the
 * registered LocationCallback. getGpsJson turns the latest fix into a report through JsonBuilder,
 * and stopUpdates unsubscribes. setCallback must come before start for the GPS-off status to be
 * delivered.
 */
package com.lorvitro.phone.bt.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

import org.json.JSONObject;

import com.lorvitro.phone.bt.log.Logger;
import com.lorvitro.phone.bt.message.JsonBuilder;

public class LocationController {
    private Context context;
    private LocationManager locationManager;
    /**
     * Written by the listener on each fix and read by getGpsJson; null until a last known location
     * or fix exists.
     */
    private Location lastLocation;
    /**
     * Keeps its value across calls to start, so if the requested network provider is not enabled,
     * a provider chosen earlier is used again.
     */
    private String provider = null;
    private LocationCallback callback = null;

    public LocationController(Context context) {
        this.context = context;
        Logger.debug("LocationManager", "LocationController: Start");
    }

    @SuppressLint("MissingPermission")
    private void startLocating(String provider) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providerList = locationManager.getProviders(true);
        for (String s : providerList) {
            Logger.debug("LocationManager", "Location providerList " + s);
        }
        switch (provider) {
            case LocationManager.NETWORK_PROVIDER:
                if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
                    this.provider = LocationManager.NETWORK_PROVIDER;
                } else {
                    Logger.error("LocationManager", "not user network or network disable");
                }
                break;

            case LocationManager.GPS_PROVIDER:
                if (providerList.contains(LocationManager.GPS_PROVIDER)) {
                    this.provider = LocationManager.GPS_PROVIDER;
                } else {
                    // Reached only when GPS is missing from the enabled list. Only if
                    // isProviderEnabled also reports it off is the callback told and the provider
                    // cleared.
                    boolean gpsIsOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if (!gpsIsOpen) {
                        notifyCallback("no gps or gps not turn on");
                        this.provider = null;
                        Logger.error("LocationManager", "not user gps or gps disable");
                    }
                }
                break;
        }

        if (this.provider != null) {
            Logger.debug("LocationManager", "getLocation: start requestLocationUpdates");
            lastLocation = locationManager.getLastKnownLocation(this.provider);
            // Requests updates no more often than every 500 ms and only after 10 metres of
            // movement.
            locationManager.requestLocationUpdates(this.provider, 500, 10, locationListener);
        } else {
            Logger.error("LocationManager", "provider is null");
        }
    }

    private void notifyCallback(String status) {
        if (callback != null) {
            callback.onLocationStatus(status);
        }
    }

    /**
     * Does nothing before start, because locationManager is assigned only there.
     */
    public void stopUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    public void start(String type){
        startLocating(type);
    }

    /**
     * Returns null until some location is known.
     */
    public JSONObject getGpsJson() {
        JSONObject gpsData = null;
        if (lastLocation != null) {
            gpsData = JsonBuilder.locationReport(lastLocation.getLatitude(),
                    lastLocation.getLongitude(), lastLocation.getProvider(), lastLocation.getTime());
            Logger.debug("LocationManager", "getJsonGps: " + gpsData);
        }
        return gpsData;
    }


    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
            Logger.debug("LocationManager", "onLocationChanged:  " + lastLocation);
            if (callback != null) {
                notifyCallback("true");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Receives "true" after each fix, or a message text when GPS is off.
     */
    public interface LocationCallback {
        void onLocationStatus(String str);
    }
}
