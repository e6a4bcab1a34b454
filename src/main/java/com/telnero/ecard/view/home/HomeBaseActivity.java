/*
 * Abstract home screen that, on resume with a logged-in user, runs a start-up step until it has
 * run once: without a locally stored own card it shows a loading dialog and downloads the card on
 * the thread pool, otherwise it starts the core service and sync at once. Download results and a
 * two-minute timeout reach the activity as messages on a handler that holds it weakly, and the
 * first one handled cancels the others, schedules the dialog dismissal and runs the start-up,
 * which sets initialized so later messages and resumes do nothing. Subclasses learn that the wait
 * ended through onHomeCardLoaded. The initialized and dialog flags are saved in the instance
 * state, so a recreated activity does not repeat the start-up. On some connections a size report
 * from the server decides whether to sync at once or ask the user first.
 */
package com.telnero.ecard.view.home;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.datamanager.sync.CardDownloadTask;
import com.telnero.ecard.framework.datamanager.sync.SyncCallback;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.cards.MyCardModel;
import com.telnero.ecard.model.profile.api.ContactSyncApi;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HomeBaseActivity extends EventBusActivity {

    private static final String TAG = "HomeActivity";
    /**
     * Posted by showSyncDialog with a 120-second delay, so the wait ends even if the download
     * never reports back.
     */
    private static final int MSG_GET_HOME_CARD_TIMEOUT = 1001;
    /**
     * Sent by the download callback on success, with Boolean.TRUE as obj.
     */
    private static final int MSG_GET_HOME_CARD_SUCCESS = 1002;
    /**
     * Sent by the download callback on failure; handleMessage does not read its obj.
     */
    private static final int MSG_GET_HOME_CARD_FAILED = 1003;



    /**
     * Created in onCreate on the main thread, so its messages and posted runnables run there.
     */
    private HomeHandler handler;

    /**
     * Being static and reaching the activity only through a WeakReference, it does not keep the
     * activity reachable while the timeout message is queued.
     */
    private static class HomeHandler extends Handler {
        private WeakReference<HomeBaseActivity> activityRef;

        public HomeHandler(HomeBaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final HomeBaseActivity activity = activityRef.get();
            // Drops anything arriving after destruction or after the start-up ran, so only the
            // first of timeout, success and failure takes effect.
            if (activity == null || activity.destroyed || activity.initialized) return;

            // Runs before the switch, so a SUCCESS message whose obj is not TRUE still cancels the
            // rest and runs the start-up, only without onHomeCardLoaded.
            activity.onHandlerTick();

            switch (msg.what) {
                case MSG_GET_HOME_CARD_TIMEOUT:
                    Logger.verbose(TAG, "MSG_GET_HOME_CARD_TIMEOUT");
                    activity.onHomeCardLoaded();
                    break;
                case MSG_GET_HOME_CARD_SUCCESS:
                    Logger.verbose(TAG, "MSG_GET_HOME_CARD_SUCCESS");
                    Boolean isSuccess = (Boolean) msg.obj;
                    // The reference comparison matches because onSuccess2 sets obj to the
                    // Boolean.TRUE constant itself.
                    if (null != isSuccess && isSuccess == Boolean.TRUE) {
                        activity.onHomeCardLoaded();
                    }
                    break;
                case MSG_GET_HOME_CARD_FAILED:
                    Logger.verbose(TAG, "MSG_GET_HOME_CARD_FAILED");
                    activity.onHomeCardLoaded();
                    break;
            }
        }

    }

    /**
     * Called on the main thread once the wait for the home card ends, after success, failure or
     * timeout alike.
     */
    public abstract void onHomeCardLoaded();

    /**
     * Set only by sendAppStartBroadcast; checked by initHomeCard and the handler, and saved under
     * "init".
     */
    private boolean initialized = false;
    /**
     * Read from the "Login_first" extra; only decides whether the connected-network branch of
     * sendAppStartBroadcast fetches the size report.
     */
    private boolean fromLogin = false;
    /**
     * True from showSyncDialog until the dismiss runnable runs; saved and restored under
     * "show_dialog".
     */
    private boolean syncDialogShowing;
    /**
     * Built lazily by showSyncDialog and reused while shown; the dismiss runnable sets it back to
     * null.
     */
    private Dialog syncDialog;
    /**
     * Created in onCreate only when the intent has no CLEAN flag; initHomeCard uses it to check
     * for a stored own card.
     */
    private MyCardModel homeCardManager;
    /**
     * This activity, used as context for the loading dialog and the size request.
     */
    private Context hostContext;

    /**
     *  true once the activity has been destroyed.
     */
    private boolean destroyed;

    /**
     * Dismisses the sync dialog.
     */
    private Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.verbose(TAG, "mDismissDialogRunnable " + HomeBaseActivity.this.syncDialog);
            // Dialog.dismiss can throw IllegalArgumentException when its window is no longer
            // attached; the exception is only printed.
            try {
                if (HomeBaseActivity.this.syncDialog != null) {
                    HomeBaseActivity.this.syncDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // Clearing both fields in finally means the next showSyncDialog always builds a
                // new dialog, even if dismiss threw.
                HomeBaseActivity.this.syncDialogShowing = false;
                HomeBaseActivity.this.syncDialog = null;
            }
        }
    };


    /**
     * Has a side effect: with no stored user name it launches the login screen before returning
     * false.
     */
    private boolean isLoggedIn() {
        ItemEntity itemEntity = LoginDataReader.loadLoginData(this);
        String loginClientid = itemEntity.getMUserName();
        if (TextUtils.isEmpty(loginClientid)) {
            AppUtil.startLogin(this);
            return false;
        }else{
            return true;
        }
    }

    /**
     * Starts the core service with a START_APP event, then picks one sync path: a full sync when
     * SyncUtils.isSyncAllowed is true, a toast when there is no network, otherwise the
     * custom-service sync plus, after a fresh login, a size report that may trigger the full sync.
     */
    private void sendAppStartBroadcast() {
        Logger.verbose(TAG, "sendAppStartBroadcast ");

        Intent intent = new Intent("com.telnero.ecard.framework.services.CoreService");
        // setPackage limits resolution of the action string to a service in this app's own
        // package.
        intent.setPackage(this.getPackageName());
        intent.putExtra("key_event", "com.telnero.ecard.action.START_APP");
        startService(intent);

        if (SyncUtils.isSyncAllowed(this)) {
            startSyncService();
        } else if (!SyncUtils.isNetworkConnected(this)) {
            ToastUtils.showToast(this, getString(R.string.myself_network_not_connected));
        } else {
            syncCustomService();
            Logger.verbose(TAG, "sendAppStartBroadcast isFromLogin = " + fromLogin);
            Logger.verbose(TAG, "sendAppStartBroadcast getAllResMeter for mobile.");
            if (fromLogin) {
                fetchResMeter(true);
            }
        }

        // Make sure it be run only once.
        initialized = true;
    }

    /**
     * Start sync service.
     */
    private void startSyncService() {
        SyncLauncher.startSync(getApplicationContext());

    }

    /**
     * Start custom service sync service.
     */
    private void syncCustomService() {
        SyncLauncher.startSyncType(getApplicationContext(), "mycard_customservice");
    }


    /**
     * Each call queues another timeout message; onHandlerTick removes all of them when the first
     * result is handled.
     */
    private void showSyncDialog() {
        Logger.verbose(TAG, "showSyncDialog");
        syncDialogShowing = true;
        if (syncDialog == null) {
            syncDialog = LoadingDialogs.showLoading(hostContext, hostContext.getResources().getString(R.string.myself_sync_dialog_message));
        }
        if (!syncDialog.isShowing()) {
            syncDialog.show();
        }

        // in case of 2 minutes later get nothing
        handler.sendEmptyMessageDelayed(MSG_GET_HOME_CARD_TIMEOUT,
                120 * 1000);
    }

    /**
     * Runs once, for the first message the handler accepts, before onHomeCardLoaded.
     */
    private void onHandlerTick() {
        // cancel all posted messages, and prepare for next
        handler.removeCallbacksAndMessages(null);
        // dismiss dialog after 100ms
        handler.postDelayed(dismissDialogRunnable, 100);

        // send broadcast to Service.
        if (!destroyed) {
            // The handler has already rejected destroyed activities, so this check only guards
            // direct use.
            sendAppStartBroadcast();
        }
    }

    /**
     * Built on the first showNetworkDialog call and kept until onDestroy, so its message text is
     * the one from that first call.
     */
    private OraDialog networkDialog;

    /**
     * Asks before syncing a large amount of data over a mobile connection.
     *
     * @param size
     * @param folderSync
     */
    public void showNetworkDialog(final float size, final boolean folderSync) {
        Logger.verbose(TAG, "showNetworkDialog size = " + size);
        // The size report arrives asynchronously and may come after the activity is destroyed,
        // when a dialog can no longer be shown.
        if (destroyed) return;

        String text = getResources().getString(R.string.sync_cards_kb_data, (int) (size));
        if (size > 1 * 1024) {
            text = getResources().getString(R.string.sync_cards_mb_data, (int) (size / 1024));
        }

        if (networkDialog == null) {
            final OraDialog.Builder builder = new OraDialog.Builder(this);
            builder.setTitle(R.string.sync_non_wifi_tip);
            builder.setMessage(text);
            builder.setPositiveButton(R.string.sync_cards_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startSyncService();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (!folderSync) {
                                syncCustomService();
                            }
                        }
                    });
            networkDialog = builder.create(true);
        }
        if (!networkDialog.isShowing()) {
            // Touches outside the dialog are ignored, so the user must pick one of the two
            // buttons.
            networkDialog.setCanceledOnTouchOutside(false);
            networkDialog.show();
        }
    }

    /**
     * Sends a request with the current access token; the only caller in this class passes true.
     */
    public void fetchResMeter(final boolean folderSync) {
        ContactSyncApi.fetchResMeter(hostContext, TokenServiceManager.getAccessToken(), (Header[]) null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // numfound is stored through SpUtils.setMobileSync when present; total size sums
                // contactcard.totalsize and cardpackage.totalsize.
                int numCards = 0;
                float size = 0;

                try {
                    // Missing sections or keys just add nothing, e.g. contactcard.totalsize 8000
                    // with cardpackage.totalsize 3000 gives 11000, and with no body size stays 0
                    // and the sync starts at once.
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null) {
                        if (body.has("contactcard")) {
                            JSONObject cardsObj = body.getJSONObject("contactcard");

                            if (cardsObj.has("totalsize")) {
                                size += cardsObj.getLong("totalsize");
                            }

                            if (cardsObj.has("numfound")) {
                                numCards = cardsObj.getInt("numfound");
                                Logger.debug(TAG, "getAllResMeter onSuccess numCards = " + numCards);
                                SpUtils.setMobileSync(hostContext, numCards);
                            }
                        }

                        if (body.has("cardpackage")) {
                            JSONObject packsObj = body.getJSONObject("cardpackage");

                            if (packsObj.has("totalsize")) {
                                size += packsObj.getLong("totalsize");
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }Logger.error(TAG, "getAllResMeter onSuccess size = " + size);


                // Over 10240 the user is asked first; at or below, the full sync starts without
                // asking.
                if (size > 10240) {
                    showNetworkDialog(size, folderSync);

                } else {
                    startSyncService();
                }
            }

            // Both failure callbacks only log, so no sync is started when the size request fails.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.error(TAG, "getResMeter onFailure description = " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.error(TAG, "getResMeter onFailure description = " + errorResponse);
            }
        });
    }

    /**
     * Called from every onResume with a logged-in user and does nothing once initialized. Until
     * the first result is handled, each resume shows the dialog again, queues another timeout and
     * starts another download; the first one handled ends them all.
     */
    public void initHomeCard() {
        Logger.verbose(TAG, "init !!! mIsInit= " + initialized);

        if (!initialized) {
            boolean hasHomeECard = homeCardManager.hasMyCard();
            if (!hasHomeECard) {
                showSyncDialog();
                Logger.debug(TAG, "Does not have HomeECard after login?? So should get it from cloud.");
                RequestParams params = new RequestParams();
                final int splitIndex = 1;
                params.put("nindex", splitIndex);
                // CardDownloadTask gets the index as a string map entry, with nindex set to 1.
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("nindex",
                        String.valueOf(splitIndex));
                BaseApplication.getThreadPool().execute(
                        new CardDownloadTask(BaseApplication.getAppContext(),
                                paramsMap, 0, new SyncCallback() {
                            @Override
                            public void onFailure2(int statusCode,
                                                   String description) {
                                // Results are posted to the handler rather than acted on directly,
                                // so they are handled on the main thread.
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage(MSG_GET_HOME_CARD_FAILED);
                                    msg.obj = new JsonResponseUtil.ErrorInfo(
                                            statusCode, description);
                                    handler.sendMessage(msg);
                                } else {
                                    Logger.debug(TAG,
                                            "onFailure, mMyHandler is null!!");
                                }

                            }

                            @Override
                            public void onSuccess2(Object result) {
                                if (handler != null) {
                                    Message msg = handler
                                            .obtainMessage(MSG_GET_HOME_CARD_SUCCESS);
                                    msg.obj = Boolean.TRUE;
                                    handler.sendMessage(msg);
                                } else {
                                    Logger.debug(TAG,
                                            "onSuccess, mMyHandler is null!!");
                                }

                            }
                        }));

            } else {
                sendAppStartBroadcast();
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        BaseApplication.release();
    }

    /**
     * Restores the start-up flags before the CLEAN check, and builds the card model only when the
     * activity is not finishing at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.verbose(TAG, "onCreate intent=" + this.getIntent().getAction());

        hostContext = this;

        handler = new HomeHandler(this);
        if (savedInstanceState != null) {
            // A restored true here makes initHomeCard skip both the download and the start-up
            // broadcast after recreation.
            initialized = savedInstanceState.getBoolean("init", false);
            syncDialogShowing = savedInstanceState.getBoolean("show_dialog", false);
        }

        boolean needFinish = getIntent().getBooleanExtra("CLEAN", false);
        if (needFinish) {
            finish();
        } else {
            fromLogin = getIntent().getBooleanExtra("Login_first", false);
            homeCardManager = new MyCardModel(this);
        }
    }

    /**
     * Setting destroyed first makes late network callbacks and any message still handled ignore
     * this activity. The dismiss runnable is then run directly rather than posted, since all
     * queued work has just been removed, and the network dialog is dismissed before the window
     * goes away.
     */
    @Override
    protected void onDestroy() {
        // don't allow more messages on this handler
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        dismissDialogRunnable.run();
        if (networkDialog != null) {
            networkDialog.dismiss();
            networkDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean needFinish = intent.getBooleanExtra("CLEAN", false);
        if (needFinish) {
            finish();
            return;
        }
    }

    @Override
    protected void onPause() {
        Logger.verbose(TAG, "onPause ");
        super.onPause();
    }

    /**
     * The login check runs before super.onResume; when it fails, login has already been launched
     * and no card work starts.
     */
    @Override
    protected void onResume() {
        Logger.verbose(TAG, "onResume ");
        if(isLoggedIn())
            initHomeCard();

        super.onResume();

    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("init", initialized);
        outState.putBoolean("show_dialog", syncDialogShowing);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
