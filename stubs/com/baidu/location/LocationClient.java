/* Stand-in for the Baidu location SDK's LocationClient (no positioning service here): reports the fix that a test set
 * with setFix, else the one in system property "stub.location.fix" ("lat,lng[,radius]"), else a failed fix
 * (TypeServerError). The address comes from the nearest place in the local PlaceTable. Fixes are posted on the
 * main Looper to the registered listeners: once per start, or every scanSpan ms (>= 1000) until stop. */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static volatile double[] testFix;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = currentFix(option.needAddress);
            for (BDLocationListener l : listeners) {
                l.onReceiveLocation(location);
            }
            if (option.scanSpan >= 1000) {
                main.postDelayed(this, option.scanSpan);
            } else {
                started = false;
            }
        }
    };

    public LocationClient(Context context) {
    }

    /** Sets the position that every LocationClient reports from now on (radius in metres). */
    public static void setFix(double latitude, double longitude, float radius) {
        testFix = new double[] {latitude, longitude, radius};
    }

    /** Drops the fix set by setFix; the system property, if any, applies again. */
    public static void clearFix() {
        testFix = null;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            main.post(report);
        }
    }

    public void stop() {
        started = false;
        main.removeCallbacks(report);
    }

    private static BDLocation currentFix(boolean needAddress) {
        BDLocation location = new BDLocation();
        double[] fix = testFix != null ? testFix : parse(System.getProperty("stub.location.fix"));
        if (fix == null) {
            return location;
        }
        location.locType = BDLocation.TypeNetWorkLocation;
        location.latitude = fix[0];
        location.longitude = fix[1];
        location.radius = (float) fix[2];
        PlaceTable.Place place = needAddress ? PlaceTable.nearest(new LatLng(fix[0], fix[1])) : null;
        if (place != null) {
            location.addrStr = place.poi.address;
            location.country = place.country;
            location.province = place.province;
            location.city = place.poi.city;
            location.district = place.district;
            location.street = place.street;
        }
        return location;
    }

    private static double[] parse(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                    parts.length > 2 ? Double.parseDouble(parts[2].trim()) : 0};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
