/*
 * One user setting returned by getUserConfig: its name, its value as a string, and its modify
 * time. modifytime is an int here, while FunctionCardSyncListItem uses a long.
 */
package com.telnero.ecard.framework.net.response;

public class UserConfigListItem {
    private String optname;
    private String optvalue;
    private int modifytime;

    public int getModifytime() {
        return modifytime;
    }

    public String getOptname() {
        return optname;
    }

    public String getOptvalue() {
        return optvalue;
    }

    public void setModifytime(int modifytime) {
        this.modifytime = modifytime;
    }

    public void setOptname(String optname) {
        this.optname = optname;
    }

    public void setOptvalue(String optvalue) {
        this.optvalue = optvalue;
    }
}
