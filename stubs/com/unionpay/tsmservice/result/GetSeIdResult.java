// Stand-in for the UnionPay TSM add-on SDK's GetSeIdResult (com.unionpay.tsmservice, not served):
// the id of the secure element; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

public class GetSeIdResult {
    private final String seId;

    public GetSeIdResult(String seId) {
        this.seId = seId;
    }

    public String getSeId() {
        return seId;
    }
}
