/*
 * Shows the settings screen for a paired Bluetooth device and drives its lifecycle: reporting it
 * lost, unlocking it again by QR scan, deleting its data, unbinding it, and opening bus-card and
 * bank-card binding. Device state lives in SpUtils preferences; the activity copies it into
 * bindState and loseState and redraws with refreshView. Commands go two ways: server requests
 * through MyselfModel, and event codes to a bound BluetoothBGService, whose answers come back
 * through ManagerCallback and MyOrangeHandler. onCreate also connects the UnionPay TSM service and
 * loads version records, which the handler passes to UnionSession. onDestroy tears all of this
 * down.
 */
package com.telnero.ecard.view.myself.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.util.JsonResponseUtil.ErrorInfo;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.profile.MyselfModel;
import com.telnero.ecard.model.profile.api.ResponseCallback;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.scan.utils.cameradialog.QRScanActivity;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.blepayservice.BlePayManager;
import com.unionpay.tsmservice.TsmServiceManager;
import com.unionpay.tsmservice.model.UnionVersion;
import com.unionpay.tsmservice.union.CheckUnionActivity;
import com.unionpay.tsmservice.union.UnionAddCardActivity;
import com.unionpay.tsmservice.union.UnionEnvHelper;
import com.unionpay.tsmservice.union.UnionSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrangeSettingActivity extends EventBusActivity implements View.OnClickListener{

    private SimpleTitleBar titleBar;
    /**
     * Request code for the QR scan started in startBluetoothScan and checked in onActivityResult.
     * The storage permission request also uses 100, but permission results and activity results
     * are separate channels, so the two do not collide.
     */
    private final int scanRequestCode = 100;
    /**
     * These match the literal action codes that requestDeviceAction takes: 1 reports the device
     * lost, 3 deletes its data.
     */
    private final int loseAction = 1;
    private final int deleteDataAction = 3;
    private View scanningLayout;
    private View loseLayout;
    private TextView loseTitleText;
    private TextView loseStatusText;
    private TextView startBlueView;
    /**
     * Cached copy of SpUtils.getConnectDeviceState; refreshView maps 0 and -1 to "not link", 1 to
     * "linking", 2 to "linked" and 3 to "losed" text.
     */
    private int bindState = 0;
    /**
     * Cached copy of SpUtils.getIfmissingState: 1 means reported lost, 0 is set after a successful
     * unlock, -1 is set after delete or unbind and makes handler message 1 leave this screen.
     */
    private int loseState = 0;
    private View busCardBindingLayout;
    private View bankCardBindingLayout;
    private View userPermissionsLayout;
    private View unbindingView;
    private View deleteDataLayout;
    private boolean hasBinding;
    private TextView bankCardBindingText;
    private TextView busCardBindingText;
    private ImageView bankCardIcon;
    private ImageView busCardIcon;
    private TextView stateText;
    private TextView nameText;
    private TextView idText;
    private View scanningView;

    private String userName = "";
    private String deviceId = "";

    /**
     * Compared against settingMode in onServiceConnected to choose what to do once the background
     * service is bound.
     */
    private final int modeNone = 0;
    private final int modeLinking = 1;
    private final int modeLinked = 2;

    private BluetoothBGService bgService;
    private MyselfModel orangeModel;

    /**
     * Event codes passed to BluetoothBGService.handleEventType, and matched by action in
     * ManagerCallback.onServiceChange.
     */
    private final int actionUnlock = 7;
    private final int actionUnbind = 8;
    private final int actionSync = 9;
    private final int actionInit = 11;
    private final int actionDeleteData = 12;

    /**
     * Stays at -1 when the launching intent carries no "start_my_orange_setting_mode" extra;
     * onServiceConnected then falls to its default branch.
     */
    private int startMode = -1;
    /**
     * Set once in initSettingMode; reset to -1 after a linking-mode unlock has been handled, so a
     * later bind or callback does not repeat it.
     */
    private int settingMode = -1;
    /**
     * True only when launched with the setting-mode extra; exitPage then returns to
     * MainTabActivity instead of just finishing.
     */
    private boolean fromHomeFlag = false;
    /**
     * Created at field initialisation so it exists before onCreate posts message 100 to it.
     */
    private MyOrangeHandler handler = new MyOrangeHandler(this);
    /**
     * Tracks the TSM connection and is mirrored into UnionSession.setHasPendingTask by
     * tsmCallback.
     */
    private boolean tsmConnected = false;

    /**
     * Checked in checkSavePermission and after returning from app settings; requested with code
     * 100.
     */
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static slots filled by loadUnionVersions: index 0 for key "android", 1 "orange", 2
     * "orangefp", 3 "orangemain".
     */
    private static String[] unionVersions = new String[4];
    /**
     * Static list replaced with a fresh ArrayList in each onCreate and filled by
     * loadUnionVersions; checkSavePermission and the bank-card click reassign it from
     * UnionSession.
     */
    private static List<UnionVersion> unionVersionList;

    /**
     * Loading dialog built once by initViews; showMessageDialog shows it before unbinding and
     * unbindDevice and onDestroy dismiss it.
     */
    private Dialog progressDialog;
    private TsmServiceManager tsmService;
    /**
     * Registered with the background service in onServiceConnected so service results reach this
     * activity.
     */
    private ManagerCallback managerCallback = new ManagerCallback();

    //卡片相关UI、model、Callback
    private com.unionpay.tsmservice.model.FunctionCardModel tsmModel;

    //TSM服务连接、断开回调
    private final TsmServiceManager.TsmConnectionCallback tsmCallback =
            new TsmServiceManager.TsmConnectionCallback(){
                // Runs when TsmServiceManager reports a bind; the flag is pushed to UnionSession
                // so the UnionPay screens see the same connection state.
                @Override
                public void onConnected() {
                    tsmConnected = true;
                    UnionSession.getInstance().setHasPendingTask(tsmConnected);
                    Log.e("BLETEST" ,"TsmService connected.");
                }

                // Clears the flag on disconnect, again passing it through to UnionSession.
                @Override
                public void onDisconnected() {
                    tsmConnected = false;
                    UnionSession.getInstance().setHasPendingTask(tsmConnected);
                    Log.e("BLETEST" ,"TsmService disconnected.");
                }
            };

    /**
     * Static nested handler holding only a WeakReference, so queued messages do not keep a
     * finished activity alive; if the activity is already collected each message is dropped.
     */
    public static class MyOrangeHandler extends Handler{
        private final WeakReference<MyOrangeSettingActivity> activityRef ;
        public MyOrangeHandler(MyOrangeSettingActivity activity){
            this.activityRef = new WeakReference<MyOrangeSettingActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
           // All message work needs the activity's fields, so nothing runs once the reference has
           // been cleared.
           MyOrangeSettingActivity activity = activityRef.get();
            if(activity != null){
                switch (msg.what){
                    // Re-reads both states from preferences; views are set up asynchronously by
                    // message 100, so the redraw waits until loseStatusText exists.
                    case 0:
                        activity.bindState = SpUtils.getConnectDeviceState(activity);
                        activity.loseState = SpUtils.getIfmissingState(activity);
                        if(activity.loseStatusText != null){
                            activity.refreshView();
                        }
                        break;
                    // Sent after the service reports a data deletion; a stored lose state of -1
                    // sends the user back to MyOrangeActivity with the back stack above it
                    // cleared.
                    case 1:
                        activity.loseState = SpUtils.getIfmissingState(activity);
                        if(activity.loseState == -1){
                            Intent activityIntent = new Intent(activity,MyOrangeActivity.class);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(activityIntent);
                            activity.finish();
                        }
                        break;
                    // Posted from onCreate after the window's first layout pass, so findViewById
                    // runs against an attached view tree.
                    case 100:
                        activity.initTitleBar();
                        activity.initViews();
                        break;
                    // Posted by loadUnionVersions once the list is filled, moving the upgrade
                    // checks onto the main thread.
                    case 103:
                        UnionSession.getInstance().setUnionVersions(unionVersionList);
                        UnionEnvHelper.isUnionPayInstalled(BaseApplication.getAppContext());
                        UnionEnvHelper.checkUpgrades(unionVersionList);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Entry point for unlocking a lost device: it needs Bluetooth LE hardware, Bluetooth switched
     * on and a network, then opens QRScanActivity for a result.
     */
    private void startBluetoothScan(){
        //先检测当前设备有没有蓝牙，而且蓝牙是否是开启的
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //检测有没有蓝牙
        if (mBluetoothAdapter == null ||
                !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Reached when there is no adapter or the device lacks the BLE feature; the scan is
            // not started.
            ToastUtils.showToast(this, R.string.my_orange_not_buletooth);
            return;
        }
        //蓝牙是开的
        if (mBluetoothAdapter.isEnabled()) {
            //检测网络
            if(!NetworkUtils.isNetworkAvailable(this)){
                ToastUtils.showToast(this,getResources().getString(R.string.err_no_network_wait));
                return;
            }
            // The extras tell QRScanActivity which caller it serves; its result, with
            // "isLockSuccess", comes back to onActivityResult under scanRequestCode.
            Intent intent = new Intent(MyOrangeSettingActivity.this, QRScanActivity.class);
            intent.putExtra("is_home_page", true);
            intent.putExtra("is_my_orange_search_page", true);
            intent.putExtra("start_mode", 1);
            startActivityForResult(intent, scanRequestCode);
        } else {
            // Bluetooth present but off: prompt action 1 offers to open the Bluetooth settings.
            showPrompt(getString(R.string.my_orange_unlock_open_buletooth_prompt),1);
        }
    }

    /**
     * Shared by the scan result, the service's unlock callback and the linking branch of
     * onServiceConnected; it clears the lost flag in preferences and in memory.
     */
    private void onUnlockSuccess(){
        ToastUtils.showToast(MyOrangeSettingActivity.this, getResources().getString(R.string.my_orange_unlock_success));
        SpUtils.setIfmissingState(this, 0);
        loseState = 0;
        // A stored state of 2 is left as it is; any other state is shown as linking in memory,
        // while the stored value is not changed here.
        if (SpUtils.getConnectDeviceState(this) != 2) {
            bindState = 1;
        }

        // Views may not exist yet if the unlock lands before message 100 has run.
        if(loseStatusText!= null){
            refreshView();
        }
        // Hands a message with what 102 to MessageDispatcher, as requestDeviceAction and
        // unbindDevice also do after a state change.
        Message message = new Message();
        message.what = 102;
        MessageDispatcher.getInstance().handleMessage(message);
    }

    /**
     * Moves the account's "passed" flag from 1 to 2 on the server and then in the local login
     * provider; it runs only when the activity was started with the SpUtils start flag.
     */
    private void syncAccountStatus(){
        ItemEntity loginData = LoginDataReader.loadLoginData(BaseApplication.getAppContext());
        final String clientId = loginData.getClientId();
        // Guard: with no client id, or a passed value other than 1, nothing is sent. Once the
        // update succeeds the local value is 2, so later calls stop here.
        if(TextUtils.isEmpty(clientId) || loginData.getPassed() != 1){
            Logger.debug("MyOrangeSettingActivity","changeAccountMessage() mClientid="+ clientId + ", Passed=" + loginData.getPassed());
            return;
        }
        // Only "ispassed" = 2 is sent, as a PUT to ApiClient.accountUrl.
        RequestParams params = new RequestParams();
        params.put("ispassed",2);
        String path = ApiClient.accountUrl;
        ApiClient.sendPut(BaseApplication.getAppContext(), path, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("MyOrangeSettingActivity","changeAccountMessage() onFailure statusCode = " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug("MyOrangeSettingActivity","changeAccountMessage() onFailure statusCode = " + statusCode);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("MyOrangeSettingActivity","changeAccountMessage() onSuccess statusCode = " + statusCode);
                try {
                    // The local row is touched only when the reply has a "head" whose "status"
                    // parses to 0; a non-numeric status throws and is caught and logged below.
                    if (response.has("head")) {
                        JSONObject responseHead = response.getJSONObject("head");
                        String status = responseHead.getString("status");
                        Logger.debug("MyOrangeSettingActivity","changeAccountMessage()  status = " + status);
                        // Example: status "0" writes passed = 2 into the LOGIN_URI row whose
                        // ClientID matches; any other status leaves the local row as it was.
                        if (Integer.parseInt(status) == 0) {
                            ContentResolver cr = BaseApplication.getAppContext().getContentResolver();
                            Uri uri = LoginDataReader.LOGIN_URI;
                            ContentValues values = new ContentValues();
                            values.put("passed", 2);
                            cr.update(uri, values, "ClientID=?", new String[]{clientId});
                        }
                    }
                } catch (Exception e) {
                    Logger.error("MyOrangeSettingActivity","changeAccountMessage e = " + e);
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Builds the shared confirmation dialog. action 0 confirms data deletion (extra prompt text,
     * larger font), 1 leads to Bluetooth settings, 2 confirms a loss report. The parameter named
     * context is the message text.
     */
    private void showPrompt(String context,int action){
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View view = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        TextView messageText = (TextView) view.findViewById(R.id.dialog_message);
        TextView messagePrompt = (TextView) view.findViewById(R.id.dialog_message_prompt);
        // Only the delete-data prompt shows the second text line, at 16 against 14 for the others.
        if(action == 0){
            messagePrompt.setText(getResources().getString(R.string.my_orange_request_delete_data_content));
            messagePrompt.setVisibility(View.VISIBLE);
            messageText.setTextSize(16);
            messageText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }else{
            messagePrompt.setVisibility(View.GONE);
            messageText.setTextSize(14);
            messageText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        messageText.setText(context);
        builder.setCustomView(view);
        // Action 1 gets a "set bluetooth" button label; actions 0, 2 and any other value use OK.
        builder.setPositiveButton(action == 0 ? R.string.my_orange_ok : action == 1 ? R.string.my_orange_set_buletooth : R.string.my_orange_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.dismiss();
                        // The positive button routes by action: 0 sends request code 3, 2 sends
                        // request code 1; action 1 first needs BLUETOOTH_ADMIN.
                        if(action == 0){
                            requestDeviceAction(3);
                        }else if(action == 1){
                            // Without the permission it is requested with code 1, and
                            // onRequestPermissionsResult opens the settings once it is granted.
                            boolean hasPermission = hasPermission(Manifest.permission.BLUETOOTH_ADMIN);
                            if(!hasPermission){
                                ActivityCompat.requestPermissions(MyOrangeSettingActivity.this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);
                            }else{
                                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                            }

                        }else if(action==2){
                            // Reports the device lost through requestDeviceAction.
                            requestDeviceAction(1);
                        }
                    }
                });

        builder.setNegativeButton(R.string.my_orange_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.dismiss();
                    }
                });
        // Built non-cancelable, so only the two buttons close it.
        OraDialog dialog = builder.create(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Checks through the application context with checkCallingOrSelfPermission, which here is this
     * process's own grant.
     */
    private boolean hasPermission(String permission){
        return getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Confirmation dialog before unbinding, taking a string resource id; the positive button runs
     * unbindDevice after a network check.
     */
    private void showMessageDialog(int message){
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View view = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        TextView messageText = (TextView) view.findViewById(R.id.dialog_message);
        messageText.setText(message);
        builder.setCustomView(view);
        builder.setPositiveButton(R.string.my_orange_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.dismiss();
                        // Offline, the dialog just closes with a toast and no request is made.
                        if(!NetworkUtils.isNetworkAvailable(MyOrangeSettingActivity.this)){
                            ToastUtils.showToast(MyOrangeSettingActivity.this,getResources().getString(R.string.err_no_network_wait));
                            return;
                        }
                        // progressDialog is built by initViews; if the dialog is used before that,
                        // the unbind still runs without a spinner.
                        if(progressDialog != null){
                            progressDialog.show();
                        }
                        // unbindDevice dismisses the spinner in both of its callbacks.
                        unbindDevice();
                        MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                    }
                });

        builder.setNegativeButton(R.string.my_orange_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.dismiss();
                        MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                    }
                });
        OraDialog dialog = builder.create(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Keeps the loading dialog returned by LoadingDialogs so later code can show and dismiss it.
     */
    private void showProgress(String content){
        progressDialog = LoadingDialogs.showLoading(this, content);
    }

    /**
     * Sends a server request for action 1 (report loss, via requestLose) or 3 (delete data, via
     * requestLoseOrDelete); any other code builds the callback but sends nothing.
     */
    private void requestDeviceAction(final int action){
        if(!NetworkUtils.isNetworkAvailable(this)){
            ToastUtils.showToast(this,getResources().getString(R.string.err_no_network_wait));
            return;
        }
        // The callback has two paths: a parsed reply carrying "status", and an error path with
        // ErrorInfo that only shows the failure toast.
        ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public void onResponse(int statusCode, JSONObject response) {
                try {
                    // A reply with no "status" throws JSONException, which is printed and shows no
                    // toast.
                    int status = response.getInt("status");
                    if(status == 0){
                        String str = "";
                        // Loss confirmed: the lost flag becomes 1 in preferences and memory, and
                        // refreshView greys the card rows and shows the scan row.
                        if(action == 1){
                            scanningLayout.setVisibility(View.VISIBLE);
                            str = getResources().getString(R.string.my_orange_request_lose_success_prompt);
                            SpUtils.setIfmissingState(MyOrangeSettingActivity.this,1);
                            loseState = 1;
                            refreshView();
                        }else if(action == 3){
                            // Deletion confirmed: the background service gets actionDeleteData,
                            // the binding removal is fired with no callback, the preferences are
                            // reset, and the screen is replaced by MyOrangeActivity.
                            str = getResources().getString(R.string.my_orange_request_delete_data_success_prompt);
                            if(bgService != null){
                                bgService.handleEventType(actionDeleteData);
                            }
                            //清空数据
                            orangeModel.requestRemoveBinding(null);
                            SpUtils.setIfmissingState(MyOrangeSettingActivity.this,-1);
                            SpUtils.getInstance().resetPreferences(MyOrangeSettingActivity.this);
                            startActivity(new Intent(MyOrangeSettingActivity.this, MyOrangeActivity.class));
                            MyOrangeSettingActivity.this.finish();
                        }

                        // Runs for both actions after local state is updated, then the success
                        // toast shows, even though action 3 has already called finish.
                        Message message = new Message();
                        message.what = 102;
                        MessageDispatcher.getInstance().handleMessage(message);
                        ToastUtils.showToast(MyOrangeSettingActivity.this,str);
                    }else{
                        // A non-zero status picks the failure text for the action; for other codes
                        // the string stays empty.
                        String str = "";
                        if(action == 1){
                            str = getResources().getString(R.string.my_orange_request_lose_fail_prompt);
                        }else if(action == 3){
                            str = getResources().getString(R.string.my_orange_request_delete_data_fail_prompt);
                        }
                        ToastUtils.showToast(MyOrangeSettingActivity.this, str);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Network or server error: only a failure toast, no state change.
            @Override
            public void onResponse(int statusCode, ErrorInfo info, JSONObject responseJson) {
                String str = "";
                if(action == 1){
                    str = getResources().getString(R.string.my_orange_request_lose_fail_prompt);
                }else if(action == 3){
                    str = getResources().getString(R.string.my_orange_request_delete_data_fail_prompt);
                }
                ToastUtils.showToast(MyOrangeSettingActivity.this, str);
            }
        };
        // Actions 1 and 3 go to different MyselfModel methods, though both pass the action code
        // along.
        if(action == 1){
            orangeModel.requestLose(action,responseCallback);
        }else if(action == 3){
            orangeModel.requestLoseOrDelete(action,responseCallback);
        }
    }

    /**
     * Gate before the UnionPay card flow: with storage permission granted it opens
     * CheckUnionActivity when UnionPay is missing, or runs the upgrade check and opens
     * UnionAddCardActivity; otherwise it explains and asks for the permission.
     */
    private void checkSavePermission() {
        int hasSavePermission = ContextCompat.checkSelfPermission(this, storagePermissions[0]);
        if (hasSavePermission == PackageManager.PERMISSION_GRANTED) {
            // The bank-card click only reaches here when UnionPay is not installed, so this call
            // normally picks CheckUnionActivity; the installed branch handles calls from
            // elsewhere.
            boolean isInstalled = UnionEnvHelper.isUnionPayInstalled(getApplicationContext());
            if (!isInstalled) {
                startActivity(new Intent(this, CheckUnionActivity.class));
            } else {
                // Uses the versions held by UnionSession; an empty or null list skips the upgrade
                // check but still opens the add-card screen.
                unionVersionList = UnionSession.getInstance().getUnionVersions();
                if (unionVersionList!=null && unionVersionList.size() > 0) {
                    UnionEnvHelper.checkUpgrades(unionVersionList);
                }
                startActivity(new Intent(this, UnionAddCardActivity.class));
            }
        } else {
            showPermissionDialog();
        }
    }

    /**
     * Explains why storage is needed before the system prompt; the dialog cannot be dismissed by
     * back or outside touch.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.union_pay_save_permission_title)
                .setMessage(R.string.union_pay_ora_pay_save_space)
                        .setPositiveButton(R.string.union_pay_open_save_permission_right, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestStoragePermission();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining storage access closes this whole settings screen.
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
    }

    /**
     * Result arrives in onRequestPermissionsResult under code 100.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, storagePermissions, 100);
    }

    /**
     * Kept so onActivityResult can close it once the permission is granted from system settings.
     */
    private AlertDialog permissionDialog;

    /**
     * Shown when the permission was denied with no rationale left to show, so the only route is
     * the app details page.
     */
    private void showSettingsDialog() {
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.union_pay_save_permission_title)
                .setMessage(R.string.union_pay_open_save_info)
                        .setPositiveButton(R.string.union_pay_open_save_permission_right, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openAppSettings();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
    }

    /**
     * Opens this package's system details page; returning lands in onActivityResult with code 123,
     * where the permission is checked again.
     */
    private void openAppSettings(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 123);
    }

    /**
     * Code 100 is the storage request and code 1 the Bluetooth-admin request from showPrompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100:
                // The storage result is only acted on from Android M up and when a result exists;
                // an empty array from a cancelled request does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, "权限获取成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // Denied and the system will not show a rationale, meaning the prompt can
                        // no longer appear, so the user is sent toward settings; a plain denial
                        // closes the screen.
                        if (!shouldShowRequestPermissionRationale(permissions[0])) {
                            showSettingsDialog();
                        } else {
                            finish();
                        }
                    }
                }
                break;
            // Bluetooth-admin granted: continue to the Bluetooth settings the user asked for.
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Must run in onCreate before onResume, which queries tsmModel. The setting-mode extra marks a
     * launch from home and checks Bluetooth straight away.
     */
    private void initSettingMode(){
        tsmModel = new com.unionpay.tsmservice.model.FunctionCardModel(MyOrangeSettingActivity.this);
        Intent intent = getIntent();
        // The extra's value is one of modeNone, modeLinking or modeLinked as read in
        // onServiceConnected; a missing value reads as -1.
        if(intent.hasExtra("start_my_orange_setting_mode")){
           settingMode = intent.getIntExtra("start_my_orange_setting_mode",-1);
            fromHomeFlag = true;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            // When launched in a setting mode with Bluetooth missing or off, the user is offered
            // the Bluetooth settings at once.
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                showPrompt(getString(R.string.my_orange_blue_close_prompt),1);
            }
        }

    }

    /**
     * The left title button shares exitPage with the hardware back key.
     */
    private void initTitleBar(){
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.hideRightLayout2();
        titleBar.hideRightLayout1();
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("MyOrangeSettingActivity","onClick: >>>000>>getStartMyOrangeType = " + SpUtils.getStartMyOrangeType(MyOrangeSettingActivity.this));
                exitPage();
            }
        });
    }

    /**
     * Leaving depends on how the screen was opened: the SpUtils start flag goes home and is
     * cleared, a home launch returns to MainTabActivity at index "0", and in all cases the
     * activity finishes.
     */
    private void exitPage(){
        // Clearing the flag first means it is only used once.
        if(SpUtils.getStartMyOrangeType(MyOrangeSettingActivity.this)){
            SpUtils.setStartMyOrangeType(MyOrangeSettingActivity.this,false);
            AppUtil.startHome(MyOrangeSettingActivity.this);
        }else{
            // CLEAR_TOP brings an existing MainTabActivity forward instead of stacking a new one.
            if(fromHomeFlag){
                Intent intent = new Intent(MyOrangeSettingActivity.this,MainTabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("index","0");
                startActivity(intent);
            }
        }

        // Runs on every path, including when neither branch above started anything.
        MyOrangeSettingActivity.this.finish();
    }

    /**
     * Runs from handler message 100 after layout; until then refreshView and the handler's refresh
     * are skipped by their null checks.
     */
    private void initViews(){
        // The loading dialog is built only once, here, with the unbinding text.
        if(progressDialog == null){
            showProgress(getResources().getString(R.string.my_orange_unbinding_prompt));
        }

        loseLayout = findViewById(R.id.my_orange_lose_layout);
        scanningLayout = findViewById(R.id.my_orange_scanning_layout);
        loseTitleText = (TextView) findViewById(R.id.my_orange_lose_title);
        loseStatusText = (TextView) findViewById(R.id.my_orange_lose_status);
        startBlueView=(TextView)findViewById(R.id.my_orange_start_blue);
        deleteDataLayout = findViewById(R.id.my_orange_delete_data_layout);
        scanningView = findViewById(R.id.scanning);
        loseLayout.setOnClickListener(this);
        scanningLayout.setOnClickListener(this);
        deleteDataLayout.setOnClickListener(this);
        // Initial scan-row visibility comes from the loseState field; the refreshView call at the
        // end sets it again from fresh preference values.
        if(loseState == 1){
            scanningLayout.setVisibility(View.VISIBLE);
        }else{
            scanningLayout.setVisibility(View.GONE);
        }

        busCardBindingLayout = findViewById(R.id.my_orange_bus_card_binding_layout);
        bankCardBindingLayout = findViewById(R.id.my_orange_bank_card_binding_layout);
        userPermissionsLayout = findViewById(R.id.my_orange_user_permissions_layout);
        unbindingView = findViewById(R.id.my_orange_unbundling);
        bankCardBindingText = (TextView) findViewById(R.id.my_orange_bank_card_binding_text);
        busCardBindingText = (TextView) findViewById(R.id.my_orange_bus_card_binding_text);
        bankCardIcon = (ImageView) findViewById(R.id.my_orange_bank_card_binding_icon);
        busCardIcon = (ImageView) findViewById(R.id.my_orange_bus_card_binding_icon);
        stateText = (TextView) findViewById(R.id.my_orange_state);
        nameText = (TextView) findViewById(R.id.my_orange_name);
        idText = (TextView) findViewById(R.id.my_orange_id);
        // Device name stored with the connection info, shown under the title.
        userName = SpUtils.getConnectDeviceInfo(this);
        nameText.setText(userName);

        busCardBindingLayout.setOnClickListener(this);
        bankCardBindingLayout.setOnClickListener(this);
        userPermissionsLayout.setOnClickListener(this);
        unbindingView.setOnClickListener(this);

        // Fresh reads from preferences so the first redraw matches stored state rather than older
        // in-memory values.
        bindState = SpUtils.getConnectDeviceState(this);
        loseState = SpUtils.getIfmissingState(this);
        refreshView();
    }

    //更新开启蓝牙的提示视图
    private void updateScanButton(){
        // Called from refreshView; startBlueView is null until initViews runs.
        if(startBlueView == null){
            return;
        }

        // With no adapter or Bluetooth off, the prompt is shown and clickable, leading to
        // showPrompt action 1.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        //蓝牙没开，则显示提示视图，否则直接隐藏
        if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()){
            startBlueView.setVisibility(View.VISIBLE);
            startBlueView.setOnClickListener(this);
        }else{
            startBlueView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws everything from loseState and bindState; it assumes initViews has run, so callers
     * check a view for null first.
     */
    private void refreshView() {
        // Lost: the loss row and bus-card row stop taking clicks, card icons turn grey, the
        // scan-to-unlock row appears, and the state text says lost whatever bindState holds.
        if(loseState == 1){
            loseTitleText.setAlpha(0.2f);
            loseStatusText.setAlpha(1f);
            loseStatusText.setVisibility(View.VISIBLE);
            loseLayout.setOnClickListener(null);
            bankCardIcon.setImageResource(R.drawable.ic_linkora_bank_gray);
            busCardIcon.setImageResource(R.drawable.ic_linkora_bus_gray);
            busCardBindingLayout.setOnClickListener(null);
            scanningLayout.setVisibility(View.VISIBLE);
            stateText.setText(R.string.my_orange_setting_losed);
        }else{
            busCardBindingText.setAlpha(1f);
            bankCardBindingText.setAlpha(1f);
            loseTitleText.setAlpha(1f);
            loseStatusText.setVisibility(View.GONE);
            loseLayout.setOnClickListener(this);
            bankCardIcon.setImageResource(R.drawable.ic_linkora_bank);
            busCardIcon.setImageResource(R.drawable.ic_linkora_bus);
            busCardBindingLayout.setOnClickListener(this);
            bankCardBindingLayout.setOnClickListener(this);
            scanningLayout.setVisibility(View.GONE);
            // Not lost: the state text follows bindState; a value outside 0, 1, 2, 3 and -1 leaves
            // the previous text in place.
            if(bindState == 0){
                stateText.setText(R.string.my_orange_setting_not_link);
            }else if(bindState == 1){
                stateText.setText(R.string.my_orange_setting_linking);
            }else if(bindState == 2){
                stateText.setText(R.string.my_orange_setting_linked);
            }else if(bindState == 3){
                stateText.setText(R.string.my_orange_setting_losed);
            }else if(bindState == -1){
                stateText.setText(R.string.my_orange_setting_not_link);
            }
        }
        // Name and serial id are re-read on every redraw, so changes from the service show up
        // after the next refresh.
        userName = SpUtils.getConnectDeviceInfo(this);
        nameText.setText(userName);
        deviceId = SpUtils.getConnectDeviceSnId(this);
        String idStr =  getResources().getString(R.string.my_orange_setting_deviceid)+ deviceId;
        idText.setText(idStr);
        updateScanButton();
    }

    /**
     * Asks the server to remove the binding; on status 0 the service gets actionUnbind, local
     * preferences are wiped and the user is moved to MyOrangeActivity.
     */
    private void unbindDevice(){
        orangeModel.requestRemoveBinding(new ResponseCallback() {
            @Override
            public void onResponse(int statusCode, JSONObject response) {
                // Both callbacks dismiss the spinner that showMessageDialog opened before calling
                // here.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                try {
                    int status = response.getInt("status");
                    // Only status 0 counts as success; anything else shows the failure toast and
                    // keeps all local state.
                    if(status == 0){
                        if(bgService != null){
                            bgService.handleEventType(actionUnbind);
                        }

                        // The lose state is set to -1 before the reset, in the same order as the
                        // delete-data path in requestDeviceAction.
                        SpUtils.setIfmissingState(MyOrangeSettingActivity.this,-1);
                        SpUtils.getInstance().resetPreferences(MyOrangeSettingActivity.this);
                        ToastUtils.showToast(MyOrangeSettingActivity.this,getResources().getString(R.string.my_orange_unbinding_success_prompt));

                        // Dispatched before the screen switch, as the other state changes here do.
                        Message message = new Message();
                        message.what = 102;
                        MessageDispatcher.getInstance().handleMessage(message);
                        MyOrangeSettingActivity.this.startActivity(new Intent(MyOrangeSettingActivity.this, MyOrangeActivity.class));
                        MyOrangeSettingActivity.this.finish();
                    }else{
                        ToastUtils.showToast(MyOrangeSettingActivity.this, getResources().getString(R.string.my_orange_unbinding_failed_prompt));
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Error replies leave the binding in place and only tell the user.
            @Override
            public void onResponse(int statusCode, ErrorInfo info, JSONObject responseJson) {
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                ToastUtils.showToast(MyOrangeSettingActivity.this, getResources().getString(R.string.my_orange_unbinding_failed_prompt));
            }
        });
    }

    /**
     * Order matters: tsmModel is created in initSettingMode before onResume uses it, the views are
     * built later by a posted message, and the TSM callback is registered before bind so the
     * connect event is not missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orange_setting);
        MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
        //开启背景服务
        Intent it = new Intent(this, BluetoothBGService.class);
        // Started so it keeps running on its own; onResume separately binds to it to get the
        // object for direct calls.
        startService(it);
        // Reads the launch extras and may show the Bluetooth prompt before the views exist.
        initSettingMode();
        UnionEnvHelper.setAndroidUpgradeNeeded(false);
        UnionEnvHelper.setOrangeUpgradeNeeded(false);

        // Used by every server request here: loss, delete and unbind.
        orangeModel = new MyselfModel(this);

        //异步初始化相关view
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Posting to the decor view waits for the window to attach; the handler then calls
                // initTitleBar and initViews.
                handler.sendEmptyMessage(100);
            }
        });

        // Posted to the handler so the account sync starts after onCreate has returned.
        if(SpUtils.getStartMyOrangeType(MyOrangeSettingActivity.this)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    syncAccountStatus();
                }
            });
        }

        //连接TSM服务
        tsmService = TsmServiceManager.getInstance(getApplicationContext());
        // Registered before the connection check so a connection made by bind is reported to
        // tsmCallback.
        tsmService.addConnectionCallback(tsmCallback);
        if(tsmService!=null && !tsmService.isConnected())
            tsmService.bind();

        // A fresh list per creation; loadUnionVersions appends to it and message 103 hands it to
        // UnionSession.
        unionVersionList = new ArrayList<>();
        UnionSession.getInstance().setCallback(tsmService);
        loadUnionVersions();
    }

    /**
     * Releases everything onCreate and onResume set up: the spinner, the service binding, the
     * UnionPay singletons and the TSM connection and callback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed while still showing so the dialog is not left attached to a destroyed window.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Called before the singleton is reset below.
        BlePayManager.getInstance().signalResponse();
        //关闭背景服务
        unbindService(serviceConnection);

        //银联相关清理
        BlePayManager.getInstance();
        // The getInstance calls before each reset do nothing with their results; the setAutoStart
        // and setCardSelected calls after the reset go through getInstance again.
        BlePayManager.resetInstance();
        UnionSession.getInstance();
        UnionSession.reset();
        // unbind can throw RemoteException, which is printed and does not stop the callback
        // removal below.
        try {
            UnionSession.getInstance().setAutoStart(false);
            UnionSession.getInstance().setCardSelected(false);
            if(tsmService.isConnected()){
                tsmService.unbind();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Pairs with addConnectionCallback in onCreate.
        tsmService.removeConnectionCallback(tsmCallback);
    }

    /**
     * First resume binds the background service; later resumes, with the service already held,
     * send actionUnlock instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("");
        MobclickAgent.onResume(MyOrangeSettingActivity.this);
        // bgService is set in onServiceConnected and cleared in onServiceDisconnected, so a lost
        // service connection is bound again on the next resume.
        if (bgService == null) {
            bindService(new Intent(this, BluetoothBGService.class), serviceConnection, BIND_AUTO_CREATE);
        }
        else {
            bgService.handleEventType(actionUnlock);
        }

        // Preferences may have changed while another screen was on top, so both states are re-read
        // every resume.
        bindState = SpUtils.getConnectDeviceState(this);
        loseState = SpUtils.getIfmissingState(this);
        // Skipped on the first resume, before message 100 has built the views.
        if(bankCardBindingText != null && busCardBindingText != null){
            refreshView();
        }
        // hasBinding is true when at least one function card is stored for the connected device's
        // serial id; it picks the unbind warning text in onClick.
        hasBinding = tsmModel.queryFunctionCards(SpUtils.getConnectDeviceSnId(BaseApplication.getAppContext())).size() <= 0 ? false : true;
    }

    /**
     * Ends the analytics page and session started in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("");
        MobclickAgent.onPause(MyOrangeSettingActivity.this);
    }

    /**
     * Runs once the bind from onResume completes; it hooks up managerCallback and acts on
     * settingMode, using the state read from preferences at that moment.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because BluetoothBGService returns its LocalBinder for a bind in
            // the same process.
            bgService = ((BluetoothBGService.LocalBinder)service).getService();
            bgService.setServiceListener(managerCallback);
            bindState = SpUtils.getConnectDeviceState(getApplicationContext());
            // Launched in linked mode: the unbind confirmation opens straight away.
            if(settingMode == modeLinked){
                showMessageDialog(R.string.my_orange_remove_the_binding_prompt1);

            }else if(settingMode == modeNone){
                // Mode none: connect to the stored device name unless already linked (state 2).
                if(bindState != modeLinked){
                    bgService.connectDevice(SpUtils.getConnectDeviceName(getApplicationContext()),true);
                }
            }else if(settingMode == modeLinking){
                // Linking mode: the service is started again with an unlock event in the intent;
                // if preferences already say linked, the unlock counts as done now and settingMode
                // is cleared.
                Intent openApp = new Intent(MyOrangeSettingActivity.this,BluetoothBGService.class);
                openApp.putExtra("key_event","com.telnero.ecard.action.ACTION_UNLOCK_ORANGE");
                startService(openApp);

                if(bindState == 2){
                    onUnlockSuccess();
                    settingMode = -1;
                }
            }else{
                // No mode (-1) or an unknown value: a state of 0 starts a connection, anything
                // else sends the unlock event.
                int bindType = SpUtils.getConnectDeviceState(getApplicationContext());
                if(bindType == 0){
                    bgService.connectDevice(SpUtils.getConnectDeviceName(getApplicationContext()), true);
                }else{
                    bgService.handleEventType(actionUnlock);
                }
            }
        }

        // Clearing the reference makes the next onResume bind again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bgService = null;
        }
    };

    /**
     * Handles the QR scan result and the return from the app settings page; both checks run on
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("SMCDDemoBGService","onActivityResult: ");
        // A result with no data intent, such as a cancelled scan, skips the scan branch.
        if (data != null) {
            switch (requestCode) {
                case scanRequestCode:
                    // The scan screen reports success with "isLockSuccess"; a missing extra reads
                    // as false and nothing changes.
                    boolean isLockSuccess = data.getBooleanExtra("isLockSuccess", false);
                    Logger.debug("SMCDDemoBGService","onActivityResult: >>>isLockSuccess = " + isLockSuccess);
                    if(isLockSuccess){
                        onUnlockSuccess();
                    }
                    break;
            }
        }
        // Code 123 comes from openAppSettings; if storage is still not granted the settings dialog
        // is shown again, otherwise it is closed.
        if(requestCode == 123 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasSavePermission = ContextCompat.checkSelfPermission(this, storagePermissions[0]);
            if(hasSavePermission!=PackageManager.PERMISSION_GRANTED){
                showSettingsDialog();
            } else {
                if(permissionDialog!=null && permissionDialog.isShowing())
                    permissionDialog.dismiss();
                ToastUtils.showToast(this, "权限获取成功");
            }
        }
    }

    /**
     * Routes every row of the screen; the loss, scan and delete rows go through confirmation or
     * checks, the others open screens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.my_orange_lose_layout:
                showPrompt(getString(R.string.my_orange_request_lose_prompt), 2);
                MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                break;
            case R.id.my_orange_scanning_layout:
                startBluetoothScan();
                MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                break;
            case R.id.my_orange_delete_data_layout:
                showPrompt(getString(R.string.my_orange_request_delete_data_title), 0);
                MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                break;
            // Opens bus-card selection; refreshView removes this listener while the device is
            // lost.
            case R.id.my_orange_bus_card_binding_layout:
                Intent intent = new Intent(MyOrangeSettingActivity.this,MyOrangeSelectBusCardActivity.class);
                startActivity(intent);
                break;
            case R.id.my_orange_bank_card_binding_layout:
                MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                // Without UnionPay the storage check runs first and leads to CheckUnionActivity;
                // with it, the upgrade check runs and the add-card screen opens directly.
                boolean isUnionPayInstalled = UnionEnvHelper.isUnionPayInstalled(BaseApplication.getAppContext());
                if(!isUnionPayInstalled) {
                    checkSavePermission();
                    return;
                }
                //存在银联服务，检查是否需要升级
                unionVersionList = UnionSession.getInstance().getUnionVersions();
                if (unionVersionList!=null && unionVersionList.size() > 0) {
                    UnionEnvHelper.checkUpgrades(unionVersionList);
                }
                startActivity(new Intent(this, UnionAddCardActivity.class));
                break;
            case R.id.my_orange_user_permissions_layout:
                Intent permissionIntent = new Intent(MyOrangeSettingActivity.this,MyOrangeSearchActivity.class);
                startActivity(permissionIntent);
                MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                break;
            case R.id.my_orange_unbundling:
                // The warning text depends on hasBinding from the last onResume, so it reflects
                // cards stored then.
                showMessageDialog(hasBinding ? R.string.my_orange_remove_the_binding_prompt2 : R.string.my_orange_remove_the_binding_prompt);
                MobclickAgent.onEvent(MyOrangeSettingActivity.this, "");
                break;
            case R.id.my_orange_start_blue:
                showPrompt(getString(R.string.my_orange_blue_close_prompt),1);
                break;
        }
    }

    /**
     * Back is turned into exitPage so it follows the same routing as the title-bar button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.debug("MyOrangeSettingActivity","onKeyDown: >>>000>>getStartMyOrangeType = " + SpUtils.getStartMyOrangeType(MyOrangeSettingActivity.this));
        Logger.debug("MyOrangeSettingActivity","onKeyDown: >>>000>>keyCode = " + keyCode);
        Logger.debug("MyOrangeSettingActivity","onKeyDown: >>>000>>event.getRepeatCount() = " + event.getRepeatCount());
        // Only the first back event is handled; held-key repeats go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            exitPage();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Receives results from BluetoothBGService on whatever thread it calls from; view work goes
     * through MyOrangeHandler messages.
     */
    private class ManagerCallback implements BluetoothBGService.ServiceListener{
        @Override
        public void onServiceChange(int action, boolean success, Object args) {
            Logger.debug("SMCDDemoBGService","onManagerCallbackChange: >>>000>>use = " + success + ",  type = " + action);
            switch (action) {
                // A linking-mode unlock result is handled once and clears settingMode; failure
                // marks the device lost again and shows a toast.
                case actionUnlock:
                    if(settingMode == modeLinking){
                        settingMode = -1;
                        if(success){
                            onUnlockSuccess();
                        }else{
                            SpUtils.setIfmissingState(MyOrangeSettingActivity.this,1);
                            ToastUtils.showToast(MyOrangeSettingActivity.this,getResources().getString(R.string.my_orange_unlock_fail));
                        }
                    }
                // The unlock case has no break, so after it, like codes 6 and 17, message 0
                // re-reads state and redraws.
                case 6:
                case 17:
                    handler.sendMessage(handler.obtainMessage(0));
                    break;
                // After a data deletion the handler checks for lose state -1 and leaves the
                // screen.
                case actionDeleteData:
                    handler.sendMessage(handler.obtainMessage(1));
                    break;
            }
        }
    }

    /**
     * Fetches version records with a GET to ApiClient.systemVersionsUrl and fills unionVersions
     * and unionVersionList; message 103 then passes them to UnionSession and runs the upgrade
     * check.
     */
    public void loadUnionVersions(){
        final String url = ApiClient.systemVersionsUrl;
        RequestParams params = new RequestParams();
        ApiClient.sendGet(getApplicationContext(), url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers,responseJson);
                try{
                    // A reply without "body", or an entry without "key" or "version", throws; the
                    // catch below logs it and no message 103 is sent.
                    JSONObject body = responseJson.getJSONObject("body");
                    if(body.has("list")){
                        JSONArray versionArray = body.getJSONArray("list");
                        if (versionArray != null) {
                            // Each entry is matched by key; unknown keys are skipped. Example: a
                            // list with "android" and "orange" entries fills slots 0 and 1 and
                            // adds two UnionVersion items, leaving slots 2 and 3 untouched.
                            for(int i=0; i<versionArray.length(); i++){
                                JSONObject versionJson = versionArray.getJSONObject(i);
                                if(versionJson==null)
                                    continue;
                                String key = versionJson.getString("key");
                                // Only the "android" entry may carry "unionpayversion"; the other
                                // keys store key and version alone.
                                if(key.equals("android")){
                                    unionVersions[0]=versionJson.getString("version");
                                    UnionVersion version = new UnionVersion();
                                    if(versionJson.has("unionpayversion"))
                                        version.setUnionpayversion(versionJson.getString("unionpayversion"));
                                    version.setKey(key);
                                    version.setVersion(unionVersions[0]);
                                    unionVersionList.add(version);
                                }
                                else if(key.equals("orange")){
                                    unionVersions[1]=versionJson.getString("version");
                                    UnionVersion version = new UnionVersion();
                                    version.setKey(key);
                                    version.setVersion(unionVersions[1]);
                                    unionVersionList.add(version);
                                }
                                else if(key.equals("orangefp")){
                                    unionVersions[2]=versionJson.getString("version");
                                    UnionVersion version = new UnionVersion();
                                    version.setKey(key);
                                    version.setVersion(unionVersions[2]);
                                    unionVersionList.add(version);
                                }
                                else if(key.equals("orangemain")){
                                    unionVersions[3]=versionJson.getString("version");
                                    UnionVersion version = new UnionVersion();
                                    version.setKey(key);
                                    version.setVersion(unionVersions[3]);
                                    unionVersionList.add(version);
                                }
                            }
                            // Sent once after the whole list is read, even if no key matched and
                            // the list is still empty.
                            Message msg = handler.obtainMessage();
                            msg.what = 103;
                            handler.sendMessage(msg);
                        }
                    }

                }
                catch(Exception e){
                    Log.e("","-----> error"+e.toString());
                }
                // Logged after both success and a caught error, since it sits outside the try
                // block.
                Log.e("","-----> ora version success");
            }
        });
    }
}
