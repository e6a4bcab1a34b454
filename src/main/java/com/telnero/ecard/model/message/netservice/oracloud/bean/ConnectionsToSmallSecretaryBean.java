/*
 * Public-field holder for one contact entry in a connections-assistant message, with a toString
 * for logging.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class ConnectionsToSmallSecretaryBean {
    public String uuid;
    public String exchid;
    public String picture;    public String vcard;
    public String clientid;
    public String avar;
    public String name;
    /**
     * holdernum, certification and relationship are ints, so they read 0 when unset, while the
     * String fields read null.
     */
    public int holdernum;
    public String holdercard;
    public String shared;
    public int certification;
    public int relationship;


    /**
     * Prints every field; holdercard is the only String shown without quotes.
     */
    @Override
    public String toString() {
        return "ConnectionsToSmallSecretaryBean{" +
                "uuid='" + uuid + '\'' +
                ", exchid='" + exchid + '\'' +
                ", picture='" + picture + '\'' +
                ", vcard='" + vcard + '\'' +
                ", clientid='" + clientid + '\'' +
                ", avar='" + avar + '\'' +
                ", name='" + name + '\'' +
                ", holdernum=" + holdernum +
                ", holdercard=" + holdercard +
                ", shared='" + shared + '\'' +
                ", certification=" + certification +
                ", relationship=" + relationship +
                '}';
    }
}
