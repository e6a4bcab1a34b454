package com.telnero.ecard.model.message.netservice.oracloud.bean;

/**
 * @ClassName: FriendAgreeBean
 * @Description: 朋友同意申请消息 实体
 */

public class FriendAgreeBean {
    /**
     * All fields are strings with no logic, so missing values stay null.
     */
    public String messageid;       //string	消息ID
    public String module;
    public String clientid;        //string	发送方cid
    public String mobile;          //string	好友手机号
    public String realname;        //string	联系人名称
    public String fromvcardid;     //string	发送者名片ID
    public String vcardid;         //string	申请加的好友(人)名片ID(包括新增和老客户)
    public String picture;
    public String imid;            //string	好友IM ID，自己的IM ID，服务器端赋值
    public String cardid;          //string	友联名片ID，自己的名片ID
    public String invita;          //string	邀请方式
    /**
     * toString leaves out fromvcardid and vcardid, so they never appear in log output.
     */
    @Override
    public String toString() {
        return "FriendAgreeBean{" +
                "mobile='" + mobile + '\'' +
                ", realname='" + realname + '\'' +
                ", clientid='" + clientid + '\'' +
                ", imid='" + imid + '\'' +
                ", cardid='" + cardid + '\'' +
                ", picture='" + picture + '\'' +
                ", module='" + module + '\'' +
                ", messageid='" + messageid + '\'' +
                ", invita='" + invita + '\'' +
                '}';
    }
}
