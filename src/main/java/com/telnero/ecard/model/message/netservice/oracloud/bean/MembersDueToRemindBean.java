/*
 * Holder for a membership-expiry reminder: the user ID and the expiry date as a long.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class MembersDueToRemindBean {

    public String userid;
    public long expirydate;

    @Override
    public String toString() {
        return "MembersDueToRemindBean{" +
                "userid='" + userid + '\'' +
                ", expirydate=" + expirydate +
                '}';
    }
}
