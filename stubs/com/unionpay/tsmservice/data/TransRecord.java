// Stand-in for the UnionPay TSM add-on SDK's TransRecord (com.unionpay.tsmservice, not served):
// one transaction of a card.
package com.unionpay.tsmservice.data;

public class TransRecord {
    private final String time;
    private final String merchantName;
    private final String type;
    private final String amount;

    public TransRecord(String time, String merchantName, String type, String amount) {
        this.time = time;
        this.merchantName = merchantName;
        this.type = type;
        this.amount = amount;
    }

    public String getTime() {
        return time;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }
}
