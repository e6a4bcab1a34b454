package com.telnero.ecard.framework.map;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.telnero.ecard.framework.util.Logger;

/**
 * Location fixes for the screens and services: wraps BaiduLocationClient and turns each BDLocation
 * into a LocationInfo. As the callers read it, name holds the country, address and city the city,
 * and district the full street address. A fix without a position comes as 0,0.
 */
public class MapManager {
    private static final String TAG = "MapManager";

    public interface LocationCallback {
        void onLocationResult(LocationInfo locationInfo);
    }

    private final Context context;
    private BaiduLocationClient client;
    private LocationCallback callback;

    public MapManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationListener(LocationCallback locationCallback) {
        setLocationListener(locationCallback, false);
    }

    /**
     * Starts updates (every five seconds) that go to the given callback until onDestroy.
     */
    public void setLocationListener(LocationCallback locationCallback, boolean needAddress) {
        this.callback = locationCallback;
        if (client != null) {
            client.destroy();
        }
        client = new BaiduLocationClient(context, needAddress);
        client.setListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                LocationCallback cb = callback;
                if (cb != null && bdLocation != null) {
                    cb.onLocationResult(toLocationInfo(bdLocation));
                }
            }
        });
    }

    private static LocationInfo toLocationInfo(BDLocation location) {
        LocationInfo info = new LocationInfo();
        int locType = location.getLocType();
        if (locType == BDLocation.TypeServerError
                || locType == BDLocation.TypeNetWorkException
                || locType == BDLocation.TypeCriteriaException) {
            Logger.warning(TAG, "toLocationInfo - no fix : " + location);
            return info;
        }
        info.setLatitude(location.getLatitude());
        info.setLongitude(location.getLongitude());
        info.setName(location.getCountry());
        info.setAddress(location.getCity());
        info.setCity(location.getCity());
        info.setDistrict(location.getAddrStr());
        return info;
    }

    public void startLocationUpdates() {
        if (client != null) {
            client.startUpdates();
        }
    }

    public void stopLocationUpdates() {
        if (client != null) {
            client.stopUpdates();
        }
    }

    public void onDestroy() {
        callback = null;
        if (client != null) {
            client.destroy();
            client = null;
        }
    }
}
