/*
 * Holder for a remark-reminder task about a contact, carrying the remind ID, reminder date,
 * contact and owner names, and a remark class.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class RemarkTaskCreateBean {

    /**
     * vcardid 联系人ID
     * remarkdate 备注需要提醒日期
     * contactname 联系人名称
     * fusername 所属用户名
     * CLASSES 备注类型(正面负面、例如：香烟、饮料)
     */
    public String vcardid;

    public String remindid;

    public String remarkdate;
    public String contactname;
    public String fusername;
    /**
     * classes is an int here, though the block comment spells it CLASSES; toString wraps its value
     * in quotes anyway.
     */
    public int classes;

    @Override
    public String toString() {
        return "RemarkTaskCreateBean{" +
                "vcardid='" + vcardid + '\'' +
                ", remindid='" + remindid + '\'' +
                ", remarkdate='" + remarkdate + '\'' +
                ", contactname='" + contactname + '\'' +
                ", fusername='" + fusername + '\'' +
                ", classes='" + classes + '\'' +
                '}';
    }
}
