/*
 * Runs a test screen that sends one request per button to a TSM service and shows each reply,
 * while keeping two Bluetooth-related services bound so BlePayManager can move commands and
 * responses between them. onCreate takes the shared TSM manager, registers a connection listener
 * and binds it; onResume binds the local background service and the command-transfer service if
 * their fields are still null. Each click builds a request from fixed values and the UnionSession
 * data, passes a BleResultCallback that wraps the shared handler, and opens a progress dialog.
 * Replies and progress updates reach the main thread as handler messages that update resultView
 * and close the dialog.
 */
package com.unionpay.tsmservice.union;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.unionpay.blepayservice.BLETransCMDService;
import com.unionpay.blepayservice.BleResultCallback;
import com.unionpay.blepayservice.BlePayManager;
import com.unionpay.blepayservice.TSMBLETransCMDService;
import com.unionpay.tsmservice.AppID;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.request.BleKeyExchangeRequestParams;
import com.unionpay.tsmservice.request.CheckBinRequestParams;
import com.unionpay.tsmservice.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.request.ExecuteCmdRequestParams;
import com.unionpay.tsmservice.request.GetActiveCodeRequestParams;
import com.unionpay.tsmservice.request.GetUniteAppListRequestParams;
import com.unionpay.tsmservice.request.InitRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.request.UniteAppDeleteRequestParams;
import com.unionpay.tsmservice.request.UniteAppDownloadRequestParams;
import com.unionpay.tsmservice.request.UniteCardActiveRequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Every button in the layout uses this activity as its click listener, so onClick tells them apart
 * by view id.
 */
public class TsmActivity extends Activity implements View.OnClickListener {
    /**
     * Set again at the start of every click that finds the TSM service connected, and logged
     * straight away; being static, the value is shared by all instances.
     */
    public static long taskStartTime;
    private com.unionpay.tsmservice.TsmServiceManager tsmService;

    private ProgressDialog progressDialog;
    private BluetoothBGService bgService;
    private BLETransCMDService bleService;
    /**
     * Created with the activity and installed into BlePayManager on every onResume.
     */
    private BleCallback bleCallback=new BleCallback();
    /**
     * Filled in onCreate; several click cases read card number, card id, app identifier or app
     * details from it at the moment of the click.
     */
    private UnionSession cardInfo;

