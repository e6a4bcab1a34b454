/*
 * Generic reply envelope that pairs a ResponseHeader with a body of the caller's chosen type.
 */
package com.telnero.ecard.framework.net.response;

public class BodyResponse<T> {
    private ResponseHeader head;
    private T body;

    public T getBody() {
        return body;
    }

    public ResponseHeader getHead() {
        return head;
    }

    /**
     * A missing head counts as failure, so only a parsed header with status 0 succeeds.
     */
    public boolean isSucceeded() {
        return head != null && head.getStatus() == 0;
    }

    public void setBody(T body) {
        this.body = body;
    }

    public void setHead(ResponseHeader head) {
        this.head = head;
    }
}
