/*
 * Holder for a friend-application message, with public fields and a toString for logging; the
 * block comment gives one sample value for each of its first fourteen fields.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

/**
 * @ClassName: FriendApplyBean
 * @Description: 朋友申请入库消息 实体
 */

public class FriendApplyBean {

    /**
     * content : 申请
     * fromuuid : 1
     * frienduid : 2
     * touid : 2
     * letter : g
     * fromname : w
     * friendname : h
     * toname : self
     * fromtype : 0
     * mobile : 1
     * gid : 0
     * imid : 2
     * fromcard : 0
     * commonfriend : self
     */

    public String content;
    public String fromuuid;
    public String frienduid;
    public String touid;
    public String letter;
    public String fromname;
    public String friendname;
    public String toname;
    /**
     * fromtype is the only int field, so it reads 0 when absent, while every String field reads
     * null.
     */
    public int fromtype;
    public String mobile;
    public String gid;
    public String imid;
    public String fromcard;
    public String commonfriend;//申请人和我的共同好友
    public String relationship;//申请人和我的关系字段
    public String qrcopyvcardid;//申请人扫码方式,分别是 扫微信，扫二维码 等
    public String fromvcardid;  //申请人名片vcardid
    public String clientid;     //申请人的clientID
    public String relationdata;
    public String realname;

    /**
     * Covers content through commonfriend only; relationship, qrcopyvcardid, fromvcardid,
     * clientid, relationdata and realname don't appear in the output, so inspect those fields
     * directly when debugging.
     */
    @Override
    public String toString() {
        return "FriendApplyBean{" +
                "content='" + content + '\'' +
                ", fromuuid='" + fromuuid + '\'' +
                ", frienduid='" + frienduid + '\'' +
                ", touid='" + touid + '\'' +
                ", letter='" + letter + '\'' +
                ", fromname='" + fromname + '\'' +
                ", friendname='" + friendname + '\'' +
                ", toname='" + toname + '\'' +
                ", fromtype=" + fromtype +
                ", mobile='" + mobile + '\'' +
                ", gid='" + gid + '\'' +
                ", imid='" + imid + '\'' +
                ", fromcard='" + fromcard + '\'' +
                ", commonfriend='" + commonfriend + '\'' +
                '}';
    }
}
