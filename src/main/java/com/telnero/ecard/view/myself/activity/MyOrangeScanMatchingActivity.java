/*
 * Runs the pairing screen: a two-layer spinner plays while the activity starts and binds a
 * background Bluetooth service, and once bound it registers a listener, reports a busy event,
 * obtains fine-location permission (request code 102) and asks the service to connect to the
 * address from the "address" extra. Service callbacks and Bluetooth on/off broadcasts are turned
 * into what codes posted to ScanHandler, so every outcome is handled in one place on the main
 * thread. On success it stores connect state 2 and the device name, opens
 * MyOrangeGetPermissionsActivity and finishes. On failure, or when Bluetooth is turned off, it
 * tells the service, returns RESULT_CANCELED with an errCode extra and finishes. The back key and
 * the cancel button both open an exit dialog; confirming it disconnects, stores state -1 and
 * finishes.
 */
package com.telnero.ecard.view.myself.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvitro.phone.bt.BleConnectionInfo;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * MyOrange 正在配对界面
 *
 */

public class MyOrangeScanMatchingActivity extends EventBusActivity {

    private SimpleTitleBar titleBar;

    // 旋转动画
    private ImageView loadingWhiteView;
    private ImageView loadingGrayView;

    /**
     * Opens the exit confirmation and logs an analytics event; it does not stop pairing by itself.
     */
    private ImageView cancelView; // 取消按钮

    /**
     * Its text is replaced with the link-success string when ScanHandler handles a success
     * message.
     */
    private TextView settingPromptView;

    // 蓝牙Service 蓝牙开启关闭接口
    private BluetoothBGService bgService;

    /**
     * Starts empty and is replaced by the "address" extra in startMatching; whatever value it
     * holds is saved to SpUtils before connecting.
     */
    private String address = "";
    /**
     * Read from the "match_type" extra (default 1) only when an "address" extra is present.
     */
    private int matchType = 1;

    //扫描Handler
    private ScanHandler scanHandler = new ScanHandler(MyOrangeScanMatchingActivity.this);

    /**
     * Has the same value as the success what code 1, so a type 7 callback with use=true goes
     * through the pairing-success branch of ScanHandler.
     */
    private final int typeScan = 1;
    private final int typeNone = 0;

    /**
     * A single listener instance, handed to the service in onServiceConnected.
     */
    private final BluetoothStateCallback stateCallback = new BluetoothStateCallback();

    /**
     * Event codes passed to bgService.handleEventType: connect-fail from the failure branches of
     * ScanHandler, busy right after binding, and disconnect from the exit dialog.
     */
    private final int typeConnectFail = 6;
    private final int typeBusy = 7;
    private final int typeCancelled = 8;
    private final int typeDisconnect = 9;
    private final int typeTimeout = 10;

    //是否配对成功标志
    private boolean linked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitleBar and initViews look up their views.
        setContentView(R.layout.activity_my_orange_scan_matching);
        // 启动蓝牙服务
        startService(new Intent(MyOrangeScanMatchingActivity.this, BluetoothBGService.class));
        // 注册蓝牙开启关闭广播接收器
        registerReceiver(stateReceiver, createStateFilter());
        initTitleBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Undoes the bind made in onResume and the receiver registered in onCreate; the started
        // service is not stopped here.
        super.onDestroy();
        stopLoadingAnimation();
        unbindService(serviceConnection);
        unregisterReceiver(stateReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event opens the dialog, so holding Back does not stack dialogs;
        // returning true keeps the activity from closing without confirmation.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            showExitDialog(getResources().getString(R.string.my_orange_match_prompt));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 请求权限  权限回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 102 is the request code used in onServiceConnected.
            case 102:
                // 定位权限已授予，开始配对
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMatching();
                } else {// Permission Denied
                    ToastUtils.showToast(this, getString(R.string.my_orange_link_permissions_prompt));
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 启动并绑定蓝牙扫描连接service 通过该Service连接蓝牙设备
        if (bgService == null) {
            bindService(new Intent(MyOrangeScanMatchingActivity.this, BluetoothBGService.class),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 蓝牙开启关闭状态广播接收器
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        // 避免发送多次停止消息
        private boolean offSent = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // A missing extra yields 0, which matches none of the cases, so nothing is
                    // done.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // Both TURNING_OFF and OFF usually arrive when Bluetooth is switched
                            // off; offSent lets only the first of them post the stop message -2,
                            // so the result is set and finish is called just once.
                            if(!offSent) {
                                offSent = true;
                                scanHandler.sendMessage(scanHandler.obtainMessage(-2));
                            }
                            Logger.error("OrangeMatchingActivity", "onReceive---------STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            //监听蓝牙关闭，扫描停止
                            if(!offSent) {
                                offSent = true;
                                scanHandler.sendMessage(scanHandler.obtainMessage(-2));
                            }
                            Logger.error("OrangeMatchingActivity", "onReceive---------STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Logger.error("OrangeMatchingActivity", "onReceive---------STATE_ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.error("OrangeMatchingActivity", "onReceive---------STATE_TURNING_ON");
                            break;
                    }
                }
                default:
                    break;
            }
        }
    };

