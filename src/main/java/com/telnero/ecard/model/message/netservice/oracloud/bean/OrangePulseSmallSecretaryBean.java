/*
 * Holder for an assistant notice item: id and parent id, title, content, image, link, type,
 * creation time as a long, and a notify flag as text.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean;

public class OrangePulseSmallSecretaryBean {

    public String id;
    public String pid;
    public String title;
    public String content;
    public long createtime;
    public String image;
    public String type;
    public String url;
    public String isnotify;

    /**
     * String fields are quoted; createtime is printed as a bare number.
     */
    @Override
    public String toString() {
        return "OrangePulseSmallSecretaryBean{" +
                "id='" + id + '\'' +
                "pid='" + pid + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", createtime=" + createtime +
                ", image='" + image + '\'' +
                ", type='" + type + '\'' +
                ", url='" + url + '\'' +
                ", isnotify='" + isnotify + '\'' +
                '}';
    }
}
