package com.telnero.ecard.framework.map;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * PoiSearcher outside China: places come from the platform Geocoder by name, within the city or
 * around a point. Each search runs on its own thread and answers once on the main thread.
 */
public class GooglePoiSearch implements PoiSearcher {
    private static final String TAG = "GooglePoiSearch";
    private static final int PAGE_CAPACITY = 20;
    /** Degrees of latitude per metre, for the box around a nearby search. */
    private static final double DEGREES_PER_METRE = 1 / 111320.0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PoiResultListener listener;
    private volatile boolean cancelled = false;

    @Override
    public void setResultListener(PoiResultListener poiResultListener) {
        this.listener = poiResultListener;
    }

    @Override
    public void searchPoi(final PoiCityOption poiCityOption) {
        if (poiCityOption == null || TextUtils.isEmpty(poiCityOption.getKeyword())) {
            Logger.warning(TAG, "searchPoi - option or keyword is empty");
            return;
        }
        final String name = TextUtils.isEmpty(poiCityOption.getCity()) ? poiCityOption.getKeyword()
                : poiCityOption.getKeyword() + ", " + poiCityOption.getCity();
        search(name, null, 0, poiCityOption.getPageNum());
    }

    @Override
    public void searchNearby(PoiNearbyOption poiNearbyOption) {
        if (poiNearbyOption == null || TextUtils.isEmpty(poiNearbyOption.getKeyword())) {
            Logger.warning(TAG, "searchNearby - option or keyword is empty");
            return;
        }
        // Without a radius the box is 1000 m each way.
        int radius = poiNearbyOption.getRadius() > 0 ? poiNearbyOption.getRadius() : 1000;
        search(poiNearbyOption.getKeyword(), poiNearbyOption.getLocation(), radius, poiNearbyOption.getPageNum());
    }

    private void search(final String name, final LatLng center, final int radius, final int pageNum) {
        new Thread(TAG) {
            @Override
            public void run() {
                final List<PoiInfo> found = new ArrayList<PoiInfo>();
                try {
                    Geocoder geocoder = new Geocoder(BaseApplication.getAppContext(), Locale.getDefault());
                    int max = PAGE_CAPACITY * (pageNum + 1);
                    List<Address> addresses;
                    if (center != null) {
                        double dLat = radius * DEGREES_PER_METRE;
                        double dLng = dLat / Math.max(0.01, Math.cos(Math.toRadians(center.latitude)));
                        addresses = geocoder.getFromLocationName(name, max, center.latitude - dLat,
                                center.longitude - dLng, center.latitude + dLat, center.longitude + dLng);
                    } else {
                        addresses = geocoder.getFromLocationName(name, max);
                    }
                    if (addresses != null) {
                        for (int i = PAGE_CAPACITY * pageNum; i < addresses.size(); i++) {
                            found.add(toPoiInfo(addresses.get(i), name));
                        }
                    }
                } catch (Exception e) {
                    Logger.warning(TAG, "search - " + e);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && listener != null) {
                            int total = PAGE_CAPACITY * pageNum + found.size();
                            listener.onPoiResult(new CompatPoiResult(found, pageNum, pageNum + 1, PAGE_CAPACITY, total, null));
                        }
                    }
                });
            }
        }.start();
    }

    private static PoiInfo toPoiInfo(Address address, String name) {
        PoiInfo info = new PoiInfo();
        info.name = address.getFeatureName() != null ? address.getFeatureName() : name;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (line.length() > 0) {
                line.append(", ");
            }
            line.append(address.getAddressLine(i));
        }
        info.address = line.toString();
        info.city = address.getLocality();
        if (address.hasLatitude() && address.hasLongitude()) {
            info.location = new LatLng(address.getLatitude(), address.getLongitude());
        }
        return info;
    }

    @Override
    public void cancel() {
        cancelled = true;
        listener = null;
    }
}
