/*
 * Guides the user through granting SMS, calendar and location access, then logs in through a bound
 * BluetoothBGService. When the service reports success, the device is registered and one event
 * feed is enabled per granted permission. The settings screen then opens, and every activity in
 * ActivityStack is finished. Delayed handler messages act as timeouts: 1000 fires five minutes
 * after creation unless the grant button is pressed, and 1001 fires 130 s after each login
 * attempt. Login failure, a timeout or a confirmed exit stops the service, stores -1 as the
 * missing state and finishes the screen. Because the service binds asynchronously in onResume, a
 * login requested before the connection arrives is deferred through loginPending.
 */
package com.telnero.ecard.view.myself.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.schedule.ScheduleManager;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyOrangeGetPermissionsActivity extends EventBusActivity {

    /**
     * Null until onServiceConnected delivers the binder, and set back to null on disconnect;
     * several paths check it before use.
     */
    private BluetoothBGService service;

    private SimpleTitleBar titleBar;
    private Button givePermissionsButton;

    private Dialog progressDialog;
    /**
     * Starts true and is cleared only when a location fix on a pre-23 device returns (0, 0). The
     * pre-23 branch of requestMissingPermissions refuses a direct login while it is false.
     */
    private boolean locationValid;
    private MapManager mapManager;
    private int attemptCount;
    /**
     * Set when a login is requested before the service is bound; onServiceConnected clears it and
     * runs the login.
     */
    private boolean loginPending;

    private int pendingCode;
    /**
     * The TYPE_ and ACTION_ values are codes passed to service.handleEventType. ACTION_START is
     * sent on connect, ACTION_STOP on exit or failure, and each TYPE_ code after login when its
     * permission is held.
     */
    private final int TYPE_LOCATION;
    private final int TYPE_CALENDAR;
    private final int TYPE_SMS;
    private final int ACTION_START;
    private final int ACTION_STOP;
    private final int ACTION_RESET;

    private PermissionHandler handler;
    private final ServiceCallback callback;
    private final ServiceConnection serviceConnection;

    public MyOrangeGetPermissionsActivity() {
        locationValid = true;
        attemptCount = 0;
        pendingCode = 0;
        TYPE_LOCATION = 0;
        TYPE_CALENDAR = 1;
        TYPE_SMS = 2;
        ACTION_START = 7;
        ACTION_STOP = 8;
        ACTION_RESET = 9;
        handler = new PermissionHandler(this);
        callback = new ServiceCallback();
        // On connect the activity installs its listener and sends ACTION_START before any deferred
        // login. The listener must be in place before login status reports can arrive.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(final ComponentName n) {
                service = null;
            }
            @Override
            public void onServiceConnected(final ComponentName n, final IBinder binder) {
                Logger.debug("SMCDDemoBGService", "GetPermissions onServiceConnected: >>>");
                service = ((BluetoothBGService.LocalBinder) binder).getService();
                service.setServiceListener(callback);
                service.handleEventType(ACTION_START);
                if (loginPending) {
                    loginPending = false;
                    startBluetoothLogin();
                }
            }
        };
    }

    /**
     * SDK_INT > 22 means API 23+, where runtime grants exist; there checkCallingOrSelfPermission
     * on the application context is used, otherwise ContextCompat.checkSelfPermission on this
     * activity.
     */
    private boolean checkPermission(String permission) {
        boolean isPermissionGranted = false;
        if (Build.VERSION.SDK_INT > 22) { // android 6.0
            isPermissionGranted = getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            isPermissionGranted = hasPermission(permission);
        }
        return isPermissionGranted;
    }

    /**
     * Appends inPermission to ungrantedPermissions when it isn't held, so the list can be passed
     * straight to requestPermissions.
     */
    private boolean collectUngranted(List<String> ungrantedPermissions, String inPermission) {
        boolean b = true;
        if (getApplicationContext().checkCallingOrSelfPermission(inPermission) != PackageManager.PERMISSION_GRANTED) {
            ungrantedPermissions.add(inPermission);
        }
        return b;
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Confirming stops the service, stores -1 as the missing state and leaves; cancelling only
     * closes the dialog. Outside taps are disabled so the choice must be made with a button.
     */
    private void showExitDialog(String message) {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View contentView = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        TextView messageView = (TextView)contentView.findViewById(R.id.dialog_message);
        messageView.setText(message);
        builder.setCustomView(contentView);
        builder.setPositiveButton(R.string.my_orange_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (service != null) {
                    service.handleEventType(ACTION_STOP);
                }
                SpUtils.setIfmissingState(MyOrangeGetPermissionsActivity.this, -1);
                finish();
            }
        });
        builder.setNegativeButton(R.string.my_orange_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The dialog is kept in a field so startBluetoothLogin can show it again and a 1002 message
     * can dismiss it.
     */
    private void showLoadingDialog(String message) {
        progressDialog = LoadingDialogs.showLoading(this, message);
    }

    private void initTitleBar() {
        titleBar = (SimpleTitleBar)findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.my_orange_get_permissions_title);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog(getResources().getString(R.string.my_orange_match_prompt));
            }
        });
    }

    private void initGivePermissionsView() {
        // Builds the loading dialog only when none exists, so repeated setup doesn't stack
        // dialogs.
        if (progressDialog == null) {
            showLoadingDialog(getResources().getString(R.string.my_orange_get_permissions_sync_prompt));
        }
        findViewById(R.id.my_orange_give_permissions_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.my_orange_start_setting_layout).setVisibility(View.GONE);
        givePermissionsButton = (Button)findViewById(R.id.my_orange_give_permissions);
        givePermissionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pressing the button cancels the five-minute permission timeout armed in
                // onCreate, so the screen no longer closes on its own.
                handler.removeMessages(1000);
                requestMissingPermissions();
                MobclickAgent.onEvent(MyOrangeGetPermissionsActivity.this, "MO0403");
            }
        });
    }

    /**
     * On API 23+ this collects whichever of READ_SMS, RECEIVE_SMS, READ_CALENDAR and
     * ACCESS_FINE_LOCATION are missing. It asks for them at once, or logs in directly if nothing
     * is missing. Older releases have no runtime grants, so DeviceUtil checks and locationValid
     * decide between logging in and opening the settings dialog.
     */
    private void requestMissingPermissions() {
        List<String> deniedPermissions = new ArrayList<String>();
        String promptStr;
        if (Build.VERSION.SDK_INT > 22) { // android 6.0
            List<String> ungrantedPermissions = new ArrayList<String>();
            if(!collectUngranted(ungrantedPermissions, Manifest.permission.READ_SMS)) {
                deniedPermissions.add("red Sms");
            }
            collectUngranted(ungrantedPermissions, Manifest.permission.RECEIVE_SMS);
            if(!collectUngranted(ungrantedPermissions, Manifest.permission.READ_CALENDAR)) {
                deniedPermissions.add("Read Calendar");
            }
            if(!collectUngranted(ungrantedPermissions, Manifest.permission.ACCESS_FINE_LOCATION)) {
                deniedPermissions.add("GPS");
            }
            // Request code 100 sends the answer to onRequestPermissionsResult, which starts the
            // login whether or not the user grants.
            if (ungrantedPermissions.size() > 0) {
                if (deniedPermissions.size() > 0) {
                    promptStr = "You need to grant access to " + deniedPermissions.get(0);
                    for(int i = 1; i < deniedPermissions.size(); i++) {
                        promptStr = promptStr + ", " + deniedPermissions.get(i);
                    }
                    requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), 100);
                } else {
                    requestPermissions(ungrantedPermissions.toArray(new String[ungrantedPermissions.size()]), 100);
                }
            } else {
                startBluetoothLogin();
            }
        } else if (DeviceUtil.hasCalendarAccess(this) && (DeviceUtil.hasSmsAccess(this) || DeviceUtil.isHuaweiDevice()) && locationValid) {
            startBluetoothLogin();
        } else {
            showSettingsDialog();
        }
    }

    /**
     * The positive button sends the user to system settings through DeviceUtil; the negative
     * button goes on to log in without the missing access.
     */
    private void showSettingsDialog() {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View contentView = View.inflate(this, R.layout.fujitsu_scanner_err_dialog_default, null);
        TextView messageView = (TextView)contentView.findViewById(R.id.dialog_message);
        contentView.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.message_img).setVisibility(View.GONE);
        messageView.setText(R.string.my_orange_permissions_prompt1);
        builder.setCustomView(contentView);
        builder.setPositiveButton(R.string.my_orange_setting_state_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceUtil.openSettings(MyOrangeGetPermissionsActivity.this);
            }
        });
        builder.setNegativeButton(R.string.my_orange_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startBluetoothLogin();
            }
        });
        builder.create(true).show();
    }

    /**
     * Runs on each pre-23 resume; any earlier MapManager is destroyed first so only one listens.
     * The first non-null result also destroys the manager, so a single fix is taken.
     */
    private void startLocation() {
        if (mapManager != null) {
            mapManager.onDestroy();
        }
        mapManager = new MapManager(this);
        mapManager.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(final LocationInfo result) {
                if (result != null) {
                    if (result.getLatitude() == 0.0 && result.getLongitude() == 0.0) {
                        locationValid = false;
                    }
                    if (mapManager != null) {
                        mapManager.onDestroy();
                    }
                }
            }
        });
    }

    /**
     * Type 15 carries the login status as a String. Success stores 0 as the missing state, cancels
     * the login timeout, dismisses the loading dialog through 1002, starts the schedule and
     * completes setup. Failure cancels the timeout and exits through 1004. Type 12 shows its own
     * toast and exits through 1003. Other types are ignored.
     */
    private class ServiceCallback implements BluetoothBGService.ServiceListener {
        @Override
        public void onServiceChange(int type, boolean use, Object data) {
            Logger.debug("SMCDDemoBGService", "GetPermissions onManagerCallbackChange: >>>000>>use = " + use + ",  type = " + type);
            String responseStatus;
            switch (type) {
                case 15:
                    if (data instanceof String) {
                        responseStatus = (String) data;
                        Logger.debug("SMCDDemoBGService", "onManagerCallbackChange: >>>000>>loginStatus = " + responseStatus);
                        if (BluetoothBGService.LoginSuccessState.equals(responseStatus)) {
                            SpUtils.setIfmissingState(MyOrangeGetPermissionsActivity.this, 0);
                            handler.removeMessages(1001);
                            handler.sendEmptyMessage(1002);
                            ScheduleManager scheduleManager = new ScheduleManager(MyOrangeGetPermissionsActivity.this);
                            scheduleManager.initSchedule(null);
                            finishSetup();
                        } else if (BluetoothBGService.LoginFailState.equals(responseStatus)) {
                            handler.removeMessages(1001);
                            handler.sendEmptyMessage(1004);
                        }
                    }
                    break;

                case 12:
                    ToastUtils.showToast(MyOrangeGetPermissionsActivity.this, getString(R.string.my_orange_login_fail));
                    handler.removeMessages(1001);

                    Message msg = handler.obtainMessage();
                    msg.what = 1003;
                    handler.sendMessage(msg);
                    break;
            }
        }
    }

    /**
     * Clearing 1001 first keeps a single login timeout, so calling again restarts the 130000 ms
     * (130 s) window rather than adding another. When the service isn't bound yet, the attempt is
     * deferred and the timer is armed again on reconnect.
     */
    private void startBluetoothLogin() {
        if (progressDialog != null) {
            progressDialog.show();
        }
        // login timeout
        handler.removeMessages(1001);
        Message msg = new Message();
        msg.what = 1001;
        handler.sendMessageDelayed(msg, 130000);

        if (service == null) {
            loginPending = true;
            return;
        }
        ItemEntity itemEntity = LoginModel.getAccountInfo(this);
        // Uses the stored account's password, token and user name with BindState to start the bind
        // login, then begins listening for the status that ServiceCallback receives.
        service.bindWithCredentials(itemEntity.getPassWord(), itemEntity.getToken(), itemEntity.getMUserName(), BluetoothBGService.BindState);
        service.startListen();
    }

    /**
     * Registers the device, then enables calendar, SMS and location feeds only for permissions
     * still held. Location is checked against ACCESS_COARSE_LOCATION. finishAll closes every
     * activity registered in ActivityStack before this one finishes.
     */
    private void finishSetup() {
        service.registerDevice();
        if (checkPermission(Manifest.permission.READ_CALENDAR)) {
            service.handleEventType(TYPE_CALENDAR);
        }
        if (checkPermission(Manifest.permission.RECEIVE_SMS)) {
            service.handleEventType(TYPE_SMS);
        }
        if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            service.handleEventType(TYPE_LOCATION);
        }
        Intent intent = new Intent(this, MyOrangeSettingActivity.class);
        startActivity(intent);
        ActivityStack.finishAll();
        finish();
    }

    /**
     * Keeps the activity weakly so pending timeouts don't hold it; messages for a collected
     * activity are dropped.
     */
    public static class PermissionHandler extends Handler {
        private final WeakReference<MyOrangeGetPermissionsActivity> activityRef;
        public PermissionHandler(MyOrangeGetPermissionsActivity activityRef) {
            this.activityRef = new WeakReference<MyOrangeGetPermissionsActivity>(activityRef);
        }
        public void handleMessage(Message msg) {
            MyOrangeGetPermissionsActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                // The cases deliberately fall through. A 1000 message shows the permission toast,
                // then the login-fail toast, then exits. A 1001 or 1004 message shows only the
                // login-fail toast and exits. A 1003 message exits silently, because its toast was
                // already shown by the callback.
                case 1000:
                    ToastUtils.showToast(activity, activity.getString(R.string.my_orange_get_permissions_fail));
                case 1001:
                case 1004:
                    ToastUtils.showToast(activity, activity.getString(R.string.my_orange_login_fail));
                case 1003:
                    if (activity.service != null) {
                        activity.service.handleEventType(activity.ACTION_STOP);
                    }
                    SpUtils.setIfmissingState(activity, -1);
                    activity.finish();
                    break;

                case 1002:
                    // Dismisses only a showing dialog; a dialog that was never shown or is already
                    // closed is left alone.
                    if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                        activity.progressDialog.dismiss();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101:
                startBluetoothLogin();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orange_scan_matching);
        MobclickAgent.onEvent(this, "MO04");

        // permission step timeout
        handler.removeMessages(1000);
        Message msg = new Message();
        msg.what = 1000;
        handler.sendMessageDelayed(msg, 300000);

        initTitleBar();
        initGivePermissionsView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        handler.removeCallbacksAndMessages(null);
        if (mapManager != null) {
            mapManager.onDestroy();
        }
        unbindService(serviceConnection);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation through the exit dialog instead of leaving; only the first
        // key-down counts, so holding the key opens one dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog(getResources().getString(R.string.my_orange_match_prompt));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MO04");
        MobclickAgent.onPause(this);
    }

    /**
     * The map starts each checked permission at 0, which is PERMISSION_GRANTED, so a permission
     * left out of the request because it was already held counts as granted. For example, if only
     * READ_SMS was requested and denied, its entry becomes -1 and the toast shows. The login then
     * starts either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                Map currentPermissions = new HashMap();
                currentPermissions.put(Manifest.permission.READ_CALENDAR, 0);
                currentPermissions.put(Manifest.permission.READ_SMS, 0);
                currentPermissions.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
                for (int i = 0; i < permissions.length; i++) {
                    currentPermissions.put(permissions[i], grantResults[i]);
                }
                if ((Integer) currentPermissions.get(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                        || (Integer) currentPermissions.get(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                        || (Integer) currentPermissions.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                }
                startBluetoothLogin();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The location check runs only below API 23. Binding uses BIND_AUTO_CREATE, so the service is
     * created if it isn't running, and binding happens only while no connection exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MO04");
        MobclickAgent.onResume(this);
        if (Build.VERSION.SDK_INT < 23) {
            startLocation();
        }
        if (service == null) {
            Logger.debug("SMCDDemoBGService", "GetPermissions onResume: >>>");
            bindService(new Intent(this, BluetoothBGService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }
}
