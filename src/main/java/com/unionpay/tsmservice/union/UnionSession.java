/*
 * Process-wide store for state shared along a card flow: card and SMS values, service results and
 * lists, a callback and a fixed bank hotline table. getInstance builds it lazily and reset drops
 * it, so the next call starts from defaults. resetState clears only some per-card values in the
 * current object. Getters hand back the stored objects and arrays themselves, so changes made
 * through them are seen by every later caller.
 */
package com.unionpay.tsmservice.union;

import com.telnero.ecard.model.bean.FunctionCardBean;
import com.unionpay.tsmservice.TsmServiceManager;
import com.unionpay.tsmservice.data.AppUniteApplyRecord;
import com.unionpay.tsmservice.data.CardTypeListItem;
import com.unionpay.tsmservice.data.CheckBinCodeInfo;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.data.UpdateInfo;
import com.unionpay.tsmservice.model.BankHotline;
import com.unionpay.tsmservice.model.UnionVersion;
import com.unionpay.tsmservice.result.GetSMSAuthCodeResult;

import java.util.List;

public class UnionSession {
    /**
     * Null before the first getInstance and again after reset.
     */
    private static UnionSession instance;
    private AppUniteApplyRecord applyRecord;
    private CheckBinCodeInfo binCodeInfo;
    private GetSMSAuthCodeResult smsAuthResult;
    /**
     * Stored and returned as is; nothing in this class calls it.
     */
    private TsmServiceManager callback;
    private String sessionTag;
    private BankHotline[] bankHotlines;
    private String bankCardNo = "";
    private String cardId = "";
    private String cardPan = "";
    /**
     * Starts as "01", unlike the other strings, and resetState leaves it as it is.
     */
    private String cardCategory = "01";
    private String appIdentifier = "";
    private String activationCode = "";
    private String serialNumber = "";
    private String cardSeqNo = "";
    private String cardBalance = "";
    /**
     * -1 means no id. getOraCardId boxes it, so callers never get null.
     */
    private long oraCardId = -1;
    private String cardMobile = "";
    private String smsCode = "";
    private String smsTag = "";
    private String apiVersion = "";
    /**
     * Plain flags with no logic here. resetState does not touch them, so they persist until reset.
     */
    private boolean autoStart = false;
    private int resultCode = -1;
    /**
     * These lists and arrays start null and are replaced whole by their setters, never merged.
     */
    private List<UnionVersion> unionVersions;
    private UniteAppDetail[] appDetails;
    private CardTypeListItem[] cardTypeItems;
    private List<AppInfo> appInfoList;
    private UpdateInfo updateInfo;
    private List<FunctionCardBean> cardBeans;
    private boolean cardSelected = false;
    private boolean hasPendingTask = false;

    /**
     * Private, so getInstance is the only way to build one. It fills the hotline table with
     * thirteen name and phone pairs.
     */
    private UnionSession() {
        bankHotlines = new BankHotline[]{
                new BankHotline(("中国银行"), "95566"),
                new BankHotline(("民生"), "95568"),
                new BankHotline(("招商"), "95555"),
                new BankHotline(("广发"), "400-830-8003"),
                new BankHotline(("平安"), "95511"),
                new BankHotline(("北京"), "95526"),
                new BankHotline(("浦发"), "95528"),
                new BankHotline(("华夏"), "95577"),
                new BankHotline(("工商"), "95588"),
                new BankHotline(("建设"), "95533"),
                new BankHotline(("交通"), "95559"),
                new BankHotline(("中信"), "95558"),
                new BankHotline(("光大"), "95595"),
        };
    }

    /**
     * Creates the instance on the first call and returns the same one until reset. The first call
     * after reset builds a new object with default values.
     */
    public static UnionSession getInstance() {
        if (null != instance) {
            return instance;
        }
        instance = new UnionSession();
        return instance;
    }

    /**
     * Only clears the static reference. Callers still holding the old object keep reading and
     * writing its values.
     */
    public static void reset() {
        instance = null;
    }

