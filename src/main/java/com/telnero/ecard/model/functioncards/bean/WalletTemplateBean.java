/*
 * Holds one wallet card template record as a mutable bean built on BaseBean, with a getter and
 * setter for each stored field. Most accessors only read or write their field. getBankName and
 * getCompanyId instead parse ruleJson with a new Gson instance into the inner Rule object on every
 * call and pull one property out of it. Nothing parsed is cached, so a new JSON string passed to
 * setRule shows up on the next call to either method.
 */
package com.telnero.ecard.model.functioncards.bean;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.telnero.ecard.model.bean.BaseBean;

import java.util.List;

public class WalletTemplateBean extends BaseBean {
    private String argeement;
    /**
     * Kept as given: the setter stores the caller's list reference and the getter returns that
     * same reference.
     */
    private List<String> bin;
    private String cardRes;
    private int cardType;
    private String cardTypeName;
    private int cardUnits;
    private String cardUnitsMame;
    private String description;
    private int issynch;
    private String keyWord;
    private String localPatha;
    private String localPathb;
    private String personData;
    private String personnum;
    private String picPatha;
    private String picPathb;
    /**
     * Raw JSON text. It is parsed only on demand by getBankName and getCompanyId and is exposed
     * through getRule and setRule rather than an accessor pair named after the field.
     */
    private String ruleJson;
    private String tagId;
    private String thumbnail;
    private String vcard;

    public String getArgeement() {
        return this.argeement;
    }

    /**
     * The rule JSON takes precedence over cardUnitsMame. For example, ruleJson {"name":"X"}
     * returns "X". Both {"name":""} and an empty ruleJson fall back to cardUnitsMame, which may
     * itself be null.
     */
    public String getBankName() {
        String name = null;
        if (!TextUtils.isEmpty(ruleJson)) {
            // A fresh Gson is built on each call because no parsed Rule is stored on the bean.
            Gson gson = new Gson();
            Rule ruleObj = gson.fromJson(ruleJson, Rule.class);
            name = ruleObj.getName();
        }

        // TextUtils.isEmpty treats both null and "" as missing, so an absent name key and an empty
        // name both trigger the fallback.
        return TextUtils.isEmpty(name) ? this.cardUnitsMame : name;
    }

    public List<String> getBin() {
        return this.bin;
    }

    public String getCardRes() {
        return this.cardRes;
    }

    public int getCardType() {
        return this.cardType;
    }

    public String getCardTypeName() {
        return this.cardTypeName;
    }

    public int getCardUnits() {
        return this.cardUnits;
    }

    public String getCardUnitsMame() {
        return this.cardUnitsMame;
    }

    /**
     * Unlike getBankName, there is no fallback. An empty ruleJson or a rule without company_id
     * yields null.
     */
    public String getCompanyId() {
        String companyId = null;
        if (!TextUtils.isEmpty(ruleJson)) {
            Gson gson = new Gson();
            Rule ruleObj = gson.fromJson(ruleJson, Rule.class);
            // The JSON key must be spelled exactly company_id, because Gson matches keys to the
            // Rule field names by default.
            companyId = ruleObj.getCompany_id();
        }

        return companyId;
    }

    public String getDescription() {
        return this.description;
    }

    public int getIssynch() {
        return this.issynch;
    }

    public String getKeyWord() {
        return this.keyWord;
    }

    public String getLocalPatha() {
        return this.localPatha;
    }

    public String getLocalPathb() {
        return this.localPathb;
    }

    public String getPersonData() {
        return this.personData;
    }

    public String getPersonnum() {
        return this.personnum;
    }

    public String getPicPatha() {
        return this.picPatha;
    }

    public String getPicPathb() {
        return this.picPathb;
    }

    /**
     * Returns the unparsed JSON string, not a Rule object. Callers that need fields go through
     * getBankName or getCompanyId.
     */
    public String getRule() {
        return ruleJson;
    }

    public String getTagId() {
        return this.tagId;
    }

    public String getThumbnail() {
        return this.thumbnail;
    }

    public String getVcard() {
        return this.vcard;
    }

    public void setArgeement(String argeement) {
        this.argeement = argeement;
    }

    public void setBin(List<String> bin) {
        this.bin = bin;
    }

    public void setCardRes(String cardRes) {
        this.cardRes = cardRes;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public void setCardTypeName(String cardTypeName) {
        this.cardTypeName = cardTypeName;
    }

    public void setCardUnits(int cardUnits) {
        this.cardUnits = cardUnits;
    }

    public void setCardUnitsMame(String cardUnitsMame) {
        this.cardUnitsMame = cardUnitsMame;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIssynch(int issynch) {
        this.issynch = issynch;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public void setLocalPatha(String localPatha) {
        this.localPatha = localPatha;
    }

    public void setLocalPathb(String localPathb) {
        this.localPathb = localPathb;
    }

    public void setPersonData(String personData) {
        this.personData = personData;
    }

    public void setPersonnum(String personnum) {
        this.personnum = personnum;
    }

    public void setPicPatha(String picPatha) {
        this.picPatha = picPatha;
    }

    public void setPicPathb(String picPathb) {
        this.picPathb = picPathb;
    }

    public void setRule(String rule) {
        this.ruleJson = rule;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

    @Override
    public String toString() {
        // Prints only a subset of the fields. serverId is inherited from BaseBean, and the rule is
        // printed as its raw JSON text.
        return "WalletTemplateBean{serverId='" + this.serverId + '\'' +
                ", picPatha='" + this.picPatha + '\'' +
                ", picPathb='" + this.picPathb + '\'' +
                ", cardType=" + this.cardType +
                ", cardTypeName='" + this.cardTypeName + '\'' +
                ", cardUnits=" + this.cardUnits +
                ", cardUnitsMame='" + this.cardUnitsMame + '\'' +
                ", description='" + this.description + '\'' +
                ", rule='" + this.ruleJson + '\'' +
                ", issynch='" + this.issynch + '\'' +
                '}';
    }

    /**
     * Shape that ruleJson is parsed into. It has no setters, so its values come only from
     * deserialization. Because the class is non-static, constructing it with new outside the bean
     * needs an enclosing WalletTemplateBean instance.
     */
    public class Rule {
        private String company_id;
        private String name;
        private int type;
        private String url;

        public Rule() {
        }

        public String getCompany_id() {
            return this.company_id;
        }

        public String getName() {
            return this.name;
        }

        public int getType() {
            return this.type;
        }

        public String getUrl() {
            return this.url;
        }
    }

    /**
     * Named int constants. The bean's own code never compares cardType against them.
     */
    public static class TypeTwo {
        public static final int CREDIT_CARD = 2;
        public static final int DEBIT_CARD = 3;
    }
}
