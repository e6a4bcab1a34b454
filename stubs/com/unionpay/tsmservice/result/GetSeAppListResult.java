// Stand-in for the UnionPay TSM add-on SDK's GetSeAppListResult (com.unionpay.tsmservice, not
// served): the applications on the secure element; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

import com.unionpay.tsmservice.AppID;

public class GetSeAppListResult {
    private final AppID[] appList;

    public GetSeAppListResult(AppID[] appList) {
        this.appList = appList;
    }

    public AppID[] getAppList() {
        return appList;
    }
}