    /**
     * Each call makes a new dialog and overwrites the field, so dismissProgress can only close the
     * dialog opened most recently.
     */
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_waiting));
        progressDialog.show();
    }

    /**
     * Null-checked because the dialog field stays null until the first click that reaches
     * showProgress.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only request code 0 is handled; its result code is shown in a toast, and any other code does
     * nothing beyond the superclass call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            Toast.makeText(getApplicationContext(), "获取到的结果为：" + resultCode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Message codes: 0 carries a Bundle reply with "errorCode" and a Parcelable "result", 1 an
     * error object, 2 a progress value from progressListener, and 3 only closes the dialog. Codes
     * 0, 1 and 3 close the dialog; 2 leaves it open.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // The Parcelable is turned into text by string concatenation, so what appears on
                // screen depends on its toString.
                Bundle response = (Bundle) msg.obj;
                String errorCode = response.getString("errorCode");
                Parcelable result = response.getParcelable("result");
                String resultStr = "Code:" + errorCode + "\nResult:" + result;
                Log.e("BLETEST", resultStr);
                resultView.setText(resultStr);
                dismissProgress();
                break;
            case 1:
                resultView.setText("Error:[" + msg.obj + "]");
                dismissProgress();
                break;
            case 2:
                resultView.setText("Progress:[" + msg.obj + "]");
                break;
            case 3:
                dismissProgress();
                break;
            }

            // Returning false means the Handler's own handleMessage also runs after this callback.
            return false;
        }
    };

    /**
     * Built while the activity is being constructed, so it uses the looper of that thread and its
     * messages run where resultView may be touched.
     */
    private final Handler handler = new Handler(messageCallback);

    @Override
    public void onClick(View v) {
        // The request runs only when isConnected() returns true; otherwise a toast is shown and nothing is
        // sent.
        Log.e("BLETEST", "UPTsmAddon connected:" + tsmService.isConnected());
        if (tsmService.isConnected()) {
            showProgress();
            // Cases that send a request assign ret; when it stays 0 the dialog is closed only when
            // the callback posts message 0, 1 or 3.
            int ret = 0;
            // Recorded just after the dialog opens and before the request is built, so the elapsed
            // time includes building the request.
            taskStartTime = System.currentTimeMillis();
            Log.i("BLETEST", "task_start_time:" + taskStartTime);
            try {
                switch (v.getId()) {
                // 初始化
                case R.id.btn_init:
                    InitRequestParams initParams = new InitRequestParams();
                    // The type passed to init is a fixed value of 3.
                    initParams.setType(3);
                    ret = tsmService.init(initParams, new BleResultCallback(1000, handler));
                    break;

                // 卡BIN校验
                case R.id.btn_checkbincode:
                    CheckBinRequestParams checkBinParams = new CheckBinRequestParams();
                    checkBinParams.setCardNo("6225687890123459945");
                    // The card number is also saved into the session, so that session now holds
                    // the same number that checkBin was given.
                    cardInfo.setBankCardNo("6225687890123459945");
                    ret = tsmService.checkBin(checkBinParams, new BleResultCallback(1030, handler));
                    break;

                // 打开银联联名卡申请页面
                case R.id.btn_openunitecardapplyacttivity:
                    // Closed before the call, so no dialog stays open while the apply page runs; a
                    // reply that arrives later still goes through the handler.
                    dismissProgress();
                    // 打开银联联名卡申请页面参数
                    OpenUniteCardApplyActivityWithRiskInfoRequestParams openUniteCardApplyActivityParams = new OpenUniteCardApplyActivityWithRiskInfoRequestParams();
                    openUniteCardApplyActivityParams.setName("中国银行");
                    openUniteCardApplyActivityParams.setCardNo("6225687890123459945");
                    // Source and card type come from the session's card PAN and card category, so
                    // empty session data goes into the request unchanged.
                    openUniteCardApplyActivityParams.setSource(cardInfo.getCardPan());
                    openUniteCardApplyActivityParams.setCardType(cardInfo.getCardCategory());
                    openUniteCardApplyActivityParams.setRiskLevel(2);
                    openUniteCardApplyActivityParams.setChannelId("akefhweoiroirhewifhEIUQIRHO3RYIWG");
                    openUniteCardApplyActivityParams.setMobile("13900000000");

                    ret = tsmService.openUniteCardApplyActivityWithRiskInfo(openUniteCardApplyActivityParams, TsmActivity.this,
                            new BleResultCallback(1031, handler));
                    break;

                // 下载应用
                case R.id.btn_uniteappdownload:
                    UniteAppDownloadRequestParams uniteAppDownloadParams = new UniteAppDownloadRequestParams();
                    uniteAppDownloadParams.setAppId(cardInfo.getCardId());
                    // Download, delete and executeCmd also take progressListener, so progress
                    // values arrive as message 2 while the dialog stays open.
                    ret = tsmService.downloadUniteApp(uniteAppDownloadParams, new BleResultCallback(1035,
                            handler), progressListener);
                    break;

                // 获取应用列表
                case R.id.btn_getuniteapplist:
                    GetUniteAppListRequestParams getUniteAppListParams = new GetUniteAppListRequestParams();
                    getUniteAppListParams.setAppIds(new String[] { "", "" });
                    ret = tsmService.getUniteAppList(getUniteAppListParams, new BleResultCallback(1032,
                            handler));
                    break;

                // 删除应用
                case R.id.btn_uniteappdelete:
                    UniteAppDeleteRequestParams uniteAppDeleteParams = new UniteAppDeleteRequestParams();
                    UniteAppDetail[] mUniteAppDetail = cardInfo.getAppDetails();
                    // With no stored details nothing is sent and ret stays 0; otherwise only the
                    // getMpanId() value of the first entry is used.
                    if (mUniteAppDetail == null || mUniteAppDetail.length == 0) {
                        dismissProgress();
                        break;
                    }
                    uniteAppDeleteParams.setAppId(mUniteAppDetail[0].getMpanId());
                    ret = tsmService.deleteUniteApp(uniteAppDeleteParams,
                            new BleResultCallback(1036, handler), progressListener);
                    break;
                // 设置默认联名卡
                case R.id.btn_setdefaultunitecard:
                	// Set-default and the key exchange both take the app identifier from the
                	// session.
                	String setuniteAppId = cardInfo.getAppIdentifier();
                	ret = tsmService.setDefaultUniteCard(setuniteAppId, new BleResultCallback(1016,
                            handler));
                    break;
                // 获取默认联名卡
                case R.id.btn_getdefaultunitecard:
                    ret = tsmService.getDefaultUniteCard(new BleResultCallback(1015, handler));
                    break;
                // 获取联名卡激活码
                case R.id.btn_getactivecode:
                    GetActiveCodeRequestParams getActiveCodeParams = new GetActiveCodeRequestParams();
                    getActiveCodeParams.setAppId("OTPSMS");
                    getActiveCodeParams.setCardNo(cardInfo.getCardId());
                    ret = tsmService.getActiveCode(getActiveCodeParams, new BleResultCallback(1033, handler));
                    break;
                // 激活联名卡
                case R.id.btn_unitecardactive:
                    UniteCardActiveRequestParams uniteCardActiveParams = new UniteCardActiveRequestParams();
                    uniteCardActiveParams.setActiveCode("123456");
                    uniteCardActiveParams.setCardNo(cardInfo.getCardId());

                    ret = tsmService.activateUniteCard(uniteCardActiveParams, new BleResultCallback(1034, handler));
                    break;
                //查询白名单卡类型列表
                case R.id.btn_getsupportedcardtypelist:
                	ret = tsmService.getSupportedCardTypeList(new BleResultCallback(1037, handler));
                    break;
                //手机端的密钥交换
                case R.id.btn_blekeyexchange:
                    // 进行密钥交换
                	Log.i("BLETEST", "入口函数");
                    BleKeyExchangeRequestParams bleKeyExchangeParams = new BleKeyExchangeRequestParams();
                    String mAIDdata= cardInfo.getAppIdentifier();
                    // AppID pairs the session's app identifier with a fixed version string.
                    bleKeyExchangeParams.setAppId(new AppID(mAIDdata,"02.01.00"));
                    ret = tsmService.exchangeBleKey(bleKeyExchangeParams, new BleResultCallback(1027, handler));
                    Log.i("BLETEST",ret+"");
                    break;

                case R.id.btn_encryptdata:
                    // 加密数据
                	Log.i("BLETEST", "加密数据");
                    EncryptDataRequestParams mEncryptData=new EncryptDataRequestParams();
                    List<String> mlistEncryptData=new ArrayList<String>();
                    // The request carries the two fixed strings in the order they are added.
                    mlistEncryptData.add("test");
                    mlistEncryptData.add("unionpay");
                    mEncryptData.setData(mlistEncryptData);
                    ret = tsmService.encryptData(mEncryptData, new BleResultCallback(1023, handler));
                    break;
                    
                case R.id.btn_executeCMD:					
                	ExecuteCmdRequestParams mExecuteCmdRequestParams=new ExecuteCmdRequestParams();
                	//UUID
                	mExecuteCmdRequestParams.setSsid("fd1adeb9-e972-41b5-a6f4-15b5c80d7a38");
                	String mTmMessage="002735FCD24C8F75D7DB091FF71E986E75523C1F835DCBB80903F20BC84CFECDF3DD2FEC1242E2B8B6BE2D9034412226960C780796335967824F83C413C106FDD2C40AAF68F98EA20F258AD1ECAA7C4ED6DB9A4135EC73E801248CA25BB4F80D870F97D3FA72C7A46A4BF353C3B0985CCFA268A9E92DBA24572ED2DCC64AE981A0919631B89F63A22FF3A11765061D030F3A4380E29ADD45CEE3110102FB4954F7CEA5953B19CD3A4BF9DE00DC912BB4B906696E3D4CB75DF399DF47DFA2A1BEF6C6CC8BE22BC8742C13199B14234DC5DEBE67AA395F5496E0F1BDCDFBEC96C7CA1E7D8405033FADBFC480C48ABB03DA31D6A0D0F38D16FE3D91B9EC8E8E3173";
                	// The message text and the ssid set above are fixed strings and are sent
                	// exactly as written.
                	mExecuteCmdRequestParams.setTsmMessage(mTmMessage);
                	ret=tsmService.executeCmd(mExecuteCmdRequestParams, new BleResultCallback(1038, handler),progressListener );
                	break;
                // Any other clicked id ends here, including btn_openSK, which onCreate registers
                // but no case handles: the dialog closes and ret stays 0.
                default:
                    dismissProgress();
                    break;
                }
                // A non-zero return means the service did not take the request, so no callback
                // will close the dialog; it is closed here. Only -4 gets its own toast, and any
                // other non-zero code only closes the dialog.
                if (ret != 0) {
                    if (ret == -4) {
                        Toast.makeText(this, "UPTsm is not inited.", Toast.LENGTH_LONG).show();
                    }
                    dismissProgress();
                }
            } catch (RemoteException e) {
                // A binder failure in any case ends here; the dialog is closed and a toast is
                // shown.
                e.printStackTrace();
                Toast.makeText(this, "UPTsmAddon RemoteException.", Toast.LENGTH_LONG).show();
                dismissProgress();
            }
        } else {
            // No dialog is opened on this path, so nothing needs dismissing.
            Toast.makeText(this, "UPTsmAddon is not connected.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the binder into the AIDL interface and gives it to BlePayManager as its channel
     * listener; onResume checks bleService so that it binds only while the field is null.
     */
    private final ServiceConnection bleConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = BLETransCMDService.BLETransCMDStub.asInterface(service);
            BlePayManager.getInstance().setChannelListener(bleService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    };

    private final ServiceConnection bgConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works only because the service is bound in the same process
            // through its local binder.
            bgService = ((BluetoothBGService.LocalBinder) service).getService();
            bgService.setServiceListener(bgCallback);
            // The listener is set before the service is given to BlePayManager, so the first
            // events the service reports already reach bgCallback.
            BlePayManager.getInstance().setService(bgService);
            // 是否已经连上设备
            if (SpUtils.getConnectDeviceState(getApplicationContext()) == -1) {
                // Asks for a connection to the device name stored in SpUtils only when the stored
                // connection state equals -1; the true flag is passed through unchanged.
                bgService.connectDevice(SpUtils.getConnectDeviceName(getApplicationContext()), true);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field lets the next onResume bind again.
            bgService = null;
        }
    };

    /**
     * Only logs; onClick does not rely on these events and calls isConnected() itself on every
     * click.
     */
    private final com.unionpay.tsmservice.TsmServiceManager.TsmConnectionCallback tsmStateListener = new com.unionpay.tsmservice.TsmServiceManager.TsmConnectionCallback() {

        @Override
        public void onConnected() {
            Log.e("BLETEST", "TsmService connected.");

        }

        @Override
        public void onDisconnected() {
            Log.e("BLETEST", "TsmService disconnected.");

        }
    };
   

    /**
     * Binder calls to a stub can arrive off the main thread, so the value is sent to the handler
     * as message 2 instead of touching views here.
     */
    private final com.unionpay.tsmservice.TsmProgressCallback.Stub progressListener = new com.unionpay.tsmservice.TsmProgressCallback.Stub() {
        @Override
        public void onProgress(int progress) throws RemoteException {
            // The progress int is boxed into msg.obj, and the handler shows it in resultView as
            // "Progress:[n]".
            handler.sendMessage(Message.obtain(handler, 2, progress));
        }
    };

    /**
     * Looked up in onCreate, after the handler is created but before any click can post to it.
     */
    private TextView resultView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsmmain);

        // 配置页面初始值
        cardInfo = UnionSession.getInstance();

        // 初始化
        ((Button) findViewById(R.id.btn_init)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_blekeyexchange)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_getsupportedcardtypelist)).setOnClickListener(this);

        // Must be set before a request is sent, because every handler case except 3 writes to this
        // view.
        resultView = (TextView) findViewById(R.id.textApduResp);
        // 卡BIN校验
        ((Button) findViewById(R.id.btn_checkbincode)).setOnClickListener(this);
        // 打开银联联名卡申请页面
        ((Button) findViewById(R.id.btn_openunitecardapplyacttivity)).setOnClickListener(this);
        // 下载应用
        ((Button) findViewById(R.id.btn_uniteappdownload)).setOnClickListener(this);
        // 获取应用列表
        ((Button) findViewById(R.id.btn_getuniteapplist)).setOnClickListener(this);
        // 删除应用
        ((Button) findViewById(R.id.btn_uniteappdelete)).setOnClickListener(this);
        // 设置默认联名卡
        ((Button) findViewById(R.id.btn_setdefaultunitecard)).setOnClickListener(this);
        // 获取默认联名卡
        ((Button) findViewById(R.id.btn_getdefaultunitecard)).setOnClickListener(this);
        // 获取联名卡激活码
        ((Button) findViewById(R.id.btn_getactivecode)).setOnClickListener(this);
        // 激活联名卡
        ((Button) findViewById(R.id.btn_unitecardactive)).setOnClickListener(this);
        // 加密数据
        ((Button) findViewById(R.id.btn_encryptdata)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_executeCMD)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_openSK)).setOnClickListener(this);
        // The application context is passed in. The listener is registered before bind() and removed
        // in onDestroy.
        tsmService = com.unionpay.tsmservice.TsmServiceManager.getInstance(getApplicationContext());
        tsmService.addConnectionCallback(tsmStateListener);
        tsmService.bind();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Runs every time the activity is destroyed.
        super.onDestroy();

        // Teardown runs in the reverse order of onCreate: the listener is removed first, then unbind()
        // is called.
        tsmService.removeConnectionCallback(tsmStateListener);
        try {
            tsmService.unbind();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Both connections are unbound without first checking whether their bind finished.
        unbindService(bgConnection);
        unbindService(bleConnection);

    }

    @Override
    protected void onResume() {
        super.onResume();
        //start bgservice
        if (bgService == null) {
            // Binding only while the field is null keeps a service connected on an earlier resume
            // from being bound again.
            bindService(new Intent(this, BluetoothBGService.class), bgConnection, Context.BIND_AUTO_CREATE);
        }
        if (bleService == null) {
            Intent intent = new Intent(this, TSMBLETransCMDService.class);
            this.bindService(intent, bleConnection, Context.BIND_AUTO_CREATE);
        }
        // Set on every resume, so BlePayManager keeps sending responses to this activity's
        // callback object.
        BlePayManager.getInstance().setResponseCallback(bleCallback);

    }

    // BlePayManager 响应回调（不做处理）
    private class BleCallback implements BlePayManager.ResponseCallback {

        /**
         * Responses reach this method and are dropped; results shown on screen come through the
         * handler instead.
         */
        @Override
        public void onResult(int respCmd, String result) {

        }

    }

    // bgService 与BlePayManager的桥梁
    private class BgManagerCallback implements BluetoothBGService.ServiceListener {

        /**
         * Sends service events on to BlePayManager by state code; codes other than 18 and 19 are
         * only logged.
         */
        @Override
        public void onServiceChange(int state, boolean succ, Object message) {
            Log.d("SMCDDemoBGService", "onManagerCallbackChange: >>>000>>use = " + succ + ",  type = " + state);

            switch (state) {
            case 18:
                // For state 18 the message object is passed on without any change.
                BlePayManager.getInstance().handleResponse(message);
                break;
            case 19:
                try {
                    byte[] data = message.toString().getBytes("ISO-8859-1");
                    BlePayManager.getInstance().handleTransmitResponse(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

        }


    }

    /**
     * Field initializers run when the activity is built, so this object already exists when
     * bgConnection passes it to the service after binding.
     */
    private final BgManagerCallback bgCallback = new BgManagerCallback();
}
