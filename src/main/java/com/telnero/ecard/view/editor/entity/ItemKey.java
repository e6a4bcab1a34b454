/*
 * Collects fixed string keys for card fields; each one is a public static final compile-time
 * constant, so callers inline the value and must be rebuilt if a value changes.
 */
package com.telnero.ecard.view.editor.entity;

public class ItemKey {
    public final static String NAME_KEY = "Name";
    public final static String ENGLISHNAME_KEY = "EnglishName";
    public final static String DEPARTMENT_KEY = "Department";
    public final static String TITLE_KEY = "Title";
    public final static String COMPANY_KEY = "Company";
    public final static String INDUSTRY_KEY = "Industry";
    public final static String OFFICEPHONE_KEY = "OfficePhone";
    public final static String MOBILEPHONE_KEY = "MobilePhone";
    /**
     * Numbered keys differ from their base key only by a trailing digit from 1 to 3, so each kind
     * has four distinct keys; the same holds for fax, email and web below.
     */
    public final static String OFFICEPHONE1_KEY = "OfficePhone1";
    public final static String MOBILEPHONE1_KEY = "MobilePhone1";
    public final static String OFFICEPHONE2_KEY = "OfficePhone2";
    public final static String MOBILEPHONE2_KEY = "MobilePhone2";
    public final static String OFFICEPHONE3_KEY = "OfficePhone3";
    public final static String MOBILEPHONE3_KEY = "MobilePhone3";

    public final static String FAX_KEY = "Fax";
    public final static String FAX1_KEY = "Fax1";
    public final static String FAX2_KEY = "Fax2";
    public final static String FAX3_KEY = "Fax3";

    public final static String EMAIL_KEY = "Email";
    public final static String EMAIL1_KEY = "Email1";
    public final static String EMAIL2_KEY = "Email2";
    public final static String EMAIL3_KEY = "Email3";

    public final static String MSN_KEY = "Msn";
    /**
     * Keys compare case-sensitively, and QQ and SKYPE are written in capitals, unlike most values
     * here.
     */
    public final static String QQ_KEY = "QQ";

    public final static String SKYPE_KEY = "SKYPE";
    public final static String WECHAT_KEY = "WeChat";

    public final static String WEB_KEY = "Web";
    public final static String WEB1_KEY = "Web1";
    public final static String WEB2_KEY = "Web2";
    public final static String WEB3_KEY = "Web3";

    public final static String ADDRESS_KEY = "Address";
    public final static String CLIENTID_KEY = "ClientId";
    public final static String CONTACTID_KEY = "ContactID";
    public final static String TIMESTAMP_KEY = "TimeStamp";
    public final static String CARDUUID_KEY = "CardUUID";
    public final static String CARDTYPE_KEY = "CardType";
    public final static String CARDVERSION_KEY = "CardVersion";
    public final static String ECARDTAG_KEY = "EcardTag";

    /**
     * Named without the _KEY suffix, yet it is a plain string key like the rest.
     */
    public final static String COMPANY_LOGO = "CompanyLogo";

    /**
     * The only value in snake case, so it must be spelled with the underscore wherever it is
     * matched.
     */
    public final static String SELFDEFINED_KEY = "self_defined";
    public final static String LAYOUTPATH_KEY = "LayoutPath";

    public final static String CARDSTAMP_KEY = "CardStamp";
    public final static String VCARDID_KEY = "VcardID";

    public final static String BLOG_KEY = "Blog";
}
