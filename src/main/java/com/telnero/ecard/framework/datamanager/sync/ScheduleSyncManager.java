/*
 * Pushes local schedule changes to the server on one background thread. A request with a bean
 * queues an upload or delete task for that schedule, chosen by its state. A request without one
 * sorts every stored schedule by server id and state, queues the matching tasks and runs them in
 * order. The tasks receive this manager, whose onFailure2 marks the run failed, and finishSync
 * then reports the result under the schedule content name.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telnero.ecard.framework.net.JsonResponseHandler;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.schedule.ScheduleManager;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ------------------------------------------------------<br/>
 * Description:日程表同步管理器<br/>
 * ------------------------------------------------------
 */
public class ScheduleSyncManager extends BaseSyncManager implements SyncCallback,JsonResponseHandler.FinishListener{
    private static final String TAG = "ScheduleSyncManager";

    private static ScheduleSyncManager instance = null;
    private static Object lock = new Object();

    private volatile AtomicBoolean running = new AtomicBoolean();
    /**
     * Reset at the start of each run and only logged.
     */
    private boolean cancelled;

    /**
     * Number of tasks queued in the current run; it is only logged, and finishSync resets it to 0.
     */
    private int updateCount = 0;
    /**
     * -1 means there is no time to save; onFailure2 and finishSync reset it to that value.
     */
    private long lastModifyTime = -1;
    private boolean syncOk = true;

    private Context context;
    /**
     * These four lists are filled by loadLocalSchedules and emptied by startSync after their tasks
     * are queued.
     */
    private List<ScheduleBean> deleteList = new ArrayList<ScheduleBean>();
    private List<ScheduleBean> uploadList = new ArrayList<ScheduleBean>();
    private List<ScheduleBean> downloadList = new ArrayList<ScheduleBean>();
    private List<String> serverIds = new ArrayList<String>();

    private ArrayList<Runnable> taskQueue = new ArrayList<Runnable>();
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private ScheduleSyncManager(Context context) {
        Log.d(TAG, "ScheduleSyncManager()...");
        this.context = context;
        syncOk = true;
    }

    public synchronized static ScheduleSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScheduleSyncManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 分析同步数据,并放入同步队列
     *
     * @param data
     */
    private void putSyncDataToQueue(Context context, BaseBean data) {
        Logger.info(TAG, "putSyncDataToQueue " + data.toString());
        // A flags value of 32 queues nothing. Otherwise the stored record is reloaded by id and
        // its state decides: 1 or 2 means upload, 3 means delete, and any other state or a missing
        // record means nothing.
        if(data.getFlags() != 32) {
            ScheduleBean item = new ScheduleManager(this.context).getScheduleById(data.getId());

            if(null != item){
                Logger.info(TAG, "putSyncDataToQueue "+item.toString());
                if((item.getState() == 1)
                        ||(item.getState() == 2)) {
                    addUploadTask(item);
                }
                else if(item.getState() == 3) {
                    addDeleteTask(item);
                }
            }
        }
    }

    /**
     * Skips null items and state 3, which go through delete tasks instead.
     */
    private void addUploadTask(ScheduleBean item) {
        if(item == null) {
            return;
        }
        if(item.getState()!=3) {
            updateCount ++;
            taskQueue.add(new ScheduleUploadTask(context, item, this));
        }
    }

    /**
     * Used for state-3 schedules. One with a server id gets a ScheduleDeleteTask; one without is
     * removed from the local store at once, with no task. The loop iterates a copy of the passed
     * list.
     */
    private void addUploadTasks(List<ScheduleBean> items) {
        List<ScheduleBean> tmp = new ArrayList<ScheduleBean>();
        tmp.addAll(items);
        for(ScheduleBean item : tmp) {
            if (!TextUtils.isEmpty(item.getServerId())) {
                updateCount ++;
                taskQueue.add(new ScheduleDeleteTask(context, item, this));
            }
            else {
                new ScheduleManager(context).deleteScheduleById(item.getId());
            }

        }
    }

    private void logSyncResult(boolean sucess, String error){
        if (sucess){
            Log.d(TAG, "SUCCESS!");
        }else{
            Log.e(TAG, "ERROR: " + error);
        }
    }

