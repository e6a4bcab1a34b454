/*
 * Drives activating a bank card with an SMS code, then records the card and writes it to a paired
 * Bluetooth device. Button taps and lifecycle calls request or submit the code through
 * TsmServiceManager. Most replies come back as Messages on one main-thread Handler: TSM callbacks,
 * card-model callbacks, BlePayManager results, the hotline lookup and the broadcast receiver. The
 * Handler's cases chain the steps: record status "03" on the server and locally, create the card
 * on the device, record status "05", then return to BankCardDetailActivity. The UnionSession
 * singleton carries card data and the current status code between steps, and cardBean is the
 * single record each step fills and sends.
 */
package com.unionpay.tsmservice.union;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.m7.imkfsdk.util.DensityUtil;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.view.myself.activity.MyOrangeSettingActivity;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.blepayservice.BLETransCMDService;
import com.unionpay.blepayservice.BleResultCallback;
import com.unionpay.blepayservice.BlePayManager;
import com.unionpay.blepayservice.TSMBLETransCMDService;
import com.unionpay.dialog.CommonDialog;
import com.unionpay.imageview.ImageLoader;
import com.unionpay.imageview.RoundAngleImageView;
import com.unionpay.tsmservice.TsmServiceManager;
import com.unionpay.tsmservice.callback.TsmCallback;
import com.unionpay.tsmservice.model.BankHotline;
import com.unionpay.tsmservice.model.FunctionCardModel;
import com.unionpay.tsmservice.request.GetActiveCodeRequestParams;
import com.unionpay.tsmservice.request.UniteCardActiveRequestParams;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Serves as click listener for both buttons and the card image. It is also the LoadingDialogs
 * listener, which onResume installs so a retry on the loading panel reaches onRetry.
 */
public class VerifyActiveActivity extends EventBusActivity implements View.OnClickListener, LoadingDialogs.LoadingListener {

    /**
     * Used as msg.what; the handler reads arg1 to learn which request, 1033 or 1034, the reply
     * belongs to.
     */
    private static final int CALLBACK_ORA_UNKNOWN = 0;

    /**
     * Request code given to BleResultCallback for the SMS-code request and matched against
     * msg.arg1 in cases 0 and 1.
     */
    private static final int CALLBACK_GET_ACTIVE_CODE = 1033;

    /**
     * Request code for the activation request; a case 0 reply with this arg1 starts the recording
     * chain.
     */
    private static final int CALLBACK_UNITE_CARD_ACTIVE = 1034;

    /**
     * Posted by NetworkStateReceiver whenever a connectivity broadcast finds no connected network.
     */
    private static final int MSG_SEND_NETWORK_FAIL = 13;

    /**
     * Posted by NetworkStateReceiver when Bluetooth turns off, but only while isOff is still
     * false.
     */
    private static final int MSG_SEND_BT_CLOSE = 14;

    /**
     * Last step of the flow: shows the result panel and schedules the return. It is sent after the
     * local add or update that runs with resCode 4.
     */
    private static final int MSG_DELETE_CARD_RESP = 16;

    private String logTag = VerifyActiveActivity.class.getSimpleName();

    /**
     * The shared UnionSession instance. Its getters supply the card data, and
     * getSmsCode/setSmsCode hold the status "03" or "05" that onResume and showMessageDialog test.
     */
    private UnionSession cardInfoStore;

    /**
     * Set when the command service binds. onResume skips binding while it is non-null, and the
     * disconnect callback leaves it set.
     */
    private BLETransCMDService tsmBleService;

    /**
     * Cleared on disconnect, so the next onResume binds again.
     */
    private BluetoothBGService bgService;

    private CommonDialog alertDialog;

    private Button getCodeButton;

    private Button activeButton;

    private ProgressDialog progressDialog;

    private EditText codeInput;

    private String cardNo;

    private String issuerName;

    private String activeCode;

    private SimpleTitleBar titleBar;

    private TextView customerNumberView;

    private TsmServiceManager tsmServiceClient;

    private Dialog loadingDialog;

    private Context context;

    private RoundAngleImageView cardIconView;

    private Dialog searchDialog;

    private VerifyActiveActivity.ActiveCodeTimer countDownTimer;

    private boolean ready = true;

    private final int TIMEOUT = 30 * 1000;

    /**
     * Created in onCreate. Each recording step calls it, and it answers through a TsmCallback that
     * posts to handler.
     */
    private FunctionCardModel tsmCardManager;

    /**
     * The one card record all steps fill and send. onCreate replaces it with the stored card when
     * the session already has a positive local id, and makeBankBeanData overwrites its fields
     * before each send.
     */
    private FunctionCardBean cardBean = new FunctionCardBean();

