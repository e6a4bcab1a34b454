/*
 * Serializable description of one sync job, with a type, job id, server id, operation code and
 * time stamp; toString is its only behavior.
 */
package com.telnero.ecard.model.bean;

import java.io.Serializable;

/**
 * 同步JobBean
 *
 * Job的描述，同步服务使用
 */
public class SyncJobBean implements Serializable {

    private String type;
    private long jobId;
    private String serverId;
    private int operation;
    private long timeStamp;  //时间戳

    @Override
    public String toString() {
        return "SyncJobBean{" +
                "type='" + type + '\'' +
                ", jobId=" + jobId +
                ", serverId='" + serverId + '\'' +
                ", operation=" + operation +
                ", timeStamp=" + timeStamp +
                '}';
    }

    /**
     * Extends OperationCode, so the inherited codes 0 to 4 can be read as Operation.ADD and so on,
     * and adds DOWNLOAD as the next code, 5.
     */
    public static class Operation extends BaseBean.OperationCode {
        public static final int DOWNLOAD = 5;
    }
}
