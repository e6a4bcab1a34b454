/*
 * Keeps the user's own cards in step with the server, one run at a time. onSyncRequested queues
 * each run on a single-thread executor and holds runLock, so runs never overlap. A run either
 * turns one BaseBean request into tasks through putSyncDataToQueue or, with no data, does a full
 * pass in runSync that sorts local cards, fetches server changes and reconciles both. Each step
 * only adds Runnable tasks to pendingTasks, which doSyncTasks then runs in order while
 * isInProgress stays true. finishSync closes every run: it sends a card sync message if anything
 * was uploaded or deleted, stores the newest server change time and reports the result to the
 * callback.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CardSyncManager extends BaseSyncManager implements SyncCallback, JsonResponseHandler.FinishListener {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static CardSyncManager instance;
    private Context context;

    /**
     * True from the start of a run until finishSync, cancelSync or a failed server fetch clears
     * it; doSyncTasks stops running queued tasks as soon as it turns false.
     */
    private volatile AtomicBoolean isInProgress = new AtomicBoolean();

    private boolean localChange = false;

    /**
     * Count of cards queued for upload or server delete in this run; finishSync sends the sync
     * message only when it is above zero and then resets it.
     */
    private int numUploadItems = 0;
    /**
     * Newest server modification time seen this run, in milliseconds; -1 means nothing to save,
     * and every failure path resets it to -1 so the stored last sync time is not advanced.
     */
    private long mSyncTime = -1;
    /**
     * Result reported to the callback; reset to true at the start of each run and set to false by
     * any failure.
     */
    private boolean mSyncResult = true;
    /** The sync type of the run in progress, reported when it finishes. */
    private String command;

    /**
     * Working lists for one full sync; runSync clears them first because the singleton keeps them
     * between runs.
     */
    private List<CardInfo> localDeletedList = new ArrayList<CardInfo>();
    private List<CardInfo> localNewCardList = new ArrayList<CardInfo>();
    private List<CardInfo> localModifiedCardList = new ArrayList<CardInfo>();
    /**
     * Holds the server id at the same index as each card in localModifiedCardList, so indexOf on
     * this list gives the position in the other.
     */
    private List<String> localModifiedCardIDList = new ArrayList<String>();
    private List<BaseBean> mDownloadCardIDList = new ArrayList<BaseBean>();
    private List<CardInfo> mServerDeletedCardList = new ArrayList<CardInfo>();

    /**
     * Tasks queued by the current run; doSyncTasks runs and then empties it.
     */
    private ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();

    /**
     * One worker thread, so queued sync requests run strictly one after another; cancelSync shuts
     * it down and onSyncRequested creates a new one.
     */
    private ExecutorService callExecutor = Executors.newSingleThreadExecutor();
    private final Object runLock = new Object();


    private CardSyncManager(Context context) {
        Logger.debug("MyCardSyncManager", "MyCardSyncManager()...");
        this.context = context;
    }

    /**
     * Synchronized so two first callers cannot create two instances; the application context is
     * stored so the long-lived singleton holds no Activity.
     */
    public synchronized static CardSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new CardSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Bit 0x20 in the flags means a download by server id. Otherwise the local card is looked up
     * by row id, or by uuid when the id is -1, takes the request's flags, and is queued for upload
     * if any of the low three bits is set or for deletion if bit 0x10 is set. A card that is not
     * found is ignored.
     */
    private void putSyncDataToQueue(Context activity, BaseBean syncData) {
        Logger.debug("MyCardSyncManager", "putSyncDataToQueue " + syncData.toString());
        if ((syncData.getFlags() & 0x20) == 32) {
            queueDownload(syncData);
        } else {
            CardInfo toused = null;
            if (syncData.getId() != -1) {
                toused = new CardModel(activity).getCard(syncData.getId());
            } else {
                toused = new CardModel(activity).findCardByUuid(syncData.localId);
            }

            if (toused != null) {
                toused.setFlags(syncData.getFlags());
                if ((syncData.getFlags() & 7) != 0) {
                    if (TextUtils.isEmpty(toused.getServerId())) {
                        // A card that never reached the server has no server id to update, so all
                        // three low bits are set to force a full upload; for example flags 0x02
                        // become 7.
                        toused.setFlags(7);
                    }
                    queueCardSync(toused);
                } else if ((syncData.getFlags() & 0x10) == 16) {
                    List<CardInfo> tmpCardList = new ArrayList<CardInfo>();
                    tmpCardList.add(toused);
                    queueDeletes(tmpCardList);
                }
            }
        }
    }

    /**
     * Only cards with flags 0 or with any of the low three bits set are queued; each one counts
     * toward numUploadItems.
     */
    private void queueCardSync(CardInfo card) {
        if (card.getFlags() == 0 || ((card.getFlags() & 7) != 0)) {
            numUploadItems++;
            pendingTasks.add(new CardSyncUploader(context, card, CardSyncManager.this));
        }
    }

    /**
     * A download failure marks the whole run failed, so finishSync keeps the previous last sync
     * time.
     */
    private void queueDownload(BaseBean data) {
        pendingTasks.add(new CardDownloadTask(context, data.getServerId(), data.getFlags(), new SyncCallback() {

            @Override
            public void onSuccess2(Object obj) {
                logResult(true, null);
            }

            @Override
            public void onFailure2(int code, String e) {
                logResult(false, e);

                mSyncTime = -1;
                mSyncResult = false;

                Logger.debug("MyCardSyncManager", "onFailure mSyncTime=" + mSyncTime + " mSyncResult=" + mSyncResult);
            }
        }));
    }

    /**
     * Copies the input first so callers may clear their own list afterwards. Cards without a
     * server id were never uploaded, so their local records are removed at once; the rest go to
     * the server in one DeleteCardTask and each counts as an upload item. Example: three cards,
     * one without a server id, give one local removal, one task for two ids, and numUploadItems up
     * by two.
     */
    private void queueDeletes(List<CardInfo> deleteCards) {
        List<CardInfo> tmpDeleteCards = new ArrayList<CardInfo>();
        tmpDeleteCards.addAll(deleteCards);

        List<String> deleteCardIDs = new ArrayList<String>();
        List<CardInfo> tmpDeleteCards2 = new ArrayList<CardInfo>();
        for (CardInfo card : tmpDeleteCards) {
            String serverId = card.getServerId();
            if (!TextUtils.isEmpty(serverId)) {
                Logger.verbose("MyCardSyncManager", "deleteCards.add serverid=" + serverId);
                deleteCardIDs.add(serverId);
                tmpDeleteCards2.add(card);

                numUploadItems++;
            } else {
                // delete local data record.
                new CardModel(context).removeCardRecord(card, false);
            }
        }

        if (!deleteCardIDs.isEmpty()) {
            pendingTasks.add(new DeleteCardTask(context, deleteCardIDs, tmpDeleteCards2, true, CardSyncManager.this));
        }
    }

    private void logResult(boolean isSuccess, String e) {
        if (isSuccess) {
            Logger.debug("MyCardSyncManager", "SUCCESS!");
        } else {
            Logger.error("MyCardSyncManager", "ERROR: " + e);
        }
    }


    /**
     * Sorts the cards returned by listCardsByFlag(true): state 3 goes to localDeletedList, a card
     * with no server id to localNewCardList, and any other card to localModifiedCardList.
     */
    private void classifyLocalCards(Context context) {
        // 1. 过滤出我的名片
        CardModel cardModel = new CardModel(context);
        List<CardInfo> tmpMyCardList = cardModel.listCardsByFlag(true);
        // 2. 区分本地新增名片，与其余本地名片(已同步名片，待同步到服务器的本地删除名片)
        if(tmpMyCardList != null) {
            for(CardInfo tempCard : tmpMyCardList) {
                if(TextUtils.isEmpty(tempCard.getServerId()) && tempCard.getState() != 3) {
                    //只包括本地新增的。不包括已删除的
                    localNewCardList.add(tempCard);
                } else if (tempCard.getState() == 3 ){
                    localDeletedList.add(tempCard);
                } else {
                    localModifiedCardList.add(tempCard);
                    localModifiedCardIDList.add(tempCard.getServerId());
                }
            }
        }
    }

    /**
     * Reconciles the server's change list with the local cards sorted by classifyLocalCards. Items
     * whose cardtype does not start with "true", or that lack modifedtime or operation, are
     * skipped.
     */
    private void handleSyncResponse(Object object) {

        HashMap responseMap = (HashMap) object;

        List<CardInfo> tmpChangedCardList = new ArrayList<CardInfo>();

        if(responseMap.containsKey("body")) {
            JSONObject body = (JSONObject) responseMap.get("body");
            if(body.has("numfound")) {
                try {
                    int numfound = body.getInt("numfound");
                    Logger.debug("MyCardSyncManager", "syncCard numfound=" + numfound);
                    if(numfound > 0 && body.has("vcards")) {

                        String operation = null;
                        JSONArray vcards = body.getJSONArray("vcards");
                        for (int i = 0; i < vcards.length(); i++) {
                            JSONObject item = (JSONObject) vcards.get(i);

                            if(!item.getString("cardtype").startsWith("true")
                                    || !item.has("modifedtime") || !item.has("operation")) {
                                continue;
                            }

                            String modifedtime = item.getString("modifedtime");
                            operation = item.getString("operation");
                            long serverCardModTime = DeviceUtil.parseTimeToMillis(modifedtime);
                            String serverid = item.getString("vcardid");

                            if(serverid == null) {
                                continue;
                            }

                            // Tracks the newest change time so finishSync can store it as the next
                            // lastsynctime.
                            if(mSyncTime < serverCardModTime) {
                                mSyncTime = serverCardModTime;
                            }

                            // Example for a locally modified card with local time 2000: a server
                            // "modify" at 1500 keeps the card for upload, one at 2500 moves it to
                            // the download list with the server time, and one at exactly 2000 does
                            // neither.
                            if(localModifiedCardIDList.contains(serverid)) {
                                int pos = localModifiedCardIDList.indexOf(serverid);
                                CardInfo card = localModifiedCardList.get(pos);
                                long localCardModTime = card.getModifyTime();

                                // the newer copy wins: keep the local card or download the server one
                                if(("add".equals(operation) || "modify".equals(operation))
                                        && serverCardModTime < localCardModTime) {
                                    Logger.verbose("MyCardSyncManager", "localModifiedCardIDList.add serverid=" + serverid + " cardId="+card.getCardCode());
                                    tmpChangedCardList.add(card);

                                    continue;

                                } else if(("add".equals(operation) || "modify".equals(operation))
                                        && serverCardModTime > localCardModTime) {
                                    Logger.verbose("MyCardSyncManager", "mDownloadCardIDList.add serverid=" + serverid + " cardId="+card.getCardCode());
                                    card.setServerId(serverid);
                                    card.setModifyTime(serverCardModTime);
                                    mDownloadCardIDList.add(card);

                                }
                                else if("delete".equals(operation)) {
                                    Logger.verbose("MyCardSyncManager", "mServerDeletedCardList.add serverid=" + serverid + " cardId="+card.getCardCode());
                                    mServerDeletedCardList.add(card);
                                    continue;
                                }

                            } else {

                                // Cards not on the modified list are looked up by server id; a
                                // server add or modify newer than the local copy queues a download
                                // of a fresh CardInfo carrying only the server id and time.
                                CardInfo card = new CardModel(context).findCardByServerId(serverid);
                                if(null == card) {
                                    card = new CardInfo();
                                }
                                long localCardModTime = card.getModifyTime();

                                if(("add".equals(operation) || "modify".equals(operation))
                                        && serverCardModTime > localCardModTime) {
                                    Logger.verbose("MyCardSyncManager", "mDownloadCardIDList.add serverid=" + serverid);
                                    CardInfo newcard = new CardInfo();
                                    newcard.setServerId(serverid);
                                    newcard.setModifyTime(serverCardModTime);
                                    mDownloadCardIDList.add(newcard);
                                }
                                else if ("delete".equals(operation)) {
                                    if(card.getId() >= 0) {
                                        //远端删除的名片只有在本地存在该名片的情况下清除
                                        mServerDeletedCardList.add(card);
                                    }
                                    continue;
                                }

                            }

                        }

                        // When the server returned items, the modified list is narrowed to the
                        // cards whose local copy was newer; local cards the reply did not mention
                        // are not uploaded in this run.
                        localModifiedCardList.clear();
                        localModifiedCardIDList.clear();

                        if(!tmpChangedCardList.isEmpty()) {
                            localModifiedCardList.addAll(tmpChangedCardList);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mSyncTime = -1;
                    mSyncResult = false;
                    onFailure2(0, "JSONException");
                }

            }
        }

        onSuccess2(null);
    }

    /**
     * Removes the given cards through deleteCards on a copy of the list, so the caller can clear
     * its own list, and sets localChange.
     */
    private void saveCards(List<CardInfo> cards) {
        List<CardInfo> tmpCards = new ArrayList<CardInfo>();
        tmpCards.addAll(cards);

        new CardModel(context).deleteCards(tmpCards, true);

        localChange = true;

        onSuccess2(null);
    }

    /**
     * Order of a full sync: classify local cards, fetch server changes, queue local deletes, queue
     * uploads of new and then modified cards, apply server deletions locally, queue downloads, and
     * finally run the queue. Modified cards are uploaded from localModifiedCardList as
     * handleSyncResponse left it.
     */
    private void runSync() {
        // 1. classify local cards
        localDeletedList.clear();
        localNewCardList.clear();
        localModifiedCardList.clear();
        localModifiedCardIDList.clear();
        mDownloadCardIDList.clear();
        mServerDeletedCardList.clear();
        classifyLocalCards(context);

        fetchMyCardChanges(context);

        // handle local delete list
        if(!localDeletedList.isEmpty()) {
            queueDeletes(localDeletedList);
            localDeletedList.clear();
        }

        // upload local added card
        if(!localNewCardList.isEmpty()) {
            for (CardInfo tempCard : localNewCardList) {
                queueCardSync(tempCard);
            }
            localNewCardList.clear();
        }

        // upload local modified card
        if(!localModifiedCardList.isEmpty()) {
            for (CardInfo tempCard : localModifiedCardList) {
                queueCardSync(tempCard);
            }
            localModifiedCardList.clear();
            localModifiedCardIDList.clear();
        }

        if(!mServerDeletedCardList.isEmpty()) {
            saveCards(mServerDeletedCardList);
            mServerDeletedCardList.clear();
        }

        if(!mDownloadCardIDList.isEmpty()) {
            for(BaseBean data : mDownloadCardIDList) {
                queueDownload(data);
            }
            mDownloadCardIDList.clear();
        }

        doSyncTasks();
    }

    /**
     * Asks the server for changes since the last stored sync time, requesting up to
     * Integer.MAX_VALUE rows. lastsynctime is sent in whole seconds by integer division, so 90500
     * ms becomes 90.
     */
    private void fetchMyCardChanges(Context context) {
        // 2. fetch server changes
        long lastSyncTime = SyncUtils.getLastSyncTime(context, "mycard");

        final boolean isPrimary = true;
        RequestParams params = new RequestParams();
        params.put("rows", Integer.MAX_VALUE);
        params.put("cardtype", isPrimary);
        params.put("lastsynctime", lastSyncTime / 1000);

        Logger.debug("MyCardSyncManager", "syncMyCard params = " + params);

        Map<String, String> param = new HashMap<>();
        param.put("rows", String.valueOf(Integer.MAX_VALUE));
        param.put("cardtype", String.valueOf(isPrimary));
        param.put("lastsynctime", String.valueOf(lastSyncTime / 1000));
        ApiEndpoints.requestVcardSync(context, TokenServiceManager.fetchAccessToken(false), param, new JsonResponseHandler(CardSyncManager.this) {

                    @Override
                    public void handleFailure(int errorcode, HashMap<String, Object> errorBodyContent) {
                        Logger.error("MyCardSyncManager", "syncMyCard onFailure");
                        super.handleFailure(errorcode, errorBodyContent);
                        // Clearing isInProgress here makes doSyncTasks skip every task queued for
                        // this run.
                        isInProgress.set(false);
                        onFailure2(errorcode, "syncMyCard onFailure");
                    }

                    @Override
                    public void handleSuccess(int code, HashMap<String, Object> responseBodyContent) {
                        super.handleSuccess(code, responseBodyContent);
                        Logger.debug("MyCardSyncManager", "syncMyCard onSuccess");
                        handleSyncResponse(responseBodyContent);
                    }
                });
    }

    /**
     * Runs tasks in queue order on the calling thread; once the run is cancelled the loop stops,
     * and the clear discards the tasks that did not run.
     */
    private void doSyncTasks() {
        Logger.debug("MyCardSyncManager", "doSyncTasks " + pendingTasks.size());
        for(int i=0; i<pendingTasks.size() && isInProgress.get(); i++) {
            pendingTasks.get(i).run();
        }

        pendingTasks.clear();
    }

    /**
     * Its outcome is only logged and does not change mSyncResult.
     */
    private void sendCardSyncMessage(Context context) {

        ApiEndpoints.requestCardSyncMessage(context, TokenServiceManager.fetchAccessToken(false), null, new JsonResponseHandler(CardSyncManager.this){

            @Override
            public void handleFailure(int errorcode, HashMap<String, Object> errorBodyContent) {
                Logger.error("MyCardSyncManager", "sendCardSyncMessage onFailure");
                super.handleFailure(errorcode, errorBodyContent);
            }

            @Override
            public void handleSuccess(int code, HashMap<String, Object> responseBodyContent) {
                super.handleSuccess(code, responseBodyContent);
                Logger.debug("MyCardSyncManager", "sendCardSyncMessage onSuccess");
            }
        });
    }

    /**
     * doSyncTasks checks isInProgress before each task, so the run stops between tasks; the run is
     * marked failed so no sync time is saved, and shutdownNow interrupts the worker. The executor
     * is set to null and recreated by the next onSyncRequested.
     */
    public void cancelSync() {
        Logger.debug("MyCardSyncManager", "cancelSync");

        isInProgress.set(false);
        mSyncTime = -1;
        mSyncResult = false;

        if(callExecutor != null) {
            callExecutor.shutdownNow();
            callExecutor = null;
        }
    }

    /**
     * Shared failure path for task callbacks and the server fetch: marks the run failed and drops
     * the pending sync time.
     */
    @Override
    public void onFailure2(int code, String e) {
        logResult(false, e);

        mSyncTime = -1;
        mSyncResult = false;
    }

    @Override
    public void onSuccess2(Object obj) {
        logResult(true, null);
    }

    /**
     * Data selects a single-card request and null a full sync; either branch runs on callExecutor
     * under runLock and is followed by finishSync.
     */
    @Override
    public void onSyncRequested(final String cmd, final BaseBean data) {
        Logger.debug("MyCardSyncManager", "requestSyncData mIsInProgress=" + isInProgress + " data=" + data);

        if(callExecutor == null) {
            callExecutor = Executors.newSingleThreadExecutor();
        }

        callExecutor.execute(new Runnable() {

            @Override
            public void run() {
                synchronized (runLock) {
                    command = cmd;
                    isInProgress.set(true);
                    mSyncResult = true;

                    if(data != null) {
                        putSyncDataToQueue(context, data);

                        doSyncTasks();
                    } else {
                        runSync();
                    }

                    finishSync();
                }
            }
        });
    }

    @Override
    public void onFinished(boolean result) {
    }

    /**
     * The upload count is read before it is reset, and mSyncTime is saved only when a change time
     * was seen and no failure reset it, then set back to -1 for the next run.
     */
    protected void finishSync() {
        Logger.error("MyCardSyncManager", "finish() mUpdateCount = " + numUploadItems);

        if(numUploadItems > 0) {
            sendCardSyncMessage(context);
            numUploadItems = 0;
        }

        isInProgress.set(false);

        Logger.debug("MyCardSyncManager", "finish mSyncTime=" + mSyncTime + " mSyncResult=" + mSyncResult);

        if(mSyncTime != -1) {
            SyncUtils.saveLastSyncTime(context, "mycard", mSyncTime);
        }
        mSyncTime = -1;

        if(callback != null) callback.onSyncFinished("mycard", command, mSyncResult);
    }
}
