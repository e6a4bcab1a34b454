/*
 * Holds the reply to a personal page update notice, whose single public field exchid callers read
 * directly.
 */
package com.telnero.ecard.model.message.netservice.oracloud.bean.response;

/**
 * response of personal page update notice
 */
public class PersonalPageUpdateNoticeBean {
    public String exchid;

    @Override
    public String toString() {
        return "PersonalPageUpdateNoticeBean{" +
                "exchid='" + exchid +
                '}';
    }
}
