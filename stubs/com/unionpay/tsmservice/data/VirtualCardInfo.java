// Stand-in for the UnionPay TSM add-on SDK's VirtualCardInfo (com.unionpay.tsmservice, not
// served): number and balance of a virtual card.
package com.unionpay.tsmservice.data;

public class VirtualCardInfo {
    private final String cardNo;
    private final String balance;

    public VirtualCardInfo(String cardNo, String balance) {
        this.cardNo = cardNo;
        this.balance = balance;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getBalance() {
        return balance;
    }
}
