/*
 * Status header shared by BodyResponse and HeadResponse. Their success checks treat status 0 as
 * success, and an optional error object adds a code and a description.
 */
package com.telnero.ecard.framework.net.response;

public class ResponseHeader {
    private int status;
    /**
     * Kept as an untyped Object, so callers must cast params to whatever shape they expect.
     */
    private Object params;
    /**
     * Typed with the Error class of com.telnero.ecard.framework.datamanager.utils.ResponseHeader.
     * getError and setError use that same type, not the nested Error declared in this class.
     */
    private com.telnero.ecard.framework.datamanager.utils.ResponseHeader.Error error;

    public com.telnero.ecard.framework.datamanager.utils.ResponseHeader.Error getError() {
        return error;
    }

    /**
     * Returns 0 when no error object was parsed, so a code of 0 alone does not show whether an
     * error object was present.
     */
    public int getErrorCode() {
        return error != null ? error.getErrorcode() : 0;
    }

    public Object getParams() {
        return params;
    }

    public int getStatus() {
        return status;
    }

    public void setError(com.telnero.ecard.framework.datamanager.utils.ResponseHeader.Error error) {
        this.error = error;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static class Error {
        private int errorcode;
        private String description;

        public String getDescription() {
            return description;
        }

        public int getErrorcode() {
            return errorcode;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setErrorcode(int errorcode) {
            this.errorcode = errorcode;
        }
    }
}
