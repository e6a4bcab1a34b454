/*
 * Holds one card record as plain fields: identity values, many multi-valued contact lists, the
 * card's CardInfo view, the swap counterpart strings, and several integer flags and codes. Callers
 * fill it through setters and read it through getters. Many fields can be reached under two or
 * three accessor names, so a value stored under one name is read back under every alias of that
 * field. List setters keep the caller's list itself, so the bean and the caller share that list
 * afterwards. The only derived value is getRemarkTime, which scales the stored time down by 1000;
 * nothing else validates or converts input.
 */
package com.telnero.ecard.model.bean;

import com.telnero.ecard.model.card.CardInfo;

import java.util.ArrayList;
import java.util.List;

public class HistoryCardBean {

    private String realname; //实名由姓和名组成
    private String englishname;//英文名由英文姓名组成
    private String picture;
    private String cardId;
    private long vcardId;
    /**
     * Every List field starts as an empty ArrayList, so its getters return a non-null list unless
     * a setter has stored null.
     */
    private List<String> mobile = new ArrayList<>();
    private String name;//姓名
    private List<String> company = new ArrayList<>();
    private List<String> address = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    /**
     * This is a boxed Long that starts at 0L. setTime, setCardTime and setCreateTime all write it,
     * and getRemarkTime unboxes it.
     */
    private Long time = 0L;
    private String label;
    private List<String> telephone = new ArrayList<>();
    private List<String> email = new ArrayList<>();
    private List<String> job = new ArrayList<>();
    private List<String> fax = new ArrayList<>();
    private List<String> web = new ArrayList<>();
    /**
     * Starts as a fresh CardInfo rather than null. setCardView, setCard and setCardInfo all
     * replace this same reference.
     */
    private CardInfo cardView = new CardInfo();

    /**
     * setTitle, setChangeTitle and setModifiedField all write this field, so the last call among
     * them wins.
     */
    private String title;

    private String modifyContent;
    /**
     * Defaults to 0. setMove and setMoveFlag both write it.
     */
    private int move = 0;

    private int count;
    private int historyid;

    private String swapRealname;
    private String swapCompany;
    private String swapAvatar;
    private String swapJob;
    private String swapCardId;
    private String avatar;
    private List<String> department = new ArrayList<>();
    private double score;
    private String swapDepartment;
    /**
     * A String independent of the numeric time field. setStingTime and setTimeText both write it,
     * and neither field is ever derived from the other.
     */
    private String stingTime;
    private long id;

    /**
     * getType/setType and getShowType/setShowType all share this one field.
     */
    private int type;
    /**
     * Written by both setRemark and setContent.
     */
    private String remark;
    /**
     * Written by both setSystype and setSysType.
     */
    private int systype;
    /**
     * Kept apart from email: getCardEmailList and getCardEmails read this list, while getEmailList
     * and getCompanyEmails read email.
     */
    private List<String> cardEmail = new ArrayList<>();
    private int cardFlag;
    private int changeCard;
    private int status;
    /**
     * Independent of id and cardId; only getRemarkId and setRemarkId touch it.
     */
    private long remarkId;
    private double coordinate;

