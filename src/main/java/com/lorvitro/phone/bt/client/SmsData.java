package com.lorvitro.phone.bt.client;

/**
 * 短信信息
 * 功能: 存放短信数据
 */
public class SmsData {
    /**
     * "_id:date" when filled from the system inbox.
     */
    private String sendId;// 唯一ID
    private String date;// 短信接收日期
    private String address;// 短信发送地址
    private String body;// 短信发送内容

    public String getSendId() {
        return sendId;
    }

    /**
     * Every setter maps null to "", so a field that has been set never reads back as null. Fields
     * never set stay null.
     */
    public void setSendId( String sendId) {
        if (sendId == null) {
            this.sendId = "";
        } else {
            this.sendId = sendId;
        }
    }

    public String getDate() {
        return date;
    }

    public void setDate( String date) {
        if (date == null) {
            this.date = "";
        } else {
            this.date = date;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress( String address) {
        if (address == null) {
            this.address = "";
        } else {
            this.address = address;
        }
    }

    public String getBody() {
        return body;
    }

    public void setBody( String body) {
        if (body == null) {
            this.body = "";
        } else {
            this.body = body;
        }
    }

    
    /**
     * Used in debug logs and includes the full message body.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SmsData{");
        sb.append("ID='").append(sendId).append('\'');
        sb.append(", address='").append(address).append('\'');
        sb.append(", body='").append(body).append('\'');
        sb.append(", date='").append(date).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
