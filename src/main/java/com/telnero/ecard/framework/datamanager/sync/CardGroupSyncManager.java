/*
 * Synchronizes card groups between the local store and the server, one run at a time on a
 * single-thread executor. A request through onSyncRequested either drains the task queue directly
 * or, when no callback bean is given, calls runSync. In runSync, loadLocalGroups sorts local
 * groups by state, fetchRemoteGroups asks for server changes since the stored sync time, and
 * parseGroups reconciles those changes against the local lists. runSync then turns the lists into
 * queued deletes, uploads and updates, which runTasks executes in order. finish stores the newest
 * server change time and reports the outcome; the lists, flags and that time are shared instance
 * state reset by each run.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.cards.CardGroupModel;
import com.telnero.ecard.model.cards.api.GroupApi;
import com.telnero.ecard.model.cards.group.CardGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardGroupSyncManager extends BaseSyncManager implements SyncCallback, JsonResponseHandler.FinishListener {

    /**
     * Created lazily by getInstance and keeps the context passed on the first call.
     */
    private static CardGroupSyncManager instance;
    /**
     * Outcome reported by finish; set to true at each request and set false by the HTTP and JSON
     * failure paths, cancel and onFailure2.
     */
    private boolean succeeded = true;
    private boolean cancelled;

    /**
     * Newest server change time seen in this run, in milliseconds; -1 means none, and finish then
     * leaves the stored sync time unchanged.
     */
    private long latestModifiedTime = -1;

    /**
     * Checked by runTasks before each task; cleared by cancel and finish so any remaining tasks
     * are skipped.
     */
    private volatile AtomicBoolean running = new AtomicBoolean();
    /**
     * Single thread, so requests queued through onSyncRequested run one after another; cancel
     * shuts it down and sets it to null, and the next request creates a new one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private List<Runnable> pendingTasks = new ArrayList<>();

    private List<CardGroup> newGroups = new ArrayList<>();
    private List<CardGroup> locallyDeleted = new ArrayList<>();
    /**
     * Parallel to modifiedIds: index i of one matches index i of the other, which parseGroups
     * relies on when it maps a server id through indexOf.
     */
    private List<CardGroup> modifiedGroups = new ArrayList<>();
    private List<String> modifiedIds = new ArrayList<>();
    /**
     * Filled by parseGroups with groups whose server copy is newer (toUpdate) or that the server
     * deleted (toDelete).
     */
    private List<CardGroup> toUpdate = new ArrayList<>();
    private List<CardGroup> toDelete = new ArrayList<>();

    private Context context;
    private CardGroupModel cardDatabase;

    public static synchronized  CardGroupSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new CardGroupSyncManager(context);
        }

        return instance;
    }

    private CardGroupSyncManager(Context context) {
        this.context = context;
    }

    private void handleOptions(Context context, BaseBean callback) {

    }

    /**
     * Queued rather than run at once, so it runs in order with the other tasks and is skipped once
     * running is cleared.
     */
    private void enqueueRemoteDelete(final CardGroup group) {
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                cardDatabase.deleteRemoteGroup(group, null, null, false);
            }
        });
    }

    /**
     * Iterates over a copy of the given list and removes each group from the local store.
     */
    private void removeGroups(List<CardGroup> groups) {
        List<CardGroup> removeList = new ArrayList<>();
        removeList.addAll(groups);
        for (CardGroup card : removeList) {
            cardDatabase.removeGroup(card);
        }
    }

    // Merges the server's group changes with the local groups collected by loadLocalGroups().
    private void parseGroups(JSONObject response) {

        // Local modified groups whose server change is older than the local one; they replace
        // modifiedGroups at the end, so only these are uploaded.
        List<CardGroup> filteredList = new ArrayList<>();
        try {
            JSONObject body = JsonResponseUtil.getBody(response);

            if (body != null) {
                if (body.has("groups")) {
                    JSONArray arr = body.getJSONArray("groups");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jObj = (JSONObject) arr.get(i);
                        // Entries missing either key are skipped; a missing groupid makes
                        // getString throw, which ends the whole parse in the catch below.
                        if (jObj.has("modifedtime") && jObj.has("operation")) {
                            String syvc = jObj.getString("modifedtime");
                            String opr = jObj.getString("operation");

                            long timeval = DeviceUtil.parseTimeToMillis(syvc);

                            String id = jObj.getString("groupid");

                            if (id != null) {
                                // Keeps the maximum: server times 1000 and 3000 leave 3000, which
                                // finish saves as the next sync time.
                                if(latestModifiedTime<timeval){
                                    latestModifiedTime=timeval;
                                }

                                // A group already on the server (local state 2) that the server
                                // also changed.
                                if (modifiedIds.contains(id)) {
                                    int idx = modifiedIds.indexOf(id);
                                    CardGroup cardTmp = modifiedGroups.get(idx);

                                    // Local copy newer: server time 500 against local created time
                                    // 1000 keeps the local group for upload. Equal times match no
                                    // branch, so that group is neither uploaded nor updated.
                                    if (("add".equals(opr) || "modify".equals(opr))
                                            && timeval < cardTmp.getCreatedTime()) {
                                        filteredList.add(cardTmp);
                                    } else if (("add".equals(opr) || "modify".equals(opr))
                                            && timeval > cardTmp.getCreatedTime()) {
                                        // Server copy newer: adopt its id and time so later
                                        // comparisons use them, and queue a fetch of the server
                                        // copy.
                                        cardTmp.setServerId(id);
                                        cardTmp.setCreatedTime(timeval);
                                        toUpdate.add(cardTmp);
                                    } else if ("delete".equals(opr)) {
                                        toDelete.add(cardTmp);
                                    }

                                } else {
                                    // Not modified locally: look the group up by server id, or use
                                    // a blank group for one the device does not have yet.
                                    CardGroup cardTmp = cardDatabase.getGroupByServerId(id);

                                    if (cardTmp == null) {
                                        cardTmp = new CardGroup();
                                    }
                                    // State 3 means deleted locally; the server's change is
                                    // ignored because runSync pushes the local delete.
                                    if (cardTmp.getState()!=3) {
                                            long time = cardTmp.getCreatedTime();

                                         if (("add".equals(opr) || "modify".equals(opr))
                                                    && timeval > time) {
                                            cardTmp.setServerId(id);
                                            cardTmp.setCreatedTime(timeval);
                                            toUpdate.add(cardTmp);
                                        } else if ("delete".equals(opr) &&
                                                cardTmp.getGroupId()>0) {
                                            // Only groups with a positive local id are removed.
                                            toDelete.add(cardTmp);
                                        }
                                    }
                                    else {
                                        Logger.verbose("CardGroupSyncManager","29974 locol deleted");
                                    }
                                }
                            }
                        }
                    }

                    // Reached only when the body has groups; otherwise every state-2 group stays
                    // in modifiedGroups and is uploaded.
                    modifiedIds.clear();
                    modifiedGroups.clear();

                    if (!filteredList.isEmpty()) {
                        modifiedGroups.addAll(filteredList);
                    }
                }

                // A null body leaves succeeded as it was.
                succeeded = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Discards the time so a partly parsed response does not advance the stored sync time.
            latestModifiedTime=-1;
            succeeded = false;
        }
    }

    private void enqueueUpload(CardGroup group) {
        pendingTasks.add(new CardSyncTask(context, group));
    }


    private void runSync() {
        // The manager is a reused singleton, so lists from an earlier run are cleared first.
        locallyDeleted.clear();
        modifiedGroups.clear();
        newGroups.clear();
        modifiedIds.clear();
        toUpdate.clear();
        toDelete.clear();
        loadLocalGroups();
        fetchRemoteGroups();
        // The steps below act on what loadLocalGroups and parseGroups left in the lists.
        if (!locallyDeleted.isEmpty()) {
            for (CardGroup group : locallyDeleted) {
                enqueueRemoteDelete(group);
            }
            locallyDeleted.clear();
        }
        if (!newGroups.isEmpty()) {
            for (CardGroup group : newGroups) {
                enqueueUpload(group);
            }
            newGroups.clear();
        }
        if (!modifiedGroups.isEmpty()) {
            for (CardGroup group : modifiedGroups) {
                enqueueUpload(group);
            }
            modifiedGroups.clear();
            modifiedIds.clear();
        }
        if (!toDelete.isEmpty()) {
            // Server deletes are applied at once rather than queued, so runTasks stopping early
            // does not skip them.
            removeGroups(toDelete);
            toDelete.clear();
        }
        if (!toUpdate.isEmpty()) {
            for (CardGroup group : toUpdate) {
                enqueueUpdate(group);
            }
            toUpdate.clear();

        }
        runTasks();
    }

    private void enqueueUpdate(final CardGroup group) {
        // The task fetches the server copy and saves the group passed to onResult locally;
        // onComplete does nothing.
        pendingTasks.add(new Runnable() {
            @Override
            public void run() {
                cardDatabase.fetchGroup(group, new CardGroupModel.GroupCallback() {
                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onResult(Object result) {
                        cardDatabase.saveGroup((CardGroup)result, null);
                    }
                }, false);
            }
        });
    }

    private void runTasks() {
        // Runs tasks on the calling thread in queue order and stops once running is false; the
        // clear below drops the rest so they are not carried into the next run.
        for (Runnable task : pendingTasks) {
            if (!running.get()) {
                break;
            }
            task.run();
        }

        pendingTasks.clear();
    }

    // Sorts local groups by state: 1 = new, 2 = already on the server, 3 = deleted locally.
    private void loadLocalGroups() {

        // Reads through a new model on the stored context, not cardDatabase; groups with any other
        // state are ignored.
        for (CardGroup group : new CardGroupModel(context).getAllGroups()) {
            if (1==group.getState()) {
                newGroups.add(group);
            } else if (2== group.getState()) {
                modifiedGroups.add(group);
                // Added in step with modifiedGroups so their indexes stay aligned.
                modifiedIds.add(group.getServerId());
            } else if (3==group.getState()) {
                locallyDeleted.add(group);
            }
        }
    }

    private void fetchRemoteGroups() {
        long lastSyncTime = SyncUtils.getLastSyncTime(context, "cardgroup");

        RequestParams params = new RequestParams();
        // -1 means no sync time is stored yet, so the parameter is left out.
        if (lastSyncTime > -1L) {
            // The stored time is in milliseconds and is sent in seconds: 5000 becomes 5.
            params.put("lastsynctime", lastSyncTime / 1000);
        }

        GroupApi.syncGroup(context, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Either failure marks the run failed and keeps the stored sync time.
                latestModifiedTime = -1;
                succeeded = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                latestModifiedTime = -1;
                succeeded = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                parseGroups(response);
            }

        }, false);
    }


    @Override
    public void onFinished(boolean succeeded) {

    }

    /**
     * Called at the end of every request on the executor thread.
     */
    protected void finish() {
        running.set(false);
        // Saved only when the server reported at least one change time; the value is then reset
        // for the next run.
        if (latestModifiedTime != -1L) {
            SyncUtils.saveLastSyncTime(context, "cardgroup", latestModifiedTime);
        }

        latestModifiedTime = -1;

        if (callback != null) {
            callback.onSyncFinished("cardgroup", syncType, succeeded);
        }
    }

    public void cancel() {
        // Clears running so runTasks stops at the next task, and shutdownNow interrupts the
        // executor thread.
        cancelled = true;
        running.set(false);
        latestModifiedTime=-1;
        succeeded = false;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void onFailure2(int statusCode, String msg) {
        // A failure reported through SyncCallback marks the run failed and discards the change
        // time.
        latestModifiedTime=-1;
        succeeded = false;
    }

    @Override
    public void onSuccess2(Object obj) {

    }

    @Override
    public void onSyncRequested(final String syncType,final BaseBean callback) {
        // A new model is made on the calling thread for each request.
        cardDatabase = new CardGroupModel(BaseApplication.getAppContext());
        if(executor==null){
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the singleton keeps each run's state changes together.
                synchronized (CardGroupSyncManager.this) {
                    CardGroupSyncManager.this.syncType=syncType;
                    running.set(true);
                    succeeded=true;
                    cancelled=false;
                    // With a callback bean, only handleOptions and the queued tasks run, with no
                    // server fetch.
                    if(callback!=null){
                        handleOptions(context,callback);
                        runTasks();
                    }
                    else {
                        runSync();
                    }
                    finish();
                }
            }
        });
    }

}
