/*
 * Header-only reply for calls that return no body.
 */
package com.telnero.ecard.framework.net.response;

public class HeadResponse {
    private ResponseHeader head;

    /**
     * Static, so it can be called on a null reply. It succeeds only when a header exists and its
     * status is 0.
     */
    public static boolean isSuccessful(HeadResponse response) {
        return response != null && response.head != null && response.head.getStatus() == 0;
    }

    public ResponseHeader getHead() {
        return head;
    }

    public void setHead(ResponseHeader head) {
        this.head = head;
    }
}
