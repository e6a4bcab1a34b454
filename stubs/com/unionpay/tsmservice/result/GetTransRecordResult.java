// Stand-in for the UnionPay TSM add-on SDK's GetTransRecordResult (com.unionpay.tsmservice, not
// served): the transactions of a card; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

import com.unionpay.tsmservice.data.TransRecord;

public class GetTransRecordResult {
    private final TransRecord[] transRecords;

    public GetTransRecordResult(TransRecord[] transRecords) {
        this.transRecords = transRecords;
    }

    public TransRecord[] getTransRecords() {
        return transRecords;
    }
}