    @Override
    public String toString() {
        // Builds a one-line dump of most fields. Lists print through their own toString (an
        // ArrayList gives [a, b]) and cardView prints through CardInfo's toString. tags, label,
        // count, score, cardEmail, cardFlag, changeCard, status, remarkId and coordinate do not
        // appear.
        return "HistoryCardBean{" +
                "realname='" + realname + '\'' +
                ", englishname='" + englishname + '\'' +
                ", picture='" + picture + '\'' +
                ", cardId='" + cardId + '\'' +
                ", vcardId=" + vcardId +
                ", mobile=" + mobile +
                ", name='" + name + '\'' +
                ", company=" + company +
                ", address=" + address +
                ", time=" + time +
                ", stingTime='" + stingTime + '\'' +
                ", title='" + title + '\'' +
                ", modifyContent='" + modifyContent + '\'' +
                ", avatar='" + avatar + '\'' +
                ", telephone=" + telephone +
                ", email=" + email +
                ", swapDepartment='" + swapDepartment + '\'' +
                ", job=" + job +
                ", fax=" + fax +
                ", web=" + web +
                ", cardView=" + cardView +
                ", move=" + move +
                ", historyid=" + historyid +
                ", swapRealname='" + swapRealname + '\'' +
                ", swapCompany='" + swapCompany + '\'' +
                ", swapAvatar='" + swapAvatar + '\'' +
                ", swapJob='" + swapJob + '\'' +
                ", swapCardId='" + swapCardId + '\'' +
                ", department=" + department +
                ", id=" + id +
                ", type=" + type +
                ", remark='" + remark + '\'' +
                ", systype=" + systype +
                '}';
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the boxed value, which is null after setTime(null) or setCreateTime(null).
     */
    public Long getTime() {
        return time;
    }

    public String getLabel() {
        return label;
    }

    public List<String> getTags() {
        return tags;
    }

    /**
     * Returns the live list, not a copy, so adding to or removing from it changes this bean; the
     * same holds for every list getter here.
     */
    public List<String> getCompany() {

        return company;
    }

    public String getName() {
        return name;
    }

    public String getEnglishName()
    {
        return englishname;
    }

    /**
     * getRealName returns this same field, and setRealname and setRealName both write it.
     */
    public String getRealname() {
        return realname;
    }

    public List<String> getMobile() {
        return mobile;
    }

    public String getSwapRealname() {
        return swapRealname;
    }

    public String getAvatar() {
        return avatar;
    }

    public List<String> getDepartment() {
        return department;
    }

    public String getSwapAvatar() {
        return swapAvatar;
    }

    public int getMove() {
        return move;
    }

    public List<String> getFax() {
        return fax;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<String> getWeb() {
        return web;
    }

    /**
     * Reads the field that both setHistoryid and setHistoryId write.
     */
    public int getHistoryId() {
        return historyid;
    }

    public String getPicture() {
        return picture;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public List<String> getAddress() {
        return address;
    }

    public String getStingTime() {
        return stingTime;
    }

    public String getSwapCardId() {
        return swapCardId;
    }

    /**
     * getLocalName returns this same value.
     */
    public String getCardId() {
        return cardId;
    }

    public long getVcardId() {
        return vcardId;
    }

    public int getCount() {
        return count;
    }

    public int getSystype() {
        return systype;
    }

    public List<String> getJob() {
        return job;
    }

    public CardInfo getCardView() {
        return cardView;
    }

    public List<String> getEmail() {
        return email;
    }

    public List<String> getTelephone() {
        return telephone;
    }

    public long getId() {
        return id;
    }

    public int getType()
    {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }
    /**
     * Stores into cardId, not into the numeric id field that setId writes.
     */
    public void setCardId(String id) {
        this.cardId = id;
    }
    public void setCardView(CardInfo card) {
        this.cardView= card;
    }

    public void setVcardId(long id) {
        this.vcardId = id;
    }

    public void setRealname(String realname) {
        this.realname= realname;
    }
    public void setEnglishName(String englishname)
    {
        this.englishname= englishname;
    }
    /**
     * Stores the caller's list itself, so later edits by the caller show up here. Passing null
     * makes getMobile, getMobileList and getMobiles all return null.
     */
    public void setMobile(List<String> mobile) {
        this.mobile= mobile;
    }
    public void setCompany(List<String> company) {
        this.company= company;
    }

    public void setPicture(String picture) {
        this.picture= picture;
    }
    public void setAddress(List<String> address) {
        this.address= address;
    }
    public void setTags(List<String> tags) {
        this.tags= tags;
    }
    public void setTelephone(List<String> telephone) {
        this.telephone= telephone;
    }
    /**
     * Fills the same email list that setEmailList and setCompanyEmails write; cardEmail is not
     * touched.
     */
    public void setEmail(List<String> role) {
        this.email= role;
    }

    public void setJob(List<String> job) {
        this.job= job;
    }

    public void setFax(List<String> role) {
        this.fax= role;
    }

    public void setWeb(List<String> role) {
        this.web= role;
    }

    public void setTitle(String title) {
        this.title= title;
    }

    public void setCount(int count) {
        this.count= count;
    }

    public void setName(String name) {
        this.name= name;
    }
    /**
     * Accepts null, unlike setCardTime, which takes a primitive long and autoboxes it.
     */
    public void setTime(Long time) {
        this.time= time;
    }

    public void setMove(int move) {
        this.move= move;
    }

    public void setLabel(String label) {
        this.label= label;
    }

    public void setSystype(int type)
    {
        this.systype = type;
    }

    public void setStingTime(String time) {
        this.stingTime= time;
    }
    public void setDepartment(List<String> department) {
        this.department= department;
    }
    /**
     * setHistoryId writes this same field.
     */
    public void setHistoryid(int historyid) {
        this.historyid= historyid
        ;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * An alias of getMobile and getMobiles; all three return the one mobile list.
     */
    public List<String> getMobileList() {
        return mobile;
    }

    public void setMobileList(List<String> mobile) {
        this.mobile = mobile;
    }

    /**
     * An alias of getCompany and getCompanyNames over the one company list.
     */
    public List<String> getCompanyList() {
        return company;
    }

    public void setCompanyList(List<String> company) {
        this.company = company;
    }

    /**
     * An alias of getAddress and getAddresses.
     */
    public List<String> getAddressList() {
        return address;
    }

    public void setAddressList(List<String> address) {
        this.address = address;
    }

    public List<String> getTelephoneList() {
        return telephone;
    }

    public void setTelephoneList(List<String> telephone) {
        this.telephone = telephone;
    }

    public List<String> getEmailList() {
        return email;
    }

    public void setEmailList(List<String> email) {
        this.email = email;
    }

    /**
     * Reads cardEmail, which is a different list from the one getEmailList returns.
     */
    public List<String> getCardEmailList() {
        return cardEmail;
    }

    public void setCardEmailList(List<String> cardEmail) {
        this.cardEmail = cardEmail;
    }

    public List<String> getJobList() {
        return job;
    }

    public void setJobList(List<String> job) {
        this.job = job;
    }

    public List<String> getFaxList() {
        return fax;
    }

    public void setFaxList(List<String> fax) {
        this.fax = fax;
    }

    public List<String> getWebList() {
        return web;
    }

    public void setWebList(List<String> web) {
        this.web = web;
    }

    public List<String> getDepartmentList() {
        return department;
    }

    public void setDepartmentList(List<String> department) {
        this.department = department;
    }

    public List<String> getMobiles() {
        return mobile;
    }

    public void setMobiles(List<String> mobile) {
        this.mobile = mobile;
    }

    public List<String> getCompanyNames() {
        return company;
    }

    public void setCompanyNames(List<String> company) {
        this.company = company;
    }

    public List<String> getAddresses() {
        return address;
    }

    public void setAddresses(List<String> address) {
        this.address = address;
    }

    public List<String> getTelephones() {
        return telephone;
    }

    public void setTelephones(List<String> telephone) {
        this.telephone = telephone;
    }

    public List<String> getCardEmails() {
        return cardEmail;
    }

    public void setCardEmails(List<String> cardEmail) {
        this.cardEmail = cardEmail;
    }

    /**
     * Returns the email list, the same one getEmail and getEmailList return, and not cardEmail.
     */
    public List<String> getCompanyEmails() {
        return email;
    }

    public void setCompanyEmails(List<String> email) {
        this.email = email;
    }

    public List<String> getJobs() {
        return job;
    }

    public void setJobs(List<String> job) {
        this.job = job;
    }

    public List<String> getFaxes() {
        return fax;
    }

    public void setFaxes(List<String> fax) {
        this.fax = fax;
    }

    public List<String> getWebsites() {
        return web;
    }

    public void setWebsites(List<String> web) {
        this.web = web;
    }

    public List<String> getDepartments() {
        return department;
    }

    public void setDepartments(List<String> department) {
        this.department = department;
    }

    public String getRealName() {
        return realname;
    }

    public void setRealName(String realname) {
        this.realname = realname;
    }

    /**
     * Has the same effect as setCardView and setCardInfo.
     */
    public void setCard(CardInfo card) {
        this.cardView = card;
    }

    public void setCardInfo(CardInfo card) {
        this.cardView = card;
    }

    /**
     * Takes a primitive, so this path can never store null in time.
     */
    public void setCardTime(long time) {
        this.time = time;
    }

    public void setCreateTime(Long time) {
        this.time = time;
    }

    public void setHistoryId(int historyid) {
        this.historyid = historyid;
    }

    public void setMoveFlag(int move) {
        this.move = move;
    }

    /**
     * Reads type, the same value getType returns.
     */
    public int getShowType() {
        return type;
    }

    public void setShowType(int type) {
        this.type = type;
    }

    public void setSysType(int type) {
        this.systype = type;
    }

    /**
     * Writes stingTime and not the numeric time, so getRemarkTime is unaffected.
     */
    public void setTimeText(String time) {
        this.stingTime = time;
    }

    /**
     * Writes remark, the same field setRemark writes.
     */
    public void setContent(String content) {
        this.remark = content;
    }

    /**
     * Returns cardId, exactly as getCardId does.
     */
    public String getLocalName() {
        return cardId;
    }

    public String getSwapCompany() {
        return swapCompany;
    }

    /**
     * The remark time in seconds; time holds milliseconds.
     */
    public long getRemarkTime() {
        // Integer division truncates: a time of 1999 gives 1, and the default 0 gives 0. A null
        // stored through setTime or setCreateTime throws NullPointerException here when it is
        // unboxed.
        return time / 1000L;
    }

    public long getRemarkId() {
        return remarkId;
    }

    public void setRemarkId(long remarkId) {
        this.remarkId = remarkId;
    }

    public int getCardFlag() {
        return cardFlag;
    }

    public void setCardFlag(int cardFlag) {
        this.cardFlag = cardFlag;
    }

    public int getChangeCard() {
        return changeCard;
    }

    public void setChangeCard(int changeCard) {
        this.changeCard = changeCard;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(double coordinate) {
        this.coordinate = coordinate;
    }

    public void setChangeTitle(String title) {
        this.title = title;
    }

    /**
     * Also writes title, so once stored, a value from any of the three title setters cannot be
     * told apart.
     */
    public void setModifiedField(String title) {
        this.title = title;
    }
}
