/* Stand-in for the iFlytek speech SDK's UnderstanderResult: the understanding of one utterance as the SDK's JSON text. */
package com.iflytek.cloud;

public class UnderstanderResult {
    private final String result;

    public UnderstanderResult(String result) {
        this.result = result;
    }

    public String getResultString() {
        return result;
    }
}
