/*
 * Shows a destination on a Baidu map and lets the user open a navigation chooser from its marker.
 * onCreate reads the target coordinates and address from the intent, centers the map on the target
 * with a marker, and registers itself as the marker-click listener. Tapping the marker opens
 * ChooseNaviWindow with the address and the marker's point. MapManager starts location updates in
 * onResume and stops them in onPause, and the map view receives the activity's lifecycle calls.
 */
package com.telnero.ecard.framework.oramapservice;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.map.view.ChooseNaviWindow;
import com.telnero.ecard.framework.map.view.CompatMapView;
import com.telnero.ecard.framework.map.view.MapOverlayItem;
import com.telnero.ecard.framework.map.view.MapView2;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

public class OraMapNavActivity extends EventBusActivity implements MapView2.OnMarkerClickListener {

    public SimpleTitleBar titleBar;
    /**
     * Used only to start and stop location updates as the activity resumes and pauses.
     */
    private MapManager mapLifecycle;

    private CompatMapView mapView;

    private double startLng;
    private double startLat;
    private double targetLng;
    private double targetLat;
    /**
     * Shown in the navigation chooser. It stays null when the intent carries no targetAddress.
     */
    private String targetAddress;

    /**
     * 目的地位置覆盖物
     */
    private void addTargetMarker(LatLng position) {
        Logger.error("wuzj_OraMapNavActivity", "makerCover latitude=" + position.latitude + " longitude=" + position.longitude);

        // The center and the marker come from targetLat/targetLng, so those fields must be set
        // first. The argument is only logged.
        LatLng targetLatLng = new LatLng(targetLat, targetLng);
        //设定地图中心点和缩放值
        mapView.setCenterWithZoom(targetLatLng, 18.5f);

        // The blue circle drawable marks the destination, and zoom 18.5 is used for the center.
        MapOverlayItem targetOverlay = new MapOverlayItem().setPosition(targetLatLng).setIcon2(BitmapFactory.decodeResource(getResources(), R.drawable.rm_circle_blue));

        mapView.setMyLocationEnabled(true);
        mapView.addOverlay(targetOverlay);
    }

    @Override
    public boolean onMarkerClick(MapOverlayItem marker) {
        Logger.error("wuzj_OraMapNavActivity", "onMarkerClick longitude=" + marker.getPosition().longitude + " latitude" + marker.getPosition().latitude);
        // Copies the tapped marker's position into a new LatLng for the chooser.
        LatLng targetPoint = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
        ChooseNaviWindow window = new ChooseNaviWindow(this, targetAddress, targetPoint);
        // The window is anchored to the bottom of the navigation map layout and offset by the
        // status bar height.
        window.showAtLocation((View) findViewById(R.id.oranavmapview), Gravity.BOTTOM, 0, AppUtil.getStatusBarHeight(this));
        return false;
    }

    public void initTitleBar() {
        Logger.debug("wuzj_OraMapNavActivity", "initTitleBar");
        // Looked up here, so a layout without title_navbar skips the title setup instead of
        // failing.
        titleBar = (SimpleTitleBar) findViewById(R.id.title_navbar);
        Logger.debug("wuzj_OraMapNavActivity", "TitleBar is " + titleBar);
        if (titleBar != null) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            titleBar.setLeftImage(R.drawable.simple_title_bar_back_select);
            titleBar.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oramapnav);
        initTitleBar();
        // Created before onResume first calls startLocationUpdates on it.
        mapLifecycle = new MapManager(this);
        mapView = (CompatMapView) findViewById(R.id.bmapView);
        Intent it = getIntent();

        // Missing coordinate extras read as 0.
        startLng = it.getDoubleExtra("startPosiLng", 0);
        startLat = it.getDoubleExtra("startPosiLat", 0);
        targetAddress = it.getStringExtra("targetAddress");
        targetLng = it.getDoubleExtra("targetPosiLng", 0);
        targetLat = it.getDoubleExtra("targetPosiLat", 0);
        Logger.debug("wuzj_OraMapNavActivity", "lag is " + targetLat + " lng is " + targetLng + " mTargetAddress is " + targetAddress);

        /**
         * 在目的地坐标添加地图覆盖物
         */

        addTargetMarker(new LatLng(targetLat, targetLng));

        // Marker taps reach onMarkerClick on this activity.
        mapView.setOnMarkerClickListener(this);

        // The map view receives onCreate last, after the marker and listener are set up.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        mapView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();

        // Location updates stop while the activity is paused and restart in onResume.
        mapLifecycle.stopLocationUpdates();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        mapLifecycle.startLocationUpdates();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState(outState)，实现地图生命周期管理

        mapView.onSaveInstanceState(outState);

    }
}
