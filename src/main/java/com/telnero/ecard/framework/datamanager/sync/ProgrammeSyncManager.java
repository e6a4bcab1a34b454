/*
 * Synchronises calendar-type remarks between the local RemarkModel store and the server on one
 * background thread. A request with a bean queues tasks for that single record. A request without
 * one runs a full pass: gather local remarks, fetch server changes since the stored time, sort
 * entries into delete, download and local-upload lists, then run the queued tasks in order. Task
 * callbacks, HTTP failures and parse errors clear syncOk and reset latestModifyTime. finishSync
 * then saves the newest server time only if it survived, and reports the result to the listener.
 * cancelSync stops the task loop between tasks and shuts the executor down.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.model.cards.api.RemarkApi;
import com.telnero.ecard.model.cards.group.CardRemark;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ------------------------------------------------------<br/>
 * Description:日历备忘同步管理器<br/>
 * ------------------------------------------------------
 */
public class ProgrammeSyncManager extends BaseSyncManager implements SyncCallback, JsonResponseHandler.FinishListener {
    private static final String TAG = "TAG";

    private static ProgrammeSyncManager instance = null;
    /**
     * Replaced with a fresh RemarkModel at the start of every sync or download request, so it is
     * null until the first request and must be set before any queue helper runs.
     */
    private RemarkModel cardManager;

    /**
     * Result reported to the listener; it is set true at the start of each run and cleared by any
     * failure callback.
     */
    private boolean syncOk = true;

    /**
     * Pending work for the current run, executed in insertion order and emptied afterwards.
     */
    private List<Runnable> tasks = new ArrayList<Runnable>();

    /**
     * A single thread, so requests run one after another and never overlap; cancelSync sets it to
     * null and the next request builds a new one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * True while a run is active; the task loops check it before each task, so clearing it stops
     * the run at the next task boundary.
     */
    private volatile AtomicBoolean running = new AtomicBoolean();

    private Context context;

    /**
     * Largest server modify time seen in the current run; -1 means none or a failure. finishSync
     * persists it under the remark key.
     */
    private long latestModifyTime = -1;
    /**
     * Local or new remarks whose newer server version is queued for fetching.
     */
    private List<CardRemark> downloadList = new ArrayList<CardRemark>();
    /**
     * Local remarks the server reported as deleted.
     */
    private List<CardRemark> deletedList = new ArrayList<CardRemark>();
    /**
     * Holds every local remark at the start of a full run; entries with a newer server copy are
     * removed during parsing, and the rest are queued for upload.
     */
    private List<CardRemark> localChangedList = new ArrayList<CardRemark>();
    /**
     * Parallel to remarkProgrammes: index i of both lists refers to the same synced local remark,
     * which lets indexOf map a server id to its record.
     */
    private List<String> remarkServerIds = new ArrayList<String>();
    private List<CardRemark> remarkProgrammes = new ArrayList<CardRemark>();

    private ProgrammeSyncManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronised so that concurrent first calls create one instance; it keeps the application
     * context, so the context passed to later calls is ignored.
     */
    public synchronized static ProgrammeSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProgrammeSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    private void putSyncDataToQueue(Context context, BaseBean data) {
        // Only the low 16 bits of the flags are compared. 20481 queues a fetch by server id, 20482
        // to 20484 queue an upload of the stored record, and any other value queues nothing.
        if ((data.getFlags() & 0xffff) == 20481) {
            String serverId = data.getServerId();
            if (serverId != null) {
                CardRemark card = new CardRemark();
                card.serverId = serverId;
                card.modifyTime = data.getModifyTime();
                addUploadTask(card);
            }

        } else if ((data.getFlags() & 0xffff) == 20482 ||
                (data.getFlags() & 0xffff) == 20483 ||
                (data.getFlags() & 0xffff) == 20484) {
            Logger.debug(TAG, "putSyncDataToQueue enter add||update||delete");
            long cardId = data.getId();
            // Negative ids are skipped, as are ids with no stored record.
            if (0 <= cardId) {
                CardRemark card = cardManager.getRemarkById(cardId);
                if (card != null) {
                    queueProgrammeTask(card);
                }
            }
        }

    }

