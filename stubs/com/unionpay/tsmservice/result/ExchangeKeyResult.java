// Stand-in for the UnionPay TSM add-on SDK's ExchangeKeyResult (com.unionpay.tsmservice, not
// served): a session key; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

public class ExchangeKeyResult {
    private final String sessionKey;

    public ExchangeKeyResult(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}
