/*
 * Holder for a contact's business-card change notice, naming the card, its owner and the changed
 * fields, with a toString listing all five.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class FriendCardUpdateBean {
    //	string	联系人名片ID
    public String vcardid;
    //	string	联系人cid
    public String clientid;
    //	string	联系人名称
    public String realname;
    //	string	变更字段内容
    public String changefields;
    //	string  变更字段的时候名片是否需要互动
    public String interactive;

    /**
     * Every field, interactive included, is a String and is printed in quotes.
     */
    @Override
    public String toString() {
        return "FriendCardUpdateBean{" +
                "vcardid='" + vcardid + '\'' +
                ", clientid='" + clientid + '\'' +
                ", realname='" + realname + '\'' +
                ", changefields='" + changefields + '\'' +
                ", interactive='" + interactive + '\'' +
                '}';
    }
}
