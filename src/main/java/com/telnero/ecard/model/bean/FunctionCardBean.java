/*
 * Bean for one stored card, extending BaseBean with card identity, template, image paths, usage
 * markers, balances, mileage and points, and a bill kept as a JSON string. Jackson annotations map
 * the JSON keys cardid, tempid and cardcreatedmode onto their camel-case fields. cardId and the
 * inherited serverId are kept equal by setCardId and setServerId. Some getters derive values:
 * getLastFourNum fills and caches from cardno, getCreditCardBill and getDebitCardBill parse
 * cardbill, and getfirstChar goes through PinyinConverter. Nested constant holders give the codes
 * that certification, cardCreatedMode, commonused and tempupdatehints take, and
 * LastUsedTimeComparator orders cards by last use.
 */
package com.telnero.ecard.model.bean;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.telnero.ecard.framework.net.GetBillResponse;
import com.telnero.ecard.framework.util.PinyinConverter;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.view.home.CardType;
import com.telnero.ecard.view.myself.util.DateUtils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 功能卡对象
 */
public class FunctionCardBean extends BaseBean implements Serializable {

    public String deviceid; //设备号
    public String pan;
    public String panId;
    public String panStatus;
    public String issuerName;
    /**
     * Read from and written to JSON under the key "cardid"; setCardId keeps it equal to the
     * inherited serverId.
     */
    @JsonProperty(value = "cardid")
    private String cardId; // 卡片号
    private String applyId; // 申请号
    /**
     * Bound to the JSON key "tempid" instead of the field name.
     */
    @JsonProperty(value = "tempid")
    private String tempId; // 模板号

    private String localcardid; // 本地卡片号

    /**
     * Cache filled lazily by getLastFourNum from cardno when empty; setLastFourNum can also set it
     * directly.
     */
    private String lastFourNum; //卡号后四位

    private String cardCategory;	//卡种类
    private String cardname;        //卡名字
    private String cardno;          //卡号
    private String validdate;       //有效日期
    private String username;        //用户名
    private String passwd;          //密码
    private String picpatha;      //图片路径
    private String picpathb;      //图片路径
    /**
     * Card type code: getCardType and getModule both return it, and toFunctionCardType maps it
     * through CardType.fromCode.
     */
    private int module;

    /**
     * Bound to the JSON key "cardcreatedmode"; the values are defined in the nested
     * CardCreatedMode class.
     */
    @JsonProperty(value="cardcreatedmode")
    private int cardCreatedMode; //卡片制作方式，见CardCreatedMode

    private long createTime;		//创建时间
    private String barcode;         //会员卡条形码
    private int commonused;           //是否常用
    /**
     * Written by setCommonused: reset to 0 for NORMAL_USED, set to the current time in
     * milliseconds for COMMON_USED.
     */
    private long commonusetime;          //设为常用的时间

    private int isdefault;            //是否默认
    /**
     * Takes the codes in the nested Certification class: 1, 2 or 3.
     */
    private int certification;       //实名认证标识，见Certification

    private String lastusetime;      //最后使用时间
    private String phone;           //手机号

    private String location;        //地址

    /**
     * Starts at NO_NEED (0), so a freshly built card shows no template update hint until set to
     * NEED_UPDATE or UPDATING.
     */
    private int tempupdatehints = TempUpdateHints.NO_NEED;      //模板是否提示更新， 0:无需更新，1：需要更新 2 : 更新中
    /**
     * isScanningCard reads this: only the exact string "1" counts.
     */
    private String hasedit;            //为"1"时表示扫描生成
    private int sorting;
    private String tempPath;
    private String cardlevel;
    private String safecode;
    private String email;
    private String emailpwd;
    private long extendmodifytime;
    private String merchantUrl;

    private int gatherstate;

    private int validswipecard;
    private String ruleId;
    private String cardbalance;      //可用余额
    private String cardscore;       //卡积分
    private String checkInTime;
    private String consumfee;


    private boolean isCancelled;

    /**
     * Both getCreditCardBill and getDebitCardBill parse this same string, each into its own type.
     */
    private String cardbill;	//这是账单详情，存的是Json字符串

    private String mileage;	//里程
    private String leg;      //段数
    private String monthexpiredeile;	//这个月将过期里程
    private String yearexpiredmile;    //日历年将过期里程
    private String upmile;	//升舱里程
    private String upleg;	//升舱段数
    private String uptotalmile;	//升舱总里程
    private String uptotalleg;	//升舱总段数
    private int integral;            //积分
    private int monthexpiredintegral;            //这个月将过期积分
    private int thmonexpiredintegral;            //下月将过期积分
    private int yearexpiredintegral;            //日历年将过期积分
    private String thmonexpiredmile;            //下月将过期里程
    private int upintegral;            //升舱积分
    private int uptotalintegral;            //升舱总积分

