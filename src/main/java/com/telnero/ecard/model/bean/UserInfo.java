/*
 * Extends BasicInfoBean with the raw swap strings, an account id, an avatar path, a nickname, a
 * phone and a url. Several setters only forward to inherited setters under other names. setMobile
 * also keeps its value in swapPhone. setSwapEmail and setSwapFax store the raw string and also
 * split a semicolon-separated value into a list, which they hand to an inherited list setter.
 */
package com.telnero.ecard.model.bean;

import com.telnero.ecard.framework.util.StringUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserInfo extends BasicInfoBean {

    private String swapPhone;
    private String swapEmail;
    private String swapFax;
    private String swapTitle;
    private String swapDepartment;
    private String swapAddress;
    private String accountId;
    private String avatarPath;
    private String nickName;
    private String phone;
    private String url;

    @Override
    public void setMobile(String mobile) {
        // swapPhone is set before the inherited setter runs, so getSwapPhone returns exactly the
        // value that was passed.
        this.swapPhone = mobile;
        super.setMobile(mobile);
    }

    public String getSwapDepartment() {
        return swapDepartment;
    }

    public String getSwapAddress() {
        return swapAddress;
    }

    public void setSwapDepartment(String swapDepartment) {
        this.swapDepartment = swapDepartment;
    }

    public String getSwapTitle() {
        return swapTitle;
    }

    public void setSwapAddress(String swapAddress) {
        this.swapAddress = swapAddress;
    }

    public String getSwapPhone() {
        return swapPhone;
    }

    public void setSwapTitle(String swapTitle) {
        this.swapTitle = swapTitle;
    }

    public String getSwapEmail() {
        return swapEmail;
    }

    public void setSwapEmail(String swapEmail) {
        this.swapEmail = swapEmail;
        // When StringUtils2.isBlank reports the value as blank, only the raw field changes and the
        // inherited list stays as it was.
        if (!StringUtils2.isBlank(swapEmail)){
            List<String> telephones = new ArrayList<>();
            // "a;b" becomes [a, b]. String.split drops trailing empty strings, so "a;b;" also
            // gives [a, b], but "a;;b" keeps an empty middle entry. A split yields a fixed-size
            // list from Arrays.asList, while a single value goes into a growable ArrayList.
            if (swapEmail.contains(";")){
                telephones = Arrays.asList(swapEmail.split(";"));
            } else {
                telephones.add(swapEmail);
            }
            setTelephones(telephones);
        }
    }

    public String getSwapFax() {
        return swapFax;
    }

    public void setSwapFax(String swapFax) {
        this.swapFax = swapFax;
        // Parses like setSwapEmail: "x;y" gives [x, y], and a value without ';' becomes a
        // one-element list.
        if (!StringUtils2.isBlank(swapFax)){
            List<String> faxList = new ArrayList<>();
            if (swapFax.contains(";")){
                faxList = Arrays.asList(swapFax.split(";"));
            } else {
                faxList.add(swapFax);
            }
            setWebsites(faxList);
        }
    }

    /**
     * The account's client id; UserInfoStore names its file after it.
     */
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Returns the same value as getAccountId.
     */
    public String getUserId() {
        return accountId;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    public void setChineseName(String name) {
        setName(name);
    }

    public String getEnName() {
        return getEnglishName();
    }

    public void setEnName(String englishName) {
        setEnglishName(englishName);
    }

    public void setJobTitle(String title) {
        setTitle(title);
    }

    public void setCompanyName(String company) {
        setCompany(company);
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    /**
     * Writes the same nickName field as setNickName.
     */
    public void setNickname(String nickName) {
        this.nickName = nickName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
