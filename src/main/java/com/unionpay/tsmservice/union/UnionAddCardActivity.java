/*
 * Shows the payment cards bound to the connected wearable and keeps three sources in step: local
 * card records for the device's serial id, the TSM service's app list (read from UnionSession
 * after a 1032 result), and the device through BlePayManager. Worker threads, TSM callbacks and
 * device callbacks all post to one Handler, whose switch moves the work on step by step: init,
 * fetch apps, load records, delete unmatched phone apps, delete unmatched records from server,
 * database and device, write matched cards to the device, then fill the card stack. Each delete or
 * write waits for its result message before the next starts.
 */
package com.unionpay.tsmservice.union;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.analytics.DeviceInfo;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;
import com.unionpay.blepayservice.BLETransCMDService;
import com.unionpay.blepayservice.BleResultCallback;
import com.unionpay.blepayservice.BlePayManager;
import com.unionpay.blepayservice.TSMBLETransCMDService;
import com.unionpay.dialog.CommonDialog;
import com.unionpay.imageview.CardStackUnionPayView;
import com.unionpay.imageview.UnionCard;
import com.unionpay.tsmservice.callback.TsmCallback;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.model.FunctionCardModel;
import com.unionpay.tsmservice.request.GetUniteAppListRequestParams;
import com.unionpay.tsmservice.request.InitRequestParams;
import com.unionpay.tsmservice.request.UniteAppDeleteRequestParams;
import com.unionpay.tsmservice.result.InitResult;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from the two start views and card taps from UnionCardAdapter; all long work is
 * pushed to threads or remote calls whose results come back as messages to handler.
 */
