/*
 * Collects a bank card number, checks it against the user's saved cards and then against the TSM
 * service's bin check, and drives the apply, app-list, card-save and card-download steps until it
 * hands off to VerifyActiveActivity. Each asynchronous TSM call gets a BleResultCallback carrying
 * a step code, and the one handler turns each resulting message into the next call. The steps run
 * in order: 1030 bin check, 1031 apply, 1032 app list, upload and add through FunctionCardModel,
 * then 1035 download. The UnionSession singleton carries the card data between steps. An sms code
 * of "00", set by a successful apply, makes onResume and the next button go straight to the
 * download. Bound Bluetooth services and a connectivity/Bluetooth receiver feed link errors into
 * the same handler, which shows dialogs whose type decides where the user goes next.
 */
package com.unionpay.tsmservice.union;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.JsonResponseUtil.ErrorInfo;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.view.functioncards.widget.FourNumberEditText;
import com.telnero.ecard.view.myself.activity.MyOrangeSettingActivity;
import com.telnero.ecard.view.myself.util.InputLengthFilter;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.unionpay.blepayservice.BLETransCMDService;
import com.unionpay.blepayservice.BleResultCallback;
import com.unionpay.blepayservice.BlePayManager;
import com.unionpay.blepayservice.TSMBLETransCMDService;
import com.unionpay.dialog.CommonDialog;
import com.unionpay.tsmservice.callback.TsmCallback;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.model.FunctionCardModel;
import com.unionpay.tsmservice.request.CheckBinRequestParams;
import com.unionpay.tsmservice.request.GetUniteAppListRequestParams;
import com.unionpay.tsmservice.request.OpenUniteCardApplyActivityWithRiskInfoRequestParams;
import com.unionpay.tsmservice.request.UniteAppDownloadRequestParams;

import io.card.payment.CreditCard;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implements OnClickListener only for the next-step button; the title bar, the input and the
 * dialogs use anonymous or inner listeners.
 */
public class  AddCardNumberActivity extends EventBusActivity implements View.OnClickListener {

    private String logTag = "AddCardNumberActivity";

    /**
     * Registered on the background Bluetooth service each time that service connects; it routes
     * raw device responses into BlePayManager.
     */
    private final ServiceCallback serviceCallback = new ServiceCallback();
    /**
     * Registered with BlePayManager in every onResume; it maps BlePayManager result codes 203 and
     * 204 to handler messages 17 and 16.
     */
    private BleStateCallback bleStateCallback = new BleStateCallback();

    /**
     * Written by handler case 2 on the main thread from TSM progress reports and read by the
     * polling thread, hence volatile.
     */
    private volatile int progress = 0;

    /**
     * Set true by startDownload and back to false in onDestroy.
     */
    private boolean requesting = false;

    private  Context context;

    /**
     * Scanned card, read from the "scanResult" extra only when the "name" extra is "result"; a
     * non-empty formatted number pre-fills the input and selects the PAY02 analytics page instead
     * of PAY03.
     */
    private CreditCard scanResult;

    /**
     * One bean is reused for both the upload and the add call; makeBankBeanData rewrites its
     * fields from the session before each.
     */
    private final FunctionCardBean cardBean = new FunctionCardBean();
    private FunctionCardModel tsmCardManager;

    /**
     * The UnionSession singleton holding issuer name, card numbers, apply-record fields, app
     * details and the sms-code state between steps.
     */
    private UnionSession cardManager;

    private com.unionpay.tsmservice.TsmServiceManager tsmService;

    /**
     * One receiver instance serves both connectivity and Bluetooth state, registered in onResume
     * and unregistered in onStop, so its notified flag persists across pauses.
     */
    private NetworkStateReceiver networkReceiver = new NetworkStateReceiver();

    /**
     * True after a successful apply (step 1031); the title-bar back button then opens
     * BankCardDetailActivity instead of only finishing. Reset in checkTsmBin, onCreate and
     * onDestroy.
     */
    private boolean applyDone = false;

    private Button nextButton;

    private SimpleTitleBar titleBar;

    private FourNumberEditText cardNumberEdit;

    /**
     * Kept so onDestroy can dismiss the dialog shown last; each showCommonDialog call replaces it.
     */
    private  CommonDialog commonDialog;

