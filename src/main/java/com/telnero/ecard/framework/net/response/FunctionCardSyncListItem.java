/*
 * One change record returned by the function-card sync call: the module, the operation, the id
 * within that module and when it changed. Unlike UserConfigListItem, modifytime is a long, so
 * values past the int range fit.
 */
package com.telnero.ecard.framework.net.response;

public class FunctionCardSyncListItem {
    private String module;
    private String operation;
    private long modifytime;
    private String moduleid;

    public long getModifytime() {
        return modifytime;
    }

    public String getModule() {
        return module;
    }

    public String getModuleid() {
        return moduleid;
    }

    public String getOperation() {
        return operation;
    }

    public void setModifytime(long modifytime) {
        this.modifytime = modifytime;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
