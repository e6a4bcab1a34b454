/*
 * Shows whether calendar, SMS and location access are available, with each row reading open or
 * closed. A closed row shows a right arrow and opens the system settings when tapped; an open row
 * has its click listener removed. The states are checked in onCreate and again in every onResume,
 * so returning from settings updates the rows. Location is judged in two steps: the
 * coarse-location permission first, then a one-shot MapManager fix whose result reaches
 * refreshLocationState through PermissionHandler. An all-zero fix or disabled GPS marks location
 * as closed.
 */
package com.telnero.ecard.view.myself.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;

/**
 * MyOrange 正在搜索界面
 */

public class MyOrangeSearchActivity extends EventBusActivity implements View.OnClickListener {

    private SimpleTitleBar titleBar;
    private View scheduleLayout; // 日程布局
    private View messageLayout; // 短信布局
    private View locationLayout; // 定位布局

    private TextView scheduleState; // 日程读取状态
    private TextView messageState; // 短信读取状态
    private TextView locationState; // 定位读取状态

    /**
     * Shared by refreshPermissionStates, the location callback and refreshLocationState; it is set
     * before a location request and can only be lowered by the callback.
     */
    private boolean locationEnabled = true;

    /**
     * Created with the activity on the main thread, so refreshLocationState runs there even when
     * the location callback arrives on another thread.
     */
    private PermissionHandler handler = new PermissionHandler();
    private MapManager mapManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orange_search);
        initTitleBar();
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the "MO07" page started in onResume, so each visible period is counted once.
        MobclickAgent.onPageEnd("MO07");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapManager != null) {
            mapManager.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MO07");
        MobclickAgent.onResume(this);
        // initViews already did a refresh in onCreate, so the first display runs the checks twice;
        // later resumes pick up changes made in settings.
        if (locationLayout != null) {
            refreshPermissionStates();
        }
    }

    @Override
    public void onClick(View v) {
        // All three rows open the same settings screen; only the message and location rows log an
        // analytics event.
        switch (v.getId()) {
            case R.id.my_orange_schedule_layout:
                DeviceUtil.openSettings(MyOrangeSearchActivity.this);
                break;
            case R.id.my_orange_message_layout:
                DeviceUtil.openSettings(MyOrangeSearchActivity.this);
                MobclickAgent.onEvent(MyOrangeSearchActivity.this, "MO0702");
                break;
            case R.id.my_orange_location_layout:
                DeviceUtil.openSettings(MyOrangeSearchActivity.this);
                MobclickAgent.onEvent(MyOrangeSearchActivity.this, "MO0703");
                break;
            default:
                break;
        }
    }

    /**
     * 权限是否已授予
     */
    private boolean hasPermission(String permission) {
        boolean hasPermission = false;
        // Above LOLLIPOP_MR1, so API 23 and up with runtime permissions; older releases go through
        // the support-library check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hasPermission =  PackageManager.PERMISSION_GRANTED == checkCallingOrSelfPermission(permission);
        } else {
            hasPermission = hasPermissionCompat(permission);
        }
        return hasPermission;
    }

    private boolean hasPermissionCompat(String permission) {
        return PackageManager.PERMISSION_GRANTED == android.support.v4.content.ContextCompat.checkSelfPermission(MyOrangeSearchActivity.this, permission);
    }

    /**
     * 初始化标题栏
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        scheduleLayout = findViewById(R.id.my_orange_schedule_layout);
        messageLayout = findViewById(R.id.my_orange_message_layout);
        locationLayout = findViewById(R.id.my_orange_location_layout);

        scheduleState = (TextView) findViewById(R.id.my_orange_schedule_state);
        messageState = (TextView) findViewById(R.id.my_orange_message_state);
        locationState = (TextView) findViewById(R.id.my_orange_location_state);

        refreshPermissionStates();
    }

    private void refreshPermissionStates() {
        boolean isScheduleEnabled;
        boolean isMessageEnabled;

        // On API 23+, a row is open only if the permission is granted and the DeviceUtil check
        // also passes; the second check is skipped when the permission is missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            isScheduleEnabled =  hasPermission(Manifest.permission.READ_CALENDAR);
            isMessageEnabled =  hasPermission(Manifest.permission.RECEIVE_SMS);
            if (isScheduleEnabled) {
                isScheduleEnabled = DeviceUtil.hasCalendarAccess(this);
            }
            if (isMessageEnabled) {
                isMessageEnabled = DeviceUtil.hasSmsAccess(this);
            }
            // With coarse location granted, the row is updated later by the location callback;
            // without it, the row is updated now as closed.
            locationEnabled = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationEnabled) {
                requestLocation();
            } else {
                refreshLocationState();
            }
        } else {
            // Before API 23, location is assumed to be enabled and a fix is requested anyway, so
            // the callback can still mark it closed.
            isScheduleEnabled = DeviceUtil.hasCalendarAccess(this);
            isMessageEnabled = DeviceUtil.hasSmsAccess(this);
            locationEnabled = true;
            requestLocation();
        }

        // Removing the listener on open rows makes tapping them do nothing.
        if (isScheduleEnabled) {
            scheduleLayout.setOnClickListener(null);
            scheduleState.setText(R.string.my_orange_setting_state_open);
            scheduleState.setCompoundDrawables(null, null, null, null);
        } else {
            scheduleLayout.setOnClickListener(this);
            scheduleState.setText(R.string.my_orange_setting_state_close);
            // setCompoundDrawablesWithIntrinsicBounds sizes the arrow itself; the plain
            // setCompoundDrawables above is only used to clear it.
            Drawable rightArrow = getResources().getDrawable(R.drawable.arrow_right_event);
            scheduleState.setCompoundDrawablesWithIntrinsicBounds(null, null, rightArrow, null);
        }

        if (isMessageEnabled) {
            messageLayout.setOnClickListener(null);
            messageState.setText(R.string.my_orange_setting_state_open);
            messageState.setCompoundDrawables(null, null, null, null);
        } else {
            messageLayout.setOnClickListener(this);
            messageState.setText(R.string.my_orange_setting_state_close);
            Drawable rightArrow = getResources().getDrawable(R.drawable.arrow_right_event);
            messageState.setCompoundDrawablesWithIntrinsicBounds(null, null, rightArrow, null);
        }
    }

    /**
     * 定位信息回调
     */
    private void requestLocation() {
	    // Any earlier MapManager is destroyed first, so a resume that repeats the request leaves
	    // one active location client.
	    if (mapManager != null) {
	        mapManager.onDestroy();
	    }
	    mapManager = new MapManager(this);
        mapManager.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo locationInfo) {
                // A null result is ignored: locationEnabled and the row keep their current values.
                if (locationInfo != null) {
                    // && binds tighter than ||, so this is (lat 0 and lon 0) or GPS off; for
                    // example lat 0, lon 12.5 with GPS on keeps location enabled.
                    if (locationInfo.getLatitude() == 0 && locationInfo.getLongitude() == 0 || !DeviceUtil.isGpsEnabled(MyOrangeSearchActivity.this)) {
                        locationEnabled = false;
                    }
                    handler.sendMessage(handler.obtainMessage(1));
                    // The manager is destroyed after the first non-null result, so each request
                    // gives at most one update.
                    if(mapManager != null){
	                    mapManager.onDestroy();
                    }
                }
            }
        });
    }

    /**
     * 刷新定位状态
     */
    private void refreshLocationState() {
        if (locationEnabled) {
            locationLayout.setOnClickListener(null);
            locationState.setText(R.string.my_orange_setting_state_open);
            locationState.setCompoundDrawables(null, null, null, null);
        } else {
            locationLayout.setOnClickListener(this);
            locationState.setText(R.string.my_orange_setting_state_close);
            Drawable rightArrow = getResources().getDrawable(R.drawable.arrow_right_event);
            locationState.setCompoundDrawablesWithIntrinsicBounds(null, null, rightArrow, null);
        }
    }

    /**
     * Only what 1 is handled; it redraws the location row from the current locationEnabled.
     */
    public class PermissionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshLocationState();
                    break;
                default:
                    break;
            }
        }
    }
}
