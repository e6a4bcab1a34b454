// Stand-in for the UnionPay TSM add-on SDK's GetCardInfoResult (com.unionpay.tsmservice, not
// served): the virtual cards; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

import com.unionpay.tsmservice.data.VirtualCardInfo;

public class GetCardInfoResult {
    private final VirtualCardInfo[] virtualCardInfo;

    public GetCardInfoResult(VirtualCardInfo[] virtualCardInfo) {
        this.virtualCardInfo = virtualCardInfo;
    }

    public VirtualCardInfo[] getVirtualCardInfo() {
        return virtualCardInfo;
    }
}
