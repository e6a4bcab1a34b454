/*
 * Keeps local contact cards and the server's card store in step on a single background thread.
 * Each request either queues work for one changed card or runs a full pass. In a full pass, local
 * cards are sorted into new, existing and soft-deleted groups. The server's changes since the last
 * saved sync time are then fetched and compared by modification time, and the result becomes
 * upload, server-delete, local-delete and download tasks. The queued Runnables run one after
 * another and share the instance's lists, counters and syncResult flag; finish reports the result,
 * stores the newest server time and posts a change event.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;
import com.telnero.ecard.model.event.CardChangeEvent;
import com.telnero.ecard.model.event.RxBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton through getInstance. Sync jobs run on the single-thread executor, but
 * cancelSync runs on the caller's thread and BatchDownloadTask callbacks run on pool threads, and
 * both write syncTime and syncResult.
 */
class ContactCardSyncManager extends BaseSyncManager implements SyncCallback, JsonResponseHandler.FinishListener {

    private static ContactCardSyncManager instance = null;
    private static Object LOCK = new Object();
    private boolean cancelled;
    /**
     * Set at the start of each queued request and cleared by finish and cancelSync; runTasks
     * checks it before each task, so clearing it skips the remaining tasks.
     */
    private volatile AtomicBoolean inProgress = new AtomicBoolean();
    private Context context;
    private boolean cardsUpdated = false;
    /**
     * Number of uploads and server-side deletes queued in the current request; finish sends a
     * sync-state message only when it is above zero, then resets it.
     */
    private int updateCount = 0;
    /**
     * Newest server modification time seen in the current pass, in milliseconds. -1 means nothing
     * to save, and every failure path resets it to -1 so finish does not advance the stored sync
     * time.
     */
    private long syncTime = -1;
    private boolean syncResult = true;

    /**
     * Set to 0 by hasPendingContacts when a new local card with job "contacts" has no server id;
     * finish then sends state 1 and returns it to -1.
     */
    private int syncState = -1;
    private List<CardInfo> modifiedCards = new ArrayList<>();// 注意：此列表中的名片都是从服务器删除的，且本地存在
    private List<CardInfo> newLocalCards = new ArrayList<>();// 注意：此列表中的名片都是服务器没有的
    /**
     * Parallel to existingServerIds: the card at index i has the server id at index i, which
     * handleCardsResponse relies on when it looks a card up by id. After a response with vcards it
     * holds only the cards whose local copy is newer.
     */
    private List<CardInfo> existingCards = new ArrayList<>();
    private List<String> existingServerIds = new ArrayList<String>();

    /**
     * Cards whose server copy is newer, collected by handleCardsResponse and turned into download
     * tasks by runSync.
     */
    private List<BaseBean> downloadCards = new ArrayList<BaseBean>();
    /**
     * Cards the server reports as deleted; runSync removes them locally at once through saveCards
     * instead of queueing a task.
     */
    private List<CardInfo> deletedCards = new ArrayList<>();
    /**
     * Work queued for the current request, run in order by runTasks and cleared afterwards.
     */
    private ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    // used to implement asynchronous synchronization
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Passed to each CardSyncUploader created afterwards; requestSyncWithUpload changes it and the
     * value stays for later requests.
     */
    private boolean uploadEnabled = true;