    /**
     * 退出提示框
     *
     * @param msg 提示框的内容
     */
    private void showExitDialog(String msg) {
        // The message text goes into a custom content view, because the builder receives a view
        // rather than a string.
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View dialogContentView = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        TextView dialogMessage = (TextView) dialogContentView.findViewById(R.id.dialog_message);
        dialogMessage.setText(msg);
        builder.setCustomView(dialogContentView);
        builder.setPositiveButton(R.string.my_orange_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming disconnects through the service when one is bound, stores state -1
                // and finishes without setResult, so the caller receives the default
                // RESULT_CANCELED with no data.
                dialog.dismiss();
                if (bgService != null) {
                    bgService.handleEventType(typeDisconnect);
                }
                SpUtils.setConnectDeviceState(MyOrangeScanMatchingActivity.this, -1);
                finish();
            }
        });
        builder.setNegativeButton(R.string.my_orange_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog orangeDialog = builder.create(true);
        // Touching outside the dialog does not dismiss it; only the two buttons close it.
        orangeDialog.setCanceledOnTouchOutside(false);
        orangeDialog.show();
    }

    //启动设备配对
    private void startMatching() {
        // Without an "address" extra, address stays "" and matchType stays 1, and the connect call
        // still runs with that empty address.
        Intent intent = getIntent();
        if (intent.hasExtra("address")) {
            address = intent.getStringExtra("address");
            matchType = intent.getIntExtra("match_type", 1);
        }
        Logger.debug("OrangeMatchingActivity", " mAddress = " + address + "  mMatchType = " + matchType);
        SpUtils.putDeviceAddress(MyOrangeScanMatchingActivity.this, address);
        // getStringExtra can return null even when hasExtra is true, so address is checked again
        // here; the service check covers a disconnect that happens before this point.
        if (address != null && bgService != null) {
            // The scan-bind auth status is written before connectDevice starts the connection.
            SpUtils.setSendAuthStatus(getApplicationContext(), BluetoothBGService.SCAN_BIND_STATE);
            bgService.connectDevice(address, false);
        }
    }

    // 初始化标题栏
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleText(R.string.my_orange_pairing_title);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        // The title bar is hidden, so exiting goes through the back key or the cancel button.
        titleBar.setVisibility(View.GONE);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog(getResources().getString(R.string.my_orange_match_prompt));
            }
        });
    }

    // 初始化控件
    private void initViews() {
        // Shows the setting section of the shared layout and hides the permission section.
        findViewById(R.id.my_orange_give_permissions_layout).setVisibility(View.GONE);
        findViewById(R.id.my_orange_start_setting_layout).setVisibility(View.VISIBLE);
        cancelView = (ImageView) findViewById(R.id.my_orange_start_cancel);
        settingPromptView = (TextView) findViewById(R.id.my_orange_start_setting_prompt);
        loadingWhiteView = (ImageView) findViewById(R.id.my_orange_start_loading_white);
        loadingGrayView = (ImageView) findViewById(R.id.my_orange_start_loading_gray);

        startLoadingAnimation();

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog(getResources().getString(R.string.my_orange_match_prompt));
                MobclickAgent.onEvent(MyOrangeScanMatchingActivity.this, "MO03_102");
            }
        });
    }

    // 启动loading动画
    private void startLoadingAnimation() {
        // Each image gets its own animation with a linear interpolator so the spin speed stays
        // constant; clearAnimation first restarts any animation that is already running.
        Animation animationWhite = AnimationUtils.loadAnimation(MyOrangeScanMatchingActivity.this, R.anim.card_extend_loading_anima_white);
        LinearInterpolator whiteLinearInterpolator = new LinearInterpolator();
        animationWhite.setInterpolator(whiteLinearInterpolator);
        loadingWhiteView.clearAnimation();
        loadingWhiteView.startAnimation(animationWhite);
        Animation animationGray = AnimationUtils.loadAnimation(MyOrangeScanMatchingActivity.this, R.anim.card_extend_loading_anima_gray);
        LinearInterpolator grayLinearInterpolator = new LinearInterpolator();
        animationGray.setInterpolator(grayLinearInterpolator);
        loadingGrayView.clearAnimation();
        loadingGrayView.startAnimation(animationGray);
    }

    private void stopLoadingAnimation() {
        // Called from onDestroy so the infinite spin does not keep running on a destroyed view.
        loadingWhiteView.clearAnimation(); // 清除动画
        loadingGrayView.clearAnimation();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast only works because BluetoothBGService returns its LocalBinder in the same
            // process.
            BluetoothBGService.LocalBinder binder = (BluetoothBGService.LocalBinder) service;
            bgService = binder.getService();
            // The listener is set before any event is sent or any connection starts, so no
            // callback is missed.
            bgService.setServiceListener(stateCallback);
            bgService.handleEventType(typeBusy);
            // Without fine location, the system permission dialog is shown and startMatching is
            // deferred to onRequestPermissionsResult; otherwise pairing starts at once.
            if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            } else {
                startMatching();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the exit dialog and the failure branches skip their
            // service calls and lets onResume bind again.
            bgService = null;
        }
    };

    /**
     * 蓝牙状态回调类 Service回调
     */
    private class BluetoothStateCallback implements BluetoothBGService.ServiceListener {

        @Override
        public void onServiceChange(int type, boolean use, Object obj) {
            Logger.debug("SMCDDemoBGService", "onManagerCallbackChange: >>>000>>use = " + use + ",  type = " + type);
            switch (type) {
                // Type 4 forwards obj as what 2.
                case 4:
                    scanHandler.sendMessage(scanHandler.obtainMessage(2, obj));
                    break;
                // Type 6 with use=true posts success (what 1) with the connection object; with
                // use=false it posts 0, which is only logged.
                case 6://连接状态
                    if (use) {
                        // 已连接
                        scanHandler.sendMessage(scanHandler.obtainMessage(1, obj));
                    } else {
                        // 断开连接
                        scanHandler.sendMessage(scanHandler.obtainMessage(0));
                    }
                    break;
                // Type 7 with use=false is a failure: it posts -1 and stores state -1.
                case 7:
                    if (use) {
                        scanHandler.sendMessage(scanHandler.obtainMessage(typeScan, obj));
                    } else {
                        scanHandler.sendMessage(scanHandler.obtainMessage(-1));
                        SpUtils.setConnectDeviceState(MyOrangeScanMatchingActivity.this, -1);
                    }
                    break;
                // Type 16 is handled like a failure: state -1 and what -1.
                case 16:
                    SpUtils.setConnectDeviceState(MyOrangeScanMatchingActivity.this, -1);
                    scanHandler.sendMessage(scanHandler.obtainMessage(-1));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Static with a WeakReference, so queued messages do not keep a destroyed activity alive;
     * messages that arrive after the activity has been collected are dropped.
     */
    public static class ScanHandler extends Handler {
        private final WeakReference<MyOrangeScanMatchingActivity> activityRef;

        public ScanHandler(MyOrangeScanMatchingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        // 连接操作
        @Override
        public void handleMessage(Message msg) {
            final MyOrangeScanMatchingActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Bluetooth turned off: the service is told the connection failed, any queued
                    // duplicates are removed, and errCode 1 lets the caller tell this case apart
                    // from an ordinary failure (errCode 0).
                    case -2:
                        //停止配对
                        if (activity.bgService != null) {
                            activity.bgService.handleEventType(activity.typeConnectFail);
                        }
                        activity.scanHandler.removeMessages(-2);
                        Intent resIntent1 = new Intent();
                        resIntent1.putExtra("errCode", 1);
                        activity.setResult(Activity.RESULT_CANCELED, resIntent1);
                        activity.finish();
                        break;
                    // Pairing failure from the service: same steps as -2, but with errCode 0.
                    case -1: // 配对失败
                        if (activity.bgService != null) {
                            activity.bgService.handleEventType(activity.typeConnectFail);
                        }
                        activity.scanHandler.removeMessages(-1);
                        Intent resIntent = new Intent();
                        resIntent.putExtra("errCode", 0);
                        activity.setResult(Activity.RESULT_CANCELED, resIntent);
                        activity.finish();
                        break;
                    case 0: // 断开连接
                        Logger.debug("OrangeMatchingActivity", "设备断开");
                        break;
                    case 1:    // 配对成功
                        if (!activity.linked) {
                            activity.linked = true;
                            ToastUtils.showToast(activity, activity.getString(R.string.my_orange_matching_success));
                            // 显示配对成功界面
                            activity.settingPromptView.setText(R.string.my_orange_link_success);
                            // State 2 marks a paired device; the failure and exit paths store -1
                            // instead.
                            SpUtils.setConnectDeviceState(activity, 2);
                            //保存设备名称
                            if (msg.obj instanceof BleConnectionInfo) {
                                BleConnectionInfo device = (BleConnectionInfo) msg.obj;
                                SpUtils.setConnectDeviceName(activity, device.getName());
                                Logger.debug("OrangeMatchingActivity", "设备名称 ：" + device.getName() + "   设备地址： " + device.getAddress());
                            }
                            // 进入设置与权限界面
                            activity.startActivity(new Intent(activity, MyOrangeGetPermissionsActivity.class));
                            activity.finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 创建蓝牙开启关闭广播过滤器.
     */
    private IntentFilter createStateFilter() {
        // Only Bluetooth adapter on/off changes are delivered to stateReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

}