    /**
     * Draws its range in colorPaySupportBankList with underlining turned off; case 7 lays it over
     * the number part of the customer-number text.
     */
    public class NoUnderlineSpan extends UnderlineSpan {

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPaySupportBankList));
            ds.setUnderlineText(false);
        }
    }

    /**
     * One instance is reused. Calling setSpan again with the same object moves its range instead
     * of adding a second span.
     */
    private VerifyActiveActivity.NoUnderlineSpan noUnderlineSpan = new VerifyActiveActivity.NoUnderlineSpan();

    /**
     * Registered on the Bluetooth background service when it connects, and forwards the service's
     * data into BlePayManager. Types other than 18 and 19 are ignored.
     */
    private class BleCallbackAdapter implements BluetoothBGService.ServiceListener {

        @Override
        public void onServiceChange(int type, boolean value, Object data) {
            Log.d(logTag, "onServiceCallbackChange: >>>000>>use = " + value + ",  type = " +  type);
            switch (type) {
                case 18:
                    BlePayManager.getInstance().handleResponse(data);
                    break;
                case 19:
                    try {
                        String s = data.toString();
                        // ISO-8859-1 maps each char from 0 to 255 to one byte of the same value,
                        // so a string carrying raw bytes turns back into them unchanged; for
                        // example char 0xE9 becomes byte 0xE9. A null data value or any other
                        // failure is only printed.
                        byte[] bs = s.getBytes("ISO-8859-1");
                        BlePayManager.getInstance().handleTransmitResponse(bs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    }

    /*
    * receives the card creation results of the BLE pay manager
    * */
    private class OraCallbackListener implements BlePayManager.ResponseCallback {

        /**
         * Receives the result of createCard on the device. Code 100 with "fail" in any case posts
         * 9, the create-failure dialog; code 100 with any other text posts 10, which records
         * status "05". Code 203 shows the system-error dialog directly, and other codes are
         * ignored. For code 100, arg0 must be non-null.
         */
        @Override
        public void onResult(int resCode, String arg0) {
            if (resCode == 100) {
                if (arg0.equalsIgnoreCase("fail")) {
                    Log.i(logTag, "----ORA_CALLBACK_FAIL------>!");
                    // Posting through handler runs the follow-up on the main thread, whichever
                    // thread calls onResult.
                    Message msg = handler.obtainMessage();
                    msg.what = 9; //fail,when ble module return false
                    handler.sendMessage(msg);
                } else { //when success, need update or insert card_info
                    Message msg = handler.obtainMessage();
                    msg.what = 10;    //success,when ble module return true
                    handler.sendMessage(msg);
                }
            } else if (resCode == 203) {
                showMessageDialog(getString(R.string.union_pay_sys_err), 0);
            }
        }
    }

    /**
     * Handed to BlePayManager in each onResume.
     */
    private OraCallbackListener oraCallback = new OraCallbackListener();

    /**
     * Locks the get-code button while a code is pending; initView builds it for 60 s with 1 s
     * ticks.
     */
    private class ActiveCodeTimer extends CountDownTimer {
        public ActiveCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the label and lets the user ask for a code again.
            getCodeButton.setText(R.string.my_ora_union_get_active);
            getCodeButton.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCodeButton.setClickable(false);
            // Integer division floors the remaining time, so 42,500 ms left shows "42s".
            getCodeButton.setText(millisUntilFinished/1000 + "s");
        }
    }

    /**
     * Sends a card record to the server for the first time, under a new random local card id and
     * validdate "-1". A failure, or a null or empty reply, posts 6, the system-error dialog.
     * Otherwise the server's "cardid" goes to the next step as msg.obj; an empty string is sent if
     * the reply lacks that key.
     */
    private void uploadBankCard(FunctionCardBean functionCardBean, final int resCode) {
        Log.i(logTag, "-enter ---uploadBanCard------>!");
        functionCardBean.setLocalcardid(UUID.randomUUID().toString());
        functionCardBean.setValiddate("-1");
        tsmCardManager.uploadFunctionCard(null, functionCardBean, new TsmCallback() {
            @Override
            public void onFailure(int errCode, JsonResponseUtil.ErrorInfo errInfo, Object extra) {
                Log.e(logTag, "-failed ---uploadBanCard------>!");
                Message msg = handler.obtainMessage();
                msg.what = 6;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int msgCode, Object extra) {
                try {
                    Log.i(logTag, "-success ---uploadBanCard------>!");
                    String cardId = "";
                    if (extra == null || extra.toString().isEmpty()) {
                        Message msg = handler.obtainMessage();
                        msg.what = 6;
                        handler.sendMessage(msg);
                        return;
                    }
                    // The reply must be a JSONObject. Any exception in this block is only printed,
                    // and no message is posted.
                    JSONObject resultData = ((JSONObject) extra);
                    if (resultData.has("cardid")) {
                        cardId = resultData.getString("cardid");
                    }
                    Message msg = handler.obtainMessage();
                    // resCode 3 is passed while recording the activated card (status "03") and 4
                    // once the device card exists (status "05"). It picks the next step: 5 goes on
                    // to the local record for "03", while 15 goes on to the local record for "05".
                    if (resCode == 3) {
                        msg.what = 5;
                    } else {
                        msg.what = 15;
                    }
                    msg.obj = cardId;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Log.i(logTag, "-exit ---uploadBanCard------>!");
    }


    /**
     * Keeps the panel returned by LoadingDialogs. submitActiveCode shows this same object, so it
     * must exist before any submit.
     */
    private void showLoadingDialog(String text) {
        loadingDialog = LoadingDialogs.showUnionLoading(this, text);
    }

    /**
     * Taken instead of uploadBankCard when getBankCardNo is non-empty. It sets the status and
     * validdate "-1" on cardBean and sends the update. A failure or an empty reply posts 6.
     * Success posts 11 for resCode 3 and 15 otherwise, with the returned "cardid", or "", as
     * msg.obj. Callers run makeBankBeanData first so the record matches the session.
     */
    private void updateCloudCardStatus(String status, final int resCode) {
        cardBean.setPanStatus(status);
        cardBean.setValiddate("-1");
        tsmCardManager.updateFunctionCardOnServer(cardBean, new TsmCallback() {
            @Override
            public void onFailure(int errCode, JsonResponseUtil.ErrorInfo errInfo, Object extra) {
                Log.e(logTag, "--onFailure--updateFunctionBankCard------>!");
                Message msg = handler.obtainMessage();
                msg.what = 6;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int msgCode, Object extra) {
                Log.i(logTag, "ble ---updateFunctionBankCard-->success");
                try {
                    String cardId = "";
                    if (extra == null || extra.toString().isEmpty()) {
                        //failed to update card status
                        Message msg = handler.obtainMessage();
                        msg.what = 6;
                        handler.sendMessage(msg);
                        return;
                    }
                    JSONObject resultData = ((JSONObject) extra);
                    if (resultData.has("cardid")) {
                        cardId = resultData.getString("cardid");
                    }
                    Message msg = handler.obtainMessage();
                    if (resCode == 3) {
                        msg.what = 11;
                    } else {
                        msg.what = 15;
                    }
                    msg.obj = cardId;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Log.i(logTag, "-exit---updateCloudCardStatus------>!");
    }

    /**
     * Adds cardBean locally with the server id as its card id. On success it stores the sync time
     * and the new local id, then sends 4 for resCode 3 or 16 otherwise.
     */
    private void createBankCard(final int resCode) {
        Log.i(logTag, "-enter ---createBankCard------>!");
        makeBankBeanData();
        // The server id that cases 5, 11 and 15 store through setCardBalance becomes the local
        // card id.
        cardBean.setCardId(cardInfoStore.getCardBalance());
        // For resCode 3 the status keeps the value makeBankBeanData copied from the session, which
        // case 0 set to "03".
        if (resCode == 4) {
            cardBean.setPanStatus("05");
        }
        tsmCardManager.addFunctionCard(cardBean, false, new TsmCallback() {
            @Override
            public void onFailure(int errCode, JsonResponseUtil.ErrorInfo errInfo, Object extra) {
                Log.e(logTag, "createBankCard---------onFailure-------->");
                Message msg = handler.obtainMessage();
                msg.what = 6;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int msgCode, Object extra) {
                // The sync time is read from cardBean after the add.
                SyncUtils.saveLastSyncTime(context,
                        "wallet", cardBean.getModifyTime());
                Log.e("createBankCard", "createBankCard---------onSuccess-------->");
                Message msg = handler.obtainMessage();
                if (resCode == 3) {
                    msg.what = 4;
                } else {
                    msg.what = MSG_DELETE_CARD_RESP;
                }
                // extra must be an Integer holding the new local id. It is also parsed as a long
                // for the session: a reply of 42 gives arg1 42 and oraCardId 42. Later steps then
                // see getOraCardId() > 0 and update the record instead of adding it.
                msg.arg1 = ((int)extra);
                long cardId = Long.valueOf(String.valueOf(extra));
                cardInfoStore.setOraCardId(cardId);
                handler.sendMessage(msg);
            }
        });
        Log.i(logTag, "-exit ---createBankCard------>!");
    }

    /**
     * Updates the stored card that has id getOraCardId, setting the new status and validdate "-1".
     * Cases 5, 11 and 15 choose this over createBankCard when the session already holds a positive
     * local id. A failure posts 6. A null or empty String reply posts 9, the create-failure
     * dialog.
     */
    private void updateFunctionCardDB(String status, final int resCode) {
        Log.i(logTag, "-enter---updateFunciontCardDB------>!");
        cardBean.setPanStatus(status);
        cardBean.setId(cardInfoStore.getOraCardId());
        cardBean.setValiddate("-1");
        tsmCardManager.updateFunctionCardAsync(cardBean, new TsmCallback() {
            @Override
            public void onFailure(int errCode, JsonResponseUtil.ErrorInfo errInfo, Object extra) {
                Log.i(logTag, "ble ---updateFunciontCardDB-->fail");
                Message msg = handler.obtainMessage();
                msg.what = 6;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int msgCode, Object extra) {
                Log.i(logTag, "ble ---updateFunciontCardDB-->success");
                if(extra == null || ((String)extra).isEmpty()) {
                    Message msg = handler.obtainMessage();
                    msg.what = 9;
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = handler.obtainMessage();
                // 12 opens the creating-card panel, and MSG_DELETE_CARD_RESP shows the result panel
                // and leaves.
                if (resCode == 3) {
                    msg.what = 12;
                } else {
                    msg.what = MSG_DELETE_CARD_RESP;
                }
                // extra must be a decimal String; for example "7" becomes Integer 7.
                msg.obj = Integer.valueOf(((String) extra));
                handler.sendMessage(msg);
            }
        });
        Log.i(logTag, "-exit ---updateFunciontCardDB------>!");
    }

    /**
     * Type 0 is a plain notice with a fixed title: OK dismisses it and also closes the page when
     * the session status is "03". Type 1 is the quit confirmation: OK returns to
     * BankCardDetailActivity. Type 2 is the Bluetooth notice with only an OK button, which opens
     * MyOrangeSettingActivity and leaves the dialog up. Cancel only dismisses. Each call replaces
     * alertDialog, so onDestroy dismisses only the latest dialog.
     */
    private void showMessageDialog(String message, final int type) {
        alertDialog = new CommonDialog(this, R.style.unionpaydialog, message,
                new CommonDialog.DialogResultListener() {
                    @Override
                    public void onResult(final Dialog dialog, final boolean confirmed) {
                        if (confirmed) {
                            if (type == 0) {
                                dialog.dismiss();
                                // getSmsCode must be non-null here.
                                if (cardInfoStore.getSmsCode().equalsIgnoreCase("03")) {
                                    finish();
                                }
                            } else if (type == 1) {
                                returnToBankCardDetail();
                                dialog.dismiss();
                            } else if (type == 2) {
                                Intent intent = new Intent(VerifyActiveActivity.this, MyOrangeSettingActivity.class);
                                startActivity(intent);
                            }
                        } else {
                            dialog.dismiss();
                        }
                    }
                });
        if (type == 1) {
            alertDialog.setSubmitText(getString(R.string.ora_ok));
        } else if (type == 2) {
            alertDialog.showKnownOnly();
            alertDialog.setHideCancel(true);
            alertDialog.setSubmitText(getString(R.string.btn_label_ok));
        } else {
            alertDialog.setTitleText("\u63d0\u793a");
        }
        alertDialog.show();
    }

    /**
     * Shows the card-creating state in searchDialog, then starts createOraCard 500 ms later. The
     * new Handler uses the main Looper, because only handler cases 4 and 12 call this method.
     */
    private void showCreatingCardDialog() {
        searchDialog.show();
        LoadingDialogs.showCardCreated();
        LoadingDialogs.setMessage(getString(R.string.union_pay_created_card));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                createOraCard();
            }
        }, 500);
    }

    /**
     * Builds the BankCard for the device from session values and passes it to
     * BlePayManager.createCard on a new thread; the outcome comes back through oraCallback. The
     * app name comes from getActivationCode, the icon from getCardMobile, the pan from
     * getSerialNumber and the last digits from getSessionTag. The status is copied only when the
     * session status is non-empty, for example "03" after activation.
     */
    private void createOraCard() {
        Log.i(logTag, " enter --ble ---createOraCard-->");
        BankCard card = new BankCard();
        final String appName = cardInfoStore.getActivationCode();
        final String appId = cardInfoStore.getAppIdentifier();
        card.setAppname(appName);
        card.setAppid(appId);
        card.setAppIcon(cardInfoStore.getCardMobile());
        card.setCardType(cardInfoStore.getCardCategory());
        card.setMPan(cardInfoStore.getSerialNumber());
        card.setLastDigits(cardInfoStore.getSessionTag());
        card.setMPanId(cardInfoStore.getCardId());
        if (cardInfoStore.getCardBalance() != null && !cardInfoStore.getCardBalance().isEmpty()) {
            // The server's card id (kept through setCardBalance) must be decimal digits, or
            // Long.valueOf throws NumberFormatException.
            card.setOraCardId(Long.valueOf(cardInfoStore.getCardBalance()));
        }
        if (cardInfoStore.getSmsCode() != null && !cardInfoStore.getSmsCode().isEmpty()) {
            card.setAppStatus(cardInfoStore.getSmsCode());
        }
        Thread createCardTask = new Thread(new Runnable() {
            @Override
            public void run() {
                BlePayManager.getInstance().createCard(card);
            }
        });
        createCardTask.start();
        Log.i(logTag, " exit  --ble ---createOraCard-->");
    }

    /**
     * Copies session data onto cardBean before each send. A caller that needs a different
     * panStatus must set it after this call, as case 10 does. The picture path and issuer name
     * keep their old values when the session value is null, and serverId keeps its value when
     * getCardBalance is null or empty.
     */
    private void makeBankBeanData() {
        Log.i(logTag, "-enter ---makeBankBeanData------>!");
        cardBean.setModule(1);
        cardBean.setValidswipecard(1);
        cardBean.setPanId(cardInfoStore.getCardId());
        if (cardInfoStore.getCardMobile() != null)
            cardBean.setPicpatha(cardInfoStore.getCardMobile());
        cardBean.setCardno(cardInfoStore.getSessionTag());
        if (cardInfoStore.getActivationCode() != null)
            cardBean.setIssuerName(cardInfoStore.getActivationCode());
        cardBean.setPan(cardInfoStore.getSerialNumber());
        cardBean.setApplyId(cardInfoStore.getAppIdentifier());
        if (cardInfoStore.getCardBalance() != null && !cardInfoStore.getCardBalance().isEmpty()) {
            cardBean.setServerId(cardInfoStore.getCardBalance());
        }
        cardBean.setDeviceid(SpUtils.getConnectDeviceSnId(context));
        cardBean.setPanStatus(cardInfoStore.getSmsCode());
        Log.i(logTag, "-exit ---makeBankBeanData------>!");
    }

    /**
     * After 2 s on handler, closes to BankCardDetailActivity only if isOff is false at that
     * moment; otherwise nothing runs and the page stays. removeCallbacksAndMessages in onDestroy
     * drops the pending run.
     */
    private void scheduleNetworkRetry() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isOff) {
                    dismissLoadingAndFinish();
                }
            }
        }, 2000);

    }

    /**
     * Called only from the delayed run in scheduleNetworkRetry.
     */
    private void dismissLoadingAndFinish() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        finishToBankCardDetail();
    }

    /**
     * Binds the views and listeners and builds the timer. onCreate must call it after
     * cardInfoStore is set, because it loads the card image from the session and reads
     * getSerialNumber, which must be non-null.
     */
    private void initView( ) {
        Log.d(logTag, "initView: >>>000>>use = ");
        progressDialog = new ProgressDialog(this);
        customerNumberView = (TextView) findViewById(R.id.tv_custom_number);
        getCodeButton = (Button) findViewById(R.id.btn_get_code);
        getCodeButton.setOnClickListener(this);
        countDownTimer = new VerifyActiveActivity.ActiveCodeTimer(60000, 1000);

        activeButton = (Button) findViewById(R.id.btn_active);
        activeButton.setOnClickListener(this);
        // The submit button starts disabled at 40% opacity until a code is typed.
        activeButton.setEnabled(false);
        activeButton.setAlpha(0.4f);
        cardIconView = (RoundAngleImageView) findViewById(R.id.imgview_card_icon);
        cardIconView.setOnClickListener(this);
        codeInput = ((EditText) findViewById(R.id.edit_verified_code));
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input longer than six characters is cut to its first six: pasting "1234567"
                // leaves "123456". That setText fires onTextChanged again with length 6, which
                // enables the submit button.
                if (s.length() > 6) {
                    codeInput.setText(s.toString().substring(0, 6));
                    codeInput.setSelection(6);
                    ToastUtils.showToast(context, R.string.max_text_length_tip);
                } else {
                    if (s.length() > 0) {
                        activeButton.setEnabled(true);
                        activeButton.setAlpha(1f);

                    } else {
                        activeButton.setEnabled(false);
                        activeButton.setAlpha(0.4f);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        initTitleBar();

        // Width is the screen width minus both side margins; height is 3/5 of that plus 12 dp. For
        // example, a 1080 px screen with 48 px margins gives 984 px wide and 590 px plus 12 dp
        // high, because the cast drops 0.4.
        int screenWidth = DeviceUtil.getScreenWidth(this);
        int horizontal = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_union_margin);
        screenWidth = screenWidth - 2 * horizontal;
        int height = (int) (screenWidth * 3.0f / 5);
        height = height + DensityUtil.dpToPx(12);

        ImageLoader.INSTANCE.loadImage(cardInfoStore.getCardMobile(),
                cardIconView, screenWidth, height);
        // Stores the serial number with every space removed: "1234 5678" becomes "12345678".
        String cardId = UnionSession.getInstance().getSerialNumber().trim().replaceAll(" ", "");
        UnionSession.getInstance().setCardSeqNo(cardId);
        Log.d(logTag, "exit ---->initView: >>>000>> ");
    }

    /**
     * The close icon asks the same quit question as the Back key.
     */
    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.icon_close_default);
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog(getString(R.string.my_ora_quit_active_page), 1);
            }
        });
    }

    /**
     * Unlike returnToBankCardDetail, this also sets the session status to "05" before leaving.
     */
    private void finishToBankCardDetail() {
        UnionSession.getInstance().setResultCode(Integer.valueOf(0).intValue());
        UnionSession.getInstance().setSmsCode("05");
        Intent intent = new Intent(VerifyActiveActivity.this, BankCardDetailActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the TSM service to send an SMS code for getCardId under app id "OTPSMS"; the reply
     * reaches handler with arg1 1033. With no network it only toasts, and with a null or empty
     * card id it returns silently. Those two early returns skip the timer and the analytics event.
     */
    private void requestActiveCode() {
        try {
            if(!NetworkUtils.isNetworkConnected(context)) {
                ToastUtils.showToast(BaseApplication.getAppContext(), getResources().getString(R.string.ora_on_network));
                return;
            }
            if (cardInfoStore.getCardId() == null || cardInfoStore.getCardId().isEmpty()) return;
            // The 60 s lock starts before the call, so it runs even if getActiveCode fails; the
            // returned int is only logged.
            countDownTimer.start();
            GetActiveCodeRequestParams getActiveCodeRequestParams = new GetActiveCodeRequestParams();
            getActiveCodeRequestParams.setAppId("OTPSMS");
            getActiveCodeRequestParams.setCardNo(cardInfoStore.getCardId());
            int result = tsmServiceClient.getActiveCode(getActiveCodeRequestParams, new BleResultCallback(CALLBACK_GET_ACTIVE_CODE, handler));
            Log.d(logTag, "getActiveCode-----> " + result);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        MobclickAgent.onEvent(VerifyActiveActivity.this, "OP0403");
    }

    /**
     * Leaves with result code 0 and keeps the session status unchanged.
     */
    private void returnToBankCardDetail() {
        UnionSession.getInstance().setResultCode(Integer.valueOf(0).intValue());
        Intent intent = new Intent(VerifyActiveActivity.this, BankCardDetailActivity.class);
        startActivity(intent);
        finish();
    }

    private void initWaitDialog(){
        // searchDialog is the panel that later shows the creating, result and error states through
        // the static LoadingDialogs calls.
        searchDialog = LoadingDialogs.showUnionLoading(this, getResources().getString(R.string.search));
    }

    /**
     * Set once activateUniteCard returns anything but -1, or when onResume resumes a "03" card.
     * From then on, losing the network shows the error state in searchDialog.
     */
    private boolean activeRequestSent = false;

    /**
     * Sends the typed code with getCardId to activateUniteCard; the reply reaches handler with
     * arg1 1034, and case 0 starts the recording chain. With no network it toasts and returns;
     * with empty input it toasts and returns. A -1 return closes the loading panel and shows the
     * system-error dialog. onRetry also calls this method.
     */
    private void submitActiveCode() {
        try {
            if(!NetworkUtils.isNetworkConnected(context)) {
                ToastUtils.showToast(BaseApplication.getAppContext(), getResources().getString(R.string.ora_on_network));
                return;
            }
            if(searchDialog != null) {
                searchDialog.dismiss();
            }
            UniteCardActiveRequestParams requestParams = new UniteCardActiveRequestParams();
            activeCode = codeInput.getText().toString().trim();
            if (activeCode == null || activeCode.isEmpty()) {
                Toast.makeText(context, R.string.union_pay_applay_active_code_empty, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            loadingDialog.setCanceledOnTouchOutside(false);
            // While activating, a first Back press on the panel is swallowed; repeated key events
            // and other keys pass through.
            loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            loadingDialog.show();
            LoadingDialogs.setMessage(getString(R.string.union_pay_active_ing));
            requestParams.setActiveCode(activeCode);
            requestParams.setCardNo(cardInfoStore.getCardId());
            // A null client or an empty card id skips the call; getCardId must be non-null here.
            if (tsmServiceClient != null && !cardInfoStore.getCardId().isEmpty()) {
                int result = tsmServiceClient.activateUniteCard(requestParams, new BleResultCallback(CALLBACK_UNITE_CARD_ACTIVE, handler));
                if (result == -1) {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    showMessageDialog(getString(R.string.union_pay_sys_err), 0);
                } else {
                    activeRequestSent = true;
                }
                Log.d(logTag, "exit ---->initView: >>>000>> ");
            }
            MobclickAgent.onEvent(VerifyActiveActivity.this, "PAY0501");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes both panels and returns to BankCardDetailActivity without changing the session
     * status.
     */
    @Override
    public void onStop2() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        if (searchDialog != null)
            searchDialog.dismiss();
        returnToBankCardDetail();
    }

    /**
     * Finds the hotline shown on the page and posts it as case 7. It uses the cached getSmsTag
     * first. Otherwise it takes the first BankHotline whose bank name appears within
     * getActivationCode and caches it with setSmsTag. If none matches, it posts a fixed fallback
     * number. With a null or empty hotline list, nothing is posted. getActivationCode must be
     * non-null once the list is searched.
     */
    public void fetchCustomerNumber() {
        Log.i(logTag, "ble ---getCustomerNumber-->success");
        if (cardInfoStore.getSmsTag() != null && !cardInfoStore.getSmsTag().isEmpty()) {
            Message msg = handler.obtainMessage();
            msg.what = 7;
            msg.obj = cardInfoStore.getSmsTag();
            handler.sendMessage(msg);
        } else {
            BankHotline[] hotlines = cardInfoStore.getBankPhoneList();
            if (hotlines == null || hotlines.length <=0) return;
            for (BankHotline hotline : hotlines) {
                if (cardInfoStore.getActivationCode().contains(hotline.getBankName())) {
                    cardInfoStore.setSmsTag(hotline.getHotline());
                    Message msg = handler.obtainMessage();
                    msg.what = 7;
                    msg.obj = hotline.getHotline();
                    handler.sendMessage(msg);
                    return;
                }
            }
            Message msg = handler.obtainMessage();
            msg.what = 7;
            msg.obj = "95588";
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRetry() {
        submitActiveCode();
        MobclickAgent.onEvent(VerifyActiveActivity.this, "PAY0503");
    }

    /**
     * The flow's steps post their results here, on the main thread. Returning false lets
     * Handler.handleMessage run as well, and a plain Handler does nothing there. This field is
     * declared before handler because field initializers run in order; with the order reversed,
     * handler would get a null callback.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 names the TSM request that answered. For 1034 (activation), the session is
                // marked "03" and the status is recorded on the server: an update when
                // getBankCardNo is non-empty, an upload otherwise. For 1033, the method only reads
                // the SMS auth result.
                case CALLBACK_ORA_UNKNOWN:
                    int scanOraConnectState = msg.arg1;
                    if (CALLBACK_GET_ACTIVE_CODE == scanOraConnectState) {
                        UnionSession.getInstance().getSmsAuthResult();
                    } else if (CALLBACK_UNITE_CARD_ACTIVE == scanOraConnectState) {
                        cardInfoStore.setSmsCode("03");
                        if (cardInfoStore.getBankCardNo() != null && !cardInfoStore.getBankCardNo().isEmpty()) {
                            makeBankBeanData();
                            updateCloudCardStatus("03", 3);
                        } else {
                            makeBankBeanData();
                            uploadBankCard(cardBean, 3);
                        }
                    }
                    break;
                // TSM failure. For arg1 1033 it toasts that getting the code failed. For 1034 it
                // splits msg.obj on ':' and picks the message: two fixed codes in the first part
                // map to their own strings. Otherwise a non-empty second part is shown as is, so
                // "500:Card busy" toasts "Card busy" while a bare "500" toasts the generic
                // failure.
                case 1:
                    int succResCode = msg.arg1;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (CALLBACK_GET_ACTIVE_CODE == succResCode) {
                        Log.i("", "----get active code------>CALLBACK_GET_ACTIVE_CODE!" + msg.obj);
                        ToastUtils.showToast(BaseApplication.getAppContext(),
                                getString(R.string.union_pay_get_active_code_fail));

                    } else if (CALLBACK_UNITE_CARD_ACTIVE == succResCode) {
                        Log.e("tracer", "-----active----->CALLBACK_UNITE_CARD_ACTIVE!" + msg.obj);
                        String failRet = msg.obj.toString();
                        String[] errorArr = failRet.split(":");
                        if (errorArr != null && errorArr[0] != null && errorArr[0] != null) {
                            if (errorArr[0].equals("1003813612")) {
                                ToastUtils.showToast(BaseApplication.getAppContext(),
                                        getString(R.string.union_active_code_no_active_gui_fail));
                            } else if (errorArr.length > 0 && errorArr[0].equals("1003813614")) {
                                ToastUtils.showToast(BaseApplication.getAppContext(),
                                        getString(R.string.union_active_code_gui_no_use));
                            } else if (errorArr.length > 1 && errorArr[1] != null && !errorArr[1].isEmpty()) {
                                ToastUtils.showToast(BaseApplication.getAppContext(), errorArr[1]);
                            } else {
                                ToastUtils.showToast(BaseApplication.getAppContext(),
                                        getString(R.string.union_pay_active_fail));
                            }
                        } else {
                            ToastUtils.showToast(BaseApplication.getAppContext(),
                                    getString(R.string.union_pay_active_fail));
                        }
                    }
                    break;
                case 2:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    break;
                case 3:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    break;
                // The local record exists for resCode 3, so the device write starts.
                case 4:
                    showCreatingCardDialog();
                    break;
                // After the "03" upload, the server id is kept in the session, then the local card
                // is updated if a local id exists or created if not.
                case 5:
                    String bankCardId = (String) msg.obj;
                    cardInfoStore.setCardBalance(bankCardId);
                    if (cardInfoStore.getOraCardId() > 0) {
                        makeBankBeanData();
                        updateFunctionCardDB("03", 3);
                    } else {
                        makeBankBeanData();
                        createBankCard(3);
                    }
                    break;
                // Each failed recording step lands here.
                case 6:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showMessageDialog(getString(R.string.union_pay_sys_err), 0);
                    break;
                case 7:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Shows the hotline through the customer-number template, then lays
                    // noUnderlineSpan from end to the end of the text. end is the plain-text
                    // length of the unformatted template minus 2: a 12-char template and a 20-char
                    // result give a span over chars 10 to 20.
                    String phoneNumberText = (String) msg.obj;
                    cardInfoStore.setSmsTag(phoneNumberText);
                    String phoneText = getResources().getString(R.string.union_pay_customer_number,
                            phoneNumberText);
                    if (phoneText != null) {
                        customerNumberView.setText(Html.fromHtml(phoneText));
                    }
                    if (customerNumberView.getText() instanceof Spannable) {
                        String content = getString(R.string.union_pay_customer_number);
                        int end = 0;
                        if (!TextUtils.isEmpty(content)) {
                            end = (Html.fromHtml(content).toString()).length() - 2;
                        }
                        Spannable msp = (Spannable) customerNumberView.getText();
                        msp.setSpan(noUnderlineSpan, end, msp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case 8:
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    break;
                // Reached when the device write fails or the local update returns nothing.
                case 9:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showMessageDialog(getString(R.string.union_pay_create_card_fail), 0);
                    break;
                case 10: //prepare data to upload
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // If the network dropped meanwhile, the step stops after closing the
                        // loading panel.
                        if (isOff) {
                            break;
                        }
                        searchDialog.show();
                    }
                    // Records status "05" by the same update-or-upload split as case 0, using
                    // resCode 4 so the chain ends at case 16.
                    if (cardInfoStore.getBankCardNo() != null && !cardInfoStore.getBankCardNo().isEmpty()) {
                        makeBankBeanData();
                        updateCloudCardStatus("05", 4);
                    } else {
                        makeBankBeanData();
                        // Set after makeBankBeanData, which would otherwise reset it to the
                        // session status.
                        cardBean.setPanStatus("05");
                        uploadBankCard(cardBean, 4);
                    }
                    break;
                // After the "03" server update, the id is kept and the local card is updated or
                // created with resCode 3.
                case 11:
                    String cardId = (String) msg.obj;
                    cardInfoStore.setCardBalance(cardId);
                    makeBankBeanData();
                    if (cardInfoStore.getOraCardId() > 0) {
                        updateFunctionCardDB("03", 3);
                    } else {
                        createBankCard(3);
                    }
                    break;
                case 12: //prepare ui to prompt user for creating success record;
                    showCreatingCardDialog();
                    break;
                // Network lost: toasts and closes the loading panel. After an activation has gone
                // out, it shows the error state in searchDialog, opening the dialog first if it is
                // hidden.
                case MSG_SEND_NETWORK_FAIL:
                    ToastUtils.showToast(context, R.string.union_pay_net_work_error);
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    if (activeRequestSent && searchDialog != null) {
                        if (searchDialog.isShowing()) {
                            LoadingDialogs.showUnionError();
                        } else {
                            searchDialog.show();
                            LoadingDialogs.showUnionError();
                        }
                    }
                    break;
                // Bluetooth off: closes both panels and shows the type 2 dialog, which leads to
                // the settings page.
                case MSG_SEND_BT_CLOSE:
                    if (searchDialog != null)
                        searchDialog.dismiss();
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    showMessageDialog(getString(R.string.union_pay_bt_disconnect), 2);
                    break;
                // "05" is saved on the server: the id is kept, then the local record is updated or
                // created with resCode 4, which ends at case 16.
                case 15:
                    String cardId2 = (String) msg.obj;
                    cardInfoStore.setCardBalance(cardId2);
                    makeBankBeanData();
                    if (cardInfoStore.getOraCardId() > 0) {
                        updateFunctionCardDB("05", 4);
                    } else {
                        createBankCard(4);
                    }
                    break;
                // searchDialog is dismissed and, when loadingDialog is non-null, shown again with
                // the success panel. The session status becomes "05" before the delayed close.
                case MSG_DELETE_CARD_RESP:
                    if (searchDialog != null)
                        searchDialog.dismiss();
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        searchDialog.show();
                        LoadingDialogs.showResultPanel(true);
                    }
                    cardInfoStore.setSmsCode("05");
                    //leave this page after 2 seconds unless the network is off
                    scheduleNetworkRetry();
                    break;
            }
            return false;
        }
    };

    /**
     * Created while the Activity is constructed on the main thread, so it uses the main Looper.
     * Callbacks from other threads reach the UI code through it.
     */
    private final Handler handler = new Handler(messageCallback);

    /**
     * Shared by both broadcasts. No connected network, or Bluetooth turning off, sets it; only a
     * connectivity broadcast that finds a connected network clears it. Case 10 and the delayed
     * close read it.
     */
    private boolean isOff = false;

    private class NetworkStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean isConnect = false;
                // Counts as connected if any listed network reports CONNECTED, and finding one
                // clears isOff.
                ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityMgr != null) {
                    NetworkInfo[] net_info = connectivityMgr.getAllNetworkInfo();
                    if (net_info != null) {
                        for (int i = 0; i < net_info.length; i++) {
                            if (net_info[i].getState() == NetworkInfo.State.CONNECTED) {
                                isConnect = true;
                                isOff = false;
                                break;
                            }
                        }
                    }
                }
                // Every connectivity broadcast without a connected network posts 13, even when
                // isOff was already set.
                if(!isConnect) {
                    Log.e("tracer", "-----active----mIsOff-> " + isOff);
                    isOff = true;
                    handler.sendEmptyMessage(MSG_SEND_NETWORK_FAIL);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // A missing extra defaults to 0, which matches no case.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(logTag, "onReceive---------STATE_OFF");
                        // OFF and TURNING_OFF post 14 only while isOff is false, so one shutdown
                        // gives one dialog. If the network had already set isOff, no Bluetooth
                        // dialog appears.
                        if (!isOff) {
                            isOff = true;
                            handler.sendEmptyMessage(MSG_SEND_BT_CLOSE);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(logTag, "onReceive---------STATE_TURNING_OFF");
                        if (!isOff) {
                            isOff = true;
                            handler.sendEmptyMessage(MSG_SEND_BT_CLOSE);
                        }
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
     * onResume registers it under two filters, and onStop unregisters it.
     */
    private NetworkStateReceiver networkReceiver = new NetworkStateReceiver();

    /*
    * connection to the bluetooth background service;
    * */
    private final ServiceConnection bgServiceConnection = new ServiceConnection() {
        // Takes the local service object, routes its data through bleCallback and gives it to
        // BlePayManager. When the saved device state is -1, it asks the service to connect to the
        // saved device name.
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            bgService = ((BluetoothBGService.LocalBinder) rawBinder).getService();
            bgService.setServiceListener(bleCallback);
            BlePayManager.getInstance().setService(bgService);
            if (SpUtils.getConnectDeviceState(getApplicationContext()) == -1) {
                bgService.connectDevice(SpUtils.getConnectDeviceName(getApplicationContext()), true);
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            bgService = null;
        }
    };

    /*
    * connection to the ble command service;
    * */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        // Wraps the binder as the AIDL interface and gives it to BlePayManager as its channel.
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            tsmBleService = BLETransCMDService.BLETransCMDStub
                    .asInterface(rawBinder);
            BlePayManager.getInstance().setChannelListener(tsmBleService);
        }

        public void onServiceDisconnected(ComponentName classname) {

        }
    };

    /**
     * Declared after bgServiceConnection, but it is only read when the service connects, after
     * every field initializer has run.
     */
    private final BleCallbackAdapter bleCallback = new BleCallbackAdapter();

    @Override
    public void onClick(View v) {
        // The card image is registered too but has no case here, so taps on it do nothing.
        switch (v.getId()) {
            case R.id.btn_get_code: //retrieve sms verification code
                requestActiveCode();
                break;
            case R.id.btn_active: //submit the verification code
                submitActiveCode();
                break;
        }
    }

    /**
     * Order matters here. The session and both panels are set up before initView, which reads the
     * session and builds the timer that requestActiveCode starts. fetchCustomerNumber only posts
     * to handler, so case 7 runs after onCreate returns, when the views exist. The SMS code is
     * requested as soon as the page opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_active);
        context = this;
        cardInfoStore = UnionSession.getInstance();
        tsmServiceClient = TsmServiceManager.getInstance(BaseApplication.getAppContext());
        if (loadingDialog == null) {
            showLoadingDialog(getResources().getString(R.string.union_pay_active_ing));
        }
        if (searchDialog == null) {
            initWaitDialog();
        }
        initView();
        tsmCardManager = new FunctionCardModel(this);
        // A positive local id means the card is already stored; its record replaces the empty
        // bean.
        if (cardInfoStore.getOraCardId() > 0) {
            cardBean = tsmCardManager.getFunctionCard(cardInfoStore.getOraCardId());
        }
        cardNo = cardInfoStore.getSessionTag();
        if (cardInfoStore.getActivationCode() != null) {
            issuerName = cardInfoStore.getActivationCode();
            cardNo = cardInfoStore.getBankCardNo();
        }
        fetchCustomerNumber();
        if (tsmServiceClient != null) {
            requestActiveCode();
        }
    }


    /**
     * Closes each dialog and unbinds both services. It also clears handler so that queued steps
     * and the 2 s close do not run on a destroyed page.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (searchDialog != null) {
            searchDialog.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        unbindService(bgServiceConnection);
        unbindService(bleServiceConnection);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Consumes every key. Back shows the type 1 quit dialog instead of closing the page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showMessageDialog(getString(R.string.my_ora_quit_active_page), 1);
        }
        return true;
    }

    /**
     * Ends the analytics page that onResume starts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PAY05");
        MobclickAgent.onPause(this);
    }

    /**
     * Binds each service not yet held, and installs oraCallback so the device's answers reach this
     * page. If the session status is "03", it shows the creating panel and records "05" by update
     * or upload with resCode 4, without calling createOraCard. It then registers the receiver,
     * which onStop undoes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bgService == null) {
            bindService(new Intent(VerifyActiveActivity.this,
                    BluetoothBGService.class), bgServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (tsmBleService == null) {
            bindService(new Intent(VerifyActiveActivity.this,
                    TSMBLETransCMDService.class), bleServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        BlePayManager.getInstance().setResponseCallback(oraCallback);
        // getSmsCode must be non-null here.
        if (cardInfoStore.getSmsCode().equalsIgnoreCase("03")) {
            searchDialog.show();
            LoadingDialogs.showCardCreated();
            LoadingDialogs.setMessage(getString(R.string.union_pay_created_card));
            // Must come before makeBankBeanData and the getSmsCode call below, so both give "05".
            cardInfoStore.setSmsCode("05");
            if (cardInfoStore.getBankCardNo() != null && !cardInfoStore.getBankCardNo().isEmpty()) {
                makeBankBeanData();
                updateCloudCardStatus(cardInfoStore.getSmsCode(), 4);
            } else {
                makeBankBeanData();
                uploadBankCard(cardBean, 4);
            }
            activeRequestSent = true;
        }
        // The same receiver is registered under two filters, and the single unregisterReceiver in
        // onStop removes it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(networkReceiver, filter);
        // Routes the loading panel's retry to onRetry.
        LoadingDialogs.setListener(this);

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("PAY05");
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkReceiver);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When a view has focus, a touch the views do not take hides the keyboard and returns
        // whether it was hidden. Without focus, the default handling runs.
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) { //hide keyboard
            InputMethodManager imm = (InputMethodManager) context.getApplicationContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(((Activity) context)
                    .getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }
}