    /**
     * Runs on the main thread, because handler is built during the activity's field
     * initialisation, so background callbacks reach the UI only through these messages. What 0
     * carries a finished step code in arg1; what 1 carries a failed step code in arg1 and error
     * text in obj. Every other what value is sent by this class's own callbacks and receivers.
     * Returning false lets Handler.handleMessage run as well.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // Step completed; arg1 is the code given to the BleResultCallback of the call that
                // finished.
                case 0:
                    int rspCode = msg.arg1;
                    if (rspCode == 1030) {// 卡号校验结果

                        Log.d(logTag, "---CALLBACK_CHECK_BIN_CODE:  ");

                        // The issuer name and card type come from the bin result. The issuer name
                        // is stored with setActivationCode, later becomes the bean's issuer name,
                        // and is passed on as the apply request's name.
                        String binCodeData = cardManager.getBinCodeInfo().getIssuerName();


                        String cardType = cardManager.getBinCodeInfo().getCardType();
                        cardManager.setActivationCode(binCodeData);

                        cardManager.setCardCategory(cardType);
                        // Started 100 ms later through a new Handler on the main looper, not
                        // directly inside this message.
                        openApplyDelayed(binCodeData);

                    } else if (rspCode == 1031) {// 开卡申请结果

                        // Only "success", "cancel" and "fail" (ignoring case) are handled; any
                        // other result leaves the screen unchanged without a message.
                        if (UnionSession.getInstance().getApplyRecord().getApplyResult().equalsIgnoreCase("success")) {
                            if (cardManager.getApplyRecord() != null) {
                                String cardMainAccount = cardManager.getApplyRecord().getPan();
                                String cardNo = cardManager.getApplyRecord().getMpan();
                                String cardPan = cardManager.getApplyRecord().getCardIcon();
                                String applyId = cardManager.getApplyRecord().getAppId();
                                String cardId = cardManager.getApplyRecord().getMpanId();

                                // Order matters: sessionTag takes the typed card number still held
                                // in serialNumber before serialNumber is overwritten with the
                                // mpan. makeBankBeanData later writes sessionTag as cardno, which
                                // checkBankNumIsUse compares against, and serialNumber as pan.
                                // onCreate also shows sessionTag in the input.
                                cardManager.setSessionTag(cardManager.getSerialNumber());
                                cardManager.setSerialNumber(cardNo);
                                // "00" marks a completed apply; from now on onResume and the next
                                // button skip straight to the download.
                                cardManager.setSmsCode("00");
                                cardManager.setBankCardNo(cardMainAccount);
                                cardManager.setCardMobile(cardPan);
                                cardManager.setAppIdentifier(applyId);
                                cardManager.setCardId(cardId);
                            }
                            // The app list is requested at once; saving the card waits for its
                            // 1032 result.
                            getUniteAppList();
                            applyDone = true;

                        } else if (UnionSession.getInstance().getApplyRecord().getApplyResult().equalsIgnoreCase("cancel")) {
                            // Type 2 hides the cancel button, and confirming only dismisses.
                            showMessageDialog(getString(R.string.union_pay_user_cancel_apply), 2);
                        } else if (UnionSession.getInstance().getApplyRecord().getApplyResult().equalsIgnoreCase("fail")) {
                            showMessageDialog(getString(R.string.union_pay_user_apply_fail), 3);
                        }
                    } else if (rspCode == 1035) {// 卡片下载完成
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // "02" moves the session past the "00" download trigger, so returning to
                        // this screen does not restart the download.
                        cardManager.setSmsCode("02");
                        Intent intent = new Intent(AddCardNumberActivity.this, VerifyActiveActivity.class);
                        startActivity(intent);
                        AddCardNumberActivity.this.finish();

                    } else if (rspCode == 1037) {
                        // The returned items are not used here.
                        cardManager.getCardTypeItems();
                        Log.i(logTag, "cardlist ------->");

                    } else if (rspCode == 1032) {// 应用列表结果


                        // Read from the session rather than from the message, then stored back
                        // with setAppDetails before the matching below.
                        UniteAppDetail[] appDetails = UnionSession.getInstance().getAppDetails();
                        Log.i("ble", "cardlist ----:--->" + appDetails);

                        cardManager.setAppDetails(appDetails);


                        if (appDetails != null && appDetails.length > 0) {
                            for (UniteAppDetail detail : appDetails) {

                                // cardId is set by the 1031 branch. The entry whose getMpanId() matches
                                // supplies the values later written as cardname and phone; without
                                // a match they keep whatever the session held before.
                                if (cardManager.getCardId() != null && cardManager.getCardId().equals(detail.getMpanId())) {
                                    cardManager.setApiVersion(detail.getAppName());
                                    cardManager.setSmsTag(detail.getCallCenterNumber());
                                }


                            }


                        }

                        // The download progress dialog goes up before the save starts and stays
                        // through upload, add and download; messages 12 and 1035 and the what-1
                        // error path close it.
                        showProgress();
                        saveBankCard();
                    }
                    break;
                case 1:
                    int errCode = msg.arg1;
                    // The error text is split on ':' and only its first part is compared; msg.obj
                    // must be non-null here.
                    String[] resultStr = msg.obj.toString().split(":");

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // That code shows only a toast and keeps the user here. Other failures go to
                    // the dialogs below. Failures with step codes other than 1030 and 1035 show
                    // nothing beyond closing the progress dialog.
                    if (resultStr != null && resultStr[0] != null && resultStr[0].equals("1003210097")) {

                        ToastUtils.showToast(
                                BaseApplication.getAppContext(),
                                R.string.union_pay_user_cancel_union_page_init
                        );

                    } else {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A failed bin check shows a type-5 dialog with its own title and button
                        // texts; confirming opens BankGridViewActivity.
                        if (errCode == 1030) {
                            showCommonDialog(getString(R.string.my_ora_check_bin_union_failed), 5,
                                    getString(R.string.my_ora_check_bin_union_failed_title),
                                    getString(R.string.my_orange_cancel),
                                    getString(R.string.my_ora_view_support_bank_card));
                        } else if (errCode == 1035) {
                            // Type 10 sends the user to BankCardDetailActivity from either button.
                            showMessageDialog(getString(R.string.my_ora_down_fail),10);
                        }

                    }
                    break;
                case 2:
                    // Comes from tsmProgressCallback; progressRunnable copies it into the dialog
                    // every 100 ms.
                    progress = ((Integer) msg.obj).intValue();
                    break;

                case 9:
                    // Sent when checkBankNumIsUse finds the number among the saved cards; type 0
                    // shows one button that dismisses.
                    showMessageDialog(getString(R.string.union_pay_apply_user_hint), 0);

                    break;
                case 16:
                    // Sent for BlePayManager result 204; on confirm, type 1 finishes and opens
                    // BankCardDetailActivity.
                    showMessageDialog(getString(R.string.union_pay_net_or_bt_err), 1);
                    break;

                case 17:
                    // Sent for BlePayManager result 203, with the same type-1 handling.
                    showMessageDialog(getString(R.string.union_pay_sys_err), 1);

                    break;

                case 11:
                    // The id returned by the upload is stored with setCardBalance, and
                    // createBankCard later writes it as the bean's card id. It is an empty string
                    // when the response had no "cardid".
                    String cardId = (String) msg.obj;
                    cardManager.setCardBalance(cardId);

                    // addFunctionCard is started off the main thread; its callbacks report back
                    // through messages 12 and 13.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            createBankCard();
                        }
                    }).start();

                    break;

                case 12:
                    // The upload or the add failed, so a system-error dialog of type 1 is shown.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showMessageDialog(getString(R.string.union_pay_sys_err), 1);
                    break;

                case 13:

                    // The add succeeded, so the card app download starts.
                    startDownload();

                    break;
                case 14:
                    // Sent by the network receiver when no network is connected.
                    if (progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(context,R.string.union_pay_net_or_bt_err);
                    // Leaves for BankCardDetailActivity only when an apply record with a non-empty
                    // getPan() exists; otherwise the user stays here after the toast.
                    if (cardManager.getApplyRecord()!=null)
                    {                        if (cardManager.getApplyRecord()!=null && !cardManager.getApplyRecord().getPan().isEmpty())
                    {

                        finish();
                        Intent intent = new Intent(AddCardNumberActivity.this, BankCardDetailActivity.class);
                        startActivity(intent);
                    }
                    }
                    break;
                case 15:
                    // Bluetooth is off or turning off; on confirm, type 6 opens
                    // MyOrangeSettingActivity.
                    showMessageDialog(getString(R.string.union_pay_bt_disconnect),6);
                    break;

            }
            return false;
        }
    };

    private final Handler handler = new Handler(handlerCallback);
    private BLETransCMDService bleService;


    /**
     * Posts each reported rate as message 2, so the progress field is only written on the main
     * thread.
     */
    private final com.unionpay.tsmservice.TsmProgressCallback.Stub tsmProgressCallback = new com.unionpay.tsmservice.TsmProgressCallback.Stub() {
        @Override
        public void onProgress(int rate) throws RemoteException {
            handler.sendMessage(Message.obtain(handler, 2, rate));
        }
    };