    /**
     * Synchronized so only one instance is created; it keeps the application context because the
     * static instance is never released.
     */
    public static synchronized ContactCardSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new ContactCardSyncManager(
                    context.getApplicationContext());
        }
        return instance;
    }

    private ContactCardSyncManager(Context context) {
        Logger.debug("ContactSyncManager", "ContactCardSyncManager()...");
        this.context = context;
        this.syncResult = true;
        this.syncState = -1;
    }

    /**
     * Runs each request as one job on the single-thread executor, so requests wait behind each
     * other. Non-null data handles just that card; null runs the full pass. finish runs after
     * either path.
     */
    @Override
    public void onSyncRequested(final String syncType, final BaseBean data) {
        Logger.info("ContactSyncManager", "Card requestSyncData mIsInProgress=" + inProgress + " data=" + data);

        // cancelSync shuts the executor down and sets it to null, so the next request starts a
        // fresh one.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                ContactCardSyncManager.this.syncType = syncType;
                // Reset per request, because failure callbacks from the previous run may have set
                // syncResult false.
                inProgress.set(true);
                syncResult = true;
                cancelled = false;
                if (data != null) {
                    enqueueSyncData(context, data);
                    runTasks();
                } else {
                    runSync();
                }
                finish();
            }
        });
    }

    /**
     * The flag is set before the job is queued and is not restored, so it also applies to later
     * requests made through onSyncRequested.
     */
    public void requestSyncWithUpload(String syncType, final BaseBean data, boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
        onSyncRequested(syncType, data);
    }

    @Override
    public void onFinished(boolean result) {

    }

    /**
     * A state below 0 sends an empty parameter map, while 0 or above is sent as "state". The
     * RequestParams copy is built only for the log line.
     */
    private void sendSyncState(Context context, int state) {
        Map<String, String> params = new HashMap<String, String>();
        if (state > -1) {
            RequestParams requestParams = new RequestParams();
            requestParams.put("state", state);
            params.put("state", String.valueOf(state));
            Logger.error("ContactSyncManager", "sendCardSyncMessage params=" + requestParams.toString());
        }
        ApiEndpoints.requestCardSyncMessage(context, TokenServiceManager.fetchAccessToken(false), params, new JsonResponseHandler(this) {
            @Override
            public void handleFailure(int statusCode, HashMap<String, Object> response) {
                Logger.error("ContactSyncManager", "sendCardSyncMessage onFailure");
                super.handleFailure(statusCode, response);
            }

            @Override
            public void handleSuccess(int statusCode, HashMap<String, Object> response) {
                super.handleSuccess(statusCode, response);
                Logger.debug("ContactSyncManager", "sendCardSyncMessage onSuccess");
            }
        });
    }

    // 保存到队列中
    private void enqueueSyncData(Context context, BaseBean data) {
        Logger.debug("ContactSyncManager", "putSyncDataToQueue " + data.toString());
        // Bit 0x20 marks a download by server id. Otherwise the card is read from the local store
        // by id and its flags are replaced with the request's flags. For example, flags 0x21 take
        // the download branch even though a low bit is set.
        if ((data.getFlags() & 0x20) == 32) {
            enqueueDownloadTask(data);
        } else {
            CardModel cardModel = new CardModel(context);
            CardInfo cardInfo = cardModel.getCard(data.getId());
            if (cardInfo == null) {
                Logger.error("ContactSyncManager", "putSyncDataToQueue can't find card " + data.getId());
            } else {
                cardInfo.setFlags(data.getFlags());
                // Any of the low three bits (mask 7) means the card needs uploading. A card with
                // no server id gets all three bits set, e.g. flags 2 become 7.
                if ((data.getFlags() & 7) != 0) {
                    // 有修改，则需要更新到服务器
                    if (TextUtils.isEmpty(cardInfo.getServerId())) {
                        cardInfo.setFlags(7);
                    }
                    enqueueCardSync(cardInfo);
                    // 软删除直接删除
                } else if ((data.getFlags() & 0x10) == 16) {
                    List<CardInfo> cardInfoList = new ArrayList<>();
                    cardInfoList.add(cardInfo);
                    enqueueDeleteTask(cardInfoList);
                }
            }
        }
    }

    /**
     * Queues an upload only for a card whose flags are 0 or have a low bit set, and counts it in
     * updateCount; other values, e.g. 0x10 alone, are skipped.
     */
    private void enqueueCardSync(CardInfo data) {
        if (data.getFlags() == 0 || (data.getFlags() & 7) != 0) {
            updateCount++;
            tasks.add(new CardSyncUploader(context, data, this, uploadEnabled));
        }
    }

    /**
     * The download result goes to onDownloadResult. A failure clears syncTime and syncResult, so
     * finish neither saves a sync time nor reports success.
     */
    private void enqueueDownloadTask(BaseBean data) {
        tasks.add(new CardDownloadTask(context, data.getServerId(), data.getFlags(), new SyncCallback() {
            @Override
            public void onSuccess2(Object data) {
                logSyncResult(true, null);
                onDownloadResult(data);
            }

            @Override
            public void onFailure2(int errorCode, String description) {
                logSyncResult(false, description);
                syncTime = -1;
                syncResult = false;
                Logger.debug("ContactSyncManager", "onFailure mSyncTime=" + syncTime + " mSyncResult=" + syncResult);
            }
        }));
    }

    private void onDownloadResult(Object data) {

    }

    /**
     * Cards with a server id are gathered into one DeleteCardTask, each counted in updateCount.
     * Cards without one are removed locally at once through removeCardSoft. Working on a copy lets
     * the caller clear its list right after, as runSync does with modifiedCards.
     */
    private void enqueueDeleteTask(List<CardInfo> cardList) {
        // 同步的 删除命片时 传递的是cardinfo 的list
        List<CardInfo> localSrcList = new ArrayList<>();
        localSrcList.addAll(cardList);
        List<String> idList = new ArrayList<>();
        List<CardInfo> localDeleteList = new ArrayList<>();
        for (CardInfo cardInfo : localSrcList) {
            String serverId = cardInfo.getServerId();
            if (!TextUtils.isEmpty(serverId)) {
                idList.add(serverId);
                localDeleteList.add(cardInfo);
                updateCount++;
            } else {
                // 未在服务器存储,直接硬删除
                new CardModel(context).removeCardSoft(cardInfo);
            }
        }

        // No task is queued when none of the cards had a server id.
        if (!idList.isEmpty()) {
            tasks.add(new DeleteCardTask(context, idList, localDeleteList, false, this));
        }
    }

    //cancel the sync
    public void cancelSync() {
        // Clearing inProgress stops runTasks before its next task. shutdownNow interrupts the
        // worker thread, which also ends a BatchDownloadTask wait.
        Logger.debug("ContactSyncManager", "Card cancelSync");
        cancelled = true;
        inProgress.set(false);
        this.syncTime = -1;
        this.syncResult = false;
        if(executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Callback for uploader and delete tasks: clears syncTime so finish stores no new sync time,
     * and marks the request as failed.
     */
    @Override
    public void onFailure2(int errorCode, String description) {
        logSyncResult(false, description);
        syncTime = -1;
        syncResult = false;
    }

    @Override
    public void onSuccess2(Object data) {
        logSyncResult(true, null);
    }

    private void logSyncResult(boolean success, String errorMsg) {

        if (success) {
            Logger.debug("ContactSyncManager", "SUCCESS!");
        } else {
            Logger.error("ContactSyncManager", "ERROR: " + errorMsg);
        }
    }

    /**
     * Sorts the cards from listCardsByFlag(false). No server id and a state other than 3 goes to
     * newLocalCards. State 3 with a server id and not isOcrTypeOne goes to modifiedCards, and any
     * other state-3 card is ignored. The rest go to existingCards, with their server id at the
     * same index. A null result leaves all lists empty.
     */
    private void loadLocalCards(Context context) {
        List<CardInfo> cards = new CardModel(context).listCardsByFlag(false);
        if (cards != null) {
            for (CardInfo cardInfo : cards) {
                if (TextUtils.isEmpty(cardInfo.getServerId()) && (cardInfo.getState() != 3)) {
                    newLocalCards.add(cardInfo);
                } else {
                    // 有服务器id或者软删除名片只判断服务器删除的名片是否需要本地删除
                    if (cardInfo.getState() == 3) {
                        if (!cardInfo.isOcrTypeOne() && !TextUtils.isEmpty(cardInfo.getServerId())) {
                            modifiedCards.add(cardInfo);
                        }
                    } else {
                        //exists on server
                        existingCards.add(cardInfo);
                        existingServerIds.add(cardInfo.getServerId());
                    }
                }
            }
        }
    }

    /**
     * Walks the vcards entries of the body and sorts each server card by comparing its modified
     * time with the local one. Only entries whose cardtype starts with "false" and that carry both
     * modifedtime and operation are used; others are skipped.
     */
    private void handleCardsResponse(Object response) {
        HashMap<String, Object> responseMap = (HashMap<String, Object>) response;
        List<CardInfo> localModifiedCardIDList = new ArrayList<>();
        if (responseMap.containsKey("body")) {
            //"非自己制作的名片"（modified里）
            JSONObject jsonObject = (JSONObject) responseMap.get("body");
            if (jsonObject.has("numfound")) {
                try {
                    int numFound = jsonObject.getInt("numfound");
                    Logger.debug("ContactSyncManager", "syncCard numfound=" + numFound);
                    if (numFound > 0) {
                        if (jsonObject.has("vcards")) {
                            List<CardInfo> localModified = new CardModel(context).listUnsyncedCards();
                            // Server ids of local unsynced cards, used for server cards not in
                            // existingServerIds; cards with a null server id are left out.
                            HashMap<String, CardInfo> localModifiedMap = new HashMap<>();
                            for (CardInfo cardInfo : localModified) {
                                if (cardInfo.getServerId() != null) {
                                    localModifiedMap.put(cardInfo.getServerId(), cardInfo);
                                }
                            }
                            JSONArray jsonArray = jsonObject.getJSONArray("vcards");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = (JSONObject) jsonArray.get(i);
                                String cardType = jsonObject1.getString("cardtype");
                                if (cardType.startsWith("false") && jsonObject1.has("modifedtime") && jsonObject1.has("operation")) {
                                    String modifyTimeValue = jsonObject1.getString("modifedtime");
                                    String operation = jsonObject1.getString("operation");

                                    long modifyTime = DeviceUtil.parseTimeToMillis(modifyTimeValue);
                                    String serverId = jsonObject1.getString("vcardid");

                                    if (serverId != null) {
                                        // syncTime becomes the newest modified time among used
                                        // entries, e.g. entries at 1000 and 3000 leave it at 3000.
                                        if (syncTime < modifyTime) {
                                            syncTime = modifyTime;
                                        }
                                        //if modified card(服务器名片和本地名片都存在)
                                        if (existingServerIds.contains(serverId)) {
                                            CardInfo oldCardInfo = existingCards.get(existingServerIds.indexOf(serverId));
                                            //如果两端都有此名片，并且本地修改时间大，将名片放到需要上传的列表中
                                            if (("add".equals(operation) || "modify".equals(operation)) && (modifyTime < oldCardInfo.getModifyTime())) {
                                                Logger.verbose("ContactSyncManager", "localModifiedCardIDList.add serverid=" + serverId + " cardId=" + oldCardInfo.getCardCode());
                                                localModifiedCardIDList.add(oldCardInfo);
                                            } else if (("add".equals(operation) || "modify".equals(operation)) && (modifyTime > oldCardInfo.getModifyTime())) {
                                                // 服务器修改时间大 则 加入到下载列表中
                                                Logger.verbose("ContactSyncManager", "mDownloadCardIDList.add serverid=" + serverId + " cardId=" + oldCardInfo.getCardCode());
                                                oldCardInfo.setServerId(serverId);
                                                oldCardInfo.setModifyTime(modifyTime);
                                                downloadCards.add(oldCardInfo);
                                            } else if ("delete".equals(operation)) {
                                                Logger.verbose("ContactSyncManager", "mServerDeletedCardList.add serverid=" + serverId + " cardId=" + oldCardInfo.getCardCode());
                                                deletedCards.add(oldCardInfo);
                                            }
                                        } else {
                                            // modifedCard & localModified no exist
                                            CardInfo cardInfo = localModifiedMap.get(serverId);
                                            // A server id not found locally gets an empty
                                            // CardInfo, so its modify time and id are CardInfo's
                                            // defaults. A queued download is always a new CardInfo
                                            // holding only the server id and time.
                                            if (cardInfo == null) {
                                                cardInfo = new CardInfo();
                                            }
                                            long localTime = cardInfo.getModifyTime();
                                            if (("add".equals(operation) || "modify".equals(operation)) && (modifyTime > localTime)) {
                                                Logger.verbose("ContactSyncManager", "mDownloadCardIDList.add serverid=" + serverId);
                                                CardInfo cardInfo1 = new CardInfo();
                                                cardInfo1.setServerId(serverId);
                                                cardInfo1.setModifyTime(modifyTime);
                                                downloadCards.add(cardInfo1);
                                            } else if ("delete".equals(operation)) {
                                                // Only a card whose id is 0 or more is deleted
                                                // locally; whether the empty placeholder passes
                                                // depends on CardInfo's default id.
                                                if (cardInfo.getId() >= 0) {
                                                    deletedCards.add(cardInfo);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Both lists are rebuilt to hold only the cards whose local copy is
                            // newer, so runSync uploads just those. When the body has no vcards or
                            // numfound is 0, this step is skipped and every existing card stays in
                            // the list.
                            existingServerIds.clear();
                            existingCards.clear();
                            //add modified card to record.
                            if (!localModifiedCardIDList.isEmpty()) {
                                existingCards.addAll(localModifiedCardIDList);
                            }
                        }
                    }
                    // Reached whenever numfound was read without a JSON error, including numfound
                    // 0, which ends the retry loop in fetchServerChanges.
                    syncResult = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure2(0, "JSONException");
                    syncTime = -1;
                    syncResult = false;
                }
            }
        }
        // Runs on every path, including after a JSON error, and only logs.
        onSuccess2(null);
    }

    /**
     * Deletes the cards locally through deleteCards with true, sets cardsUpdated and logs success;
     * no server call is made here.
     */
    private void saveCards(List<CardInfo> cardInfoList) {
        new CardModel(context).deleteCards(cardInfoList, true);
        cardsUpdated = true;
        onSuccess2(null);
    }

    /**
     * Order matters. fetchServerChanges needs existingServerIds from loadLocalCards, and it
     * replaces existingCards before they are uploaded. hasPendingContacts must read newLocalCards
     * before that list is cleared. Local deletions happen at once, while uploads, server deletes
     * and downloads are queued and run by runTasks at the end.
     */
    private void runSync() {

        // Cleared first because the lists live on the singleton between passes.
        modifiedCards.clear();
        newLocalCards.clear();
        existingCards.clear();
        existingServerIds.clear();
        downloadCards.clear();
        deletedCards.clear();
        //load local cards
        loadLocalCards(context);
        //fetch server changes
        fetchServerChanges(context);

        //delete modified card from server
        if (!modifiedCards.isEmpty()) {
            enqueueDeleteTask(modifiedCards);
            modifiedCards.clear();
        }
        //upload new cards
        boolean pendingContacts = hasPendingContacts();
        if (!newLocalCards.isEmpty()) {
            for (CardInfo cardInfo : newLocalCards) {
                this.enqueueCardSync(cardInfo);
            }
            newLocalCards.clear();
        }
        //upload modified cards
        if (!existingCards.isEmpty()) {
            for (CardInfo cardData : existingCards) {
                this.enqueueCardSync(cardData);
            }
            existingCards.clear();
            existingServerIds.clear();
        }
        //delete cards
        if (!deletedCards.isEmpty()) {
            saveCards(deletedCards);
            deletedCards.clear();
        }
        //download cards
        if (!downloadCards.isEmpty()) {
            // Fewer than 10 downloads are queued one by one; 10 or more go into one
            // BatchDownloadTask that runs them in parallel. The batch copies the list, so the
            // clear below does not empty it.
            if (downloadCards.size() < 10) {
                for (BaseBean cardInfo : downloadCards) {
                    this.enqueueDownloadTask(cardInfo);
                }
            } else {
                this.tasks.add(new BatchDownloadTask(downloadCards));
            }
            downloadCards.clear();
        }
        // Sends state 0 before the queued uploads run; finish later sends state 1 if any task was
        // counted.
        if (pendingContacts) {
            sendSyncState(context, 0);
        }

        runTasks();
    }

    /**
     * Sends a sync-state message only when something was uploaded or deleted on the server: state
     * 1 when syncState is 0, otherwise an empty message. It then clears inProgress, saves syncTime
     * unless it is -1, reports syncResult to the callback and posts a CONTACTS change event.
     */
    protected void finish() {
        Logger.error("ContactSyncManager", "finish() mUpdateCount = " + updateCount);
        if (updateCount > 0) {
            if (syncState == 0) {
                syncState = -1;
                sendSyncState(context, 1);
            } else {
                sendSyncState(context, -1);
            }
            updateCount = 0;
        }
        inProgress.set(false);
        Logger.debug("ContactSyncManager", "Card finish cancelled=" + cancelled);
        if (syncTime != -1) {
            SyncUtils.saveLastSyncTime(context, "contacts", syncTime);
        }
        syncTime = -1;
        if (callback != null) {
            callback.onSyncFinished("contacts", syncType, syncResult);
        }
        RxBus.getInstance().post(new CardChangeEvent(1000L, "CONTACTS"));
    }

    //get card changes since last sync
    private void fetchServerChanges(Context context) {
        // The stored time is in milliseconds and is sent in seconds, e.g. 5123456 becomes 5123.
        // rows is Integer.MAX_VALUE so all changes come in one reply. Only paramsMap is sent; the
        // RequestParams copy is just logged.
        long cardSyncTime = SyncUtils.getLastSyncTime(context, "contacts");
        RequestParams params = new RequestParams();
        params.put("rows", Integer.MAX_VALUE);
        params.put("cardtype", false);
        params.put("lastsynctime", cardSyncTime / 1000);
        Logger.debug("ContactSyncManager", "syncCard params = " + params);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("rows", String.valueOf(Integer.MAX_VALUE));
        paramsMap.put("cardtype", String.valueOf(false));
        paramsMap.put("lastsynctime", String.valueOf(cardSyncTime / 1000));

        int sendCount = 0;
        // Up to three requests. After each one the loop checks syncResult, which run() set to
        // true, so it repeats only if a failure handler has already set it false by the time
        // requestVcardSync returns.
        while (sendCount < 3) {
            sendCount++;
            ApiEndpoints.requestVcardSync(context, TokenServiceManager.fetchAccessToken(false), paramsMap, new JsonResponseHandler(this) {

                @Override
                public void handleFailure(int statusCode, HashMap<String, Object> response) {
                    Logger.error("ContactSyncManager", "syncCard onFailure");
                    super.handleFailure(statusCode, response);
                    syncResult = false;
                }

                @Override
                public void handleSuccess(int statusCode, HashMap<String, Object> response) {
                    super.handleSuccess(statusCode, response);
                    Logger.debug("ContactSyncManager", "syncCard onSuccess");
                    handleCardsResponse(response);
                }
            });
            if (syncResult) {
                break;
            }

        }
    }

    /**
     * Runs queued tasks on the current thread in order and checks inProgress before each one, so a
     * cancel stops the rest. The loop reads tasks.size() on each step, so tasks added while it
     * runs are also run. The list is cleared afterwards either way.
     */
    private void runTasks() {
        Logger.debug("ContactSyncManager", "doSyncTasks total=" + tasks.size());
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < tasks.size(); i++) {
            Logger.debug("ContactSyncManager", "doSyncTasks total=" + tasks.size() + " i=" + i);
            if (inProgress.get()) {
                tasks.get(i).run();
            } else {
                break;
            }
        }
        Logger.debug("ContactSyncManager", "doSyncTasks cost time =" + (System.currentTimeMillis() - startTime));
        tasks.clear();

    }

    /**
     * Downloads many cards in parallel on a pool sized to the processor count. It blocks the sync
     * thread until every download has reported through a callback, so later tasks and finish see
     * all results.
     */
    private class BatchDownloadTask implements Runnable {
        List<BaseBean> cards = new ArrayList<>();//downloadCards
        /**
         * Counts downloads not yet reported; each callback decrements it once.
         */
        AtomicInteger remainingCount;

        BatchDownloadTask(List<BaseBean> data) {
            cards.addAll(data);
            remainingCount = new AtomicInteger(data.size());
        }

        public void run() {
            ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            final int initialCount = remainingCount.get();
            Logger.debug("ContactSyncManager", "BatchDownloadTask downNumber = " + initialCount);
            Logger.debug("ContactSyncManager", "BatchDownloadTask create");

            for (BaseBean serverId : cards) {
                executor.execute(new CardDownloadTask(context, serverId.getServerId(), serverId.getFlags(),new SyncCallback() {
                    @Override
                    public void onSuccess2(Object data) {
                        logSyncResult(true, null);
                        onDownloadResult(data);
                        int curNumber = remainingCount.decrementAndGet();
                        Logger.debug("ContactSyncManager", "Download Finish " + curNumber);
                        try {
                            // For more than 2000 downloads, a garbage collection is requested at
                            // every remaining count divisible by 200, e.g. with 2500: at 2400,
                            // 2200 and so on down to 0.
                            if (initialCount > 2000) {
                                if (curNumber % 200 == 0) {
                                    Logger.debug("ContactSyncManager", "BatchDownloadTask need gc, curNumber = " + curNumber);
                                    System.gc();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure2(int errorCode, String description) {
                        logSyncResult(false, description);
                        // A failed download clears syncTime and syncResult like the other failure
                        // callbacks, and still counts down so the wait can end.
                        syncTime = -1;
                        syncResult = false;
                        Logger.debug("ContactSyncManager", "onFailure mSyncTime=" + syncTime + " mSyncResult=" + syncResult);
                        int curNumber = remainingCount.decrementAndGet();
                        Logger.debug("ContactSyncManager", "Download Finish " + curNumber);
                        try {
                            if (initialCount > 2000) {
                                if (curNumber % 200 == 0) {
                                    Logger.debug("ContactSyncManager", "BatchDownloadTask need gc, curNumber = " + curNumber);
                                    System.gc();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
            }
            try {
                // Polls every 2 seconds. An interrupt, such as cancelSync's shutdownNow on the
                // sync thread, ends the wait early, and shutdownNow then interrupts downloads
                // still running in the pool.
                while (remainingCount.get() > 0) {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
                Logger.debug("ContactSyncManager", "BatchDownloadTask interrupted");
                e.printStackTrace();
            }
            executor.shutdownNow();
        }
    }

    /**
     * True when any new local card without a server id has job "contacts". As a side effect it
     * sets syncState to 0, which finish reads.
     */
    private boolean hasPendingContacts() {
        if (newLocalCards != null && newLocalCards.size() > 0) {
            for (CardInfo cardInfo : newLocalCards) {
                if (TextUtils.isEmpty(cardInfo.getServerId()) && "contacts".equals(cardInfo.getJob())) {
                    syncState = 0;
                    return true;
                }
            }
        }
        return false;
    }
}
