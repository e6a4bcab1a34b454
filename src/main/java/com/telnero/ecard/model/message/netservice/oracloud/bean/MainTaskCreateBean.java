/*
 * Holder for a follow-up task notice about a contact, keyed by the card's vcardid.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class MainTaskCreateBean {
    //	string	联系人名称
    public String realname;
    //	string	所属用户
    public String clientid;
    //	string	最后联系日期
    public String lastcontact;
    //string vcardid 名片ID
    public String vcardid;

    /**
     * vcardid is left out of this output; only name, owner and last-contact date show.
     */
    @Override
    public String toString() {
        return "MainTaskCreateBean{" +
                "realname='" + realname + '\'' +
                ", clientid='" + clientid + '\'' +
                ", lastcontact='" + lastcontact + '\'' +
                '}';
    }
}