    /**
     * Queues a task that calls downloadRemark for the card when the queue is drained on the
     * executor thread. Success only logs; failure clears syncOk and latestModifyTime, so no sync
     * time is saved for this run.
     */
    private void addUploadTask(final CardRemark card) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                cardManager.downloadRemark(card, new RemarkModel.RemarkCallback() {

                    @Override
                    public void onRemarkFailed(int code, CardRemark card) {
                        logSyncResult(false, "refreshProgrammeSync fail statusCode=" + code);
                        latestModifyTime = -1;
                        syncOk = false;
                    }

                    @Override
                    public void onRemarkSuccess(CardRemark card) {
                        logSyncResult(true, null);
                    }

                    @Override
                    public void onRemarksLoaded(List<CardRemark> cards) {

                    }
                });
            }
        });
    }

    /**
     * Deletes each card from the local store, iterating over a copy so that changes to the passed
     * list during the deletes cannot disturb the loop; doSync clears the list afterwards.
     */
    private void deleteLocalProgrammes(List<CardRemark> cards) {
        List<CardRemark> tmp = new ArrayList<CardRemark>();
        tmp.addAll(cards);
        for (CardRemark card : tmp) {
            cardManager.deleteRemark(card);
        }
        onSuccess2(null);
    }

    /**
     * Sorts the server's change list against local state, using only entries that have lastmodify,
     * status and a type of 1. For a server id known locally, add or modify with a newer server
     * time moves the record from localChangedList to downloadList. An older server time leaves the
     * local copy to be uploaded, and delete marks the record for local deletion. Unknown ids are
     * looked up by server id, then queued for download or, if stored locally, for deletion.
     */
    private void parseSyncMyProgrammeResponse(JSONObject response){
        Logger.info(TAG," parseSyncMyProgrammeResponse response = " + response);
        JSONArray array = null;
        try {
            JSONObject body = JsonResponseUtil.getBody(response);
            // Nothing is processed unless numfound is positive and a list is present; otherwise
            // the two index lists are also left filled.
            if (body != null && body.has("numfound") && body.getInt("numfound") > 0
                    && body.has("list")) {
                array = body.getJSONArray("list");
                for (int i = 0; i< array.length(); i++){
                    JSONObject reamrk =(JSONObject) array.get(i);
                    Logger.info(TAG," parseSyncMyProgrammeResponse has modify_time = "
                            + reamrk.has("lastmodify") + ",  has operation = " + reamrk.has("status"));
                    // Entries that lack either field are skipped without a log beyond the line
                    // above.
                    if (reamrk.has("lastmodify") && reamrk.has("status")) {

                        long modifyTime = DeviceUtil.parseTimeToMillis(reamrk.getString("lastmodify"));
                        long schedule_time = Long.parseLong(reamrk.getString("lastmodify"));
                        String opStatus = reamrk.getString("status");
                        String serverId = reamrk.getString("remark_schedule");
                        int type = Integer.parseInt(reamrk.getString("type"));
                        if (type != 1) { //只获取日历类型
                            continue;
                        }

                        if (serverId == null) { //服务器ID为空
                            continue;
                        }

                        // 服务器发过来的最新的同步时间
                        if (latestModifyTime < modifyTime) {
                            // Keeps the maximum: for example, entries at 3000, 5000 and 4000 leave
                            // 5000, which finishSync stores for the next request.
                            latestModifyTime = modifyTime;
                        }

                        if (remarkServerIds.contains(serverId)) { // 修改日历项
                            int index = remarkServerIds.indexOf(serverId);
                            CardRemark localRemark = remarkProgrammes.get(index);

                            // Equal times match neither add/modify branch, so such an entry is
                            // ignored and the local remark stays in localChangedList for upload.
                            // For example, server 1000 against local 2000 keeps the local copy,
                            // while server 2000 against local 1000 takes the next branch.
                            if ( ("add".equals(opStatus) || "modify".equals(opStatus)) && modifyTime < localRemark.modifyTime) {
                                // 本地修改较新，不下载
                                Logger.verbose(TAG, "localModifiedCardIDList.add serverId=" + serverId
                                        + " programme id=" + localRemark.remarkId);
                            } else if ( ("add".equals(opStatus) || "modify".equals(opStatus)) && modifyTime > localRemark.modifyTime) {
                                // The record is removed from localChangedList so that doSync does
                                // not also upload the copy that is about to be replaced.
                                Logger.verbose(TAG, "mDownloadCardIDList.add serverId=" + serverId
                                        + " programme id=" + localRemark.remarkId);
                                // 本地有和服务器相同的日历项，但是被修改
                                localChangedList.remove(localRemark); // 过滤掉那些被修改过的日历项
                                localRemark.serverId = serverId; // 更新服务器ID
                                localRemark.modifyTime = modifyTime; // 更新修改时间
                                downloadList.add(localRemark); // 添加到下载列表中，然后将会被同步

                            }
                            else if ("delete".equals(opStatus)) // 删除日历项
                            {
                                Logger.verbose(TAG, "mServerDeletedCardList.add serverId=" + serverId
                                        + " programme id=" + localRemark.remarkId);
                                deletedList.add(localRemark);
                                Logger.error(TAG, "mServerDeletedRemarkList555555555555"+deletedList.size());

                            }
                        } else { // 服务器上新的日历项
                            // The id is not among the synced index lists, but the store may still
                            // hold a record with it; otherwise a new CardRemark is used and its
                            // modifyTime is compared instead.
                            CardRemark sycProgramme = cardManager.getRemarkByServerId(serverId);
                            if (sycProgramme == null) {
                                sycProgramme = new CardRemark();
                            }
                            long localModifyTime = sycProgramme.modifyTime;
                            if (("add".equals(opStatus) || "modify".equals(opStatus)) && modifyTime > localModifyTime) {
                                Logger.verbose(TAG, "mDownloadProgrammeIDList.add serverId=" + serverId);
                                sycProgramme.serverId = serverId; // 添加服务器ID
                                sycProgramme.modifyTime = modifyTime; // 添加最新的修改时间
                                downloadList.add(sycProgramme); // 将会下载到本地
                            } else if ("delete".equals(opStatus)) {
                                // A delete for a record with no local row (remarkId below zero)
                                // needs no action.
                                if (sycProgramme.remarkId >= 0) {
                                    deletedList.add(sycProgramme);
                                }
                            }
                        }
                    }
                }
                // The index lists are only needed during this pass, so they are emptied here.
                remarkServerIds.clear();
                remarkProgrammes.clear();
            }
            syncOk = true;

        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed response discards the run's newest time, so the next request queries
            // from the previously stored time again.
            latestModifyTime = -1;
            syncOk = false;
            onFailure2(0,"JSONException e" + e);
        }
        // Reached on both the normal and the exception path; onSuccess2 only logs.
        onSuccess2(null);
    }

    private void logSyncResult(boolean success, String info) {
        if (success) {
            Logger.debug(TAG, "SUCCESS!");
        } else {
            Logger.debug(TAG, "ERROR!");
        }

    }

    /**
     * Builds the change query: all rows, type 1, and lastmodify in seconds when a time is stored,
     * so 5000 ms becomes 5. SyncUtils returns 0 when nothing is stored, which still passes the
     * check and sends 0. A successful response goes to parseSyncMyProgrammeResponse, and failures
     * go to onFailure2.
     */
    private void syncMyProgramme(Context context) {
        long lastSyncTime = SyncUtils.getLastSyncTime(context, "remark");
        com.loopj.android.http.RequestParams urlParams = new com.loopj.android.http.RequestParams();
        urlParams.put("rows", Integer.MAX_VALUE);
        urlParams.put("type", 1);
        if (lastSyncTime > -1) {
            urlParams.put("lastmodify", (lastSyncTime / 1000));
        }
        Logger.debug(TAG, "syncMyProgramme params = " + urlParams);

        // Both failure overloads log and mark the run failed, resetting latestModifyTime.
        com.loopj.android.http.JsonHttpResponseHandler mJsonHttpHandler = new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onFailure(int code, Header[] headers, String responseBody, Throwable throwable) {
                super.onFailure(code, headers, responseBody, throwable);
                Logger.debug(TAG, "syncMyProgramme onFailure");
                JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                errorInfo.errorCode = code;
                errorInfo.description = responseBody;
                Logger.error(TAG, "syncMyProgramme onFailure " + errorInfo.errorCode + " (" + errorInfo.description + ")");
                ProgrammeSyncManager.this.onFailure2(code, responseBody);
            }

            // If the server sent a JSON error body, its parsed code and description are used;
            // otherwise the status code and the exception text are used.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                super.onFailure(statusCode, headers, t, response);
                JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                if (response != null) {
                    errorInfo = JsonResponseUtil.parseError(response);
                } else if (t != null) {
                    errorInfo.errorCode = statusCode;
                    errorInfo.description = t.toString();
                }
                Logger.error(TAG, "syncMyProgramme onFailure " + errorInfo.errorCode + " (" + errorInfo.description + ")");
                ProgrammeSyncManager.this.onFailure2(statusCode, String.valueOf(errorInfo.description));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(TAG, "syncMyProgramme onSuccess");
                parseSyncMyProgrammeResponse(response);
            }
        };

        RemarkApi.syncRemark(context, urlParams, mJsonHttpHandler, false);
    }


    /**
     * Mirrors putSyncDataToQueue for download requests. For 20481 the server id is placed in
     * vcardId rather than serverId and a list download is queued; the other three flag values
     * queue an upload exactly as there.
     */
    private void putDownloadSyncData(Context context, BaseBean data) {
        if ((data.getFlags() & 0xffff) == 20481) {
            String serverId = data.getServerId();
            Logger.debug(TAG, "serverId" + serverId);
            if (serverId != null) {
                CardRemark card = new CardRemark();
                card.vcardId = serverId;
                card.modifyTime = data.getModifyTime();
                addDownloadTask(card);
            }

        } else if ((data.getFlags() & 0xffff) == 20482 ||
                (data.getFlags() & 0xffff) == 20483 ||
                (data.getFlags() & 0xffff) == 20484) {
            Logger.debug(TAG, "putSyncDataToQueue enter add||update||delete");
            long cardId = data.getId();
            if (0 <= cardId) {
                CardRemark card = cardManager.getRemarkById(cardId);
                Logger.debug(TAG, "putSyncDataToQueue enter add||update||delete programme=" + card);
                if (card != null) {
                    queueProgrammeTask(card);
                }
            }
        }

    }

    /**
     * Queues a task that calls downloadRemarkList; its callbacks treat success and failure the
     * same way as addUploadTask's.
     */
    private void addDownloadTask(final CardRemark card) {
        Logger.debug(TAG, "downloadProgramme RemarkBean = " + card);
        tasks.add(new Runnable() {
            @Override
            public void run() {
                cardManager.downloadRemarkList(card, new RemarkModel.RemarkCallback() {
                    @Override
                    public void onRemarkFailed(int code, CardRemark card) {
                        logSyncResult(false, "refreshProgrammeSync fail statusCode=" + code);
                        latestModifyTime = -1;
                        syncOk = false;
                    }

                    @Override
                    public void onRemarkSuccess(CardRemark card) {
                        logSyncResult(true, null);
                    }

                    @Override
                    public void onRemarksLoaded(List<CardRemark> cards) {

                    }
                });
            }
        });
    }

    /**
     * Runs the tasks in order on the executor thread. size() is re-read on each pass, so tasks
     * appended while running also run; once running is false the loop stops, and clear() drops the
     * remaining tasks.
     */
    private void runQueuedTasks() {
        for (int i = 0; i < tasks.size(); i++) {
            if (!running.get()) {
                break;
            }
            tasks.get(i).run();
        }
        tasks.clear();
    }

    /**
     * The task is given this manager as its callback.
     */
    private void queueProgrammeTask(CardRemark card) {
        tasks.add(new ProgrammeUploadTask(context, card, this));
    }

    /**
     * Full sync. The lists are emptied first so nothing from an earlier run carries over. After
     * the server request, local changes are queued before the deletes run and before fetches are
     * queued, so the task list runs uploads first and then fetches. Deletions happen immediately,
     * not as tasks.
     */
    private void doSync() {
        downloadList.clear();
        deletedList.clear();
        localChangedList.clear();
        remarkServerIds.clear();
        remarkProgrammes.clear();
        collectLocalChanges();
        syncMyProgramme(context);
        if (!localChangedList.isEmpty()) {
            for (CardRemark card : localChangedList) {
                Logger.error(TAG, "mLocalChangeRemarkList111111111111"+localChangedList.size());
                queueProgrammeTask(card);
            }
            localChangedList.clear();
        }


        if (!deletedList.isEmpty()) {
            Logger.error(TAG, "mServerDeletedRemarkList22222222222222"+deletedList.size());
            deleteLocalProgrammes(deletedList);
            deletedList.clear();
        }

        if (!downloadList.isEmpty()) {
            for (CardRemark card : downloadList) {
                addUploadTask(card);
            }
            downloadList.clear();
        }
        doSyncProgrammes();
    }

    /**
     * Same bounded loop as runQueuedTasks, used at the end of a full sync.
     */
    private void doSyncProgrammes() {
        Logger.debug(TAG, "doSyncProgrammes " + tasks.size());
        for (int i = 0; i < tasks.size(); i++) {
            if (!running.get()) {
                break;
            }
            tasks.get(i).run();
        }
        tasks.clear();
    }

    /**
     * Every local remark goes into localChangedList; only those with a server id and status 0 also
     * enter the parallel index lists used to match server entries.
     */
    private void collectLocalChanges() {
        List<CardRemark> list = cardManager.getAllRemarks();
        for (CardRemark card : list) {
            if(card.serverId != null && card.status == 0) {
                remarkServerIds.add(card.serverId);
                remarkProgrammes.add(card);
            }
        }
        localChangedList.addAll(list);
        Logger.error(TAG, "mLocalChangeRemarkList"+localChangedList.size());
    }

    /**
     * Clearing running stops the task loop at its next check, the reset fields make the current
     * run report failure and skip saving a time, and shutdownNow interrupts the worker. Dropping
     * the executor lets the next request create a new one.
     */
    public void cancelSync() {
        Logger.debug(TAG, "cancelSync");
        running.set(false);
        latestModifyTime = -1;
        syncOk = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Shared failure path for the HTTP handlers and the parser: it logs, then marks the run failed
     * so finishSync neither saves a time nor reports success.
     */
    @Override
    public void onFailure2(int errorCode, String message) {
        logSyncResult(false, errorCode + message);
        latestModifyTime = -1;
        syncOk = false;
    }

    @Override
    public void onSuccess2(Object result) {
        logSyncResult(true, null);
    }

    /**
     * A null bean requests a full sync; a bean limits the run to that one record. The store object
     * is rebuilt on the caller's thread before the work is queued.
     */
    @Override
    public void onSyncRequested(final String syncType, final BaseBean data) {

        cardManager = new RemarkModel(BaseApplication.getAppContext());
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Set inside the task so that finishSync reports the type of the run that actually
                // executed, even when another request is queued behind it.
                ProgrammeSyncManager.this.syncType = syncType;
                running.set(true);
                syncOk = true;
                if (data != null) {
                    putSyncDataToQueue(context, data);
                    runQueuedTasks();
                } else {
                    doSync();
                }
                finishSync();

            }
        });
    }

    @Override
    public void onFinished(boolean success) {

    }

    /**
     * Ends a run. The stored time is written only when no failure has reset latestModifyTime; then
     * the listener, if set, receives the content name remark, the run's type and syncOk.
     */
    protected void finishSync() {
        running.set(false);
        if (latestModifyTime != -1) {
            SyncUtils.saveLastSyncTime(context, "remark", latestModifyTime);
        }
        latestModifyTime = -1;
        if (callback != null) {
            callback.onSyncFinished("remark", syncType, syncOk);
        }
    }

    /**
     * Same flow as onSyncRequested, but a bean is routed through putDownloadSyncData.
     */
    @Override
    public void onDownloadRequested(final String syncType, final BaseBean data) {
        cardManager = new RemarkModel(BaseApplication.getAppContext());
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ProgrammeSyncManager.this.syncType = syncType;
                running.set(true);
                syncOk = true;
                if (data != null) {
                    putDownloadSyncData(context, data);
                    runQueuedTasks();
                } else {
                    doSync();
                }
                finishSync();
            }
        });
    }
}
