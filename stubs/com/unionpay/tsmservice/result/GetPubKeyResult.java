// Stand-in for the UnionPay TSM add-on SDK's GetPubKeyResult (com.unionpay.tsmservice, not
// served): a public key; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

public class GetPubKeyResult {
    private final String pubKey;

    public GetPubKeyResult(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getPubKey() {
        return pubKey;
    }
}
