/*
 * Callback pair through which sync tasks report success, or failure with a code.
 */
package com.telnero.ecard.framework.datamanager.sync;

public interface SyncCallback {

    void onSuccess2(Object obj);

    void onFailure2(int code, String e);
}
