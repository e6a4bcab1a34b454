/*
 * Holds a server response's status, optional error and untyped params, filled through setters and
 * read through getters. getErrorCode reads the code from the nested Error so callers need not
 * check it for null.
 */
package com.telnero.ecard.framework.datamanager.utils;

public class ResponseHeader {
    private int status;
    private Error error;
    private Object params;

    public Error getError() {
        return error;
    }

    public int getErrorCode() {
        // With no error set, the code reads as 0, the same as an Error whose code was never set.
        return error != null ? error.errorcode : 0;
    }

    public Object getParams() {
        return params;
    }

    public int getStatus() {
        return status;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static class Error {
        private String description;
        private int errorcode;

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
