/*
 * Read-only holder for a failed business-card notice: the six private fields have getters but no
 * setters or constructor, so nothing in this class assigns them.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class BusinessCardFailedBean {

    private String clientid;
    private String vcardid;
    private String mobile;
    private String touuid;
    private String fromuuid;
    private String realname;

    public String getClientid() {
        return clientid;
    }

    public String getFromuuid() {
        return fromuuid;
    }

    public String getMobile() {
        return mobile;
    }

    public String getRealname() {
        return realname;
    }

    public String getTouuid() {
        return touuid;
    }

    public String getVcardid() {
        return vcardid;
    }

    /**
     * Lists all six fields, realname first, each value in single quotes; a null field prints as
     * null.
     */
    @Override
    public String toString() {
        return "BusinessCardFailedBean{" +
                "realname='" + realname + '\'' +
                ", clientid='" + clientid + '\'' +
                ", vcardid='" + vcardid + '\'' +
                ", mobile='" + mobile + '\'' +
                ", touuid='" + touuid + '\'' +
                ", fromuuid='" + fromuuid + '\'' +
                '}';
    }

}
