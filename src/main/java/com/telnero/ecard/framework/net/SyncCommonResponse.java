/*
 * Paged sync reply whose items are mapped into syncInfos; getList returns that same list typed as
 * Object.
 */
package com.telnero.ecard.framework.net;

import java.util.List;

@SuppressWarnings("unused")
public class SyncCommonResponse extends PagedResponse {

    private List<SyncInfo> syncInfos;

    public List<SyncInfo> getSyncInfos() {
        return syncInfos;
    }


    @Override
    public Object getList() {
        return getSyncInfos();
    }

    public class SyncInfo {
    }

    public static class Module {
    }


}
