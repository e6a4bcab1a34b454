/*
 * Shows a Google map with the user's position and draws a route between two places passed in the
 * launching Intent. onCreate sets up the map fragment and the title bar. Once the map is ready,
 * onMapReady moves the camera to the last known location and starts a DirectionsTask with the
 * origin and destination extras. The task's result comes back through onDirectionsReady, which
 * draws one polyline and fits the camera to the route's bounds; onDestroy cancels the task.
 */
package com.telnero.ecard.framework.map.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class GNavigatorActivity extends FragmentActivity implements OnMapReadyCallback, DirectionsTask.DirectionsCallback {
    private static final String TAG = "GNavigatorActivity";

    private GoogleMap map;
    private SimpleTitleBar titleBar;
    private Polyline routePolyline;
    /**
     * Null until onMapReady starts a request; onDestroy cancels it with interruption.
     */
    private DirectionsTask directionsTask;

    private void initTitleBar() {
        titleBar.setTitleText(R.string.navigation);

        titleBar.setLeftImage(R.drawable.ic_control_title_back);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gnavigator);

        // get map object
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.gnavi_map);
        // The field map is taken from getMap here, not from the callback's argument, and all later
        // calls in this class use it.
        mapFragment.getMapAsync(this);
        map = mapFragment.getMap();
        // The my-location layer is enabled only when fine location permission has already been
        // granted; nothing in this class requests that permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (directionsTask != null) {
            directionsTask.cancel(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // set map camera to current location
        LocationManager lm = (LocationManager) BaseApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With enabledOnly false the provider may be disabled. getLastKnownLocation then may
        // return null, which the check below handles. Without location permission it stays null.
        String bestProvider = lm.getBestProvider(criteria, false);
        Location location = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ? lm.getLastKnownLocation(bestProvider) : null;
        if (location != null) {
            // Two camera animations are issued back to back, and the second one, zoom 17 with
            // bearing 0 at the same point, is the final target.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 13f));
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(17)
                    .bearing(0)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        // get route data and draw the route line
        if (getIntent() == null) {
            return;
        }
        // Both extras are plain strings passed unchanged to DirectionsTask; if either is missing
        // or empty, the method stops here and no route is requested.
        String origin = getIntent().getStringExtra("origin");
        String destination = getIntent().getStringExtra("destination");
        if (TextUtils.isEmpty(origin) || TextUtils.isEmpty(destination)) {
            Logger.warning(TAG, "onCreate - error - origin or destination is empty");
            return;
        }
        directionsTask = new DirectionsTask(this);
        directionsTask.execute(origin, destination);
    }

    @Override
    public void onDirectionsReady(DirectionsTask.DirectionsResult directionsInfo) {
        // Rejects a null result, an empty point list or missing bounds before touching the map, so
        // a failed request leaves any earlier route in place.
        if (null == directionsInfo) {
            Logger.warning(TAG, "handleDirectionResult - error - directionsInfo is null");
            return;
        } else if (null == directionsInfo.points || 0 == directionsInfo.points.size()) {
            Logger.warning(TAG, "handleDirectionResult - error - directionPoints is empty");
            return;
        } else if (null == directionsInfo.bounds) {
            Logger.warning(TAG, "handleDirectionResult - error - directionBounds is null");
            return;
        }

        // Width 30 pixels. The colour is ARGB: alpha 0x8C, 140 of 255, over pure blue, so the line
        // is partly transparent.
        PolylineOptions polyOpt = new PolylineOptions().width(30).color(0x8C0000FF);
        for (int i = 0; i < directionsInfo.points.size(); i++) {
            polyOpt.add(directionsInfo.points.get(i));
        }
        // Removing the previous line first keeps at most one route on the map.
        if (null != routePolyline) {
            routePolyline.remove();
        }
        routePolyline = map.addPolyline(polyOpt);

        // adjust the map level to contain all route points
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(directionsInfo.bounds, 100));
    }
}
