package com.telnero.ecard.model.bean;

/**
 * Every String field starts as "" and every int field as -1. A fresh instance therefore returns no
 * null until a setter is given null, and an unset int can be told apart from a real 0.
 */
public class ItemEntity {
    private String mPhone = "";
    private String passWord = "";
    private String token = "";
    private int systype = -1;
    private String mClientid = "";
    private String mUserName = "";
    private String email = "";
    private String emailAddress = "";
    private int status = -1;
    private int retry = -1;
    private int code = -1;
    private String extraF = "";
    private String extraG = "";
    private String alias = "";
    private String extraA = "";
    private String extraB = "";
    private String flag = "";
    private String extraC = "";
    private String extraD = "";
    private String extraE = "";
    /**
     * Starts empty like the other strings; setModifyContent(null) makes the getter return null.
     */
    private String modifyContent ="";

    public String getModifyContent() {
        return modifyContent;
    }

    public void setSystype(int systype) {
        this.systype = systype;
    }

    public void setModifyContent(String modifyContent) {
        this.modifyContent = modifyContent;
    }

    public String getMPhone() {
        return mPhone;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setMPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public String getMClientid() {
        return mClientid;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMClientid(String mClientid) {
        this.mClientid = mClientid;
    }

    public void setMUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    public int getSystype() {
        return systype;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public int getStatus() {
        return status;
    }

    public int getRetry() {
        return retry;
    }

    public int getCode() {
        return code;
    }

    public String getAlias() {
        return alias;
    }

    public String getFlag() {
        return flag;
    }

    public void setExtraA(String extraA) {
        this.extraA = extraA;
    }

    public void setExtraB(String extraB) {
        this.extraB = extraB;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setExtraC(String extraC) {
        this.extraC = extraC;
    }

    public void setExtraD(String extraD) {
        this.extraD = extraD;
    }

    public void setExtraE(String extraE) {
        this.extraE = extraE;
    }

    @Override
    public String toString() {
        return
                "ItemEntity [mPhone=" + mPhone + ", passWord=" + passWord
                        + ", token=" + token + ", mClientid=" + mClientid
                        + ", mUserName=" + mUserName + ", email=" + email + "]";
    }
}
