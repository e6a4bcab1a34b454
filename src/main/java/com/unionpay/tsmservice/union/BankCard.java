/*
 * Data holder for one card record: application identity and status, card number parts, bank
 * contacts, download details and a numeric card id. Every string starts empty and the id starts at
 * -1, so unset values read as "" or -1, never null. Fields are package-private and only some have
 * setters. The contact, download, description and provider fields can therefore be assigned only
 * by code in this package.
 */
package com.unionpay.tsmservice.union;

public class BankCard {

    String appid = "";
    String appname = "";       //应用名称
    String appIcon = "";
    String appDesc = "";       //描述
    String appProviderName = "";       //供应商
    String appStatus = "";     //应用状态

    String mPanId = "";
    String mPan = "";          //卡号
    String mPanFour = "";      //卡后4位
    String cardType = "";       //卡种类型

    String callCenterNumber = "";    //客服电话
    String email = "";         //邮箱
    String website = "";       //官网

    String apkIcon = "";       //下载用
    String apkName = "";       //下载用
    String apkPackageName = ""; //下载用
    String apkDownloadUrl = "";    //下载用
    String apkSign = "";           //下载用


    /**
     * Stays a primitive long: -1 means no id. setOraCardId unboxes into it and getOraCardId boxes
     * it back.
     */
    long oraCardId = -1;         //卡片唯一标识
    /**
     * Separate from mPanFour. setLastDigits and getLastDigits touch only this field, and toString
     * prints both.
     */
    String lastDigits = "";

    public String getAppid() {
        return appid;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException before the field changes.
     */
    public void setOraCardId(Long oraCardId) {
        this.oraCardId = oraCardId;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getAppProviderName() {
        return appProviderName;
    }

    public void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public  String getAppStatus(){
        return appStatus;
    }

    public void setMPanId(String mPanId) {
        this.mPanId = mPanId;
    }

    public  String getMPanId(){
        return  mPanId;
    }

    public void setMPan(String mPan) {
        this.mPan = mPan;
    }

    public  String getMPan(){
        return  mPan;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardType() {
        return cardType;
    }


    public void setLastDigits(String lastDigits){
        this.lastDigits = lastDigits;
    }

    public String getCallCenterNumber() {
        return callCenterNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getApkIcon() {
        return apkIcon;
    }

    public String getApkName() {
        return apkName;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String getApkDownloadUrl() {
        return apkDownloadUrl;
    }

    public String getApkSign() {
        return apkSign;
    }

    /**
     * Boxes the primitive, so the result is never null. It is -1 when no id was set.
     */
    public Long getOraCardId() {
        return oraCardId;
    }

    public String getLastDigits() {
        return lastDigits;
    }

    @Override
    public String toString() {
        // Includes every field, the full card number mPan among them, under the label TSMBankCard.
        // Strings are wrapped in single quotes while oraCardId is printed bare.
        return "TSMBankCard{" +
                "appid='" + appid + '\'' +
                ", appname='" + appname + '\'' +
                ", appIcon='" + appIcon + '\'' +
                ", appDesc='" + appDesc + '\'' +
                ", appProviderName='" + appProviderName + '\'' +
                ", APPStatus='" + appStatus + '\'' +
                ", mPanId='" + mPanId + '\'' +
                ", mPan='" + mPan + '\'' +
                ", mPanFour='" + mPanFour + '\'' +
                ", cardType='" + cardType + '\'' +
                ", CallCenterNumber='" + callCenterNumber + '\'' +
                ", Email='" + email + '\'' +
                ", Website='" + website + '\'' +
                ", ApkIcon='" + apkIcon + '\'' +
                ", ApkName='" + apkName + '\'' +
                ", ApkPackageName='" + apkPackageName + '\'' +
                 ", ApkDownloadUrl='" + apkDownloadUrl + '\'' +
                ", ApkSign='" + apkSign + '\'' +
                ", oraCardID=" + oraCardId +
                ", lastDigits='" + lastDigits + '\'' +

                '}';
    }
}
