/*
 * Abstract base for sync managers: it holds the listener told when a sync finishes and the current
 * sync type, and both request hooks do nothing unless a subclass overrides them.
 */
package com.telnero.ecard.framework.datamanager.sync;

import com.telnero.ecard.model.bean.BaseBean;

public abstract class BaseSyncManager {
    protected SyncFinishListener callback;
    public String syncType;

    public interface SyncFinishListener {
        public void onSyncFinished(String content, String syncType, boolean isSuccess);
    }

    public void setCallback(SyncFinishListener callback) {
        this.callback = callback;
    }

    public void onSyncRequested(String syncType, BaseBean data) {

    }

    public void onDownloadRequested(String syncType, BaseBean data) {

    }

}
