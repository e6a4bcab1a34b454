/*
 * Runs one scanner session screen. It resolves the scanner from a QR code or an intent id,
 * registers the scanner to get a bind time, lets the user pick how to connect, starts scanning and
 * lists the cards that arrive until the user leaves. Each scanner model callback and each relevant
 * event bus card posts a numbered message to one StatusHandler, so state changes run on the main
 * looper in message order. Status is polled every 3 seconds, and two 30-second timers (112 and
 * 113) end an idle session with a dialog. Child fragments report user actions through the listener
 * methods, and switchToState or handleState swaps the fragment in one container while the state
 * field records which screen is meant to be shown.
 */
package com.telnero.ecard.view.scan.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.CardUpdateEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.message.push.PushMessageHandler;
import com.telnero.ecard.model.scanner.ScannerModel;
import com.telnero.ecard.view.cards.widget.PageIndicator;
import com.telnero.ecard.view.functioncards.activity.FunctionCardsActivity;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.scan.adapter.CardImagePagerAdapter;
import com.telnero.ecard.view.scan.view.FujitsuViewPager;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interface of each child fragment type it hosts, so every fragment calls
 * back into this activity, which alone holds the session fields below.
 */
public class FujitsuScannerCardScanActivity extends EventBusActivity implements FujitsuScannerChooseFragment.OnEventListener,
        FujitsuScannerConnectFailedFragment.OnEventListener, FujitsuScannerConnectedFragment.OnEventListener,
        FujitsuScannerConnectingFragment.OnEventListener, ScanningFragment.OnEventListener, TimeoutFragment.OnEventListener{
    private static final String TAG = FujitsuScannerCardScanActivity.class.getSimpleName();

    /**
     * Starts as STOPPED so that the first switch to CONNECTING in onCreate does not replace the
     * fragment that showInitialFragment has already added.
     */
    private ScanState state = ScanState.STOPPED;
    /**
     * Comes from the intent extra or from the QR lookup in fetchScannerId; every scanner model
     * call below is keyed by it.
     */
    private String scannerId = "";
    private String qrCode = "";
    /**
     * 1 selects the contact card flow and 2 the function card flow; the value picks the card
     * source, the sync type and where exitScanner navigates.
     */
    private int scanType = 1;
    /**
     * True only when the activity was started with scan type 2; it stops the 115 message from
     * switching screens and stops exitScanner from opening the function cards screen again.
     */
    private boolean fromFunctionCards = false;
    /**
     * Holds the last state from a status poll, or the mode that setScannerMode just set; the 102
     * handler branches on 0, 3 and 4, and dialog type 5 checks for 2.
     */
    private int connectState = 0;
    /**
     * Bind time in milliseconds, made from the seconds value that addScanner returns; only cards
     * created or uploaded after it are shown.
     */
    private Long bindTime = 0L;
    /**
     * Set by onContinueScan and cleared when scanning starts; while it is set, the exit paths keep
     * the session going even if the card list is empty.
     */
    private boolean continueScan = false;
    /**
     * Set by a back key press and reset at the end of handleState, so only a waiting fragment
     * built during back handling receives it as true.
     */
    private boolean backScanning = false;
    /**
     * Goes up each time a scanning fragment is built and is passed as START_SCANNER_SCANNING, so
     * each new instance gets a higher number.
     */
    private int scanFragmentCount = 0;
    /**
     * Counts consecutive polls that report state 4, and any other state resets it; the value 1
     * marks the first poll of such a run, which starts the countdown and fetches messages.
     */
    private int scannerStatusCount = 0;
    /**
     * Counts status poll failures since the last 102 message; the fourth failure stops polling and
     * shows dialog type 4.
     */
    private int statusErrorCount = 0;
    private CardAdapter cardAdapter = null;
    /**
     * Scan count from the scanner status, stored only when positive, so a reading of 0 never
     * clears an earlier total.
     */
    private int cardTotal = 0;
    /**
     * -1 means no scanner error is being handled; 1 is stored while the error dialog is up, which
     * blocks further 114 handling and scanning refreshes until that dialog resets the value.
     */
    private int errorCode = -1;
    /**
     * Subscriptions made in onResume and disposed in onPause, so card events are handled only
     * while the activity is resumed.
     */
    private Disposable cardEventDisposable;
    private Disposable newCardDisposable;
    /**
     * Set by showLoadingDialog; it is dismissed when the scanner call it waits on reports back,
     * and again in onDestroy.
     */
    private Dialog loadingDialog;
    private ScannerModel scanner = null;


    /**
     * Created together with the activity on the main thread, so it runs on the main looper;
     * onDestroy clears it and sets it to null, which is why every callback checks for null before
     * posting.
     */
    private StatusHandler handler = new StatusHandler(this);

    /**
     * Static so that queued messages hold no implicit reference to the activity; the weak
     * reference lets a destroyed activity be collected while messages are still pending.
     */
    public static class StatusHandler extends Handler {

        private final WeakReference<FujitsuScannerCardScanActivity> activityRef;

        public StatusHandler(FujitsuScannerCardScanActivity activity) {
            activityRef = new WeakReference<FujitsuScannerCardScanActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected, in which case the message is dropped.
            FujitsuScannerCardScanActivity activity = activityRef.get();
            Logger.debug(TAG, "handleMessage, msg.what= " + msg.what);
            if (activity != null) {
                switch (msg.what) {
                    // 100: the scanner id lookup succeeded, so register the scanner to get its
                    // bind time.
                    case 100:
                        activity.queryBindTime();
                        break;
                    // 101 and 105: the id lookup or the registration failed; msg.obj carries the
                    // return code only when the model supplied an Integer.
                    case 101:
                    case 105:
                        if ((msg.obj != null) && (msg.obj instanceof Integer)) {
                            int returnCode = (Integer) msg.obj;
                            // These two codes send the connecting fragment to its failure
                            // handling, but only while it is still the fragment in the container.
                            if ((999033 == returnCode) || (999005 == returnCode)) {
                                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                                if (fragment instanceof FujitsuScannerConnectingFragment) {
                                    ((FujitsuScannerConnectingFragment) fragment).handleConnectFailure();
                                }
                            } else if (999004 == returnCode) {
                                // This code shows a toast and closes the screen straight away,
                                // with no dialog.
                                ToastUtils.showToast(activity, activity.getResources().getString(R.string.fujitsu_scanner_not_exit));
                                activity.finish();
                            } else {
                                // Any other code, and a missing code below, gets dialog type 2,
                                // whose button only finishes the activity.
                                activity.showErrorDialog(activity.getResources().getString(R.string.fujitsu_scanner_error), 2);
                            }
                        } else {
                            activity.showErrorDialog(activity.getResources().getString(R.string.fujitsu_scanner_error), 2);
                        }
                        break;
                    // 102: a status poll succeeded with no scanner error, and any success resets
                    // the failure count.
                    case 102:
                        activity.statusErrorCount = 0;
                        // State 0 ends the session. With no cards and no continued scan the screen
                        // just closes; otherwise the user returns to the main tab with CLEAR_TOP
                        // and the tracked activity stack is emptied.
                        if (activity.connectState == 0) {
                            activity.scannerStatusCount = 0;
                            if (activity.cardAdapter.getCards().size() == 0 && !activity.continueScan) {
                                activity.finish();
                            } else {
                                Intent intent = new Intent(activity, MainTabActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(intent);
                                activity.finish();
                                ActivityStack.activities.clear();
                            }
                        } else if (activity.connectState == 3) {
                            activity.handler.removeMessages(112);
                            if (!activity.handler.hasMessages(113)) {
                                activity.handler.sendEmptyMessageDelayed(113, 30000);
                            }
                            activity.scannerStatusCount = 0;

                            //若当前不在扫描中界面，则直接切换
                            if (activity.state != ScanState.SCANNING && activity.state != ScanState.SCAN_WAITING) {
                                activity.switchToState(ScanState.SCANNING);

                                List<CardInfo> cardList;

                                // Cards made since binding come from the contact cache, filtered
                                // by the same appdm tag that the card events check, or from the
                                // function card model, so a screen that opens mid-session lists
                                // what was already scanned.
                                if (activity.scanType == 1) {
                                    cardList = ContactCardsCache.getInstance().getCardsSince(activity.bindTime, "appdm");
                                } else {
                                    cardList = new com.unionpay.tsmservice.model.FunctionCardModel(activity).getRecentCards(activity.bindTime);
                                }

                                for (CardInfo card : cardList) {
                                    Logger.error(TAG, "searchCardByCreateTimeAndCardFrom card = " + card.getId());
                                    activity.showCard(card);
                                }
                            }
                            // Starts a sync of the matching card type on every poll that reaches
                            // this branch.
                            if (activity.scanType == 1) {
                                SyncLauncher.startSyncType(activity.getApplicationContext(), "contacts");
                            } else {
                                SyncLauncher.startSyncType(activity.getApplicationContext(), "functioncard");
                            }
                            //加载通知消息
                            PushMessageHandler messageHandler = new PushMessageHandler(activity);
                            messageHandler.fetchUnreadMessages();
                        } else if (activity.connectState == 4) {
                            if (activity.handler.hasMessages(112)) {
                                activity.handler.removeMessages(112);
                            }
                            if (activity.handler.hasMessages(113)) {
                                activity.handler.removeMessages(113);
                            }

                            activity.scannerStatusCount++;

                            // While continueScan is still set, every poll after the first in a
                            // state-4 run stops here. For example, if the user taps continue while
                            // the count is 5, the next poll raises it to 6 and returns before any
                            // switch, sync or refresh.
                            if (activity.continueScan && activity.scannerStatusCount > 1) {
                                break;
                            }
                            //若当前不在扫描中界面，则直接切换
                            if (activity.state != ScanState.SCANNING && activity.state != ScanState.SCAN_WAITING) {
                                activity.switchToState(ScanState.SCANNING);

                                List<CardInfo> cardList;

                                if (activity.scanType == 1) {
                                    cardList = ContactCardsCache.getInstance().getCardsSince(activity.bindTime, "appdm");
                                } else {
                                    cardList = new com.unionpay.tsmservice.model.FunctionCardModel(activity).getRecentCards(activity.bindTime);
                                }

                                for (CardInfo card : cardList) {
                                    Logger.error(TAG, "searchCardByCreateTimeAndCardFrom card = " + card.getId());
                                    activity.showCard(card);
                                }
                            }
                            if (activity.scanType == 1) {
                                SyncLauncher.startSyncType(activity.getApplicationContext(), "contacts");
                            } else {
                                SyncLauncher.startSyncType(activity.getApplicationContext(), "functioncard");
                            }

                            //加载通知消息
                            if(activity.scannerStatusCount <= 1) {
                                // Runs only for the first poll of a state-4 run, not every 3
                                // seconds.
                                Logger.info(TAG, "getUnreadMessage, mScannerStatusCount4= " + activity.scannerStatusCount);
                                PushMessageHandler messageHandler = new PushMessageHandler(activity);
                                messageHandler.fetchUnreadMessages();
                            }

                            // Skipped while a scanner error dialog is up, because errorCode is
                            // then 1.
                            if (activity.errorCode < 0) {
                                activity.refreshScanning(true);
                            }
                        } else {
                            // Any other state ends a state-4 run.
                            activity.scannerStatusCount = 0;
                        }
                        Logger.debug(TAG, "handleMessage, mScannerStatusCount4= " + activity.scannerStatusCount);
                        break;
                    // 103: a status poll failed. The dialog appears at exactly the fourth failure
                    // since the last 102, and the poll tick is removed first.
                    case 103:
                        activity.statusErrorCount++;
                        if (activity.statusErrorCount == 4) {
                            activity.handler.removeMessages(111);
                            activity.showErrorDialog(activity.getResources().getString(R.string.fujitsu_scanner_get_status_error), 4);
                        }
                        break;
                    // 104: the scanner is registered. The screen that follows depends on the two
                    // saved values read here, and status polling starts afterwards.
                    case 104:
                        int wifiState = SpUtils.getSavedScannerSetting(activity);
                        int networkState = SpUtils.getSavedScanType(activity);
                        // When the saved setting is not -1 or the saved type is 2, scan type 2
                        // resends its type through setScannerSetting and shows the connected
                        // screen, while type 1 shows the choice screen; otherwise the connected
                        // screen is shown directly.
                        if ((wifiState != -1) || (networkState == 2)) {
                            if (activity.scanType == 2) {
                                activity.setScannerSetting(activity.scanType);
                                activity.switchToState(ScanState.CONNECTED);
                            } else {
                                activity.switchToState(ScanState.CHOOSE);
                            }
                        } else {
                            activity.switchToState(ScanState.CONNECTED);
                        }
                        // Starts the poll loop: each 111 message calls queryScannerStatus again,
                        // and that call schedules the next 111.
                        activity.queryScannerStatus();
                        break;
                    // 106 and 107: the delete request finished, with either result. exitScanner
                    // has already navigated, so only the loading dialog is closed here.
                    case 106:
                    case 107:
                        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                        }
                        break;
                    // 108: the start-scan request succeeded.
                    case 108:
                        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                        }
                        activity.switchToState(ScanState.SCANNING);
                        //此时，下次进来，不再判为连续扫描
                        activity.continueScan = false;

                        //此时要开始计时
                        activity.handler.removeMessages(112);
                        // 112 fires if no poll reaches state 3 or 4 within 30 seconds, because
                        // those branches cancel it.
                        activity.handler.sendEmptyMessageDelayed  (112, 30000);
                        break;
                    // 109: starting failed. Dialog type 3 only dismisses, so the user stays on the
                    // current screen.
                    case 109:
                        activity.showErrorDialog(activity.getResources().getString(R.string.fujitsu_scanner_start_error), 3);
                        break;
                    // 110: a new card posted by an event subscription is added to the list on the
                    // main thread.
                    case 110:
                        if ((msg.obj != null) && (msg.obj instanceof CardInfo)) {
                            CardInfo tempBean = (CardInfo) msg.obj;
                            Logger.error(TAG, "HANDLE_UPDATE_VIEW tempBean = " + tempBean.getId());
                            activity.showCard(tempBean);
                        }
                        break;
                    // 111: the poll tick.
                    case 111:
                        activity.queryScannerStatus();
                        break;
                    // 112 and 113: 30 seconds passed with no progress, so polling stops and dialog
                    // type 5 chooses between ending the session and the no-network view.
                    case 112:
                    case 113:
                        activity.handler.removeMessages(111);
                        activity.showErrorDialog(activity.getResources().getString(R.string.fujitsu_scanner_not_net_prompt), 5);
                        break;
                    // 114: the scanner reported a positive error code, and it is handled only
                    // while errorCode is at most 0. Code 1 is stored and shows dialog 6; any other
                    // code, such as 7, is stored and then reset to -1 straight away.
                    case 114:
                        if ((activity.errorCode <= 0) && (msg.obj != null) && (msg.obj instanceof Integer)) {
                            activity.errorCode = (int) msg.obj;
                            Logger.error(TAG, "HANDLE_ERROR errorCode = " + activity.errorCode);
                            if (activity.errorCode == 1) {
                                activity.showErrorDialog(activity.getResources().getString(R.string.fujitsu_scanner_error1), 6);
                            } else {
                                activity.errorCode = -1;
                            }
                        }
                        break;
                    // 115: the scan type edit succeeded. When the screen was opened from function
                    // cards, the 104 handler has already shown the connected screen, so no second
                    // switch is made.
                    case 115:
                        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                        }
                        if (!activity.fromFunctionCards) {
                            activity.switchToState(ScanState.CONNECTED);
                        }
                        break;
                    // 116: the edit failed. The loading dialog closes and the current screen
                    // stays.
                    case 116:
                        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                            activity.loadingDialog.dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Resolves the scanner id from the QR code. On success it keeps the result only if it is a
     * String, otherwise the intent id stays, and the chain continues with 100; on failure the
     * model's error object is passed on as 101.
     */
    private void fetchScannerId() {
        scanner.getScannerByQRCode(qrCode, new ScannerModel.ScannerCallback() {
            @Override
            public void onSuccess(Object o1, Object o2) {
                if ((o1 != null) && (o1 instanceof String)) {
                    scannerId = (String) o1;
                }
                if (handler != null) {
                    handler.removeMessages(100);
                    handler.sendEmptyMessage(100);
                }
            }

            @Override
            public void onError(Object o) {
                if (handler != null) {
                    handler.removeMessages(101);
                    handler.sendMessage(handler.obtainMessage(101, o));
                }
            }
        });
    }

    /**
     * The next tick is scheduled before the request is sent, so a slow or failed request does not
     * stop the 3-second loop.
     */
    private void queryScannerStatus() {
        if (handler != null) {
            handler.removeMessages(111);
            handler.sendEmptyMessageDelayed(111, 3000);
        }
        scanner.getScannerStatus(scannerId, new ScannerModel.ScannerCallback() {
            @Override
            public void onSuccess(Object o1, Object o2) {
                if ((o1 != null) && (o1 instanceof Integer)) {
                    connectState = (int) o1;
                }
                // A local value, separate from the errorCode field. It stays 0 unless the response
                // carries a positive errcode, and only then is 114 sent instead of 102.
                int errorCode = 0;
                if ((o2 != null) && (o2 instanceof JSONObject)) {
                    JSONObject data = (JSONObject) o2;
                    try {
                        int cardNum = 0;
                        if (data.has("scannum")) {
                            cardNum = data.getInt("scannum");
                        }
                        if (cardNum > 0) {
                            cardTotal = cardNum;
                        }

                        if (data.has("errcode")) {
                            errorCode = data.getInt("errcode");
                        }
                    } catch (JSONException e) {
                        // A malformed field keeps the values read before it, and the message below
                        // is still sent.
                        e.printStackTrace();
                    }
                }
                Logger.debug(TAG, "getScannerStatus --> mFujitsuScannerConnectState : " + connectState);
                if (handler != null) {
                    // An error response goes to 114 and skips the 102 handling for this poll, so
                    // state changes are not acted on while errcode is positive.
                    if (errorCode > 0) {
                        handler.removeMessages(114);
                        Message msg = new Message();
                        msg.what = 114;
                        msg.obj = errorCode;
                        handler.sendMessage(msg);
                    } else {
                        handler.removeMessages(102);
                        handler.sendEmptyMessage(102);
                    }
                }
            }

            @Override
            public void onError(Object o) {
                if (handler != null) {
                    // A failure only counts toward the limit; the tick already scheduled keeps
                    // polling.
                    handler.removeMessages(103);
                    handler.sendEmptyMessage(103);
                }
            }
        });
    }

    /**
     * Registers the scanner and reads its bind time, given as a decimal string of seconds.
     */
    private void queryBindTime() {
        scanner.addScanner(scannerId, new ScannerModel.ScannerCallback() {
            @Override
            public void onSuccess(Object o1, Object o2) {
                if ((o1 != null) && (o1 instanceof String)) {
                    // Converts seconds to milliseconds; for example "1000" becomes 1,000,000. A
                    // string that is not a number throws NumberFormatException out of this
                    // callback.
                    bindTime = Long.parseLong((String) o1);
                    bindTime *= 1000;
                }
                if (handler != null) {
                    handler.removeMessages(104);
                    handler.sendEmptyMessage(104);
                }
            }

            @Override
            public void onError(Object o) {
                // The error object is attached only when present; a null leaves obj null, which
                // the 105 handler treats like an unknown code.
                Message message = new Message();
                message.what = 105;
                if (o != null) {
                    message.obj = o;
                }
                if (handler != null) {
                    handler.removeMessages(105);
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Asks the model to delete the scanner and then navigates at once, without waiting for the
     * result. The callbacks only close the loading dialog, and after onDestroy they find the
     * handler null and do nothing.
     */
    private void exitScanner() {
        scanner.deleteScanner(scannerId, new ScannerModel.ScannerCallback() {
            @Override
            public void onSuccess(Object o1, Object o2) {
                if (handler != null) {
                    handler.removeMessages(106);
                    handler.sendEmptyMessage(106);
                }
            }

            @Override
            public void onError(Object o) {
                if (handler != null) {
                    handler.removeMessages(107);
                    handler.sendEmptyMessage(107);
                }
            }
        });
        // With no cards and no continued scan there is nothing to return to, so the screen just
        // closes.
        if (cardAdapter.getCards().size() == 0 && !continueScan) {
            finish();
        } else if (scanType == 1) {
            // Contact flow: go back to the main tab, clearing the activities above it.
            Intent intent = new Intent(this, MainTabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            ActivityStack.activities.clear();
        } else if (scanType == 2) {
            if (!fromFunctionCards) {
                startActivity(new Intent(this, FunctionCardsActivity.class));
            }
            finish();
            if (ActivityStack.activities.size() > 0) {
                Intent intent = new Intent();
                ActivityStack.activities.get(0).setResult(Activity.RESULT_OK, intent);
                ActivityStack.activities.get(0).finish();
            }
            ActivityStack.activities.clear();
        }
    }

    /**
     * Builds the fragment for a state and returns null for SCAN_WAITING and STOPPED, which have no
     * fragment of their own. Each SCANNING fragment receives the next scanFragmentCount and the
     * current card total as arguments.
     */
    private Fragment createFragment(ScanState state) {
        Fragment fragment = null;
        switch (state) {
            case CONNECTING:
                fragment = new FujitsuScannerConnectingFragment();
                break;
            case CONNECT_FAILED:
                fragment = new FujitsuScannerConnectFailedFragment();
                break;
            case CHOOSE:
                fragment = new FujitsuScannerChooseFragment();
                break;
            case CONNECTED:
                fragment = new FujitsuScannerConnectedFragment();
                Bundle args = new Bundle();
                args.putInt("scanner_scan_type", scanType);
                fragment.setArguments(args);
                break;
            case SCANNING:
                scanFragmentCount++;
                fragment = new ScanningFragment();

                Bundle args3 = new Bundle();
                args3.putInt("CARD_TOTAL", cardTotal);
                args3.putInt("scanner_scan_type", scanType);
                args3.putInt("START_SCANNER_SCANNING", scanFragmentCount);
                fragment.setArguments(args3);
                break;
            case TIMEOUT:
                fragment = new TimeoutFragment();
                break;
            default:
                break;
        }
        return fragment;
    }


    /**
     * Adds a card only when both its display nickname and its linked card nickname are non-empty.
     * It then tells the scanning fragment, if that is the one shown, to update its total and show
     * the back-scanning view.
     */
    private void showCard(CardInfo tempBean) {

        String cardName = tempBean.getDisplayNickname();

        if (!TextUtils.isEmpty(tempBean.getLinkedCardNickname()) && !TextUtils.isEmpty(cardName)) {
            // addCard puts the card first and skips it if an equal card is already in the list.
            cardAdapter.addCard(tempBean);
            cardAdapter.notifyDataSetChanged();

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof ScanningFragment) {
                if (cardTotal > 0) {
                    ((ScanningFragment) fragment).setTotalCount(cardTotal);
                }
                ((ScanningFragment) fragment).showBackScanning();
            }
        }
    }

    /**
     * The reference is kept so the message handlers and onDestroy can dismiss the dialog.
     */
    private void showLoadingDialog(String info) {
        loadingDialog = LoadingDialogs.showLoading(this, info);
    }

    /**
     * Shows a modal message whose buttons act by dialogType: 1 and 4 end the session, 2 closes the
     * screen, 3 only dismisses, 5 handles the idle timeout and 6 clears a scanner error. Type 4
     * also gets a second button that retries status polling.
     */
    private void showErrorDialog(String error, final int dialogType) {
        OraDialog.Builder builder = new OraDialog.Builder(this);
        View v = View.inflate(this, R.layout.ora_dialog_content_layout, null);
        TextView messageTv = (TextView) v.findViewById(R.id.dialog_message);
        messageTv.setText(error);
        builder.setCustomView(v);
        // Type 4 labels its confirm button with the log-out string, and every other type uses the
        // OK string.
        builder.setPositiveButton(dialogType == 4 ? R.string.setting_out_login : R.string.dialog_info_sured, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if ((dialogType == 1) || (dialogType == 4)) {
                    exitScanner();
                } else if (dialogType == 2) {
                    finish();
                } else if (dialogType == 3) {
                } else if (dialogType == 5) {
                    // If connectState is 2, the value stored when scanning was requested, the
                    // session ends; otherwise the scanning screen switches to its no-network view.
                    if (connectState == 2) {
                        exitScanner();
                        finish();
                    } else {
                        pauseScanning();
                    }
                } else if (dialogType == 6) {
                    //错误码恢复；
                    errorCode = -1;
                    // Setting the count to 1 makes refreshScanning restart the countdown, as on
                    // the first poll of a state-4 run.
                    scannerStatusCount = 1;
                    refreshScanning(true);
                }
            }
        });
        if (dialogType == 4) {
            // Reconnect restarts polling at once and resets the failure count, so four more
            // failures are needed before this dialog shows again.
            builder.setNegativeButton(R.string.fujitsu_scanner_reconnect, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (handler != null) {
                        handler.removeMessages(111);
                        handler.sendEmptyMessage(111);
                    }
                    statusErrorCount = 0;
                }
            });
        }
        Dialog dialog = builder.create(true);
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * SCAN_WAITING reuses the scanning fragment in its waiting view, so it has no fragment of its
     * own; STOPPED only appears as the initial value.
     */
    private enum ScanState {
        CONNECTING,
        CHOOSE,
        CONNECTED,
        CONNECT_FAILED,
        SCANNING,
        SCAN_WAITING,
        TIMEOUT,
        STOPPED
    }

    /**
     * Replaces the fragment for the target state with the shared slide animations and records the
     * new state. commitAllowingStateLoss lets a handler message switch screens even after the
     * activity state has been saved.
     */
    private void switchToState(ScanState targetState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (targetState) {
            case CONNECTING:
                // The old state is read before it is overwritten, so coming from STOPPED keeps the
                // connecting fragment that showInitialFragment added.
                if (state != ScanState.STOPPED) {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                            .replace(R.id.fragment_container, createFragment(ScanState.CONNECTING))
                            .commitAllowingStateLoss();
                }
                state = ScanState.CONNECTING;
                break;

            case CONNECT_FAILED:
                state = ScanState.CONNECT_FAILED;
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                        .replace(R.id.fragment_container, createFragment(ScanState.CONNECT_FAILED))
                        .commitAllowingStateLoss();
                break;

            case CHOOSE:
                state = ScanState.CHOOSE;
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                        .replace(R.id.fragment_container, createFragment(ScanState.CHOOSE))
                        .commitAllowingStateLoss();
                break;

            case CONNECTED:
                state = ScanState.CONNECTED;

                // Built here rather than in createFragment because it also passes whether this is
                // a continued scan.
                FujitsuScannerConnectedFragment fragment2 = new FujitsuScannerConnectedFragment();
                Bundle connectedBundle = new Bundle();
                connectedBundle.putBoolean("IS_CONTINUE_SCAN", continueScan);
                connectedBundle.putInt("scanner_scan_type", scanType);
                fragment2.setArguments(connectedBundle);

                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                        .replace(R.id.fragment_container, fragment2)
                        .commitAllowingStateLoss();
                break;

            case SCANNING:
                // Starting or resuming scanning ends a continued scan.
                continueScan = false;
                // A new fragment is created only when coming from a non-scanning state, so
                // repeated polls keep the same fragment and its countdown.
                if (state != ScanState.SCANNING && state != ScanState.SCAN_WAITING) {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                            .replace(R.id.fragment_container, createFragment(ScanState.SCANNING))
                            .commitAllowingStateLoss();
                }
                state = ScanState.SCANNING;
                break;

            case TIMEOUT:
                state = ScanState.TIMEOUT;
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                        .replace(R.id.fragment_container, createFragment(ScanState.TIMEOUT))
                        .commitAllowingStateLoss();
                break;

            // Only the state changes here; the scanning fragment stays and shows its waiting view
            // through refreshScanning or pauseScanning.
            case SCAN_WAITING:
                continueScan = false;
                state = ScanState.SCAN_WAITING;
                break;
            default:
                Logger.error(TAG, "Error State");
                break;
        }
    }

    // Handles the back key for the current state
    private void handleState(ScanState currentState) {
        // SCANNING and STOPPED fall through to the default branch, so a back press there only
        // logs, and onKeyDown still consumes the key.
        Logger.error(TAG, " State = " + currentState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (currentState) {
            // No delete request is sent in these states; back just closes the screen.
            case CONNECTING:
            case CONNECT_FAILED:
                finish();
                break;

            // exitScanner may finish the activity itself; the finish call after it covers the
            // branch where exitScanner does not navigate.
            case CHOOSE:
                exitScanner();
                finish();
                break;

            // Back from the connected screen goes to a waiting scanning fragment when there are
            // cards or a continued scan, passing backScanning, which is true on this path. With
            // nothing to show, it ends the session.
            case CONNECTED:
                if (cardAdapter.getCards().size() == 0 && !continueScan) {
                    exitScanner();
                    break;
                }
                scanFragmentCount++;
                ScanningFragment scanningFragment = new ScanningFragment();

                Bundle waitingBundle = new Bundle();
                waitingBundle.putBoolean("IS_SCAN_WAITING", true);
                waitingBundle.putBoolean("IS_BACK_SCANNING", backScanning);
                waitingBundle.putInt("CARD_TOTAL", cardTotal);
                waitingBundle.putInt("scanner_scan_type", scanType);
                waitingBundle.putInt("START_SCANNER_SCANNING", scanFragmentCount);
                scanningFragment.setArguments(waitingBundle);

                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                        .replace(R.id.fragment_container, scanningFragment)
                        .commitAllowingStateLoss();
                state = ScanState.SCAN_WAITING;
                break;

            // Back from the timeout screen goes to connecting, the same as onTimeoutBack.
            case TIMEOUT:
                if (state != ScanState.STOPPED) {
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                            .replace(R.id.fragment_container, createFragment(ScanState.CONNECTING))
                            .commitAllowingStateLoss();
                }
                state = ScanState.CONNECTING;
                break;

            case SCAN_WAITING:
                exitScanner();
                break;
            default:
                Logger.error(TAG, "Error State");
                break;
        }
        // Cleared after every back press so no other path sees it set.
        backScanning = false;
    }

    /**
     * Updates the scanning fragment during a state-4 run: the total count, the countdown on the
     * first poll of the run (scannerStatusCount 1) and the waiting view, then records
     * SCAN_WAITING. Outside the two scanning states nothing happens.
     */
    private void refreshScanning(boolean newImageChanged) {
        if (state == ScanState.SCANNING || state == ScanState.SCAN_WAITING) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            if (fragment instanceof ScanningFragment) {
                if (cardTotal > 0) {
                    ((ScanningFragment) fragment).setTotalCount(cardTotal);
                }

                if (scannerStatusCount == 1) {
                    ((ScanningFragment) fragment).startCountdown();
                }

                ((ScanningFragment) fragment).showScanWaiting(newImageChanged);
            }

            // Moving to SCAN_WAITING changes no fragment, but it does clear continueScan.
            switchToState(ScanState.SCAN_WAITING);
        }
    }

    /**
     * Asks the scanner to switch mode. On success the mode becomes connectState at once, without
     * waiting for the next poll, and 108 starts scanning; without a network it only shows a toast
     * and posts no message.
     */
    private void setScannerMode(final int mode) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.fujitsu_scanner_on_network);
            return;
        }

        scanner.chooseScanType(scannerId, mode, new ScannerModel.ScannerCallback() {
            @Override
            public void onSuccess(Object o1, Object o2) {
                connectState = mode;
                if (handler != null) {
                    handler.removeMessages(108);
                    handler.sendEmptyMessage(108);
                }
            }

            @Override
            public void onError(Object o) {
                if (handler != null) {
                    handler.removeMessages(109);
                    handler.sendEmptyMessage(109);
                }
            }
        });
    }


    /**
     * Holds the card list for the RecyclerView that a fragment hands to setAdapter, newest card
     * first; each row is a two-page pager of the card's images. One adapter serves the whole
     * session, so the list outlives fragment replacement.
     */
    public class CardAdapter extends RecyclerView.Adapter {
        private ArrayList<CardInfo> cards = null;
        private LayoutInflater inflater;
        private Activity activity;

        public CardAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
            cards = new ArrayList<>();
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            return cards == null ? 0 : cards.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
            return createCardViewHolder(viewGroup, index);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            bindCard((CardViewHolder) holder, index);
        }

        /**
         * Returns the live list; the exit paths use its size to decide whether there is anything
         * to return to.
         */
        public ArrayList<CardInfo> getCards() {
            return cards;
        }

        public void addCard(CardInfo tempBean) {
            // Duplicates are found with CardInfo.equals, so a card posted again by a later poll or
            // event is not listed twice.
            if (!cards.contains(tempBean)) {
                cards.add(0, tempBean);
            }
        }

        /**
         * Rebuilds the row's pager on every bind. The first path is the last name value if set,
         * else the display nickname, and the second is the linked card nickname; both go to
         * CardImagePagerAdapter, and a PageIndicator is attached for the two pages.
         */
        public void bindCard(CardViewHolder holder, int index) {
            Logger.info("Fujitsu", " === position = " + index);
            ArrayList<String> imagePaths = new ArrayList<>();
            CardInfo tempBean = cards.get(index);
            imagePaths.clear();

            if (!TextUtils.isEmpty(tempBean.getLastName())) {
                imagePaths.add(tempBean.getLastName());
            } else {
                imagePaths.add(tempBean.getDisplayNickname());
            }

            imagePaths.add(tempBean.getLinkedCardNickname());

            ArrayList<View> views = new ArrayList<>();

            // One inflated page per path; both lists hold two entries.
            for (int i = 0; i < 2; i++) {
                views.add(inflater.inflate(R.layout.item_card_image, null, false));
            }

            // The holder may have been used for another card, so its indicator area is emptied
            // before the new indicator is attached.
            holder.statusLayout.removeAllViews();

            CardImagePagerAdapter adapter = new CardImagePagerAdapter(activity, views, imagePaths);
            holder.viewPager.setAdapter(adapter);
            holder.viewPager.setOnPageChangeListener(new PageIndicator(activity, holder.viewPager, holder.statusLayout, imagePaths.size()));
        }


        public CardViewHolder createCardViewHolder(ViewGroup viewGroup, int index) {
            View v = inflater.inflate(R.layout.fujitsu_scanner_list_item, viewGroup, false);
            return new CardViewHolder(v);
        }
    }

    public class CardViewHolder extends RecyclerView.ViewHolder {
        public FujitsuViewPager viewPager;
        public LinearLayout statusLayout;

        public CardViewHolder(View itemView) {
            super(itemView);
            viewPager = (FujitsuViewPager) itemView.findViewById(R.id.view_pager);
            statusLayout = (LinearLayout) itemView.findViewById(R.id.linearlayout_viewpager_status);
        }
    }

    /**
     * Adds the connecting fragment only when the container is empty, so a container that the
     * framework restored after recreation keeps its fragment.
     */
    private void showInitialFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fragment = createFragment(ScanState.CONNECTING);
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Used by dialog type 5 once scanning has begun: the scanning fragment shows its no-network
     * view and the state becomes SCAN_WAITING. In any other state nothing changes.
     */
    private void pauseScanning() {
        if (state == ScanState.SCANNING || state == ScanState.SCAN_WAITING) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

            if (fragment instanceof ScanningFragment) {
                ((ScanningFragment) fragment).showNoNetworkState();
            }

            switchToState(ScanState.SCAN_WAITING);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.error(TAG, "onCreate()");
        setContentView(R.layout.activity_fujitsu_scanner_card_scan);
        // The model has to exist before fetchScannerId below.
        scanner = new ScannerModel(this);
        showInitialFragment();

        Intent intent = getIntent();
        // Each extra is optional; without scanner_id, the id stays empty until the QR lookup fills
        // it.
        if (intent.hasExtra("scanner_id")) {
            scannerId = getIntent().getStringExtra("scanner_id");
        }

        if (intent.hasExtra("scanner_scan_type")) {
            // Only a type of 2 marks the screen as opened from function cards.
            scanType = getIntent().getIntExtra("scanner_scan_type", 1);
            if (scanType == 2) {
                fromFunctionCards = true;
            }
        }

        if (intent.hasExtra("scanner_qr_code")) {
            qrCode = getIntent().getStringExtra("scanner_qr_code");
        }

        cardAdapter = new CardAdapter(this);
        // From STOPPED this only records CONNECTING, because the connecting fragment is already in
        // place.
        switchToState(ScanState.CONNECTING);
        // Starts the chain: QR lookup, then registration through 100, then the screen choice in
        // 104, then polling through 111 and 102.
        fetchScannerId();
        getWifiNameSuffix();
    }

    /**
     * Reads the SSID of the connected Wi-Fi network and returns the part after its single hyphen.
     * It returns null when the SSID is empty or does not split into exactly two parts; for example
     * "AB-12" gives "12" and "A-B-C" gives null.
     */
    private String getWifiNameSuffix() {
        String wifiNameSuffix = null;
        WifiManager wifiManager = (WifiManager) BaseApplication.getAppContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiId = wifiInfo != null ? wifiInfo.getSSID() : null;
        Logger.debug(TAG, "getWIFIName() wifiId = " + wifiId);
        if (!TextUtils.isEmpty(wifiId)) {
            wifiId = wifiId.trim();
            String[] array = wifiId.split("-");
            if (array != null && array.length == 2) {
                wifiNameSuffix = array[1];
            }
        }
        return wifiNameSuffix;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.error(TAG, "onDestroy()");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (handler != null) {
            // Drops every pending message, including the poll tick and both timers; setting the
            // handler to null makes later scanner callbacks skip posting.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first down event of a back press runs handleState and is consumed; repeats from
        // holding the key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backScanning = true;
            handleState(state);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
        // Both subscriptions are disposed so card events are not handled while paused; onResume
        // creates new ones.
        if ((cardEventDisposable != null) && (!cardEventDisposable.isDisposed())) {
            cardEventDisposable.dispose();
        }
        if (!newCardDisposable.isDisposed()) {
            newCardDisposable.dispose();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);
        // Contact card events: a new card (oper 0, positive id) that is cached with job appdm and
        // uploaded after the bind time is posted as 110, and the idle timer 113 restarts unless
        // the state is 4, in which no idle timer runs.
        cardEventDisposable = RxBus.getInstance().ofType(CardEvent.class).
                subscribe(new Consumer<CardEvent>() {
                    @Override
                    public void accept(CardEvent cardEvent) throws Exception {
                        if (cardEvent != null) {
                            Logger.info(TAG, "===eCardEvent = " + cardEvent.getId());
                            if (cardEvent.getId() > 0) {
                                try {
                                    switch (cardEvent.getOper()) {

                                        case 0:
                                            CardInfo bean = ContactCardsCache.getInstance().getCardById(cardEvent.getId());
                                            // uploadTime is compared directly with bindTime, which
                                            // is in milliseconds.
                                            if ((bean != null) && ("appdm".equals(bean.getJob())) && (bean.getUploadTime() > bindTime)) {
                                                Logger.info(TAG, "===eCardEvent.getId() = " + bean.getId());
                                                Logger.info(TAG, "===tempBean.getNewFlag() = " + bean.getVersion());
                                                Logger.info(TAG, "===eCardEvent.getCardFrom() = " + bean.getJob());
                                                Logger.info(TAG, "===eCardEvent.getFrontImageUrl() = " + bean.getDisplayNickname());

                                                Message msg = new Message();
                                                msg.what = 110;
                                                msg.obj = bean;
                                                if (handler != null) {
                                                    handler.sendMessage(msg);
                                                    handler.removeMessages(113);
                                                    // Each new card moves the idle timeout 30 seconds
                                                    // further out.
                                                    if (connectState != 4) {
                                                        handler.sendEmptyMessageDelayed(113, 30000);
                                                    }
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Throwable e) {
                                    // The exception is caught and logged so one bad event does not
                                    // end the subscription.
                                    e.printStackTrace();
                                    Logger.error(TAG, "process card update error");
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Logger.error(TAG, "process rxbus error");
                    }
                });

        // Function card events are delivered on the main thread, with errors not delayed and a
        // buffer of 128 items.
        newCardDisposable = RxBus.getInstance().ofType(CardUpdateEvent.class)
                .observeOn(AndroidSchedulers.mainThread(), false, 128)
                .subscribe(new Consumer<CardUpdateEvent>() {
                    @Override
                    public void accept(CardUpdateEvent event) throws Exception {
                        Logger.info(TAG, "===event.getOper() = " + event.getOper());
                        try {
                            switch (event.getOper()) {
                                case 0:
                                    FunctionCardBean newCard = event.getCard();
                                    if (newCard != null) {
                                        Logger.info(TAG, "===newCard.getId() = " + newCard.getId());
                                        Logger.info(TAG, "===newCard.getCreateTime() = " + newCard.getCreateTime());
                                        Logger.info(TAG, "===mBindTime = " + String.valueOf(bindTime));
                                        // createTime is in seconds, so multiplying by 1000 gives
                                        // milliseconds to compare with bindTime; for example, 1000
                                        // becomes 1,000,000.
                                        long createTime = newCard.getCreateTime() * 1000L;
                                        //只现实编辑过名片
                                        if (("1".equals(newCard.getHasedit())) && (createTime > bindTime)) {
                                            Logger.info(TAG, "===newCard.getServerId() = " + newCard.getServerId());

                                            // The two image paths are copied into a new CardInfo
                                            // so the same list and row code can show it; showCard
                                            // still drops it unless getDisplayNickname and
                                            // getLinkedCardNickname both return non-empty values.
                                            CardInfo cardInfo = new CardInfo();
                                            cardInfo.setDisplayName(newCard.getPicpatha());
                                            cardInfo.setLinkedCardNickname(newCard.getPicpathb());
                                            cardInfo.setServerId(newCard.getServerId());

                                            Message msg = new Message();
                                            msg.what = 110;
                                            msg.obj = cardInfo;

                                            if (handler != null) {
                                                handler.sendMessage(msg);
                                                handler.removeMessages(113);
                                                if (connectState != 4) {
                                                    handler.sendEmptyMessageDelayed(113, 30000);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            Logger.error(TAG, "process card update error");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Logger.error(TAG, "process rxbus error");
                    }
                });
    }

    @Override
    public void setAdapter(RecyclerView rvItem) {
        // Attaches the shared adapter, so any scanning fragment built later shows the same list.
        if (rvItem != null) {
            rvItem.setAdapter(cardAdapter);
        }
    }

    @Override
    public void onStartScan() {
        Logger.debug(TAG, "onStartScan()");
        showLoadingDialog("");
        // Requests mode 2; on success 108 closes the loading dialog and starts the scanning
        // screen.
        this.setScannerMode(2);
    }

    @Override
    public void onTimeout() {
        Logger.debug(TAG, "onStartScanTimeout");
        // With no cards, dialog type 1 lets the user end the session; otherwise a toast is shown
        // and a waiting scanning fragment, marked as back scanning, replaces the timeout screen.
        if (cardAdapter.getCards().size() == 0) {
            showErrorDialog(getResources().getString(R.string.fujitsu_scanner_timeout_prompt2), 1);
        } else {
            ToastUtils.showToast(this, getResources().getString(R.string.fujitsu_scanner_timeout_prompt1));
            FragmentManager fragmentManager = getSupportFragmentManager();
            scanFragmentCount++;
            Fragment fragment = new ScanningFragment();

            Bundle args3 = new Bundle();
            args3.putBoolean("IS_SCAN_WAITING", true);
            args3.putBoolean("IS_BACK_SCANNING", true);
            args3.putInt("CARD_TOTAL", cardTotal);
            args3.putInt("scanner_scan_type", scanType);
            args3.putInt("START_SCANNER_SCANNING", scanFragmentCount);
            fragment.setArguments(args3);

            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
            state = ScanState.SCAN_WAITING;
        }
    }

    @Override
    public void onTypeSelected(int type) {
        scanType = type;
        // Type 1 needs no scanner call. Other types are sent through setScannerSetting, and 115
        // then shows the connected screen, because this path only runs from the choice screen,
        // which is never shown when fromFunctionCards is true.
        if (type == 1) {
            switchToState(ScanState.CONNECTED);
        } else {
            showLoadingDialog("");
            setScannerSetting(type);
        }
    }

    @Override
    public void onClose() {
        // The finish call covers the case where exitScanner navigates nowhere.
        exitScanner();
        finish();
    }

    @Override
    public void onCancel() {
        exitScanner();
        finish();
    }

    @Override
    public void onBack() {
        Logger.debug(TAG, "onBackFromConnected");
        // Does the same as the back key on the connected screen, except that the waiting fragment
        // is always marked as back scanning.
        if (this.cardAdapter.getCards().size() == 0 && !continueScan) {
            exitScanner();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            scanFragmentCount++;
            Fragment fragment = new ScanningFragment();

            Bundle args3 = new Bundle();
            args3.putBoolean("IS_SCAN_WAITING", true);
            args3.putBoolean("IS_BACK_SCANNING", true);
            args3.putInt("CARD_TOTAL", cardTotal);
            args3.putInt("scanner_scan_type", scanType);
            args3.putInt("START_SCANNER_SCANNING", scanFragmentCount);
            fragment.setArguments(args3);

            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.ora_activity_from_right_in, R.anim.ora_activity_from_left_out, R.anim.ora_activity_from_left_in, R.anim.ora_activity_from_right_out)
                    .replace(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
            state = ScanState.SCAN_WAITING;
        }
    }

    @Override
    public void onTimeoutBack() {
        Logger.debug(TAG, "onBackFromTimeout");
        // From TIMEOUT the state is not STOPPED, so the connecting fragment is put back.
        switchToState(ScanState.CONNECTING);
    }

    @Override
    public void onContinueScan() {
        Logger.debug(TAG, "onContinueScan()");
        // The flag reaches the connected fragment as IS_CONTINUE_SCAN and keeps the session going
        // on the exit paths even when the list is empty; it is cleared when scanning starts.
        continueScan = true;
        switchToState(ScanState.CONNECTED);
    }

    /**
     * Sends the scan type to the scanner, and 115 or 116 closes the loading dialog afterwards;
     * without a network it only shows a toast and posts nothing.
     */
    private void setScannerSetting(int scanType) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, R.string.fujitsu_scanner_on_network);
            return;
        }
        scanner.editScanner(scannerId, scanType, new ScannerModel.ScannerCallback() {
            @Override
            public void onSuccess(Object o1, Object o2) {
                if (handler != null) {
                    handler.removeMessages(115);
                    handler.sendEmptyMessage(115);
                }
            }

            @Override
            public void onError(Object o) {
                if (handler != null) {
                    handler.removeMessages(116);
                    handler.sendEmptyMessage(116);
                }
            }
        });
    }

    @Override
    public void onExit() {
        exitScanner();
    }

    @Override
    public void onRetry() {
        // Only switches the screen; no scanner request is made here.
        switchToState(ScanState.CONNECTING);
    }

    @Override
    public void onConnectTimeout() {
        Logger.debug(TAG, "onConnectFail()");
        switchToState(ScanState.CONNECT_FAILED);
    }

    @Override
    public void onScanFinish() {
        Logger.debug(TAG, "onFinishScan()");
        // Ends the session through the same path as the exit button.
        exitScanner();
    }

}