    /**
     * Sets only the type code; the inherited id stays -1 and flags stay 0.
     */
    public FunctionCardBean(int module) {
        this.module = module;
    }

    /**
     * Leaves module at 0 and every other field at its default.
     */
    public FunctionCardBean() {
    }

    public String getApplyId() {
        return applyId;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getCardCategory() {
        return cardCategory;
    }

    public int getCardCreatedMode() {
        return cardCreatedMode;
    }

    public String getCardId() {
        return cardId;
    }

    /**
     * 卡片类型
     */
    public int getCardType() {
        return module;

    }

    public String getCardbalance() {
        return cardbalance;
    }

    public String getCardbill() {
        return cardbill;
    }

    public String getCardlevel() {
        return cardlevel;
    }

    public String getCardname() {
        return cardname;
    }

    public String getCardno() {
        return cardno;
    }

    public String getCardscore() {
        return cardscore;
    }

    public int getCertification() {
        return certification;
    }

    public String getCheckInTime() {
        return checkInTime;
    }

    public int getCommonused() {
        return commonused;
    }

    public long getCommonusetime() {
        return commonusetime;
    }

    public String getConsumfee() {
        return consumfee;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Hands the stored JSON string to GetBillResponse.getBills and returns what it parses.
     */
    public GetBillResponse.BillInfo getCreditCardBill() {
        return GetBillResponse.getBills(cardbill);
    }

    /**
     * Parses cardbill as a DebitCardBill with Gson; returns null when cardbill is null or empty.
     */
    public DebitCardBill getDebitCardBill() {
        return DebitCardBill.getBill(cardbill);
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getEmail() {
        return email;
    }

    public String getEmailpwd() {
        return emailpwd;
    }

    public long getExtendmodifytime() {
        return extendmodifytime;
    }

    public int getGatherstate() {
        return gatherstate;
    }

    public String getHasedit() {
        return hasedit;
    }

    public int getIntegral() {
        return integral;
    }

    public int getIsdefault() {
        return isdefault;
    }

    public String getIssuerName() {
        return issuerName;
    }

    /**
     * Derives the value only when nothing is cached and cardno is non-empty.
     */
    public String getLastFourNum() {
        if (TextUtils.isEmpty(lastFourNum) && !TextUtils.isEmpty(cardno)) {
            // Spaces are stripped first, so a number stored in blocks such as "6222 0000 1234"
            // becomes "622200001234".
            String cardNo = cardno.replaceAll(" ", "");
            // Only more than four characters yields a value; for "622200001234" the substring from
            // index 8 to 12 gives "1234", which is cached and returned on later calls.
            if(cardNo.length() > 4) {
                lastFourNum = cardNo.substring(
                        cardNo.length() - 4, cardNo.length());
            }
        }
        return lastFourNum;
    }

    public String getLastusetime() {
        return lastusetime;
    }

    public String getLeg() {
        return leg;
    }

    public String getLocalcardid() {
        return localcardid;
    }

    public String getLocation() {
        return location;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    public String getMileage() {
        return mileage;
    }

    public int getModule() {
        return module;
    }

    public String getMonthexpiredeile() {
        return monthexpiredeile;
    }

    public int getMonthexpiredintegral() {
        return monthexpiredintegral;
    }

    public String getPan() {
        return pan;
    }

    public String getPanId() {
        return panId;
    }

    public String getPanStatus() {
        return panStatus;
    }

    public String getPasswd() {
        return passwd;
    }

    public String getPhone() {
        return phone;
    }

    public String getPicpatha() {
        return picpatha;
    }

    public String getPicpathb() {
        return picpathb;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getSafecode() {
        return safecode;
    }

    public int getSorting() {
        return sorting;
    }

    public String getTempId() {
        return tempId;
    }

    public String getTempPath() {
        return tempPath;
    }

    public int getTempupdatehints() {
        return tempupdatehints;
    }

    public int getThmonexpiredintegral() {
        return thmonexpiredintegral;
    }

    public String getThmonexpiredmile() {
        return thmonexpiredmile;
    }

    public int getUpintegral() {
        return upintegral;
    }

    public String getUpleg() {
        return upleg;
    }

    public String getUpmile() {
        return upmile;
    }

    public int getUptotalintegral() {
        return uptotalintegral;
    }

    public String getUptotalleg() {
        return uptotalleg;
    }

    public String getUptotalmile() {
        return uptotalmile;
    }

    public String getUsername() {
        return username;
    }

    public String getValiddate() {
        return validdate;
    }

    public int getValidswipecard() {
        return validswipecard;
    }

    public int getYearexpiredintegral() {
        return yearexpiredintegral;
    }

    public String getYearexpiredmile() {
        return yearexpiredmile;
    }

    /**
     * Converts cardname with PinyinConverter, upper-cases and trims it, then takes the first
     * character; trimming first means leading spaces don't become the result.
     */
    public char getfirstChar() {
        return PinyinConverter.toPinyin(cardname).toUpperCase().trim().charAt(0);
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * 该卡片是否使用扫描方式生成
     *
     * @return 扫描卡片为true
     */
    public boolean isScanningCard() {
        return ((hasedit != null) && hasedit.equals("1"));
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    public void setCardCategory(String cardCategory) {
        this.cardCategory = cardCategory;
    }

    public void setCardCreatedMode(int cardCreatedMode) {
        this.cardCreatedMode = cardCreatedMode;
    }

    /**
     * Also writes the inherited serverId field directly, so the two ids stay equal after this
     * call.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
        serverId = cardId;
    }

    public void setCardbalance(String cardbalance) {
        this.cardbalance = cardbalance;
    }

    public void setCardbill(String cardbill) {
        this.cardbill = cardbill;
    }

    public void setCardlevel(String cardlevel) {
        this.cardlevel = cardlevel;
    }

    public void setCardname(String cardname) {
        this.cardname = cardname;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public void setCardscore(String cardscore) {
        this.cardscore = cardscore;
    }

    public void setCertification(int certification) {
        this.certification = certification;
    }

    public void setCheckInTime(String checkInTime) {
        this.checkInTime = checkInTime;
    }

    /**
     * Only the two CommonUsed values touch commonusetime; any other value stores the flag and
     * leaves the time as it was.
     */
    public void setCommonused(int commonused) {
        this.commonused = commonused;
        // NORMAL_USED (0) clears the time to 0.
        if (commonused == CommonUsed.NORMAL_USED) {
            setCommonusetime(0);
        } else if (commonused == CommonUsed.COMMON_USED) {
            setCommonusetime(System.currentTimeMillis());
        }
    }

    public void setCommonusetime(long commonusetime) {
        this.commonusetime = commonusetime;
    }

    public void setConsumfee(String consumfee) {
        this.consumfee = consumfee;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailpwd(String emailpwd) {
        this.emailpwd = emailpwd;
    }

    public void setExtendmodifytime(long extendmodifytime) {
        this.extendmodifytime = extendmodifytime;
    }

    public void setGatherstate(int gatherstate) {
        this.gatherstate = gatherstate;
    }

    public void setHasedit(String hasedit) {
        this.hasedit = hasedit;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public void setIsdefault(int isdefault) {
        this.isdefault = isdefault;
    }

    public void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public void setLastFourNum(String lastFourNum) {
        this.lastFourNum = lastFourNum;
    }

    public void setLastusetime(String lastusetime) {
        this.lastusetime = lastusetime;
    }

    public void setLeg(String leg) {
        this.leg = leg;
    }

    public void setLocalcardid(String localcardid) {
        this.localcardid = localcardid;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMerchantUrl(String merchantUrl) {
        this.merchantUrl = merchantUrl;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setModule(int module) {
        this.module = module;
    }

    public void setMonthexpiredeile(String monthexpiredeile) {
        this.monthexpiredeile = monthexpiredeile;
    }

    public void setMonthexpiredintegral(int monthexpiredintegral) {
        this.monthexpiredintegral = monthexpiredintegral;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setPanId(String panId) {
        this.panId = panId;
    }

    public void setPanStatus(String panStatus) {
        this.panStatus = panStatus;
    }

    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPicpatha(String picpatha) {
        this.picpatha = picpatha;
    }

    public void setPicpathb(String picpathb) {
        this.picpathb = picpathb;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setSafecode(String safecode) {
        this.safecode = safecode;
    }

    /**
     * Mirror of setCardId: the base field is set first, then cardId gets the same value, so
     * whichever setter runs last decides both ids.
     */
    @Override
    public void setServerId(String serverId) {
        super.setServerId(serverId);
        cardId = serverId;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public void setTempId(String tempId) {
        this.tempId = tempId;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setTempupdatehints(int tempupdatehints) {
        this.tempupdatehints = tempupdatehints;
    }

    public void setThmonexpiredintegral(int thmonexpiredintegral) {
        this.thmonexpiredintegral = thmonexpiredintegral;
    }

    public void setThmonexpiredmile(String thmonexpiredmile) {
        this.thmonexpiredmile = thmonexpiredmile;
    }

    public void setUpintegral(int upintegral) {
        this.upintegral = upintegral;
    }

    public void setUpleg(String upleg) {
        this.upleg = upleg;
    }

    public void setUpmile(String upmile) {
        this.upmile = upmile;
    }

    public void setUptotalintegral(int uptotalintegral) {
        this.uptotalintegral = uptotalintegral;
    }

    public void setUptotalleg(String uptotalleg) {
        this.uptotalleg = uptotalleg;
    }

    public void setUptotalmile(String uptotalmile) {
        this.uptotalmile = uptotalmile;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setValiddate(String validdate) {
        this.validdate = validdate;
    }

    public void setValidswipecard(int validswipecard) {
        this.validswipecard = validswipecard;
    }

    public void setYearexpiredintegral(int yearexpiredintegral) {
        this.yearexpiredintegral = yearexpiredintegral;
    }

    public void setYearexpiredmile(String yearexpiredmile) {
        this.yearexpiredmile = yearexpiredmile;
    }

    /**
     * Converts the stored module code through CardType.fromCode; the result depends on what that
     * method returns for the code.
     */
    public CardType toFunctionCardType() {
        return CardType.fromCode(getModule());
    }

    @Override
    public String toString() {
        // Lists most fields, with strings in quotes and ints unquoted; lastFourNum, deviceid and
        // the pan fields are not included.
        return "FunctionCardBean{" +
                "applyId='" + applyId + '\'' +
                ", cardId='" + cardId + '\'' +
                ", localcardid='" + localcardid + '\'' +
                ", module=" + module +
                ", tempId='" + tempId + '\'' +
                ", cardCreatedMode=" + cardCreatedMode +
                ", picpatha='" + picpatha + '\'' +
                ", picpathb='" + picpathb + '\'' +
                ", cardname='" + cardname + '\'' +
                ", cardCategory='" + cardCategory + '\'' +
                ", cardno='" + cardno + '\'' +
                ", username='" + username + '\'' +
                ", passwd='" + passwd + '\'' +
                ", validdate='" + validdate + '\'' +
                ", barcode='" + barcode + '\'' +
                ", commonused=" + commonused +
                ", commonusetime=" + commonusetime +
                ", isdefault=" + isdefault +
                ", certification=" + certification +
                ", lastusetime='" + lastusetime + '\'' +
                ", phone='" + phone + '\'' +
                ", location='" + location + '\'' +
                ", sorting=" + sorting +
                ", createTime=" + createTime +
                ", tempPath='" + tempPath + '\'' +
                ", validswipecard=" + validswipecard +
                ", ruleId='" + ruleId + '\'' +
                ", cardbalance='" + cardbalance + '\'' +
                ", cardscore='" + cardscore + '\'' +
                ", checkInTime='" + checkInTime + '\'' +
                ", cardlevel='" + cardlevel + '\'' +
                ", consumfee='" + consumfee + '\'' +
                ", safecode='" + safecode + '\'' +
                ", email='" + email + '\'' +
                ", emailpwd='" + emailpwd + '\'' +
                ", cardbill='" + cardbill + '\'' +
                ", isCancelled=" + isCancelled +
                ", mileage='" + mileage + '\'' +
                ", leg='" + leg + '\'' +
                ", monthexpiredeile='" + monthexpiredeile + '\'' +
                ", yearexpiredmile='" + yearexpiredmile + '\'' +
                ", upmile='" + upmile + '\'' +
                ", uptotalmile='" + uptotalmile + '\'' +
                ", uptotalleg='" + uptotalleg + '\'' +
                ", integral=" + integral +
                ", monthexpiredintegral=" + monthexpiredintegral +
                ", thmonexpiredintegral=" + thmonexpiredintegral +
                ", yearexpiredintegral=" + yearexpiredintegral +
                ", thmonexpiredmile='" + thmonexpiredmile + '\'' +
                ", upintegral=" + upintegral +
                ", uptotalintegral=" + uptotalintegral +
                ", gatherstate=" + gatherstate +
                '}';
    }

    /**
     * Values for the certification field: 1 passed, 2 waiting, 3 to verify again.
     */
    public static class Certification {
        public static final int SUCCESS = 1;            //通过实名验证
        public static final int TO_VERIFY = 2;          //待验证
        public static final int TO_VERIFY_AGAIN = 3;    //重新验证
    }

    /**
     * Values for cardCreatedMode, numbered 1 to 4.
     */
    public static class CardCreatedMode {
        public static final int TEMPLATE_MODE = 1;          //模板生成
        public static final int PRESET_TEMPLATE_MODE = 2;   //预设模板生成
        public static final int ALLOW_UPDATE_TEMPLATE = 3;  //经过模板更新后生成
        public static final int HANDLE_MODE = 4;
    }

    /**
     * Orders cards by lastusetime, latest first, after converting each string with
     * StringUtils2.toLongOrZero.
     */
    public static class LastUsedTimeComparator implements Comparator<FunctionCardBean> {

        // 最后使用时间较晚的排在前面
        @Override
        public int compare(FunctionCardBean card1,
                           FunctionCardBean card2) {
            long firstTime = StringUtils2.toLongOrZero(card1.getLastusetime());
            long secondTime = StringUtils2.toLongOrZero(card2.getLastusetime());

            // The sign of the difference picks the result: e.g. card1 at 2000 and card2 at 1000
            // give 1000 > 0, so -1 puts card1 first.
            long beforeAndLater = firstTime - secondTime;

            // Equal times give 0, so a stable sort keeps such cards in their original order.
            if (beforeAndLater == 0) {
                return 0;
            } else if (beforeAndLater > 0) {
                return -1;
            } else {
                return 1;
            }
        }

    }

    /**
     * The two values setCommonused checks to reset or stamp commonusetime.
     */
    public interface CommonUsed {
        int NORMAL_USED = 0;    //不常用
        int COMMON_USED = 1;    //常用卡片
    }

    /**
     * 卡片数量限制
     */
    public interface NumberLimit {
        /**
         * Upper bound of 7 for travel cards.
         */
        int MAX_TRAVEL_CARD = 7;    //出行卡最大数量
    }

    public interface LoginType {
        int LOGIN_TYPE_FLIGHT = 1;      //航班
        int LOGIN_TYPE_HOTEL = 2;       //酒店
    }

    /**
     * Values for tempupdatehints; the field starts at NO_NEED.
     */
    public interface TempUpdateHints {
        int NO_NEED = 0;    //卡片不需要更新
        int NEED_UPDATE = 1; //卡片该提示更新
        int UPDATING = 2;   //正在更新模板
    }

    /**
     * One debit card transaction; it is stored as JSON in the card's cardbill string and turned
     * back into an object with Gson.
     */
    public static class DebitCardBill {
        /**
         * With Gson's default mapping, the JSON keys are the field names: balanceTime, dealType,
         * dealMoney and balance.
         */
        private long balanceTime;   //交易完成时间
        private String dealType;    //交易类型
        private String dealMoney;   //交易金额
        private String balance;     //余额

        public static DebitCardBill getBill(String jsonStr) {
            Gson gson = new Gson();
            // A null or empty string returns null without calling Gson; otherwise Gson parses the
            // string into a new DebitCardBill.
            if (!TextUtils.isEmpty(jsonStr))
                return gson.fromJson(jsonStr, DebitCardBill.class);
            else
                return null;
        }

        public static String toJson(DebitCardBill bill) {
            Gson gson = new Gson();
            // A null bill returns null instead of being serialized; otherwise the result is the
            // JSON form that getBill reads back.
            if (bill != null)
                return gson.toJson(bill, DebitCardBill.class);
            else
                return null;
        }

        public String getBalance() {
            return balance;
        }

        public long getBalanceTime() {
            return balanceTime;
        }

        public String getDealMoney() {
            return dealMoney;
        }

        public String getDealType() {
            return dealType;
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public void setBalanceTime(long balanceTime) {
            this.balanceTime = balanceTime;
        }

        public void setDealMoney(String dealMoney) {
            this.dealMoney = dealMoney;
        }

        public void setDealType(String dealType) {
            this.dealType = dealType;
        }

        @Override
        public String toString() {
            // balanceTime is shown only as month and day through DateUtils.formatDateChinese with
            // the pattern "MM/dd".
            return "DebitCardBill{" +
                    "dealType='" + dealType + '\'' +
                    ", dealMoney='" + dealMoney + '\'' +
                    ", balance='" + balance + '\'' +
                    ", balanceTime=" + DateUtils.formatDateChinese(balanceTime, "MM/dd") +
                    '}';
        }
    }
}
