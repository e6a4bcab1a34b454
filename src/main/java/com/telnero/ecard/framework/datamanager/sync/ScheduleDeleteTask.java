/*
 * Deletes a schedule and reports the result through a SyncCallback. run() looks up the stored
 * schedule's server id. With an id, deleteFromServer asks ScheduleManager to delete it and removes
 * the local row on success. Without one, deleteLocally first loads the schedule and marks it with
 * state 2 before the server call, and if that load fails the local row is removed directly. Each
 * step records its outcome in a DeleteResponse that the callbacks fill and the caller reads as
 * soon as the ScheduleManager call returns.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telnero.ecard.model.schedule.ScheduleManager;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;

public class ScheduleDeleteTask implements Runnable {

    private final static String TAG = "ScheduleSync-Delete";

    private Context context;
    private ScheduleManager scheduleDao;
    private ScheduleBean schedule;
    private SyncCallback callback;

    public ScheduleDeleteTask(Context context, ScheduleBean schedule, SyncCallback callback) {
        this.context = context.getApplicationContext();
        this.schedule = schedule;
        scheduleDao = new ScheduleManager(this.context.getApplicationContext());
        this.callback = callback;
    }

    private DeleteResponse deleteLocally() {
        final DeleteResponse response = new DeleteResponse();
        // 标记本地日程
        scheduleDao.getSchedule(schedule, new ScheduleManager.ScheduleCallback() {

            @Override
            public void onError() {
                response.succeeded = false;
            }

            @Override
            public void onSuccess(Object object) {
                if (object != null && object instanceof ScheduleBean) {
                    // The loaded bean replaces the field, so the callback later receives it with
                    // state 2. A null or non-schedule result still counts as success.
                    schedule = (ScheduleBean) object;
                    // 只标记删除状态位
                    schedule.setState(2);
                }
                response.succeeded = true;
            }

        });
        return response;
    }

    public DeleteResponse deleteFromServer(Context context) {
        final DeleteResponse response = new DeleteResponse();

        // 去服务器删除
        scheduleDao.deleteSchedule(schedule, new ScheduleManager.ScheduleCallback() {

            @Override
            public void onError() {
                response.succeeded = false;
            }

            @Override
            public void onSuccess(Object object) {
                // 服务器响应成功，删除本地日程
                scheduleDao.deleteScheduleById(schedule.getId());
                response.succeeded = true;
            }

        });
        return response;
    }

    @Override
    public void run() {

        DeleteResponse response = null;
        ScheduleManager sm = new ScheduleManager(context);
        String serverId = sm.getScheduleById(schedule.getId()).getServerId();
        if (TextUtils.isEmpty(serverId)) {
            // 没有serverId，两种情况
            // （1）标记删除
            // （2）直接删除
            response = deleteLocally();
            if (response.succeeded) {
                // 去服务器删除
                response = deleteFromServer(context);
            } else {
                // 直接删除
                new ScheduleManager(context).deleteScheduleById(schedule.getId());
            }
        } else {
            // 去服务器删除
            response = deleteFromServer(context);
        }

        Log.d(TAG, "**********DeleteSchedule success=" + response.succeeded);

        // 通知调用者结果
        if (callback != null) {
            if (response.succeeded) {
                callback.onSuccess2(schedule);
            } else {
                callback.onFailure2(response.errorCode, response.description);
            }
        }
    }

    private static class DeleteResponse {
        private boolean succeeded;
        private int errorCode;
        private String description = "DeleteSchedule fail!!";

        @Override
        public String toString() {
            return "RequestResponse{" + "result=" + succeeded + ", errorcode=" + errorCode + ", description='"
                    + description + '\'' + '}';
        }
    }

}
