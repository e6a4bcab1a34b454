// Stand-in for the UnionPay TSM add-on SDK's GetAccountBalanceResult (com.unionpay.tsmservice,
// not served): the balance of an account; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

public class GetAccountBalanceResult {
    private final Balance balance;

    public GetAccountBalanceResult(Balance balance) {
        this.balance = balance;
    }

    public Balance getBalance() {
        return balance;
    }

    public static class Balance {
        private final String amount;

        public Balance(String amount) {
            this.amount = amount;
        }

        public String getAmount() {
            return amount;
        }
    }
}