    /**
     * Connection to the local Bluetooth background service. It registers serviceCallback, hands
     * the service to BlePayManager, and connects the stored device name when SpUtils reports the
     * saved state -1.
     */
    private final ServiceConnection cardServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bgService = ((BluetoothBGService.LocalBinder) service).getService();
            bgService.setServiceListener(serviceCallback);
            BlePayManager.getInstance().setService(bgService);

            if (SpUtils.getConnectDeviceState(getApplicationContext()) == -1) {
                bgService.connectDevice(SpUtils.getConnectDeviceName(getApplicationContext()), true);
            }


        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing bgService lets the next onResume bind again.
            bgService = null;

        }
    };

    /**
     * Turns the remote binder into the BLETransCMDService interface and gives it to BlePayManager
     * as its channel listener.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            bleService = BLETransCMDService.BLETransCMDStub.asInterface(service);
            BlePayManager.getInstance().setChannelListener(bleService);


        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private BluetoothBGService bgService;

    /**
     * Copies progress into the dialog every 100 ms on a worker thread. At progress 100 the loop
     * condition still holds, so it ends only when progress exceeds 100 or onDestroy sets
     * progressDialog to null. The field is read into a local on each pass, so the null check and
     * setProgress use the same object.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            while (progress <= 100) {
                UnionProgressDialog dialog = progressDialog;
                if (dialog == null) {
                    break;
                }
                dialog.setProgress(progress);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    };


    private Thread progressThread = new Thread(new Runnable() {
        @Override
        public void run() {

            while (progress <= 100) {
                progressDialog.setProgress(progress);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    });


    /**
     * Uploads the bean through FunctionCardModel with a new random local id and valid date "-1".
     * Success with a non-empty JSONObject posts message 11 carrying its "cardid" value, or "" if
     * absent. An empty response or a failure posts 12. An exception while reading the result is
     * only logged, and no message is sent.
     */
    private void uploadBankCard(FunctionCardBean bankCardDetail) {

        Log.i(logTag, "-enter ---uploadBanCard------>!");
        bankCardDetail.setLocalcardid(UUID.randomUUID().toString());
        bankCardDetail.setValiddate("-1");

        tsmCardManager.uploadFunctionCard(null, bankCardDetail, new TsmCallback() {
            @Override
            public void onFailure(int status, ErrorInfo errorInfo, Object o) {
                Log.i(logTag, "-failed ---uploadBanCard------>!");
                Message responseMsg = handler.obtainMessage();
                responseMsg.what = 12;
                handler.sendMessage(responseMsg);

            }

            @Override
            public void onSuccess(int status, Object o) {
                try {
                    Log.i(logTag, "-success ---uploadBanCard------>!");
                    JSONObject jsonObject;
                    String cardId = "";
                    if (o != null && !o.toString().isEmpty()) {

                        jsonObject = (JSONObject) o;

                        if (jsonObject.has("cardid")) {
                            cardId = jsonObject.getString("cardid");
                        }
                        Message respMsg = handler.obtainMessage();
                        respMsg.what = 11;
                        respMsg.obj = cardId;

                        handler.sendMessage(respMsg);
                    } else {
                        Message responseMsg = handler.obtainMessage();
                        responseMsg.what = 12;
                        handler.sendMessage(responseMsg);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        Log.i(logTag, "-exit ---uploadBanCard------>!");

    }

    /**
     * The issuer name from the bin check becomes the apply request's name.
     */
    private void openApplyDelayed(final String binCodeData) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                openUniteCardApply(binCodeData);
            }
        }, 100);

    }

    /**
     * Shows a dialog with the default title and button texts; messageType selects the layout and
     * the button actions in showCommonDialog.
     */
    private void showMessageDialog(String message, int messageType) {
        showCommonDialog(message, messageType, null, null, null);
    }

    /**
     * Builds and shows a CommonDialog whose type decides both its layout and what each button
     * does. On confirm, 5 opens BankGridViewActivity; 1 and 10 finish and open
     * BankCardDetailActivity; 6 opens MyOrangeSettingActivity; 0, 2, 3 and 4 only dismiss. On
     * cancel, 0 dismisses and 10 finishes to BankCardDetailActivity; other types do nothing.
     */
    private void showCommonDialog(String message, final int dialogType,
                                  String title, String leftBtnText, String rightBtnText) {


        // No dialog is shown once the activity is finishing.
        if (isFinishing()) {

            Log.d(logTag, "showCommonDialog: activity is finishing!");
            return;
        }

        commonDialog = new CommonDialog(AddCardNumberActivity.this, R.style.unionpaydialog, message, new CommonDialog.DialogResultListener() {
            @Override
            public void onResult(Dialog dialog, boolean confirmed) {
                if (confirmed) {
                    if (dialogType == 5)// add title and submit ,and use the simple dilog
                    {
                        dialog.dismiss();
                        Intent intent = new Intent(AddCardNumberActivity.this, BankGridViewActivity.class);
                        startActivity(intent);
                    } else if (dialogType == 2)//绑卡被用户取消
                    {
                        dialog.dismiss();
                    } else if (dialogType == 3)//绑卡申请失败
                    {
                        dialog.dismiss();
                    } else if (dialogType == 1)//系统错误
                    {
                        dialog.dismiss();

                        finish();
                        Intent intent = new Intent(AddCardNumberActivity.this, BankCardDetailActivity.class);
                        startActivity(intent);
                    } else if (dialogType == 0 || dialogType == 4)
                    {
                        dialog.dismiss();
                    } else if (dialogType == 10)//银联下载出错
                    {
                        finish();
                        Intent intent = new Intent(AddCardNumberActivity.this, BankCardDetailActivity.class);
                        startActivity(intent);
                    } else if (dialogType == 6)//蓝牙已断开
                    {
                        Intent intent = new Intent(AddCardNumberActivity.this, MyOrangeSettingActivity.class);
                        startActivity(intent);

                    }
                } else {
                    if (dialogType == 0) {
                        dialog.dismiss();
                    } else if (dialogType == 10) {
                        finish();
                        Intent intent = new Intent(AddCardNumberActivity.this, BankCardDetailActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });


        // A null or empty title falls back to "提示".
        if (TextUtils.isEmpty(title)) {
            commonDialog.setTitleText("提示");
        } else {
            commonDialog.setTitleText(title);
        }
        if (!TextUtils.isEmpty(leftBtnText)) {
            commonDialog.setCancelText(leftBtnText);
        }
        if (!TextUtils.isEmpty(rightBtnText)) {
            commonDialog.setSubmitText(rightBtnText);
        }

        // Types 0, 5 and 6 call showKnownOnly. Types 0, 2, 6 and 10 hide the cancel button, and
        // types 0, 6 and 10 replace the confirm text.
        if (dialogType == 5) {
            commonDialog.showKnownOnly();
        }

        if (dialogType == 2) {
            commonDialog.setHideCancel(true);
        }


        if (dialogType == 0) {
            commonDialog.showKnownOnly();

            commonDialog.setHideCancel(true);
            commonDialog.setSubmitText(getString(R.string.my_ora_is_known));
        }

        if (dialogType == 6) {
            commonDialog.showKnownOnly();

            commonDialog.setHideCancel(true);
            commonDialog.setSubmitText(getString(R.string.btn_label_ok));
        }

        if (dialogType == 10) {
            commonDialog.setHideCancel(true);
            commonDialog.setSubmitText(getString(R.string.btn_label_ok));
        }

        commonDialog.show();


    }

    /**
     * Builds the apply request. The parameter holds the issuer name. The card number is re-read
     * from the input without spaces and stored again as serialNumber. Source and card type come
     * from the session. The TSM call receives this activity and a callback for step 1031.
     */
    private void openUniteCardApply(String mobile) {
        OpenUniteCardApplyActivityWithRiskInfoRequestParams openParams =
                new OpenUniteCardApplyActivityWithRiskInfoRequestParams();

        openParams.setName(mobile);

        // Because the input is re-read here, the number applied for is whatever the field holds
        // after the 100 ms delay.
        String  cardNumber=cardNumberEdit.getText().toString().trim().replaceAll(" ","");

        cardManager.setSerialNumber(cardNumber);

        openParams.setCardNo(cardNumber);
        openParams.setSource(cardManager.getCardPan());
        openParams.setCardType(cardManager.getCardCategory());

        openParams.setRiskLevel(2);

        try {
            int ret = tsmService.openUniteCardApplyActivityWithRiskInfo(openParams, this, new BleResultCallback(1031, handler));
            Log.d(logTag, "openUniteCardApplyActivity-----> " + ret);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks a request in progress, logs the analytics event at once, and runs the download 30 ms
     * later.
     */
    private void startDownload() {
        requesting = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadUniteApp();
            }
        }, 30);
        MobclickAgent.onEvent(this, "OP01_202");
    }

    /**
     * Runs the download on its own thread. The app id is the session card id, which the 1031 step
     * set from getMpanId(). Step 1035 reports completion and tsmProgressCallback reports progress.
     */
    private void downloadUniteApp() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    UniteAppDownloadRequestParams openParams = new UniteAppDownloadRequestParams();
                    openParams.setAppId(cardManager.getCardId());

                    int ret = tsmService.downloadUniteApp(openParams, new BleResultCallback(1035, handler),
                            tsmProgressCallback);
                    Log.d(logTag, "UniteAppDownload-----> " + ret);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * The next button starts disabled at 40% opacity. It is enabled whenever the input holds at
     * least one non-space character.
     */
    private void initInput() {

        nextButton = (Button) findViewById(R.id.btn_next_step);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);
        nextButton.setAlpha(0.4f);
        cardNumberEdit = (FourNumberEditText) findViewById(R.id.et_input_card_number);
        cardNumberEdit.setOnTextChangedListener(new FourNumberEditText.OnNumberChangedListener() {
            @Override
            public void onNumberChanged(String number) {
                if (number.toString().replaceAll(" ","").length() > 0) {
                    nextButton.setEnabled(true);
                    nextButton.setAlpha(1.0f);
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setAlpha(0.4f);
                }
            }
        });

        // Caps the input length through InputLengthFilter before the title bar is set up.
        cardNumberEdit.setFilters(new InputFilter[]{new InputLengthFilter(23, context, true)});

        initTitleBar();
    }


    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful apply, back leads to the card detail screen; otherwise it
                // only closes this screen.
                if (applyDone) {
                    Intent intent = new Intent(AddCardNumberActivity.this, BankCardDetailActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });

    }

    /**
     * Returns true only when the input without spaces has at least 4 characters and equals the
     * cardno of a saved card; saved cards with an empty cardno are skipped. For example, "6222
     * 0000 1111" becomes "622200001111" and matches a saved cardno "622200001111", while "622"
     * never matches anything.
     */
    private boolean checkBankNumIsUse() {
        List<FunctionCardBean> cardBeans = cardManager.getCardBeans();
        String number = cardNumberEdit.getText().toString().trim().replaceAll(" ","");

        boolean inputNumVaild = false;

        if (number.length() >= 4) {

            inputNumVaild = true;

        } else {
            inputNumVaild = false;
        }


        if (inputNumVaild && cardBeans != null && cardBeans.size() > 0) {
            Iterator<FunctionCardBean> ite = cardBeans.iterator();
            while (ite.hasNext()) {
                FunctionCardBean data = ite.next();
                String bankNum = data.getCardno();
                if (!TextUtils.isEmpty(bankNum)) {
                    if (bankNum.equals(number)) {
                        //查找到相同项
                        Log.d(logTag, "-find save number--checkBankNumIsUse:  ");
                        return true;
                    }

                } else {
                    continue;
                }
            }
        }

        if (inputNumVaild) {
            Log.d(logTag, "-exit--checkBankNumIsUse:  ");
        }


        return false;

    }


    /**
     * Clears applyDone and stores the number without spaces as both serialNumber and bankCardNo.
     * It then asks the TSM service for a bin check under step code 1030. Nothing is sent when
     * tsmService is null, and a RemoteException is only logged.
     */
    private void checkTsmBin() {
        Log.d(logTag, "-enter--checkTsmBin:  ");
        try {
            applyDone = false;

            CheckBinRequestParams checkBinParams = new CheckBinRequestParams();

            String cardNumber=cardNumberEdit.getText().toString().trim().replaceAll(" ","");

            cardManager.setSerialNumber(cardNumber);

            checkBinParams.setCardNo(cardNumber);
            cardManager.setBankCardNo(cardNumber);

            if (tsmService != null) {
                int ret = tsmService.checkBin(checkBinParams, new BleResultCallback(1030, handler));

                Log.d(logTag, "-enter--checkTsmBin -----> " + ret);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(logTag, "-exit--checkTsmBin:  ");
    }

    /**
     * Created in onCreate and set to null in onDestroy; volatile because the polling threads read
     * it.
     */
    private volatile UnionProgressDialog progressDialog;


    private void showProgress() {
        showProgressDialog();
    }

    /**
     * Shows the dialog full screen in horizontal style with max 100, blocking outside touches and
     * the back key, then starts a new polling thread. Returns without showing anything when the
     * activity is finishing or progressDialog is null. Each call starts one more polling thread.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showProgressDialog() {
        if (isFinishing())
            return;
        if (progressDialog == null)
            return;
        progressDialog.setMessage("正在下载卡片信息");
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first back press so the back key cannot close the dialog;
                // setCancelable(false) below also keeps back from cancelling it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }

                return false;
            }
        });

        progressDialog.setCancelable(false);
        progressDialog.show();

        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        //屏幕填充
        Window window = progressDialog.getWindow();
        // Zero padding plus MATCH_PARENT width and height make the dialog cover the screen.
        View decor = window.getDecorView();
        decor.setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;  //宽度占满
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;   //高度占满
        window.setAttributes(lp);

        new Thread(progressRunnable).start();
    }


    /**
     * Rebuilds the bean from the session, then uploads it.
     */
    private void saveBankCard() {
        makeBankBeanData();
        uploadBankCard(cardBean);
    }

    /**
     * Copies session values into cardBean: module 1 for card category "01", otherwise 2. Cardno
     * takes sessionTag (the typed number) and pan takes serialNumber (the mpan after a successful
     * apply). Picture path and issuer name are only overwritten when the session values are
     * non-null. Both the upload and createBankCard call this, so the bean matches the session at
     * each call.
     */
    private void makeBankBeanData() {
        Log.i(logTag, "-enter ---makeBankBeanData------>!");

        if (cardManager.getCardCategory().equals("01"))

        {
            cardBean.setModule(1);
        } else {
            cardBean.setModule(2);

        }
        cardBean.setValidswipecard(1);
        cardBean.setPanId(cardManager.getCardId());
        if (cardManager.getCardMobile() != null)
            cardBean.setPicpatha(cardManager.getCardMobile());
        cardBean.setCardno(cardManager.getSessionTag());

        cardBean.setPan(cardManager.getSerialNumber());

        if (cardManager.getActivationCode() != null)
            cardBean.setIssuerName(cardManager.getActivationCode());
        cardBean.setApplyId(cardManager.getAppIdentifier());

        cardBean.setDeviceid(SpUtils.getConnectDeviceSnId(BaseApplication.getAppContext()));
        // panStatus takes the sms code, which is "00" when saving after a successful apply.
        cardBean.setPanStatus(cardManager.getSmsCode());


        cardBean.setApplyId(cardManager.getAppIdentifier());


        cardBean.setCardname(cardManager.getApiVersion());
        cardBean.setPhone(cardManager.getSmsTag());
        Log.i(logTag, "-exit ---makeBankBeanData------>!");
    }

    /**
     * Runs on a worker thread after the upload. It rebuilds the bean, sets the card id from the
     * uploaded id and the valid date to "-1", and adds the card through FunctionCardModel. Success
     * records the "wallet" sync time, stores the returned id with setOraCardId and posts 13 to
     * start the download. Failure posts 12.
     */
    private void createBankCard() {

        Log.i(logTag, "-enter ---createBankCard------>!");
        makeBankBeanData();
        cardBean.setCardId(cardManager.getCardBalance());
        cardBean.setValiddate("-1");
        tsmCardManager.addFunctionCard(cardBean, false, new TsmCallback() {
            @Override
            public void onFailure(int status, ErrorInfo errorInfo, Object o) {

                Log.e(logTag, "createBankCard---------onFailure-------->");
                handler.sendEmptyMessage(12);
            }

            @Override
            public void onSuccess(int status, Object o) {

                SyncUtils.saveLastSyncTime(context, "wallet", cardBean.getModifyTime());
                Log.e("createBankCard", "createBankCard---------onSuccess-------->");
                Message message = handler.obtainMessage();
                message.what = 13;
                // The result is cast to Integer for arg1 and also parsed as a long, so it must be
                // an Integer or the cast throws.
                message.arg1 = (Integer) o;
                long oraCardId = Long.valueOf(String.valueOf(o)).longValue();

                cardManager.setOraCardId(oraCardId);
                handler.sendMessage(message);
            }
        });
        Log.i(logTag, "-exit ---createBankCard------>!");

    }


    /**
     * Requests the list with two empty app ids; the result arrives as step 1032.
     */
    private void getUniteAppList() {

        try {
            GetUniteAppListRequestParams openParams = new GetUniteAppListRequestParams();


            //应用ID为空
            openParams.setAppIds(new String[]{"", ""});

            tsmService.getUniteAppList(openParams, new BleResultCallback(1032, handler));

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_next_step: {
                // After a completed apply ("00"), the button resumes at the download. Otherwise a
                // non-empty input is checked first against the saved cards, sending message 9 on a
                // match, and then against the bank bin.
                if (cardManager.getSmsCode() != null && cardManager.getSmsCode().equalsIgnoreCase("00")) {

                    showProgress();
                    startDownload();
                } else {
                    if (cardNumberEdit != null && !cardNumberEdit.getText().toString().isEmpty()) {

                        if (checkBankNumIsUse()) {
                            Message msg = handler.obtainMessage();
                            msg.what = 9;
                            handler.sendMessage(msg);
                        } else {

                            checkTsmBin();
                        }

                    } else {
                        ToastUtils.showToast(context, "卡号不能为空");
                    }
                }

                // Logged on every press, whichever branch ran.
                MobclickAgent.onEvent(this, "PAY0301");
            }
            break;

        }
    }

    /**
     * Builds the input, session, TSM service, card model and the single progress dialog. It then
     * pre-fills the card number from the scan result when one was passed. Failing that, it uses
     * the session's sessionTag when the session already holds a bank card number.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_card_number);

        context = this;

        initInput();

        cardManager = UnionSession.getInstance();
        tsmService = com.unionpay.tsmservice.TsmServiceManager.getInstance(BaseApplication.getAppContext());

        tsmCardManager=new FunctionCardModel(context);
        progressDialog = new UnionProgressDialog(this);

        if (getIntent() != null) {
            String name = getIntent().getStringExtra("name");
            // scanResult is read only when the "name" extra equals "result"; "input" or a missing
            // name leaves it null.
            if (name == null || !name.equals("input")) {
                if (name != null && name.equals("result")) {
                    scanResult = (CreditCard) getIntent().getParcelableExtra("scanResult");
                }
            }
        }
        if (scanResult != null && !scanResult.getFormattedCardNumber().isEmpty()) {
            cardNumberEdit.setText(scanResult.getFormattedCardNumber());
            cardNumberEdit.setSelection(cardNumberEdit.getText().length());

            cardNumberEdit.setEnabled(true);
            cardNumberEdit.requestFocus();
        } else {
            if (cardManager.getBankCardNo() != null && !cardManager.getBankCardNo().isEmpty()) {
                cardNumberEdit.setText(cardManager.getSessionTag());
                cardNumberEdit.setSelection(cardNumberEdit.getText().length());

                cardNumberEdit.setEnabled(true);
                cardNumberEdit.requestFocus();
            }
        }

        applyDone = false;
    }

    /**
     * Closes both dialogs and sets progressDialog to null so the polling threads stop. It also
     * unbinds both services and drops handler messages still queued.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        requesting = false;

        if (commonDialog != null)
            commonDialog.dismiss();

        applyDone = false;
        unbindService(cardServiceConnection);
        unbindService(bleServiceConnection);

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if (keyCode == KeyEvent.KEYCODE_BACK) {
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ends the analytics page started in onResume: PAY02 after a scan, PAY03 otherwise.
     */
    @Override
    protected void onPause() {
        super.onPause();


        if (scanResult != null && !scanResult.getFormattedCardNumber().isEmpty()) {

            MobclickAgent.onPageEnd("PAY02");
            MobclickAgent.onPause(this);
        } else {

            MobclickAgent.onPageEnd("PAY03");
            MobclickAgent.onPause(this);
            MobclickAgent.onEvent(this, "OP02031");
        }

    }

    /**
     * Binds each Bluetooth service only while its reference is null and re-registers the result
     * callback. It resumes a pending download when the sms code is "00", which requires the sms
     * code to be non-null. It also registers networkReceiver for connectivity and Bluetooth state
     * changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bgService == null) {
            Intent bt = new Intent(this, BluetoothBGService.class);
            bindService(bt, cardServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (bleService == null) {
            Intent bleIntent = new Intent(this, TSMBLETransCMDService.class);
            bindService(bleIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
        }

        BlePayManager.getInstance().setResponseCallback(bleStateCallback);


        if (cardManager.getSmsCode().equalsIgnoreCase("00")) {

                showProgress();
                startDownload();

        } else {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        // Registered here and removed in onStop, so changes are reported only between those two
        // calls.
        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, netFilter);

        IntentFilter bleFilter = new IntentFilter();
        bleFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(networkReceiver, bleFilter);

        if (scanResult != null && !scanResult.getFormattedCardNumber().isEmpty()) {

            MobclickAgent.onResume(this);
            MobclickAgent.onPageStart("PAY02");
        } else {

            MobclickAgent.onResume(this);
            MobclickAgent.onPageStart("PAY03");
            MobclickAgent.onEvent(this, "PAY0201");
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkReceiver);
    }

    /**
     * While a view has focus, any touch that reaches the activity closes the soft keyboard. That
     * touch is then consumed with the hide result instead of passing to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (((Activity) context).getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sends message 14 when a connectivity change leaves no network connected, and 15 when
     * Bluetooth turns off. The shared notified flag limits it to one such message of either kind
     * for the receiver's lifetime.
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        private boolean notified = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (requesting == false) {
            }

            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {

                    // Any single connected network ends the check without a message.
                    NetworkInfo[] infos = connManager.getAllNetworkInfo();
                    if (infos != null) {
                        for (int i = 0; i < infos.length; i++) {
                            if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                                return;
                            }
                        }
                    }
                }

                if (notified == false) {
                    notified = true;
                    handler.sendEmptyMessage(14);

                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    // Off and turning off both send 15 at most once; on and turning on are only
                    // logged.
                    case BluetoothAdapter.STATE_OFF:
                        if (notified == false) {
                            notified = true;
                            handler.sendEmptyMessage(15);
                        }
                        Log.d(logTag, "onReceive---------STATE_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (notified == false) {
                            notified = true;
                            handler.sendEmptyMessage(15);
                        }
                        Log.d(logTag, "onReceive---------STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(logTag, "onReceive---------STATE_ON");

                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(logTag, "onReceive---------STATE_TURNING_ON");
                        break;
                }
            }
        }
    }


    /**
     * Forwards device data from the background Bluetooth service to BlePayManager: type 18 as the
     * raw object, type 19 as bytes. Other types are ignored.
     */
    private class ServiceCallback implements BluetoothBGService.ServiceListener {

        @Override
        public void onServiceChange(int type, boolean success, Object extra) {

            Log.d(logTag, "onServiceCallbackChange: >>>000>>use = " + success + ",  type = " + type);
            switch (type) {
                case 18:
                    BlePayManager.getInstance().handleResponse(extra);
                    break;

                case 19:
                    try {
                        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so a string
                        // holding one byte per char converts back unchanged.
                        byte[] b = extra.toString().getBytes("ISO-8859-1");
                        BlePayManager.getInstance().handleTransmitResponse(b);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Turns BlePayManager results into handler messages: 203 becomes 17 and 204 becomes 16, and
     * both show type-1 dialogs. Other codes are ignored.
     */
    private class BleStateCallback implements BlePayManager.ResponseCallback {

        @Override
        public void onResult(int resultCode, String errorMsg) {

            if (203 == resultCode) {

                Message responseMsg = handler.obtainMessage();
                responseMsg.what = 17;
                handler.sendMessage(responseMsg);
            } else if (204 == resultCode) {

                Message responseMsg = handler.obtainMessage();
                responseMsg.what = 16;
                handler.sendMessage(responseMsg);

            }

        }
    }


}
