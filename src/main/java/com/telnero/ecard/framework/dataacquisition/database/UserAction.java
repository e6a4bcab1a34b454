/*
 * Holds the fields of one row of the useraction table so that UserActionDao can pass rows between
 * the content provider and its callers. The DAO fills an instance from a cursor when querying and
 * reads its getters when inserting.
 */
package com.telnero.ecard.framework.dataacquisition.database;

public class UserAction {
    /**
     * The row's _id from the provider; it stays 0 until setId is called.
     */
    private long id;

    private String actionType;
    private String data;
    private long timestamp;

    /**
     * Starts as "" so an action whose client id is never set is inserted with empty text rather
     * than null.
     */
    private String clientId = "";
    private int logPriority;
    /**
     * sendType and timeliness have setters but no getters, so outside this class they are visible
     * only through toString.
     */
    private String sendType;
    private String timeliness;

    public String getActionType() {
        return actionType;
    }
    public void setLogPriority(int value) {
        logPriority = value;
    }
    public void setTimestamp(long value) {
        timestamp = value;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getData() {
        return data;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public int getLogPriority() {
        return logPriority;
    }

    public void setTimeliness(String timeliness) {
        this.timeliness = timeliness;
    }

    public long getId() {
        return id;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserAction {, id='");
        sb.append(id);
        sb.append("', actiontype='");
        sb.append(actionType);
        sb.append("', data='");
        sb.append(data);
        sb.append("', timestamp='");
        sb.append(timestamp);
        sb.append("', logPriority='");
        sb.append(logPriority);
        sb.append("', sendType='");
        sb.append(sendType);
        sb.append("', timeliness='");
        sb.append(timeliness);
        sb.append("'}");
        return sb.toString();
    }
}
