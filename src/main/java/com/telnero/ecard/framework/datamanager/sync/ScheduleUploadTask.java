/*
 * Sends one schedule to the server and reports the outcome once to the SyncCallback.
 * uploadSchedule adds the schedule when it has no server id or is in state 1, edits it in state 2,
 * and saves the server's copy locally on success. Each call records its outcome in a fresh
 * UploadResult that the ScheduleManager callback fills. When the add fails, run fetches the server
 * copy with refreshSchedule, marks it state 2 and uploads again. The syncSucceeded flag, written
 * only by the add callback, decides whether that retry happens.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.schedule.ScheduleManager;
import com.telnero.ecard.model.schedule.bean.ScheduleBean;

public class ScheduleUploadTask implements Runnable {
    private ScheduleBean schedule;
    private Context context;
    private ScheduleManager scheduleManager;
    private SyncCallback listener;
    /**
     * Starts true, and only the add branch's callback sets it false, so the retry in run can
     * follow only a failed add.
     */
    private Boolean syncSucceeded = true;

    public ScheduleUploadTask(Context context, ScheduleBean schedule, SyncCallback callback) {
        this.context = context.getApplicationContext();
        this.schedule = schedule;
        scheduleManager = new ScheduleManager(context.getApplicationContext());
        listener = callback;
    }

    private UploadResult uploadSchedule() {

        final UploadResult result = new UploadResult();
        //upload schedule information
        if (TextUtils.isEmpty(schedule.getServerId()) || 1 == schedule.getState()) {
            scheduleManager.addSchedule(schedule, new ScheduleManager.ScheduleCallback() {
                @Override
                public void onError() {
                    syncSucceeded = false;
                    result.success = false;
                }

                @Override
                public void onSuccess(Object object) {
                    if (object instanceof Integer) {
                        // An Integer of 999005 marks failure; any other Integer leaves
                        // result.success at its default false and saves nothing.
                        if ((Integer) object == 999005) {
                            syncSucceeded = false;
                            result.success = false;
                        }
                    } else {
                        saveServerSchedule(object);
                        syncSucceeded = true;
                        result.success = true;
                    }
                }
            });
        } else if (2 == schedule.getState()) {
            scheduleManager.editSchedule(schedule, new ScheduleManager.ScheduleCallback() {
                @Override
                public void onError() {
                    result.success = false;
                }

                @Override
                public void onSuccess(Object object) {
                    saveServerSchedule(object);
                    result.success = true;
                }
            });
        }

        // Returned straight after the manager call, so success reads true only if the callback has
        // already set it by this point.
        return result;
    }

    private void saveServerSchedule(Object object) {
        if (object != null && object instanceof ScheduleBean) {
            ScheduleBean serverSchedule = (ScheduleBean) object;

            // The local copy is looked up by the server's id; when found, its local id is copied
            // onto the server copy so the update targets the existing row.
            ScheduleBean localSchedule = scheduleManager.getScheduleByUuid(serverSchedule.getServerId());
            if (localSchedule == null) {
                scheduleManager.asyncAddSchedule(serverSchedule, true);
            } else {
                //update  local
                serverSchedule.setId(localSchedule.getId());
                scheduleManager.asyncUpdateSchedule(serverSchedule, true);
            }
        }
    }

    private UploadResult refreshSchedule() {
        final UploadResult result = new UploadResult();

        scheduleManager.getSchedule(schedule, new ScheduleManager.ScheduleCallback() {
            @Override
            public void onError() {
                result.success = false;
            }

            @Override
            public void onSuccess(Object object) {
                if (null != object && object instanceof ScheduleBean) {
                    schedule = (ScheduleBean) object;
                    // Setting state 2 sends the second uploadSchedule down the edit branch when
                    // the fetched copy has a server id.
                    schedule.setState(2);
                }
                result.success = true;
            }
        });

        return result;
    }

    @Override
    public void run() {
        UploadResult result = uploadSchedule();
        Logger.debug("ScheduleSync-upload", "**********uploadSchedule success=" + result.success);
        // Retry only when both flags are false. Example: an add answered with 999005 sets both
        // false, so refreshSchedule runs and, if it succeeds, the upload repeats. A schedule with
        // a server id in a state other than 1 or 2 sends nothing and keeps syncSucceeded true, so
        // no retry happens and the listener gets a failure.
        if (!(syncSucceeded || result.success)) {
            result = refreshSchedule();
            if (result.success) {
                result = uploadSchedule();
            }
        }
        if (listener != null) {
            if (result.success) {
                listener.onSuccess2(schedule);
            } else {
                // Nothing assigns errorCode or description, so a failure reports 0 with the
                // default description.
                listener.onFailure2(result.errorCode, result.description);
            }
        }
    }

    private static class UploadResult {
        private boolean success;
        private int errorCode;
        private String description = "uploadSchedule fail!!";

        @Override
        public String toString() {
            return "RequestResponse{" +
                    "result=" + success +
                    ", errorcode=" + errorCode +
                    ", description='" + description + '\'' +
                    '}';
        }
    }
}