    /**
     * Full pass. Deletions are queued first, then new items, then items already on the server, so
     * the queue runs deletes before uploads. For example, a schedule with no server id and state 3
     * is deleted locally without a request, while the same schedule with a server id becomes a
     * delete task.
     */
    private void startSync() {
        Logger.info(TAG, "startSync enter");

        deleteList.clear();
        uploadList.clear();
        serverIds.clear();
        downloadList.clear();

        //1. load local schedules
        loadLocalSchedules(context);

        //2. handle delete requests
        if(!deleteList.isEmpty()) {
            addUploadTasks(deleteList);
            deleteList.clear();
        }

        //3. upload new data to the server
        if (!uploadList.isEmpty()) {
            for (ScheduleBean data : uploadList) {
                addUploadTask(data);
            }
            uploadList.clear();
        }

        //4. upload data that already has a server id
        if (!downloadList.isEmpty()) {
            for (ScheduleBean data : downloadList) {
                addUploadTask(data);
            }
            downloadList.clear();
            serverIds.clear();
        }

        runQueuedTasks();

    }

    /**
     * Sorts each schedule: no server id and a state other than 3 goes to uploadList; state 3 goes
     * to deleteList whatever its server id; the rest go to downloadList, with their server id
     * recorded in serverIds. A null result from the store leaves all lists empty.
     */
    private void loadLocalSchedules(Context context) {
        List<ScheduleBean> localSchedule = (new ScheduleManager(context)).getAllSchedules();

        if(null != localSchedule) {
            for (ScheduleBean item : localSchedule) {
                if (TextUtils.isEmpty(item.getServerId()) && item.getState()!=3) {
                    uploadList.add(item);
                } else {
                    if (item.getState()==3) {
                        deleteList.add(item);
                    } else {
                        downloadList.add(item);
                        serverIds.add(item.getServerId());
                    }
                }
            }
        }
    }

    private void addDeleteTask(ScheduleBean local) {
        if(local != null) {
            updateCount ++;
            taskQueue.add(new ScheduleDeleteTask(context, local, this));
        }
    }

    /**
     * size() is re-read on each pass so appended tasks run, a cleared running flag stops the loop
     * before the next task, and clear() drops whatever did not run. The elapsed milliseconds are
     * logged.
     */
    private void runQueuedTasks() {
        Log.d(TAG, "doSyncTasks total=" + taskQueue.size());
        long costTime = System.currentTimeMillis();
        for(int i  = 0; i < taskQueue.size(); i ++) {
            Log.d(TAG, "doSyncTasks total=" + taskQueue.size() + " i=" + i);
            if (!running.get()) {
                // cancelled by someone
                break;
            }
            taskQueue.get(i).run();
        }
        Log.d(TAG, "doSyncTasks cost time ="+ (System.currentTimeMillis()-costTime));
        taskQueue.clear();
    }

    /**
     * Runs once after every run, on the executor thread. The time is saved only if lastModifyTime
     * holds a value other than -1; then the listener, if set, receives schedule, the run's type
     * and syncOk.
     */
    protected void finishSync() {
        Log.e(TAG, "finish() mUpdateCount = " + updateCount);
        if(updateCount > 0) {
            updateCount = 0;
        }
        running.set(false);
        Log.d(TAG, "Schedule finish cancelled=" + cancelled);

        //save last modify time for next sync
        if (lastModifyTime != -1) {
            SyncUtils.saveLastSyncTime(context, "schedule", lastModifyTime);
        }
        lastModifyTime = -1;

        if (callback != null) {
            callback.onSyncFinished("schedule", syncType, syncOk);
        }
    }

    /**
     * Discards any time to save and marks the run failed.
     */
    @Override
    public void onFailure2(int errorCode, String message) {
        logSyncResult(false,message);
        lastModifyTime = -1;
        syncOk = false;
    }

    @Override
    public void onSuccess2(Object result) {
        logSyncResult(true, null);
    }

    /**
     * A null bean runs startSync over all schedules; otherwise only that schedule is examined.
     * Runs queue up on the single executor thread, so they never overlap.
     */
    @Override
    public void onSyncRequested(final String syncType, final BaseBean data) {
        Log.d(TAG, "Schedule requestSyncData mIsInProgress=" + running + " data=" + data);
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ScheduleSyncManager.this.syncType = syncType;
                running.set(true);
                syncOk = true;
                cancelled = false;
                if(data != null) {
                    putSyncDataToQueue(context, data);
                    runQueuedTasks();
                } else {
                    startSync();
                }
                finishSync();
            }
        });
    }

    @Override
    public void onFinished(boolean success) {

    }
}
