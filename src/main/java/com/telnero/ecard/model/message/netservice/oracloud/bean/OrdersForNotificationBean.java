/*
 * Holder for an order notification; the block comment shows one sample value per field.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class OrdersForNotificationBean {


    /**
     * messagetype : 12
     * content : 共创人数不足，由企户版出资支付，已完成吸粉任务？
     * orderid : 73d9afed5e9a692bd31df84dda483244
     * createdtime : 2014
     */

    public int messagetype;
    public String content;
    public String orderid;
    public long createdtime;

    /**
     * messagetype and createdtime print as bare numbers, orderid and content in quotes.
     */
    @Override
    public String toString() {
        return "OrdersForNotificationBean{" +
                "messagetype=" + messagetype +
                ", orderid='" + orderid + '\'' +
                ", content='" + content + '\'' +
                ", createdtime=" + createdtime +
                '}';
    }
}