public class UnionAddCardActivity extends EventBusActivity implements
        View.OnClickListener, UnionCardAdapter.CardClickListener {

    private String logTag = "UnionAddCardActivity";
    private TextView bankSupportView;
    private ImageView startImage;
    private View topLayout;
    private CardStackUnionPayView cardStackView;
    /**
     * Process-wide TSM service manager from getInstance; onCreate registers tsmConnectionCallback
     * and binds it when not connected, and it then serves init, getUniteAppList and
     * deleteUniteApp.
     */
    private com.unionpay.tsmservice.TsmServiceManager tsmService;
    /**
     * Shared UnionSession singleton that carries state across screens: the card-selected and
     * auto-start flags, update info, the last app details, the card beans and the sms code value.
     */
    private UnionSession settings;
    /**
     * Created once in initViews and reused by showLoading and hideLoading; many error branches
     * dismiss it directly before opening an action dialog.
     */
    private Dialog loadingDialog;
    /**
     * The one action dialog built by showActionDialog; each new call dismisses the one on screen
     * before replacing it, and onDestroy dismisses and clears it.
     */
    private CommonDialog uploadDialog;
    private CommonDialog confirmDialog;
    private BLETransCMDService bleService = null;
    /**
     * Raw local records for the connected device, filled by loadFunctionCards and split by
     * collectDeletableCards and collectOraCards.
     */
    private List<FunctionCardBean> functionCards;
    /**
     * TSM apps on the phone that match no local record; deleteFirstAppCard works on index 0 and
     * the 1036 result removes it, so the head is the app being deleted.
     */
    private List<FunctionCardBean> deleteAppCards;
    /**
     * Local records that match no TSM app; each head entry goes through server delete, local
     * delete and device delete (messages 40, 42, 41) before it is removed.
     */
    private List<FunctionCardBean> deleteCloudCards;
    /**
     * Local records that matched a TSM app; they are written to the device in order of
     * oraCardIndex and are the source of unionCards in buildUnionCards.
     */
    private List<FunctionCardBean> oraCards;
    /**
     * Items handed to the card stack adapter; only entries built by buildUnionCards are added
     * here.
     */
    private List<UnionCard> unionCards;
    private FunctionCardModel cardRepository;
    private Context context;
    private UnionCardAdapter cardAdapter;

    /**
     * Page that leads to the app package download; the host comes from the "ecard.server" system
     * property with a fixed fallback, and message 51 replaces the whole value with the download
     * url from the session's update info when that is non-empty.
     */
    private String addCardUrl = System.getProperty("ecard.server", "http://mpay.unionpay.com") + "/getclient?platform=android&type=blewear";
    private LoadingDialog addCardDialog = null;
    /**
     * Written by the download thread and read by installDownloadedApk once message 37 arrives; it
     * is null until a download has started writing.
     */
    private File downloadedFile;
    private BleManagerCallback bleManagerCallback = new BleManagerCallback();
    private BleOperationCallback bleOperationCallback = new BleOperationCallback();
    /**
     * Position in oraCards of the card being written to the device; message 45 advances it and a
     * 1032 result in detail mode resets it to 0.
     */
    private int oraCardIndex = 0;
    /**
     * Sampled once in onCreate; onResume refreshes cards and analytics only when it was true at
     * creation.
     */
    private boolean networkAvailable = false;
    /**
     * When true, a 1032 result re-matches app details against oraCards instead of loading records;
     * buildUnionCards sets it before its single list query, onNewIntent reads it from the
     * "detailstatus" extra, and onResume clears it unless a card is selected.
     */
    private boolean detailStatus = false;
    /**
     * Persisted lock status from SpUtils, also set by matchUniteAppDetails when a matched app
     * reports status "05"; it decides in createOraDeviceCard whether app status is copied and in
     * buildUnionCards whether the old list is cleared.
     */
    private boolean bleMode = false;
    /**
     * Every branch that might start a device write checks this flag together with a bound check on
     * oraCardIndex.
     */
    private boolean oraReady = false;
    private SimpleTitleBar titleBar;
    /**
     * 绑定BG服务,以获取当前连接状态
     */
    private BluetoothBGService bluetoothService;
    /**
     * Single dispatch point for the screen: what 0 carries a TSM result code in arg1, the other
     * values are steps posted by this class. The Handler is built on the main thread, so the
     * dialog and view calls in here run there; returning false lets Handler.handleMessage run too,
     * which does nothing by default.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                // tsm 回调
                case 0:
                    // arg1 is the code this class gave to BleResultCallback for the request: 1000
                    // for init, 1032 for the app list, 1036 for an app delete.
                    int resultCode = msg.arg1;
                    switch (resultCode) {
                        case 1000:
                            Log.i(logTag, "CALLBACK_INIT ------>success");
                            hideLoading();
                            Bundle result = (Bundle) msg.obj;
                            // The init result travels in a Bundle under the key "result" inside
                            // msg.obj.
                            InitResult appInfo = (InitResult) result.get("result");
                            // Marks the card as selected, so later taps on the add buttons skip
                            // init and go straight to startCardScan.
                            settings.setCardSelected(true);
                            // Update type "02" opens dialog type 1, whose button posts 51 to fetch
                            // the newer package; any other type goes on to fetch the app list,
                            // which returns as 1032.
                            if ("02".equalsIgnoreCase(appInfo.getUpdateInfo().getType())) {

                                showActionDialog(getString(R.string.union_pay_update_unino_apk), 1);

                            } else {
                                requestUniteAppList();
                            }
                            break;
                        case 1032:

                            // Detail mode: re-match the fresh app details on a worker thread,
                            // because matchUniteAppDetails edits oraCards and flags, then start
                            // writing from the first card when oraReady allows.
                            if (detailStatus) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        matchUniteAppDetails();
                                        oraCardIndex = 0; // every active card is marked "100" again: write from the first
                                        if (oraReady && oraCards != null && oraCards.size() > oraCardIndex) {
                                            createOraDeviceCard();
                                        }
                                    }
                                }).start();
                            } else {
                                // The first list result after the auto-start flag is unset runs
                                // the full reconcile through loadFunctionCards and message 31;
                                // later ones only reload oraCards and display them through message
                                // 47.
                                if (!settings.isAutoStart()) {
                                    settings.setAutoStart(true);
                                    loadFunctionCards();
                                } else {
                                    loadOraCards();
                                }
                            }
                            break;
                        case 1036:
                            // Drops the app whose delete just finished, then goes on in fixed
                            // order: remaining phone apps, then unmatched records, then device
                            // writes, and finally the card stack when nothing is left.
                            deleteAppCards.remove(0);
                            if (deleteAppCards != null && deleteAppCards.size() > 0) {
                                deleteFirstAppCard();
                            } else {
                                if (deleteCloudCards != null && deleteCloudCards.size() > 0) {
                                    deleteFirstCloudCard();
                                } else if (oraCards != null && oraCards.size() > oraCardIndex
                                        && oraReady) {
                                    createOraDeviceCard();
                                } else {
                                    hideLoading();
                                    buildUnionCards();
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                // dialog
                case 1:
                    // Result code 1000 sends the user to UnionSenurityForibidenActivity and closes
                    // this screen; any other code shows the generic error dialog type 0, which
                    // only dismisses.
                    int code = msg.arg1;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (code == 1000) {
                        Intent intent = new Intent(UnionAddCardActivity.this,
                                UnionSenurityForibidenActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        showActionDialog(getString(R.string.union_pay_sys_err), 0);
                    }
                    break;

                case 30:
                    // Init request of type 3; its 1000 result comes back through a second Handler
                    // built on the same messageCallback, so it lands in case 0 above like the
                    // other TSM results.
                    showLoading();
                    try {
                        InitRequestParams initRequestParams = new InitRequestParams();
                        initRequestParams.setType(3);
                        if (tsmService != null) {
                            int returnCode = tsmService
                                    .init(initRequestParams,
                                            new BleResultCallback(
                                                    1000, new Handler(
                                                    messageCallback)));
                            // A -1 return or a service that is not connected after the call is
                            // treated like a refused init: loading is dismissed and the forbidden
                            // screen replaces this one.
                            if (returnCode == -1 || !tsmService.isConnected()) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                Log.v(logTag, "init --->" + returnCode);
                                Intent intent = new Intent(UnionAddCardActivity.this,
                                        UnionSenurityForibidenActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    break;
                case 31:
                    // Runs after loadFunctionCards: collectDeletableCards fills deleteAppCards,
                    // deleteCloudCards and oraCards, and the chain starts at the first stage that
                    // has work, or goes straight to display when none has.
                    collectDeletableCards();
                    if (deleteAppCards != null && deleteAppCards.size() > 0) {
                        deleteFirstAppCard();
                    } else {
                        if (deleteCloudCards != null && deleteCloudCards.size() > 0) {
                            deleteFirstCloudCard();
                        } else if (oraCards != null && oraCards.size() > oraCardIndex && oraReady) {
                            createOraDeviceCard();
                        } else {
                            hideLoading();
                            buildUnionCards();
                        }
                    }

                    break;
                case 32:
                    // Device timeout reported by BleOperationCallback with tag 203; the chain
                    // stops and the generic error dialog is shown.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    showActionDialog(getString(R.string.union_pay_sys_err), 0);
                    break;

                case 33:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Dialog type 2 finishes the activity on either button, so this message ends
                    // the screen once the user answers.
                    showActionDialog(getString(R.string.union_pay_update_phone), 2);
                    break;

                case 34:
                    try {
                        showLoading();
                        // Same request as requestUniteAppList but with the loading dialog shown
                        // first; the result returns as 1032.
                        GetUniteAppListRequestParams getUniteAppListRequestParams = new GetUniteAppListRequestParams();
                        getUniteAppListRequestParams.setAppIds(new String[]{"", ""});
                        int getUniteAppListVal = tsmService
                                .getUniteAppList(getUniteAppListRequestParams,
                                        new BleResultCallback(
                                                1032, handler));
                        Log.v(logTag, "getUniteAppList  --->" + getUniteAppListVal);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    break;
                case 35:
                    // Server delete of a record failed; both dialogs close and error dialog type 3
                    // is shown, which only dismisses, so the delete chain stops here.
                    if (uploadDialog != null) {
                        uploadDialog.dismiss();
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    showActionDialog(getString(R.string.union_pay_sys_err), 3);
                    break;
                case 36:
                    // Initialises BlePayManager off the main thread and only logs the value it
                    // returns.
                    logBleStatus();
                    break;
                case 37:
                    // Download finished: close the download dialog, hand the file to the package
                    // installer and leave this screen.
                    if (addCardDialog != null) {
                        addCardDialog.dismiss();
                    }
                    installDownloadedApk();
                    finish();
                    break;
                case 38:
                    // Download failed with an I/O error or a non-200 response; the download dialog
                    // switches to its failure state.
                    addCardDialog.showFailure();
                    break;
                case 39:
                    // Starts or restarts the server delete of the head record in deleteCloudCards.
                    deleteFirstCloudCard();
                    break;

                case 40:
                    // Server side is done for the head record; its local database row is deleted
                    // on a worker thread, which then posts 42.
                    if (deleteCloudCards != null && deleteCloudCards.size() > 0) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                updateFirstCardLocally();
                            }
                        }).start();
                    }

                    break;
                case 41:
                    // Device delete of the head record succeeded; it leaves the list and the next
                    // record starts, or the chain goes on to device writes or display.
                    deleteCloudCards.remove(0);
                    if (deleteCloudCards != null && deleteCloudCards.size() > 0) {
                        deleteFirstCloudCard();
                    } else {
                        if (oraCards != null && oraCards.size() > oraCardIndex && oraReady) {
                            createOraDeviceCard();
                        } else {
                            hideLoading();
                            buildUnionCards();
                        }
                    }

                    break;
                case 42:
                    // Local row is gone; the last step removes the card from the device, whose
                    // result arrives as tag 103.
                    if (deleteCloudCards != null && deleteCloudCards.size() > 0) {
                        removeFirstBleCard();
                    }
                    break;
                case 43:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Device delete failed (tag 103 with "fail"); the chain stops with the
                    // delete-failed dialog.
                    showActionDialog(getString(R.string.union_pay_applay_del_fail), 0);
                    break;
                case 44:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Device write failed (tag 100 with "fail"); the chain stops with the
                    // create-failed dialog.
                    showActionDialog(getString(R.string.union_pay_create_card_fail), 0);
                    break;
                case 45:
                    // One card was written or skipped. With 3 cards and oraCardIndex 1, 3 > 2
                    // holds, so the index becomes 2 and that card is written; at index 2, 3 > 3
                    // fails, so the lock status is cleared and the stack is built.
                    if (oraCards != null && oraCards.size() > (oraCardIndex + 1) && oraReady) {
                        oraCardIndex++;
                        createOraDeviceCard();
                    } else {
                        SpUtils.setOrangeAppUnionLockStatus(BaseApplication.getAppContext(), false);
                        hideLoading();
                        buildUnionCards();
                    }

                    break;
                case 46:
                    // Posted by onResume after it has cleared every list: reload the records
                    // straight into oraCards and show them.
                    showLoading();
                    loadOraCards();
                    break;
                case 47:
                    hideLoading();
                    // oraCards were reloaded; rebuild and show the card stack.
                    buildUnionCards();
                    break;
                case 48:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 49:
                    // Android upgrade needed: dialog type 4, whose confirm button starts the
                    // version check service.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    showActionDialog(getString(R.string.union_pay_app_upload_content), 4);
                    break;
                case 50:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // Device upgrade needed: dialog type 5, which only shows a single OK button
                    // and takes no further action.
                    showActionDialog(getString(R.string.union_pay_ora_upload_content), 5);
                    break;
                case 51:
                    // Prefers the download url from the session's update info when it is
                    // non-empty, clears the card-selected flag so the next add tap runs init
                    // again, and starts the package download.
                    if (settings.getUpdateInfo() != null
                            && !settings.getUpdateInfo().getDownloadUrl().isEmpty()) {
                        addCardUrl = settings.getUpdateInfo().getDownloadUrl();
                    }
                    settings.setCardSelected(false);
                    showAddCardDialog();
                    break;
                case 52:
                    // Type 6 dialog: either button posts 51, so the download starts however the
                    // user closes it; the back key is blocked.
                    showActionDialog(getString(R.string.union_pay_update_unino_apk), 6);
                    break;
                default:
                    break;
            }
            // Returning false means the handled flag is not set, so Handler falls through to its
            // own handleMessage as well.
            return false;
        }

    };

    /**
     * Target of every worker thread and callback in this class; onDestroy clears its queue so
     * queued steps do not run after the screen is gone.
     */
    private final Handler handler = new Handler(messageCallback);

    /**
     * Mirrors the TSM connection state; each change is copied into UnionSession through
     * setHasPendingTask.
     */
    private boolean tsmConnected = false;

    /**
     * 刷新界面
     */
    private void updateCardStack() {
        // Hands unionCards to the adapter 80 ms after the call, on a Handler bound to the calling
        // thread's Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cardAdapter.setItems(unionCards);
            }
        }, 80);
    }


    /**
     * Asks the TSM service to delete the head of deleteAppCards on a worker thread; the result
     * returns as what 0 with arg1 1036, and progress comes through deleteProgressCallback. An app
     * with no pan id cannot be named in the request, so a 1036 is posted at once and the chain
     * moves on to the next entry.
     */
    private void deleteFirstAppCard() {
        if (deleteAppCards == null || deleteAppCards.size() <= 0)
            return;
        final FunctionCardBean functionCardBean = deleteAppCards.get(0);

        final UniteAppDeleteRequestParams params = new UniteAppDeleteRequestParams();
        if (functionCardBean.getPanId() == null || functionCardBean.getPanId().isEmpty()) {
            Message msgDeleteFail = handler.obtainMessage();
            msgDeleteFail.what = 0;
            msgDeleteFail.arg1 = 1036;
            handler.sendMessage(msgDeleteFail);

        } else {
            params.setAppId(functionCardBean.getPanId());
            new Thread(new Runnable() {

                @Override
                public void run() {
                    int delCode;
                    try {
                        delCode = tsmService
                                .deleteUniteApp(params,
                                        new BleResultCallback(1036, handler),
                                        deleteProgressCallback);
                        // The returned code is only logged; the chain advances only when the 1036
                        // callback arrives.
                        Log.d(logTag, "  --delTsmUnionCard---------> " + delCode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

    }


    /**
     * Deletes the head of deleteCloudCards on the server. Failure posts 35 and stops the chain;
     * success advances to message 40 only when resultCode is 100, and other success codes post
     * nothing.
     */
    private void deleteFirstCloudCard() {
        if (deleteCloudCards == null || deleteCloudCards.size() <= 0)
            return;
        final FunctionCardBean functionCardBean = deleteCloudCards.get(0);

        if (functionCardBean.getServerId() != null && !functionCardBean.getServerId().isEmpty()) {
            cardRepository.deleteFunctionCardOnServer(functionCardBean, new TsmCallback() {
                @Override
                public void onFailure(int resultCode, JsonResponseUtil.ErrorInfo errInfo, Object obj) {
                    Log.e(logTag, "ble ---deleteCardCloud-->fail");
                    Message msgDeleteFail = handler.obtainMessage();
                    msgDeleteFail.what = 35;
                    handler.sendMessage(msgDeleteFail);
                }

                @Override
                public void onSuccess(int resultCode, Object obj) {
                    Log.i("del", "ble ---deleteCardCloud-->success");
                    if (resultCode == 100) {
                        Message msgDeleteSucc = handler.obtainMessage();
                        msgDeleteSucc.what = 40;
                        handler.sendMessage(msgDeleteSucc);
                    }
                }
            });
        } else {
            // never sent to the server: only the phone's row is left to delete
            handler.sendEmptyMessage(40);
        }

    }

    /**
     * Deletes the head record's local database row. An id of 0 or less means there is no row, so
     * it skips straight to 42; otherwise a success with resultCode 100 posts 42, while a failure
     * callback posts nothing.
     */
    private void updateFirstCardLocally() {
        if (deleteCloudCards == null || deleteCloudCards.size() <= 0)
            return;
        final FunctionCardBean functionCardBean = deleteCloudCards.get(0);

        if (functionCardBean.getId() <= 0) {
            Message msgDeleteFail = handler.obtainMessage();
            msgDeleteFail.what = 42;
            handler.sendMessage(msgDeleteFail);
        } else {

            cardRepository.deleteFunctionCardAsync(functionCardBean, new TsmCallback() {
                @Override
                public void onFailure(int resultCode, JsonResponseUtil.ErrorInfo errInfo, Object obj) {
                }

                @Override
                public void onSuccess(int resultCode, Object obj) {
                    if (resultCode == 100) {
                        Message msgDeleteSucc = handler.obtainMessage();
                        msgDeleteSucc.what = 42;
                        handler.sendMessage(msgDeleteSucc);
                    }
                }
            });
        }
    }

    /**
     * Removes the head record from the device by its server id on a worker thread; the device
     * answers through BleOperationCallback with tag 103, which posts 41 on success or 43 on
     * failure.
     */
    private void removeFirstBleCard() {
        if (deleteCloudCards == null || deleteCloudCards.size() <= 0)
            return;
        final FunctionCardBean functionCardBean = deleteCloudCards.get(0);
        if (functionCardBean.getServerId() != null && !functionCardBean.getServerId().isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Exceptions thrown while sending the delete are only printed, and no
                        // message follows in that case.
                        BlePayManager.getInstance().deleteCard(functionCardBean.getServerId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // the device deletes a card by its server id: with none to name, go on to the next card
            handler.sendEmptyMessage(41);
        }
    }

    /**
     * Writes oraCards[oraCardIndex] to the device. A status other than "05" or "100" (empty or
     * null included) is skipped by posting 45 straight away. Otherwise the card is sent on a
     * worker thread and the answer returns as tag 100; the app status is copied onto the BankCard
     * only when the status is "100" or bleMode is set. The caller must keep oraCardIndex inside
     * the list.
     */
    private void createOraDeviceCard() {
        if (oraCards == null || oraCards.isEmpty())
            return;
        Log.e("", "ble ---CreateOraDeviceCard-->" + oraCards.toString());
        final FunctionCardBean functionCardBean = oraCards.get(oraCardIndex);

        final BankCard bankCardBean = new BankCard();
        String strCardName = functionCardBean.getIssuerName();
        String strUniteAppId = functionCardBean.getApplyId();
        bankCardBean.setAppname(strCardName);
        bankCardBean.setAppid(strUniteAppId);
        bankCardBean.setAppIcon(functionCardBean.getPicpatha());
        // Card type is prefixed with "0": a type of 2 becomes "02", while a type of 12 becomes
        // "012".
        bankCardBean.setCardType("0" + String.valueOf(functionCardBean.getCardType()));
        bankCardBean.setMPan(functionCardBean.getPan());
        bankCardBean.setMPanId(functionCardBean.getPanId());
        bankCardBean.setLastDigits(functionCardBean.getCardno());
        if (functionCardBean.getServerId() != null && !functionCardBean.getServerId().isEmpty()) {
            // Long.valueOf throws NumberFormatException when the server id is not a decimal
            // number.
            bankCardBean.setOraCardId(Long.valueOf(functionCardBean.getServerId()));
        }
        if (functionCardBean.getPanStatus() == null || functionCardBean.getPanStatus().isEmpty()
                || !(functionCardBean.getPanStatus().equalsIgnoreCase("05") || functionCardBean.getPanStatus().equalsIgnoreCase("100"))) {
            settings.setSmsCode("05");
            Message _msg = handler.obtainMessage();
            _msg.what = 45;
            handler.sendMessage(_msg);
            return;
        } else if (functionCardBean.getPanStatus().equalsIgnoreCase("100") || bleMode) {
            bankCardBean.setAppStatus(functionCardBean.getPanStatus());
            if (bleMode) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BlePayManager.getInstance().createCard(bankCardBean);
                    }
                }).start();
                return;
            }
        }
        if (bleMode) {
            settings.setSmsCode("05");
            Message _msg = handler.obtainMessage();
            _msg.what = 45;
            handler.sendMessage(_msg);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BlePayManager.getInstance().createCard(bankCardBean);
                }
            }).start();
        }
        return;
    }


    /**
     * Turns each ora card with module 1 and validswipecard 1 into a UnionCard. The setters do not
     * line up with the names of the source fields (bank name holds cardId, bank id holds
     * panStatus, logo url holds issuerName), and BankCardDetailActivity and onCardClick read them
     * back in that form. The list is cleared here only in bleMode.
     */
    private void buildUnionCards() {
        if (unionCards != null && unionCards.size() > 0 && bleMode) {
            unionCards.clear();
        }

        // The session receives the same oraCards list object that this screen goes on to change.
        settings.setCardBeans(oraCards);

        if (oraCards != null && oraCards.size() > 0) {
            for (int i = 0; i < oraCards.size(); i++) {
                FunctionCardBean card = oraCards
                        .get(i);
                if (card.getModule() == 1 && card.getValidswipecard() == 1) {
                    UnionCard unionCard = new UnionCard(card.getPicpatha());
                    unionCard.setCardNo(card.getPan());
                    unionCard.setCardName(card.getPicpatha());
                    unionCard.setBankName(card.getCardId());
                    unionCard.setTimestamp(card.getId());
                    unionCard.setBankId(card.getPanStatus());
                    unionCard.setLogoUrl(card.getIssuerName());
                    unionCard.setImageUrl(card.getPanId());
                    unionCard.setExpiry(card.getLastFourNum());
                    unionCard.setCardFace(card.getApplyId());
                    unionCard.setCardBack(card.getPhone());
                    unionCard.setStatus(card.getModule());
                    unionCard.setDescription(card.getCardno());
                    unionCard.setRemark(card.getCardname());//设置卡名
                    unionCards.add(unionCard);
                }
            }
        }

        if (unionCards != null && unionCards.size() > 0) {
            setCardListVisible(true);
            updateCardStack();
            // The first non-empty stack turns on detail mode and asks for the app list once, so
            // that its 1032 result takes the re-match branch.
            if (!detailStatus) {
                detailStatus = true;
                loadUniteAppList();
            }
        } else {
            setCardListVisible(false);
        }

    }

    /**
     * 查询手机应用中所有联合应用近端卡的信息，包含Apdu状态等信息
     */
    private void loadUniteAppList() {
        // Moves the remote list request off the main thread; the answer still arrives through
        // handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                requestUniteAppList();
            }
        }).start();
    }

    /**
     * 查询手机应用中所有联合应用近端卡的信息，包含Apdu状态等信息
     */
    private void requestUniteAppList() {
        try {
            final GetUniteAppListRequestParams getUniteAppListRequestParams = new GetUniteAppListRequestParams();
            getUniteAppListRequestParams.setAppIds(new String[]{"", ""});
            // The result returns as what 0 with arg1 1032; a RemoteException is only printed, and
            // no message is posted for it.
            tsmService.getUniteAppList(getUniteAppListRequestParams, new BleResultCallback(
                    1032, handler));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each ora card with module 1, validswipecard 1 and at least four last digits, finds the
     * first app whose mpan id contains the card's pan id. A match copies the app id into applyId;
     * a match whose app status is "05" also marks the card "100", sets bleMode and oraReady and
     * stores the lock status as true. Example: pan id "a1" matches mpan id "xa1y". Returns false
     * in every case.
     */
    private boolean matchUniteAppDetails() {


        UniteAppDetail[] appDetails = UnionSession.getInstance().getAppDetails();
        settings.setAppDetails(appDetails);


        if (appDetails != null && appDetails.length > 0) {
            for (int i = 0; i < oraCards.size(); i++) {
                if ((oraCards.get(i)).getModule() == 1 && (oraCards.get(i).getValidswipecard() == 1)) {
                    for (UniteAppDetail detail : appDetails) {
                        if ((oraCards.get(i)).getLastFourNum() == null || (oraCards.get(i)).getLastFourNum().length() < 4)
                            continue;
                        String strPan = (oraCards.get(i)).getPanId();
                        if (!TextUtils.isEmpty(strPan) && detail.getMpanId().contains(strPan)) {
                            if (detail.getAppStatus().getStatus().equalsIgnoreCase("05")) {
                                (oraCards.get(i)).setPanStatus("100");
                                bleMode = true;
                                oraReady = true;
                                SpUtils.setOrangeAppUnionLockStatus(BaseApplication.getAppContext(), true);
                            }
                            (oraCards.get(i)).setApplyId(detail.getAppId());
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Converts an unmatched TSM app into a record for deletion; status "06" gives null, so such
     * apps are never queued. Status maps 01 to 03, 02 to 02 and 03 to 00, and any other value,
     * such as "05", is kept as it is.
     */
    private FunctionCardBean toFunctionCard(UniteAppDetail appDetail) {
        FunctionCardBean tsmCard = new FunctionCardBean();
        appDetail.getAppStatus();
        if ("06".equals(appDetail.getAppStatus().getStatus())) {
            tsmCard = null;
        } else {
            tsmCard.setPicpatha(appDetail.getAppIcon());
            tsmCard.setPan(appDetail.getPan());
            if (appDetail.getAppStatus().getStatus().equalsIgnoreCase("01")) {
                tsmCard.setPanStatus("03");
            } else if (appDetail.getAppStatus().getStatus().equalsIgnoreCase("02")) {
                tsmCard.setPanStatus("02");
            } else if (appDetail.getAppStatus().getStatus().equalsIgnoreCase("03")) {
                tsmCard.setPanStatus("00");
            } else {
                tsmCard.setPanStatus(appDetail.getAppStatus().getStatus());
            }
            tsmCard.setPhone(appDetail.getCallCenterNumber());
            tsmCard.setIssuerName(appDetail.getAppName());
            tsmCard.setPanId(appDetail.getMpanId());
            tsmCard.setCardno(appDetail.getMpan());
            tsmCard.setModule(1);
            tsmCard.setApplyId(appDetail.getAppId());
            tsmCard.setValidswipecard(1);
        }
        return tsmCard;
    }

    /**
     * Fetches the file on a worker thread with a GET and a 5 second connect timeout, copying the
     * body in 1 KB chunks into external storage under the url's last path part. Success posts 37
     * and an IOException posts 38; a malformed url is only printed. The returned value is the
     * field as it stands when the thread starts, so results are picked up through message 37
     * instead.
     */
    private File downloadFile(final String path) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    try {
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        try {
                        if (inputStream != null) {
                            downloadedFile = buildDownloadFile(path);
                            FileHelper fileHelper = new FileHelper();
                            if (!fileHelper.fileExists(downloadedFile.getPath())) {
                                downloadedFile = fileHelper.createFile(downloadedFile.getPath());
                            }
                            FileOutputStream outputStream = new FileOutputStream(downloadedFile);
                            try {
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                            } finally {
                            outputStream.close();
                            }
                        }
                        } finally {
                        inputStream.close();
                        }
                    } else {
                        // A non-200 answer is routed to the IOException catch below, so it also
                        // ends in message 38.
                        throw new IOException("response code " + conn.getResponseCode());
                    }
                    } finally {
                        // The connection is closed whether the copy worked or not.
                        conn.disconnect();
                    }
                    Log.d("download", "");
                    Message msgInstall = handler.obtainMessage();
                    msgInstall.what = 37;
                    handler.sendMessage(msgInstall);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(38);
                }
            }
        }).start();
        return downloadedFile;
    }

    /**
     * Builds the shared confirm dialog: a titleId of 0 or less leaves the title unset and cancel
     * false hides the cancel button. A confirm acts only when the button text is the
     * Bluetooth-settings string: it opens the system Bluetooth settings if BLUETOOTH_ADMIN is
     * held, and otherwise requests permissions with request code 1.
     */
    private void showConfirmDialog(int titleId,int messageId,
                                   final int buttonStringId, boolean cancel) {
        confirmDialog = new CommonDialog(this, R.style.unionpaydialog,
                getString(messageId),
                new CommonDialog.DialogResultListener() {
                    @Override
                    public void onResult(Dialog dialog, boolean isConfirm) {
                        dialog.dismiss();
                        if (isConfirm) {
                            if (buttonStringId == R.string.my_orange_set_buletooth) {
                                if (!hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
                                    ActivityCompat.requestPermissions(
                                            UnionAddCardActivity.this, new String[]{},
                                            1);
                                } else {
                                    // 打开蓝牙列表选择界面
                                    Intent intent = new Intent(
                                            Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        }
                    }

                });
        if (titleId > 0)
            confirmDialog.setTitleText(getString(titleId));
        confirmDialog.setSubmitText(getString(buttonStringId));
        confirmDialog.setHideCancel(!cancel);
        confirmDialog.show();
    }

    /**
     * 没有蓝牙、需要打开蓝牙、断开连接状态
     */
    private void showPromptDialog(int messageId,
                                  final int buttonStringId, boolean cancel) {
        // Same dialog without a title; used for the missing-device and Bluetooth-off prompts in
        // startCardScan.
        showConfirmDialog(0, messageId, buttonStringId, cancel);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showActionDialog(String content, final int type) {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
        if (context != null) {
            uploadDialog = new CommonDialog(this, R.style.unionpaydialog,
                    content, new CommonDialog.DialogResultListener() {
                @Override
                public void onResult(Dialog dialog, boolean isConfirm) {
                    // The listener runs for both buttons, but it dismisses the dialog itself only
                    // for confirm; the type actions below follow for either button unless they
                    // test isConfirm.
                    if (isConfirm) {

                        dialog.dismiss();
                    }
                    if (type == 1) {
                        if (settings.getUpdateInfo() != null
                                && "02".equalsIgnoreCase(settings.getUpdateInfo().getType())) {
                            Message message = handler.obtainMessage();
                            message.what = 51;
                            handler.sendMessage(message);
                        }
                    } else if (type == 2) {
                        finish();
                    } else if (type == 4) {

                        if (isConfirm) {
                            startVersionCheckService();
                        }
                    } else if (type == 6) {
                        Message message = handler.obtainMessage();
                        message.what = 51;
                        handler.sendMessage(message);
                    }
                }
            });
            {
                if (type == 1 || type == 6) {
                    uploadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Only the first back press is consumed (repeat count 0); repeated key
                            // events fall through and are not consumed here.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    uploadDialog.setHideCancel(true);
                    uploadDialog.setSubmitText(getString(R.string.union_pay_app_upload_sure));
                }
            }
            if (uploadDialog != null) {
                // The title is cleared for every type first, and only types 4 and 5 set a new one.
                uploadDialog.setTitleText("");
                {
                    {
                        if (4 == type) {
                            uploadDialog.setTitleText(getString(R.string.union_pay_app_upload_title));
                            uploadDialog.setSubmitText(getString(R.string.union_pay_app_upload_sure));
                        }
                        if(5 == type){
                            uploadDialog.setTitleText(getString(R.string.union_pay_ora_title_upload));
                            uploadDialog.setHideCancel(true);
                            uploadDialog.setSubmitText(getString(R.string.ora_ok));
                        }
                    }
                }
                uploadDialog.show();
            }
        }
    }

    /***
     * ************ 生成文件 *****************
     */
    private File buildDownloadFile(String url) {
        // Places the download directly in the external storage root;
        // UnionEnvHelper.requestStoragePermission is called from onCreate.
        return new File(Environment.getExternalStorageDirectory()
                .getAbsoluteFile(), fileNameFromUrl(url));
    }

    /**
     * Shows the card stack and hides the empty-state layout when flag is true, the reverse when
     * false, and returns flag unchanged.
     */
    private boolean setCardListVisible(boolean flag) {
        if (flag) {
            cardStackView.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.GONE);

        } else {
            topLayout.setVisibility(View.VISIBLE);
            cardStackView.setVisibility(View.GONE);
        }
        return flag;
    }

    private String fileNameFromUrl(String url) {
        // Keeps the leading slash: a url ending in "/dl/app.apk" gives "/app.apk", which File
        // still resolves under the parent. A url with no slash makes lastIndexOf return -1 and
        // substring throws.
        return url.substring(url.lastIndexOf("/"), url.length());
    }

    /**
     * Check whether permission has grant.
     *
     * @param permission permission String.
     * @return true if the permission has grant.
     */
    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission reports the permission of the calling process or of this
        // app itself.
        int permissionCheck = getApplicationContext()
                .checkCallingOrSelfPermission(permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    private void showLoadingDialog(String message) {
        // The loading dialog ignores the first back press, so the user cannot dismiss it by hand
        // while a step is running.
        loadingDialog = LoadingDialogs.showUnionLoading(this, message);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    if (event.getRepeatCount() == 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Queues for phone-side deletion every TSM app that no eligible record (module 1,
     * validswipecard 1, four or more last digits, non-empty pan id contained in the app's mpan id)
     * points to, skipping apps toFunctionCard drops. It then calls collectOraCards to split the
     * records and returns false.
     */
    private boolean collectDeletableCards() {
        boolean bFound = false;
        UniteAppDetail[] appDetails = UnionSession
                .getInstance().getAppDetails();
        settings.setAppDetails(appDetails);
        if (appDetails != null && appDetails.length > 0) {
            for (UniteAppDetail detail : appDetails) {
                bFound = false;
                for (int i = 0; i < functionCards.size(); i++) {
                    FunctionCardBean card = functionCards.get(i);
                    if (card.getModule() == 1 && (card.getValidswipecard() == 1)) {
                        if (card.getLastFourNum() == null || card.getLastFourNum().length() < 4) {
                            continue;
                        }
                        String strPan = card.getPanId();
                        if (!TextUtils.isEmpty(strPan) && detail.getMpanId().contains(strPan)) {
                            bFound = true;
                            break;
                        }
                    }
                }
                if (!bFound) {
                    FunctionCardBean tsmCard = toFunctionCard(detail);
                    if (tsmCard != null) {
                        deleteAppCards.add(tsmCard);
                    }
                }
                Log.i("BLETEST", "appid:" + detail.getAppId());
                Log.i("BLETEST", "" + detail.getAppName());
                Log.i("BLETEST", "应用发卡行名称:" + detail.getIssuerName());
                Log.i("BLETEST", "" + detail.getCardType());
                // Card numbers are masked through BleResultCallback.maskCardNo before they reach
                // the log.
                Log.i("BLETEST", "" + BleResultCallback.maskCardNo(detail.getMpan()));
                Log.i("BLETEST", "" + BleResultCallback.maskCardNo(detail.getPan()));
                Log.i("BLETEST", "" + detail.getAppStatus().getStatus());
                Log.i("BLETEST", "" + detail.getCallCenterNumber());
            }
        }
        if (deleteAppCards != null && deleteAppCards.size() > 0) {

        }
        collectOraCards();

        return false;
    }

    /**
     * Splits the eligible records using the same matching rule: a matched record gets the app id,
     * turns "05" into "100" and joins oraCards; an unmatched one joins deleteCloudCards. When the
     * TSM service returned no apps, every record is queued for deletion. Example: with 3 eligible
     * records and apps matching only 2, oraCards gets 2 and deleteCloudCards 1.
     */
    private boolean collectOraCards() {
        boolean bFound = false;
        UniteAppDetail[] appDetails = UnionSession.getInstance().getAppDetails();
        settings.setAppDetails(appDetails);

        if (appDetails != null && appDetails.length > 0) {
            for (int i = 0; i < functionCards.size(); i++) {
                if (functionCards.get(i).getModule() == 1 && functionCards.get(i).getValidswipecard() == 1) {
                    bFound = false;
                    for (UniteAppDetail detail : appDetails) {
                        if (functionCards.get(i).getLastFourNum() == null || functionCards.get(i).getLastFourNum().length() < 4)
                            continue;
                        String strPan = functionCards.get(i).getPanId();
                        if (!TextUtils.isEmpty(strPan) && detail.getMpanId().contains(strPan)) {
                            bFound = true;
                            if (detail.getAppStatus().getStatus().equalsIgnoreCase("05")) {
                                functionCards.get(i).setPanStatus("100");
                            }
                            functionCards.get(i).setApplyId(detail.getAppId());
                            break;
                        }
                    }
                    if (!bFound)
                        deleteCloudCards.add(functionCards.get(i));
                    else
                        oraCards.add(functionCards.get(i));
                }
            }
        } else {
            if (deleteCloudCards != null && functionCards != null && functionCards.size() > 0) {
                // This branch adds the whole list, so records with a module other than 1 are
                // queued for deletion too.
                deleteCloudCards.addAll(functionCards);
            }
        }

        return false;
    }

    /**
     * 启动下载版本检查服务
     */
    private void startVersionCheckService() {

        // The service is told which event to handle through the "key_event" extra, and the
        // "union_pay" extra is set to true.
        Log.e(logTag, "startCheckNewVersionService called in UnionAddCardActivity");
        Intent intent = new Intent(this, CoreService.class);
        intent.putExtra("key_event", "ora_new_version");
        intent.putExtra("union_pay", true);
        startService(intent);
    }

    /**
     * Posts each progress rate as what 2 with the rate in obj; the dispatch switch has no case for
     * 2, so it falls to the default branch.
     */
    private com.unionpay.tsmservice.TsmProgressCallback.Stub deleteProgressCallback = new com.unionpay.tsmservice.TsmProgressCallback.Stub() {

        @Override
        public void onProgress(int progressRate) throws RemoteException {
            handler.sendMessage(Message.obtain(handler, 2, progressRate));
        }
    };


    private void loadFunctionCards() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Queries the records of the device whose serial id SpUtils holds for the current
                // connection; the result replaces functionCards.
                functionCards = cardRepository.queryFunctionCards(SpUtils.getConnectDeviceSnId(BaseApplication.getAppContext()));
                Log.i("", "----getUnionFunctionCards------>mFunctionCardBean!" + functionCards.toString());
                Log.i("", "----getUnionFunctionCards------>size!" + functionCards.size());
                if (functionCards != null) {
                    Message msgBindCards = handler.obtainMessage();
                    msgBindCards.what = 31;
                    handler.sendMessage(msgBindCards);
                }
            }
        }).start();
    }

    private void loadOraCards() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Replaces oraCards with a new list object from the query, so later code,
                // including setCardBeans, sees the fresh list.
                oraCards = cardRepository.queryFunctionCards(SpUtils.getConnectDeviceSnId(BaseApplication.getAppContext()));
                if (oraCards != null) {
                    Message msgBindCards = handler.obtainMessage();
                    msgBindCards.what = 47;
                    handler.sendMessage(msgBindCards);
                }
            }
        }).start();
    }

    /**
     * The card lists must exist before this runs, because the adapter and loading dialog are set
     * up here; the loading dialog is built once only, when none exists yet.
     */
    private void initViews() {
        bankSupportView = (TextView) findViewById(R.id.tv_bank_support);
        bankSupportView.setOnClickListener(this);

        startImage = (ImageView) findViewById(R.id.imgview_start);
        startImage.setOnClickListener(this);

        topLayout = findViewById(R.id.ll_layout_top);
        topLayout.setVisibility(View.VISIBLE);
        cardStackView = (CardStackUnionPayView) findViewById(R.id.stackview_main);
        cardAdapter = new UnionCardAdapter(this);

        cardAdapter.setCardClickListener(this);


        cardStackView.setAdapter(cardAdapter);
        if (loadingDialog == null)
            showLoadingDialog(getResources().getString(R.string.msg_waiting));
        initTitleBar();
    }

    private void initTitleBar() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        // Back arrow closes the screen.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightImage2(R.drawable.gr_icon_add);
        titleBar.setRight2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Add button checks in fixed order: app upgrade (52), Android upgrade (49), device
                // upgrade (50), then the package is downloaded if missing, init is run if no card
                // is selected (30), or scanning starts. Unlike the start image, this path does not
                // check the network first.
                if (UnionEnvHelper.isUnionUpgradeNeeded()) {
                    Message messageUpdate = handler.obtainMessage();
                    messageUpdate.what = 52;
                    handler.sendMessage(messageUpdate);
                } else if (UnionEnvHelper.isAndroidUpgradeNeeded()) {
                    Message messageUpdate = handler.obtainMessage();
                    messageUpdate.what = 49;
                    handler.sendMessage(messageUpdate);
                } else if (UnionEnvHelper.isOrangeUpgradeNeeded()) {
                    Message messageUpdate = handler.obtainMessage();
                    messageUpdate.what = 50;
                    handler.sendMessage(messageUpdate);
                } else {
                    if (!UnionEnvHelper.isUnionPayInstalled(context)) {
                        showAddCardDialog();
                    } else {
                        if (!settings.isCardSelected()) {
                            Message messageInit = handler.obtainMessage();
                            messageInit.what = 30;
                            handler.sendMessage(messageInit);
                        } else {
                            startCardScan();
                        }
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showLoading() {
        // Shows the dialog created in initViews; it does nothing once onDestroy has cleared
        // loadingDialog.
        if (loadingDialog != null)
            loadingDialog.show();
    }

    private void initTsmDelayed() {
        // Posts init 150 ms later, and only while no card is selected; otherwise nothing is
        // started from onCreate.
        if (!settings.isCardSelected()) {
            Message messageInit = handler.obtainMessage();
            messageInit.what = 30;
            handler.sendMessageDelayed(messageInit, 150);
        }
    }

    private void hideLoading() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    private void logBleStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int isValiable = 0;
                isValiable = BlePayManager.getInstance().init();
                Log.e("", "" + isValiable);
            }
        }).start();
    }

    private void showAddCardDialog() {
        // The dialog opens in its loading state and touches outside it are ignored while the page
        // loads and the file downloads; an analytics event records the attempt.
        addCardDialog = new LoadingDialog(context);
        addCardDialog.show();
        addCardDialog.showLoading();
        addCardDialog.setCanceledOnTouchOutside(false);
        loadAddCardWebView();
        MobclickAgent.onEvent(this, "PAY01_201");
    }

    private void loadAddCardWebView() {
        // The WebView is never attached to the layout; it only loads the page so that the final
        // url of the page is known. The local settings variable hides the session field of the
        // same name inside this method.
        WebView webView = new WebView(this);
        webView.loadUrl(addCardUrl);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            private boolean downloadStarted = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire more than once (redirects, frames), and the flag makes
                // sure the download starts from the first finished page only.
                if (!downloadStarted) {
                    downloadStarted = true;
                    downloadFile(url);
                }
                Log.i("webView", "------------>webView\n");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    private void installDownloadedApk() {
        // Needs downloadedFile to be set, which message 37 guarantees only after the download
        // thread has finished writing the file.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match the FileProvider declared for this app, or
            // getUriForFile throws IllegalArgumentException.
            Uri apkUri = FileProvider.getUriForFile(context, "com.telnero.ecard.fileProvider", downloadedFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    public void onCardClick(int position) {
        Intent intent = new Intent(UnionAddCardActivity.this, BankCardDetailActivity.class);
        if (position >= 0 && position < unionCards.size()) {
            UnionCard curCard = unionCards.get(position);
            settings.setSmsCode(curCard.getBankName());
            intent.putExtra("curcard", curCard);
        }
        startActivity(intent);
    }


    /**
     * Guards run in order: device marked missing (state 1), Bluetooth off, connection state other
     * than 2, no network; only then is the session reset and card.io opened with request code 100
     * and an "index" extra of 1.
     */
    public void startCardScan() {
        if (SpUtils.getIfmissingState(UnionAddCardActivity.this) == 1) {
            this.showPromptDialog(R.string.my_orange_missing_prompt, R.string.dialog_ok, false);
        } else if (!DeviceUtil.isBluetoothEnabled()) {
            this.showPromptDialog(R.string.my_orange_blue_close_prompt, R.string.my_orange_set_buletooth, true);
        } else if (SpUtils.getConnectDeviceState(UnionAddCardActivity.this) != 2) {
            this.showConfirmDialog(R.string.my_orange_bt_disconnect_title, R.string.my_orange_bt_disconnect_message, R.string.dialog_ok, false);
        } else {
            if(!NetworkUtils.isNetworkAvailable(context)){
                ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                return;
            }
            settings.resetState();
            Intent intent = new Intent(UnionAddCardActivity.this, CardIOActivity.class);
            intent.putExtra("io.card.payment.suppressScan", false);
            intent.putExtra("index", 1);
            startActivityForResult(intent, 100);
            MobclickAgent.onEvent(this, "PAY0101");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // card.io returns the scanned or typed card here; its number is checked on the next page.
        if (requestCode == 100 && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            Intent intent = new Intent(UnionAddCardActivity.this, AddCardNumberActivity.class);
            intent.putExtra("name", "result");
            // The CreditCard parcel from card.io is passed on as it is under "scanResult" for the
            // next screen.
            intent.putExtra("scanResult", (CreditCard) data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT));
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_bank_support:
                if (NetworkUtils.isNetworkAvailable(context)) {
                    Intent intent = new Intent(this, BankGridViewActivity.class);
                    startActivity(intent);
                    MobclickAgent.onEvent(this, "PAY0102");
                } else {
                    ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                }
                break;
            case R.id.imgview_start:
                if (UnionEnvHelper.isUnionUpgradeNeeded()) {
                    Message messageUpdate = handler.obtainMessage();
                    messageUpdate.what = 52;
                    handler.sendMessage(messageUpdate);
                } else if (UnionEnvHelper.isAndroidUpgradeNeeded()) {
                    Message messageUpdate = handler.obtainMessage();
                    messageUpdate.what = 49;
                    handler.sendMessage(messageUpdate);
                } else if (UnionEnvHelper.isOrangeUpgradeNeeded()) {
                    Message messageUpdate = handler.obtainMessage();
                    messageUpdate.what = 50;
                    handler.sendMessage(messageUpdate);
                } else {
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        if (!UnionEnvHelper.isUnionPayInstalled(context)) {
                            showAddCardDialog();
                        } else {
                            if (!settings.isCardSelected()) {
                                Message messageInit = handler.obtainMessage();
                                messageInit.what = 30;
                                handler.sendMessage(messageInit);
                            } else {
                                startCardScan();
                            }
                        }
                    } else {
                        ToastUtils.showToast(context, getResources().getString(R.string.ora_on_network));
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the lists and repository must exist before initViews, and the
        // session must be set before any message runs, because the 150 ms init message reads
        // settings.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_union);

        context = UnionAddCardActivity.this;
        functionCards = new ArrayList<>();
        deleteAppCards = new ArrayList<>();
        deleteCloudCards = new ArrayList<>();
        oraCards = new ArrayList<>();
        unionCards = new ArrayList<>();
        cardRepository = new FunctionCardModel(context);
        initViews();
        settings = UnionSession.getInstance();
        tsmService = com.unionpay.tsmservice.TsmServiceManager.getInstance(getApplicationContext());
        // The callback is registered before binding, so the first connection event is not missed.
        tsmService.addConnectionCallback(tsmConnectionCallback);
        if (tsmService != null && !tsmService.isConnected()) {
            tsmService.bind();
        }

        UnionSession.getInstance().setCallback(tsmService);
        setCardListVisible(false);
        UnionEnvHelper.isServiceRunning(context, "com.unionpay.blepayservice.UPBLEPayService");
        // Restores the persisted lock status; oraReady follows it here, but the assignments
        // further down leave it true whatever the stored login status.
        bleMode = SpUtils.getOrangeAppUnionLockStatus(BaseApplication.getAppContext());
        if (bleMode) {
            oraReady = true;
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            initTsmDelayed();
            networkAvailable = true;
        } else {
            networkAvailable = false;
            ToastUtils.showToast(context, getResources()
                    .getString(R.string.ora_on_network));
        }
        // Detail mode starts on, so the first onResume refreshes when a card is already selected.
        detailStatus = true;
        oraReady = SpUtils.getOrangeAppLoginStatus(context);
        if (!oraReady) {
            oraReady = true;
        }
        // The download writes to external storage, which needs this permission.
        UnionEnvHelper.requestStoragePermission(this);

        DeviceInfo.enterOraPayPager("");
        Log.d(logTag, "onCreate: .-------------->");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the listener before unbinding so the background service stops calling into this
        // screen.
        if (bluetoothService != null) {
            bluetoothService.setServiceListener(null);
        }

        BlePayManager.getInstance().signalResponse();

        unbindService(bgServiceConnection);
        unbindService(bleServiceConnection);

        BlePayManager.getInstance().setChannelListener(null);
        // Clearing context makes showActionDialog create no more dialogs if a late callback
        // arrives.
        context = null;
        detailStatus = false;

        if (uploadDialog != null) {
            uploadDialog.dismiss();
            uploadDialog = null;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Drops all queued steps so no chain step runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);

        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Bundle.getBoolean returns false when "detailstatus" is absent, so a new intent with
            // other extras turns detail mode off.
            detailStatus = bundle.getBoolean("detailstatus");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PAY01");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds each service only while its reference is still null, so repeated resumes do not
        // bind twice once the first connection has arrived.
        if (bluetoothService == null) {
            Intent bluetoothServiceIntent = new Intent(this, BluetoothBGService.class);
            bindService(bluetoothServiceIntent,
                    bgServiceConnection, BIND_AUTO_CREATE);
        }
        if (bleService == null) {
            Intent mIntent = new Intent(this, TSMBLETransCMDService.class);
            bindService(mIntent, bleServiceConnection,
                    BIND_AUTO_CREATE);
        }
        // Set on every resume so device results from BlePayManager reach this screen's
        // BleOperationCallback.
        BlePayManager.getInstance().setResponseCallback(bleOperationCallback);
        if (networkAvailable) {
            bleMode = SpUtils.getOrangeAppUnionLockStatus(BaseApplication.getAppContext());
            if (bleMode) {
                oraReady = true;
            }
            if (getIntent() != null) {
                boolean isScannedSuccessful = settings.isCardSelected();
                boolean isBeforeCreate = detailStatus;
                // With a card selected and detail mode on, every list is cleared and both a reload
                // (46) and an app list query run; otherwise detail mode is turned off. The
                // non-short-circuit & gives the same result as && for these two booleans.
                if (isScannedSuccessful & isBeforeCreate) {
                    unionCards.clear();
                    functionCards.clear();
                    deleteAppCards.clear();
                    oraCards.clear();
                    deleteCloudCards.clear();
                    Message message = handler.obtainMessage();
                    message.what = 46;
                    handler.sendMessage(message);
                    loadUniteAppList();
                } else {
                    detailStatus = false;
                }
            } else {
                detailStatus = false;
            }
            MobclickAgent.onResume(UnionAddCardActivity.this);
            MobclickAgent.onPageStart("PAY01");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside any view hides the soft keyboard when some view holds focus, and the
        // event is then reported as handled or not by the keyboard call.
        if (((Activity) context).getCurrentFocus() != null) {
            return ((InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
                            0);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps device results to steps: tag 203 is a timeout (32), tag 103 a delete (41, or 43 on
     * "fail"), tag 100 a write (45, or 44 on "fail"). Other tags are ignored, and a null delete
     * result counts as success.
     */
    private class BleOperationCallback implements BlePayManager.ResponseCallback {

        @Override
        public void onResult(int tag, String result) {
            if (203 == tag) {
                Message msgTimeOut = handler.obtainMessage();
                msgTimeOut.what = 32;
                handler.sendMessage(msgTimeOut);

            } else if (103 == tag) {

                if (result != null && result.equalsIgnoreCase("fail")) {
                    Message msgDeleteFail = handler.obtainMessage();
                    msgDeleteFail.what = 43;
                    handler.sendMessage(msgDeleteFail);
                } else {
                    Message msgDeleteSucc = handler.obtainMessage();
                    msgDeleteSucc.what = 41;
                    handler.sendMessage(msgDeleteSucc);
                }
            } else if (100 == tag) {

                if (result.equalsIgnoreCase("fail")) {
                    Log.i(logTag, "----ORA_CALLBACK_FAIL------>!");
                    Message msgcreatefail = handler.obtainMessage();
                    msgcreatefail.what = 44;
                    handler.sendMessage(msgcreatefail);
                } else {
                    // The same sms code value "05" is set here as in the skip branches of
                    // createOraDeviceCard.
                    settings.setSmsCode("05");
                    // the card is on the device again: its record is active ("05"), no longer "100"
                    oraCards.get(oraCardIndex).setPanStatus("05");
                    Message msgCreateSucc = handler.obtainMessage();
                    msgCreateSucc.what = 45;
                    handler.sendMessage(msgCreateSucc);
                }
            }
        }

    }

    private final com.unionpay.tsmservice.TsmServiceManager.TsmConnectionCallback tsmConnectionCallback = new com.unionpay.tsmservice.TsmServiceManager.TsmConnectionCallback() {
        @Override
        public void onConnected() {
            // Each change of the TSM connection is mirrored into the field and into UnionSession.
            tsmConnected = true;
            UnionSession.getInstance().setHasPendingTask(tsmConnected);
            Log.e("BLETEST", "TsmService connected.");
        }

        @Override
        public void onDisconnected() {
            tsmConnected = false;
            UnionSession.getInstance().setHasPendingTask(tsmConnected);
            Log.e("BLETEST", "TsmService disconnected.");
        }
    };

    private final ServiceConnection bleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in a BLETransCMDService proxy, which BlePayManager uses
            // as its channel until the service disconnects.
            bleService = BLETransCMDService.BLETransCMDStub
                    .asInterface(service);
            BlePayManager.getInstance().setChannelListener(bleService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            BlePayManager.getInstance().setChannelListener(null);
            Log.e(logTag, "------------>disconnect IBLETransCMDService");

        }

    };

    private final ServiceConnection bgServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 绑定服务成功，检测BG服务是否已经连接设备
            bluetoothService = ((BluetoothBGService.LocalBinder) service)
                    .getService();
            bluetoothService.setServiceListener(bleManagerCallback);
            BlePayManager.getInstance().setService(bluetoothService);
            // A stored connection state of -1 makes the screen reconnect to the last device name
            // kept in SpUtils.
            if (SpUtils.getConnectDeviceState(getApplicationContext()) == -1) {

                bluetoothService
                        .connectDevice(SpUtils.getConnectDeviceName(getApplicationContext()), true);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
            Log.e(logTag, "------------>disconnect BluetoothBGService");
        }

    };

    private class BleManagerCallback implements BluetoothBGService.ServiceListener {

        /**
         * Type 18 hands the raw object to BlePayManager; type 19 turns the string into bytes with
         * ISO-8859-1, which maps each char from 0 to 255 to one byte, so binary data survives the
         * trip through a String. Other types are ignored.
         */
        @Override
        public void onServiceChange(int type, boolean state, Object obj) {
            Log.d("SMCDDemoBGService", "onManagerCallbackChange: >>>000>>use = "
                    + state + ",  type = " + type);
            switch (type) {
                case 18:
                    BlePayManager.getInstance().handleResponse(obj);
                    break;
                case 19:
                    try {
                        byte[] bsendData = obj.toString().getBytes("ISO-8859-1");

                        BlePayManager.getInstance().handleTransmitResponse(bsendData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

    }

}
