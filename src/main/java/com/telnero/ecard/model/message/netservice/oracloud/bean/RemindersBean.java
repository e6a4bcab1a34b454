/*
 * Holder for a schedule reminder: ID, start and end times, content, place, creation time and the
 * schedulefrom state code.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class RemindersBean {
    public String scheduleid;
    /**
     * starttime, endtime and createtime are raw long values, printed as bare numbers by toString.
     */
    public long starttime;
    public long endtime;
    /*日程内容*/
    public String content;
    /*日程地点*/
    public String address;
    public long createtime;
    /*
                0：日程提醒到期
                1：日程提醒中
            */
    public int schedulefrom;

    @Override
    public String toString() {
        return "RemindersBean{" +
                "scheduleid='" + scheduleid + '\'' +
                ", starttime=" + starttime +
                ", endtime=" + endtime +
                ", content='" + content + '\'' +
                ", address='" + address + '\'' +
                ", createtime=" + createtime +
                ", schedulefrom=" + schedulefrom +
                '}';
    }
}
