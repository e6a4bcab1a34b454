// Stand-in for the UnionPay TSM add-on SDK's ECashTopUpResult (com.unionpay.tsmservice, not
// served): the outcome of an e-cash top-up; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

public class ECashTopUpResult {
    private final String balance;
    private final String overdraw;

    public ECashTopUpResult(String balance, String overdraw) {
        this.balance = balance;
        this.overdraw = overdraw;
    }

    public String getBalance() {
        return balance;
    }

    public String getOverdraw() {
        return overdraw;
    }
}