    public boolean isCardSelected() {
        return cardSelected;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Null until setUnionVersions is called. UnionEnvHelper.checkUpgrades loops over its list
     * directly, so it throws if given this null.
     */
    public List<UnionVersion> getUnionVersions() {
        return unionVersions;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setResultCode(int code) {
        resultCode = code;
    }

    public void setOraCardId(long id) {
        oraCardId = id;
    }

    public void setApplyRecord(AppUniteApplyRecord record) {
        applyRecord = record;
    }

    public void setBinCodeInfo(CheckBinCodeInfo info) {
        binCodeInfo = info;
    }

    public void setUpdateInfo(UpdateInfo info) {
        updateInfo = info;
    }

    public void setCallback(TsmServiceManager call) {
        callback = call;
    }

    public void setSmsAuthResult(GetSMSAuthCodeResult result) {
        smsAuthResult = result;
    }

    public void setCardSeqNo(String no) {
        cardSeqNo = no;
    }

    public void setCardBeans(List<FunctionCardBean> beans) {
        cardBeans = beans;
    }

    public void setCardSelected(boolean sel) {
        cardSelected = sel;
    }

    public void setCardTypeItems(CardTypeListItem[] items) {
        cardTypeItems = items;
    }

    public void setAppDetails(UniteAppDetail[] appDetails) {
        this.appDetails = appDetails;
    }

    public void setSerialNumber(String sn) {
        serialNumber = sn;
    }

    public void setAppInfoList(List<AppInfo> appList) {
        appInfoList = appList;
    }

    public void setHasPendingTask(boolean has) {
        hasPendingTask = has;
    }

    public List<FunctionCardBean> getCardBeans() {
        return cardBeans;
    }

    public void setActivationCode(String code) {
        activationCode = code;
    }

    public void setUnionVersions(List<UnionVersion> unionVersions) {
        this.unionVersions = unionVersions;
    }

    public void setAutoStart(boolean start) {
        autoStart = start;
    }

    public void setBankCardNo(String no) {
        bankCardNo = no;
    }

    /**
     * Returns the internal array, so a caller that replaces an element changes the table for every
     * later caller until reset.
     */
    public BankHotline[] getBankPhoneList() {
        return bankHotlines;
    }

    /**
     * Restores eight per-card values to their starting ones. cardPan, cardMobile, cardSeqNo,
     * appIdentifier, cardCategory, the stored results, lists, flags and callback all survive, so
     * reset is needed for a full clear.
     */
    public void resetState() {
        serialNumber = "";
        bankCardNo = "";
        smsCode = "";
        cardId = "";
        smsTag = "";
        cardBalance = "";
        oraCardId = -1;
        activationCode = "";
    }

    public void setCardId(String id) {
        cardId = id;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public void setCardPan(String pan) {
        cardPan = pan;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setCardCategory(String category) {
        cardCategory = category;
    }

    public CardTypeListItem[] getCardTypeItems() {
        return cardTypeItems;
    }

    public void setAppIdentifier(String appid) {
        appIdentifier = appid;
    }

    public GetSMSAuthCodeResult getSmsAuthResult() {
        return smsAuthResult;
    }

    public void setCardBalance(String balance) {
        cardBalance = balance;
    }

    public UniteAppDetail[] getAppDetails() {
        return appDetails;
    }

    public void setCardMobile(String phone) {
        cardMobile = phone;
    }

    public CheckBinCodeInfo getBinCodeInfo() {
        return binCodeInfo;
    }

    public void setSmsCode(String code) {
        smsCode = code;
    }

    public AppUniteApplyRecord getApplyRecord() {
        return applyRecord;
    }

    public void setSmsTag(String tag) {
        smsTag = tag;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setSessionTag(String tag) {
        sessionTag = tag;
    }

    public String getBankCardNo() {
        return bankCardNo;
    }

    public void setApiVersion(String version) {
        apiVersion = version;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardPan() {
        return cardPan;
    }

    public String getCardCategory() {
        return cardCategory;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public String getCardBalance() {
        return cardBalance;
    }

    public Long getOraCardId() {
        return oraCardId;
    }

    public String getCardMobile() {
        return cardMobile;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public String getSmsTag() {
        return smsTag;
    }

    public List<AppInfo> getAppInfoList() {
        return appInfoList;
    }

    public TsmServiceManager getCallback() {
        return callback;
    }

    public String getSessionTag() {
        return sessionTag;
    }
}
