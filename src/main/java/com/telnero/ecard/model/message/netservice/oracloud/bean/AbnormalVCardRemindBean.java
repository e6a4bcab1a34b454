/*
 * Plain data holder for an abnormal business-card reminder message.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class AbnormalVCardRemindBean {
    public String imid;
    public String accountid;
    public String contactname;
    public String vcardid;
    public String picture;
}
