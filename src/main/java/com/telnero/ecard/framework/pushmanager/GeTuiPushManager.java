/*
 * Registers the device with the Getui push SDK and uploads its push token to the server. After
 * that it binds the logged-in account as the push alias and fetches the last seven days of unread
 * messages. Each incoming push is turned into a PushMessageBean, fetching its details from the
 * server when needed, and handed to every observer. A Handler drives two retry loops:
 * MSG_REREGISTER_PUSH repeats registerPush every 30 s until a token upload succeeds, and
 * MSG_REGET_MESSAGE re-requests message details whose fetch failed. init must run first, because
 * it sets the context, observers, account and connectivity receiver the other methods rely on;
 * resetObserverList undoes it.
 */
package com.telnero.ecard.framework.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;
import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.datamanager.sync.PushSyncReceiver;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageBean;
import com.telnero.ecard.framework.pushmanager.bean.PushMessageResultBean;
import com.telnero.ecard.framework.services.GeTuiIntentService;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.login.LoginModel;
import com.telnero.ecard.model.profile.MyselfPushObserver;
import com.telnero.ecard.view.message.push.PushMessageReceiver;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeTuiPushManager {
    private Context context;
    /**
     * Holds the access token fetched at upload time, not the push token.
     */
    private String deviceToken;
    private String pushToken;
    private String deviceType = "android";

    /**
     * Observers receive every assigned message in insertion order. init() rebuilds the list, so
     * repeated init() calls do not duplicate observers. A copy-on-write list: an account switch may
     * rebuild it (init, resetObserverList) while assignMessage goes through it on the push thread.
     */
    private List<PushObserver> observers = new CopyOnWriteArrayList<PushObserver>();
    // register status
    private boolean registered;

    /**
     * Read from the login data in init. It is bound as the Getui alias after a token upload
     * succeeds and unbound in resetObserverList.
     */
    private String accountId;

    /**
     * Maps a push message id to its message type for detail fetches that failed. Because it is
     * keyed by id, repeated failures of one message keep a single entry.
     */
    private Map<Integer,Integer> failedMessages = new HashMap<Integer,Integer>();

    /**
     * Keeps only a weak reference to the manager, so queued delayed messages do not keep it alive.
     * Messages that arrive after the manager is collected are ignored.
     */
    static class PushHandler extends Handler {

       private WeakReference<GeTuiPushManager> managerRef;

       public PushHandler(GeTuiPushManager manager) {
          super();
          managerRef = new WeakReference<GeTuiPushManager>(manager);
       }

       @Override
       public void handleMessage(Message msg) {
          super.handleMessage(msg);
          GeTuiPushManager pushManager = managerRef.get();
          if(pushManager == null) return;
          switch (msg.what){
              // By the time a message is handled it is no longer queued, so registerPush sees no
              // pending retry and schedules the next one 30 s later. The loop runs until something
              // removes the message.
              case MSG_REREGISTER_PUSH:
                  pushManager.registerPush();
                  break;
              case MSG_REGET_MESSAGE:
                  // Re-requests every stored failure at once.
                  pushManager.regetFailedPushMessage();
                  break;
          }
       }
    }

    private PushHandler handler;
    private static GeTuiPushManager instance;
    private static  final int MSG_REREGISTER_PUSH = 3001;
    private static  final int MSG_REGET_MESSAGE = 3002;

    private static final String TAG = "dev_GeTuiPushManager";

    public interface PushObserver {
        void onPushMessage(Context context, PushMessageBean pushMessageBean);
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static GeTuiPushManager getInstance() {
        if (instance != null) {
            Logger.info(TAG,"getInstance　!= null　");
            return instance;
        } else {
            instance = new GeTuiPushManager();
            return instance;
        }
    }

    public GeTuiPushManager() {
        // The no-argument Handler binds to the Looper of the constructing thread, so construction
        // must happen on a thread that has one. All retries and every receivePushMessage runnable
        // then run on that thread.
        this.handler = new PushHandler(this);
    }


    /**
     * Order matters here: context is stored before registerPush and the receiver use it, and the
     * observers exist before any message can be dispatched.
     */
    public void init(Context context) {
        Logger.debug(TAG,"init hasMsg "+handler.hasMessages(MSG_REREGISTER_PUSH));
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();

        setPushMessageObserver();

        // get accout id for push
        accountId = LoginDataReader.loadLoginData(this.context).getMUserName();

        Logger.debug(TAG,"init hasMsg is"+handler.hasMessages(MSG_REREGISTER_PUSH)+" Accountid "+accountId);
        // If the device is offline this returns without registering, and connectionReceiver starts
        // registration once the network comes back.
        registerPush();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(connectionReceiver, filter);

    }

    /**
     * Offline, it cancels both pending retries. Online with login status 0, it asks for
     * registration at once and, if failures are stored, schedules a refetch in one minute. Online
     * with any other status, it only cancels a pending registration.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!SyncUtils.isNetworkConnected(context)){
                if(handler != null){
                    if(handler.hasMessages(MSG_REREGISTER_PUSH)){
                        Logger.info(TAG,"ConnectionReceiver removeMessages MSG_REREGISTER_PUSH");
                        handler.removeMessages(MSG_REREGISTER_PUSH);
                    }
                    if(handler.hasMessages(MSG_REGET_MESSAGE)){
                        Logger.info(TAG,"ConnectionReceiver removeMessages MSG_REGET_MESSAGE");
                        handler.removeMessages(MSG_REGET_MESSAGE);
                    }
                }
            }else{
                Logger.info(TAG,"mConnectionReceiver onReceive　3001");
                ItemEntity accountInfo = LoginDataReader.loadLoginData(GeTuiPushManager.this.context);
                Logger.info(TAG,"ConnectionReceiver  accountInfo.getStatus() "+accountInfo.getStatus());
                if(accountInfo.getStatus() != 0){
                    if(handler.hasMessages(MSG_REREGISTER_PUSH)){
                        handler.removeMessages(MSG_REREGISTER_PUSH);
                    }
                }else{
                    // If a 30 s retry is already queued, this immediate run finds it pending in
                    // registerPush and returns early, so the SDK is not initialized twice.
                    handler.sendEmptyMessage(MSG_REREGISTER_PUSH);

                    if(failedMessages != null && failedMessages.size() > 0){
                        Logger.info(TAG,"ConnectionReceiver size　"+failedMessages.size());
                        // 1 * 60 * 1000 = 60000 ms. Each reconnect event queues another one
                        // without checking whether one is already pending.
                        handler.sendEmptyMessageDelayed(MSG_REGET_MESSAGE, 1 * 60 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Messages are dropped until registered becomes true, which happens only after a successful
     * token upload. A dateTime of 0 and no notification flag are passed on.
     */
    public void onMessageReceive(Context ctx, int messageType, int pushMessageId, String json) {
        Logger.info(TAG,"onMessageReceive IsRegistered "+registered);
        if (registered){
            receivePushMessage(messageType,pushMessageId,json, 0, false);
        }
    }


    /**
     * Sends the device type and push token together with the current access token. Only a
     * successful response ends the registration retry loop.
     */
    public void uploadDevicePushToken(String pushToken) {
        deviceToken = TokenServiceManager.fetchAccessToken(false);

        this.pushToken = pushToken;
        Logger.info(TAG, "uploadDevicePushToken PushToken "+this.pushToken);

        RequestParamsHolder.create();

        Map<String, String> params = new HashMap<String, String>();
        params.put("type",deviceType);
        params.put("token",this.pushToken);

        ApiEndpoints.requestPushToken(context, deviceToken,params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure leaves registered false and keeps MSG_REREGISTER_PUSH queued, so
                // registerPush runs again within 30 s.
                Logger.debug(TAG,"uploadDevicePushToken GetResponse fail"+" errorCode + "+errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.debug(TAG,"uploadDevicePushToken GetResponse success"+" Accountid "+accountId+" , PushToken is "+GeTuiPushManager.this.pushToken);
                if (handler.hasMessages(MSG_REREGISTER_PUSH)){
                    handler.removeMessages(MSG_REREGISTER_PUSH);
                }
                PushManager.getInstance().bindAlias(context, accountId);

                // Must be set before getUnreadMessage, whose results pass through
                // onMessageReceive, which drops everything while registered is false.
                registered = true;

                getUnreadMessage();

                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Reverses init: it empties the observers, marks the manager unregistered, cancels both
     * retries, unregisters the receiver, and unbinds the alias and stops the SDK if push is on.
     * init must run again before messages are dispatched.
     */
    public void resetObserverList() {
        Logger.info(TAG,"resetObserverList");
        if(observers != null){
            observers.clear();
            observers = new CopyOnWriteArrayList<PushObserver>();
        }
        registered = false;
        handler.removeMessages(MSG_REREGISTER_PUSH);
        handler.removeMessages(MSG_REGET_MESSAGE);
        if (context != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second reset or a reset without init; that case is only
            // logged.
            try {
                context.unregisterReceiver(connectionReceiver);
            } catch (IllegalArgumentException ex) {
                Logger.error(TAG, "caught receiver not registered:" + ex.toString());
            }
            if (PushManager.getInstance().isPushTurnedOn(context)) {
                Logger.info(TAG,"resetObserverList stop PushManager Service");
                // Unbinds the accountId read by the last init call.
                PushManager.getInstance().unBindAlias(context, accountId, true);
                PushManager.getInstance().stopService(context);
            }
        }
    }

    /**
     * The pending MSG_REREGISTER_PUSH acts both as a guard against overlapping registrations and
     * as a timeout. If the token upload has not succeeded when it fires, the handler calls this
     * method again.
     */
    private void registerPush(){

        if(!NetworkUtils.isNetworkConnected(context)){
            Logger.warning(TAG,"+++ register push fail. network not connected");
            return;
        }
        // a registration is already pending
        if(handler.hasMessages(MSG_REREGISTER_PUSH)){
            Logger.info(TAG,"registerPush MSG_REREGISTER_PUSH "+handler.hasMessages(MSG_REREGISTER_PUSH));
            return;
        }
        // 30 * 1000 = 30000 ms.
        handler.sendEmptyMessageDelayed(MSG_REREGISTER_PUSH, 30 * 1000);
        // 注册代码
        PushManager.getInstance().initialize(context.getApplicationContext(), PushService.class);
        PushManager.getInstance().registerPushIntentService(context.getApplicationContext(), GeTuiIntentService.class);
        Logger.info(TAG,"registerPush PushManager initialize");
    }

    /**
     * Asks the server for up to 100 unread messages from the past seven days. Each one returned
     * goes through onMessageReceive with null json, which leads to a detail fetch by id.
     */
    private void getUnreadMessage(){
        String accessToken = TokenServiceManager.fetchAccessToken(false);
        Logger.info(TAG,"getUnreadMessage accessToken "+(TextUtils.isEmpty(accessToken) ? accessToken : "***"));
        RequestParams okParams = new RequestParams();

        Calendar cal0 = Calendar.getInstance();
        // Moves the calendar back seven days at the same time of day. For example, at epoch
        // millisecond T the datetime sent is T - 604800000.
        cal0.add(Calendar.DATE, -7);

        okParams.put("datetime",cal0.getTimeInMillis());
        okParams.put("act", "getpushmessage");
        okParams.put("rows", "100");
        okParams.put("isread", 0);


        // This string map is the one passed to requestPushMessage, with every value as text.
        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "getpushmessage");
        params.put("rows", "100");
        params.put("isread", "0");
        params.put("datetime", cal0.getTimeInMillis()+"");

        Logger.info(TAG,"getUnreadMessage : okParams = " + params.toString());

        ApiEndpoints.requestPushMessage(context, accessToken, params, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Logger.info(TAG, "getUnreadMessage onFailure -> statusCode = " + statusCode);
                Logger.info(TAG, "getUnreadMessage onFailure -> headers = " + Arrays.toString(headers));
                Logger.info(TAG, "getUnreadMessage onFailure -> throwable = " + throwable);
                Logger.info(TAG, "getUnreadMessage onFailure -> errorResponse = " + errorResponse);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                Logger.info(TAG,"getUnreadMessage onSuccess statusCode "+statusCode+"　response　"+response);
                if(response != null){
                    try {
                        JSONObject head = response.getJSONObject("head");
                        if (head.getInt("status") == 0) {
                            JSONObject bodyJson = response.getJSONObject("body");
                            int numFound = bodyJson.getInt("numfound");
                            Logger.info(TAG, "unread message found "+numFound);
                            if (bodyJson.has("list") && numFound > 0) {
                                JSONArray list = bodyJson.getJSONArray("list");
                                for (int i = 0; i < numFound; i ++) {
                                    JSONObject item = (JSONObject) list.get(i);
                                    Logger.info(TAG, "type " + item.getInt("type") + " id " + item.getInt("id"));
                                    // Passing null json makes receivePushMessage take its else
                                    // branch and call requestPushMessage with this id and type.
                                    onMessageReceive(context.getApplicationContext(), item.getInt("type"), item.getInt("id"), null);
                                }
                            }
                        } else {
                            JSONObject errorObj = head.getJSONObject("error");
                            // Error code 100002 stops the registration retries. A login check in
                            // mode 1 then starts only when the update status is not 1 and the
                            // login status is 0.
                            if (errorObj.has("errorcode") && errorObj.getInt("errorcode") == 100002) {
                                if (handler.hasMessages(MSG_REREGISTER_PUSH)){
                                    handler.removeMessages(MSG_REREGISTER_PUSH);
                                }
                                int updateStatus = CommonInfoPrefs.getUpdateStatus(context);
                                if (updateStatus != 1) {
                                    ItemEntity accountInfo = LoginDataReader.loadLoginData(context);
                                    if (accountInfo.getStatus() == 0) {
                                        LoginModel loginModel = new LoginModel();
                                        loginModel.startLoginCheck(context.getApplicationContext(), null, 1);
                                    }
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Fetches one message's details, or for type 126 every unread type-123 message. A failure
     * stores the id and type for a later retry. A success removes the id from the failures and
     * feeds each returned item back into receivePushMessage.
     */
    private void requestPushMessage(final int messageType, final int pushMessageId) {
        String accessToken = TokenServiceManager.fetchAccessToken(false);
        Logger.info(TAG, "accessToken " + (TextUtils.isEmpty(accessToken) ? accessToken : "***"));
        RequestParams okParams = new RequestParams();

        Map<String, String> params = new HashMap<String, String>();
        params.put("act", "getpushmessage");

        // type 126: fetch all unread messages of type 123
        if (messageType == 126) {
           params.put("type", "123");
           // Integer.MAX_VALUE is sent as the text 2147483647, so the row count is effectively
           // unlimited.
           params.put("rows", "" + Integer.MAX_VALUE);
           params.put("isread", "0");
        } else {
           params.put("id", "" + pushMessageId);
        }

        Logger.info(TAG, "getUnreadMessage : okParams = " + params.toString());
        Logger.info(TAG, "getPushMessageDetailFromServer pushMessageId"+pushMessageId);

        ApiEndpoints.requestPushMessage(context, accessToken, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.info(TAG, "getPushMessageDetailFromServer onFailure " + "messageType " + messageType + " pushMessageId " + pushMessageId);
                // For type 126 this stores the pushMessageId passed in with type 126, so a retry
                // repeats the same list query.
                addFailedPushMessage(messageType, pushMessageId);
                Logger.info(TAG, "getPushMessageDetailFromServer onFailure statusCode " + statusCode + " headers "
                                    + Arrays.toString(headers) + " throwable " + throwable + " errorResponse " + errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.info(TAG, "getPushMessageDetailFromServer onSuccess　statusCode　" + statusCode + "　response" + response);
                if (response != null) {
                    try {
                        JSONObject head = response.getJSONObject("head");
                        if (head.getInt("status") == 0) {
                            // The id is removed as soon as the head reports status 0, so a later
                            // parse failure does not bring it back into the retry map.
                            deleteFailedPushMessage(pushMessageId);
                            JSONObject body = response.getJSONObject("body");
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            PushMessageResultBean result = gson.fromJson(body.toString(), PushMessageResultBean.class);
                            Logger.info(TAG, "onSuccess　body　" + body + "　result " + result);
                            if (result != null && result.list != null && result.list.size() > 0) {
                                if (messageType == 126) {
                                    String text = "";
                                    boolean flag = false;
                                    // Each contact text is handled as the message JSON. Only index
                                    // 0 gets showNotify true, so a list of three yields true,
                                    // false, false.
                                    for (int i = 0; i < result.list.size(); i++) {
                                        text = result.list.get(i).contact;
                                        flag = (i == 0);
                                        // If the contact text has no params, receivePushMessage
                                        // requests this id again, now as type 123.
                                        receivePushMessage(123, result.list.get(i).id, text, result.list.get(i).datetime, flag);
                                    }
                                } else {
                                    String text = result.list.get(0).contact;
                                    // For a single-id request only the first list entry is used.
                                    receivePushMessage(messageType, result.list.get(0).id, text, result.list.get(0).datetime, false);
                                }
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * All three branches come down to storing the id if it is absent, so the type from the first
     * failure is the one kept. The refetch is armed only when online; when offline,
     * connectionReceiver schedules it after reconnecting.
     */
    private void addFailedPushMessage(int messageType,int pushMessageId){
        Logger.debug(TAG,"addFailedPushMessage pushMessageid = "+pushMessageId);
        if(failedMessages == null){
            failedMessages = new HashMap<Integer,Integer>();
            failedMessages.put(pushMessageId,messageType);
        }else if(failedMessages.size() == 0){
            failedMessages.put(pushMessageId,messageType);
        }else{
            if(!failedMessages.containsKey(pushMessageId)){
                failedMessages.put(pushMessageId,messageType);
            }
        }
        if (NetworkUtils.isNetworkConnected(context)){
            if(!handler.hasMessages(MSG_REGET_MESSAGE)){
                // 2 * 60 * 1000 = 120000 ms. The hasMessages check keeps a single refetch queued.
                handler.sendEmptyMessageDelayed(MSG_REGET_MESSAGE,2 * 60 * 1000);}
        }
    }

    /**
     * Once the map is empty, the pending refetch is cancelled because nothing is left to retry.
     */
    private void deleteFailedPushMessage(int pushMessageId){
        Logger.info(TAG,"deleteFailedPushMessage id "+pushMessageId);
        if(failedMessages == null || failedMessages.size() == 0){
            return;
        }
        if(failedMessages.containsKey(pushMessageId)){
            failedMessages.remove(pushMessageId);
        }
        if(failedMessages.size() == 0){
            if(handler.hasMessages(MSG_REGET_MESSAGE)){
                handler.removeMessages(MSG_REGET_MESSAGE);
            }
        }
    }

    /**
     * Insertion order fixes the dispatch order used by assignMessage: PushMessageReceiver first,
     * then PushSyncReceiver, then MyselfPushObserver.
     */
    private void setPushMessageObserver() {
        Logger.info(TAG,"setPushMessageObserver");
        observers.clear();

        synchronized (observers) {
            observers.add(new PushMessageReceiver());
            observers.add(new PushSyncReceiver());
            observers.add(new MyselfPushObserver());
        }
    }

    /**
     * Sends one request per stored entry. Entries stay in the map while their requests are
     * outstanding; a later success removes each one, and a failure leaves it for the next refetch.
     */
    private void regetFailedPushMessage(){
        Logger.debug(TAG,"regetFailedPushMessage mPushMessageMap = "+failedMessages);
        if(failedMessages == null || failedMessages.size() == 0){
            return;
        }

        Iterator<Map.Entry<Integer, Integer>> iterator = failedMessages.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<Integer, Integer> entry = iterator.next();
            int pushMessageId = entry.getKey();
            int messageType = entry.getValue();
            requestPushMessage(messageType,pushMessageId);
        }
    }

    /**
     * Posts the work to the handler's thread, so parsing, detail fetches and observer calls all
     * start there. Only the messagetype, dateTime, id and params keys are read from the JSON.
     */
    public void receivePushMessage(final int messageType, final int messageId, final String json, final long dateTime, final boolean showNotify){

        Logger.info(TAG,"receivePushMessage -->> json = "+json);

        handler.post(new Runnable(){
            @Override
            public void run() {
                if (!TextUtils.isEmpty(json)) {
                    PushMessageBean message = new PushMessageBean();
                    try {
                        message = new PushMessageBean();
                        JSONObject iJsonObject = new JSONObject(json);
                        if(iJsonObject.has("messagetype")) {
                            message.messagetype = iJsonObject.getInt("messagetype");
                        }
                        if(iJsonObject.has("dateTime")) {
                            message.dateTime = iJsonObject.getString("dateTime");
                        }
                        if(iJsonObject.has("id")) {
                            message.id = iJsonObject.getInt("id");
                        }
                        if(iJsonObject.has("params")) {
                            message.params = iJsonObject.get("params").toString();
                        }
                        message.isShowNotify = showNotify;
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } finally {
                        // without params the full message has to be fetched from the server
                        if (TextUtils.isEmpty(message.params)) {
                            // This uses the id parsed from json, or the messageId argument when none
                            // was parsed. After a parse failure params stays empty, so this branch is taken.
                            requestPushMessage(messageType, message.id != 0 ? message.id : messageId);
                        } else {
                            // With params present, the caller's type and id overwrite any values
                            // parsed from json; a non-zero dateTime does too.
                            message.messagetype = messageType;
                            message.id = messageId;
                            // For example, with dateTime 0 and "dateTime":"X" in the JSON, X is
                            // kept. With dateTime 0 and no such key, the field becomes "0".
                            if (dateTime != 0 || TextUtils.isEmpty(message.dateTime)) {
                                message.dateTime = String.valueOf(dateTime);
                            }
                            assignMessage(message);
                        }
                    }
                } else {
                    requestPushMessage(messageType, messageId);
                }
            }
        });
    }

    /**
     * Every observer receives the same bean instance in list order, so a change one observer makes
     * to it is seen by the observers after it.
     */
    private void assignMessage(PushMessageBean message) {
        // The list is empty after resetObserverList until init rebuilds it, so messages arriving
        // in that gap go nowhere.
        if(observers.size() == 0){
            return;
        }
        Logger.info(TAG,"assignMessage");
        for (PushObserver observer : observers) {
            observer.onPushMessage(context, message);
        }
    }
}
