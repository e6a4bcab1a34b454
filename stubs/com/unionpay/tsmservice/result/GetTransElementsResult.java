// Stand-in for the UnionPay TSM add-on SDK's GetTransElementsResult (com.unionpay.tsmservice, not
// served): the fields a transaction needs; the stand-in does not answer this request.
package com.unionpay.tsmservice.result;

public class GetTransElementsResult {
    private final String[] debitElements;
    private final String[] creditElements;

    public GetTransElementsResult(String[] debitElements, String[] creditElements) {
        this.debitElements = debitElements;
        this.creditElements = creditElements;
    }

    public String[] getDebitElements() {
        return debitElements;
    }

    public String[] getCreditElements() {
        return creditElements;
    }
}
