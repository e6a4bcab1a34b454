// Stand-in for the UnionPay TSM add-on SDK's EncryptDataResult (com.unionpay.tsmservice, not
// served): encrypted data; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

import java.util.List;

public class EncryptDataResult {
    private final List<String> encryptData;

    public EncryptDataResult(List<String> encryptData) {
        this.encryptData = encryptData;
    }

    public List<String> getEncryptData() {
        return encryptData;
    }
}
