/*
 * Holds one account's login and profile values in plain fields. Every String starts as "" and
 * every int as -1, so an unset int reads -1 rather than 0. Most fields are reached under several
 * accessor names: for example, getMobile, getMobilePhone and getPhoneNumber all read mPhone, and
 * getClientId, getAccountId and getUserId all read mUserName. Setting a field under one name
 * changes it for all of its aliases, so a field shared by differently named setters holds
 * whichever value was written last.
 */
package com.telnero.ecard.model.bean;

public class ItemEntity {
    /**
     * Strings default to "", so their getters return non-null until a setter stores null.
     */
    private String mPhone = "";
    private String passWord = "";
    private String token = "";
    /**
     * Ints start at -1. setSystype, setExpiration and setExpired all write this one field.
     */
    private int systype = -1;
    /**
     * Distinct from mUserName: only getMClientid and setMClientid touch it, while getClientId and
     * setClientId go to mUserName.
     */
    private String mClientid = "";
    /**
     * setMUserName, setClientId and setClientid all write this field.
     */
    private String mUserName = "";
    private String email = "";
    /**
     * Kept apart from email; each of the two has its own getter and setter.
     */
    private String emailAddress = "";
    /**
     * getStatus, getLoginStatus and getLoginType all read this field, and setStatus and
     * setLoginStatus both write it.
     */
    private int status = -1;
    private int retry = -1;
    private int code = -1;
    private String extraF = "";
    private String extraG = "";
    private String alias = "";
    private String extraA = "";
    private String extraB = "";
    /**
     * setFlag and setLoginTime both write it, and only getFlag reads it back.
     */
    private String flag = "";
    private String extraC = "";
    private String extraD = "";
    private String extraE = "";
    private String modifyContent ="";
    /**
     * Separate from mUserName: getUserName returns this field, while getMUserName returns
     * mUserName.
     */
    private String userName = "";
    /**
     * getCountry, getCountryCode and getMobileCode all return this one value.
     */
    private String country = "";
    private String avatar = "";
    private String realName = "";
    private String nickname = "";
    private String vcardId = "";
    private String inviteCode = "";
    private String expiryDate = "";
    private String overDays = "";
    /**
     * getImid/getImId and setImid/setImId are case variants over this one field.
     */
    private int imId = -1;
    /**
     * setPassed and setIsPassed both write it.
     */
    private int passed = -1;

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

    /**
     * mUserName holds the account's client id (the ClientID column): the per-user database
     * client_<id>.db, the DAOs and the providers are all named after it.
     */
    public String getMUserName() {
        return mUserName;
    }

    public String getClientId() {
        return mUserName;
    }

    public void setClientId(String clientId) {
        this.mUserName = clientId;
    }

    public void setClientid(String clientId) {
        this.mUserName = clientId;
    }

    public String getAccountId() {
        return mUserName;
    }

    public String getUserId() {
        return mUserName;
    }

    /**
     * The login name (UserName_string, the phone number the user logged in with).
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the same value as getPassWord.
     */
    public String getPassword() {
        return passWord;
    }

    /**
     * token holds the access token (the Token_string column).
     */
    public String getAccessToken() {
        return token;
    }

    public void setAccessToken(String accessToken) {
        this.token = accessToken;
    }

    /**
     * systype holds the token's expiration.
     */
    public void setExpiration(int expiration) {
        this.systype = expiration;
    }

    public void setExpired(int expired) {
        this.systype = expired;
    }

    /**
     * flag holds the login time (LoginModel sends it as "time").
     */
    public void setLoginTime(String loginTime) {
        this.flag = loginTime;
    }

    /**
     * status holds the login state: 0 logged in (Login_status 0, or a loaded account).
     */
    public int getLoginStatus() {
        return status;
    }

    public void setLoginStatus(int loginStatus) {
        this.status = loginStatus;
    }

    public int getLoginType() {
        return status;
    }

    /**
     * getMobile, getMobilePhone and getPhoneNumber all return mPhone, which setMPhone and
     * setMobile write.
     */
    public String getMobile() {
        return mPhone;
    }

    public String getMobilePhone() {
        return mPhone;
    }

    public String getPhoneNumber() {
        return mPhone;
    }

    public void setMobile(String mobile) {
        this.mPhone = mobile;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return country;
    }

    public String getMobileCode() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Writes avatar, the same field setAvatar writes.
     */
    public void setAvatarPath(String avatarPath) {
        this.avatar = avatarPath;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Returns vcardId; its setter is spelled setVcardId.
     */
    public String getVCardId() {
        return vcardId;
    }

    public void setVcardId(String vcardId) {
        this.vcardId = vcardId;
    }

    public int getImid() {
        return imId;
    }

    public int getImId() {
        return imId;
    }

    public void setImid(int imId) {
        this.imId = imId;
    }

    public void setImId(int imId) {
        this.imId = imId;
    }

    public int getPassed() {
        return passed;
    }

    public void setPassed(int passed) {
        this.passed = passed;
    }

    public void setIsPassed(int passed) {
        this.passed = passed;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getOverDays() {
        return overDays;
    }

    public void setOverDays(String overDays) {
        this.overDays = overDays;
    }

    @Override
    public String toString() {
        return
                "ItemEntity [mPhone=" + mPhone + ", passWord=" + passWord
                        + ", token=" + token + ", mClientid=" + mClientid
                        + ", mUserName=" + mUserName + ", email=" + email + "]";
    }
}
