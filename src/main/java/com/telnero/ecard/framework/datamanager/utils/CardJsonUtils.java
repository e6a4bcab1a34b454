/*
 * Converts business-card data between server JSON and the CardInfo model. parseCardResponse checks
 * the reply's head status and count, reuses a stored card found by server id when one exists, and
 * copies the first vcards entry's fields onto it; the embedded card text goes to VcfUtils when it
 * starts with a vCard header and otherwise to parseJsonString. parseJsonString reads a CardEntity
 * with Jackson and fills the card, and a linked back card, through fillCardFromInfo, while
 * toJsonString goes the other way through buildCardInfo and Gson. Both directions pair each
 * CardEntity section with the same CardInfo or Company list, so the two sides must be changed
 * together. parseCardBasic is a reduced form of the response parser for a single object.
 */
package com.telnero.ecard.framework.datamanager.utils;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.telnero.ecard.framework.datamanager.sync.CardEntity;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.util.SurnameSplitter;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.card.CardItem;
import com.telnero.ecard.model.card.Company;
import com.telnero.ecard.model.cards.CardModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardJsonUtils {
    private final static String TAG = "CardJsonUtils";

    /**
     * Returns null when the head status is not 0, when body or numfound is missing, or when
     * numfound is 0; otherwise returns a card, which is a blank CardInfo if vcards is absent or
     * empty. Only the first element of vcards is read: with status "0", numfound 3 and three
     * entries, the fields come from vcards[0] alone.
     */
    public static CardInfo parseCardResponse(Context context, JSONObject response) {
        CardInfo learnCard = null;
        try {
            JSONObject headObj = response.getJSONObject("head");
            // The status arrives as a string and is parsed to an int before the comparison; only 0
            // lets parsing continue.
            int rescode = Integer.parseInt(headObj.getString("status"));
            if (rescode != 0) {
                return learnCard;
            }
            if (!response.has("body")) {
                return learnCard;
            }
            JSONObject bodyObj = response.getJSONObject("body");
            if (bodyObj == null || !bodyObj.has("numfound")) {
                return null;
            }
            int count = bodyObj.getInt("numfound");
            if (count != 0) {
                // Placeholder card, so the setters below still have a target when the entry
                // carries no vcardid; it is replaced when one is present.
                learnCard = new CardInfo();
                if (bodyObj.has("vcards")) {
                    JSONArray factories = bodyObj.getJSONArray("vcards");
                    if (factories.length()> 0) {
                        JSONObject factoryObj = factories.getJSONObject(0);
                        if (factoryObj.has("vcardid")) {
                            String serverId = factoryObj.getString("vcardid");
                            // A card already stored locally under this server id is updated
                            // instead of a new one, so its local values survive unless the
                            // response overwrites them; the server id is written only when that
                            // card had none.
                            learnCard = new CardModel(context).findCardByServerId(serverId);
                            if (learnCard == null) {
                                learnCard = new CardInfo();
                            }
                            if (TextUtils.isEmpty(learnCard.getServerId())) {
                                learnCard.setServerId(serverId);
                            }
                        }
                        // Only the exact string "true" marks the card primary; any other value
                        // leaves the existing flag as it was.
                        if (factoryObj.has("self") && "true".equals(factoryObj.getString("self"))) {
                            learnCard.setPrimary(true);
                        }
                        // The card code is chosen in order: the existing code, else localuuid,
                        // else a generated UUID, so the card leaves this step with a non-empty
                        // code.
                        if (TextUtils.isEmpty(learnCard.getCardCode()) && factoryObj.has("localuuid")) {
                            learnCard.setCardCode(factoryObj.getString("localuuid"));
                        }
                        if (TextUtils.isEmpty(learnCard.getCardCode())) {
                            learnCard.setCardCode(DeviceUtil.generateUuid());
                        }
                        if (factoryObj.has("clientid")) {
                            learnCard.setTitle(factoryObj.getString("clientid"));
                        }
                        if (factoryObj.has("exchid")) {
                            learnCard.setExtra(factoryObj.getString("exchid"));
                        }
                        if (factoryObj.has("vcard")) {
                            learnCard.setOcrAddress(factoryObj.getString("vcard"));
                            // The text is read back through the getter before dispatch; the
                            // non-vCard branch parses it as CardEntity JSON, which may also create
                            // a linked back card.
                            String vcard = learnCard.getOcrAddress();
                            if (!TextUtils.isEmpty(vcard)) {
                                if (vcard.startsWith("BEGIN:VCARD")) {
                                    VcfUtils.parseVcf(context,vcard, learnCard);
                                } else {    // 如果不是标准化的Vcard, 按Json解析
                                    parseJsonString(vcard, learnCard);
                                }
                            }
                        }
                        if (factoryObj.has("cardtype")) {
                            // Department has to be set here, before the picpatha step, which
                            // compares it with "scan".
                            learnCard.setDepartment(factoryObj.getString("cardtype"));
                        }
                        if (factoryObj.has("cardfrom")) {    // 卡片来源
                            learnCard.setJob(factoryObj.getString("cardfrom"));
                        }
                        if (factoryObj.has("avatar")) {
                            learnCard.setAvatar(factoryObj.getString("avatar"));
                        }
                        if (factoryObj.has("background")) {
                            learnCard.setBackgroundUrl(factoryObj.getString("background"));
                        }
                        if (factoryObj.has("picture")) {
                            learnCard.setOcrText(factoryObj.getString("picture"));
                            // The picture value is written to two fields of the card.
                            learnCard.setLastName(factoryObj.getString("picture"));
                        }
                        if (factoryObj.has("picpatha")) {
                            learnCard.setOcrName(factoryObj.getString("picpatha"));
                            // The display name is taken from picpatha only for cards whose
                            // cardtype was "scan"; any other card keeps its current display name.
                            if (learnCard.getDepartment().equals("scan")) {
                                learnCard.setDisplayName(factoryObj.getString("picpatha"));
                            }
                        }
                        if (factoryObj.has("picpathb")) {
                            learnCard.setOcrCompany(factoryObj.getString("picpathb"));
                            learnCard.setLinkedCardNickname(factoryObj.getString("picpathb"));
                        }
                        // The upload time is set only while it is still 0, so a stored card keeps
                        // its first value, whereas the modified time below is overwritten by every
                        // response.
                        if (learnCard.getUploadTime() == 0L && factoryObj.has("createdtime")) {                    // 名片创建时间
                            learnCard.setUploadTime(DeviceUtil.parseTimeToMillis(factoryObj.getString("createdtime")));
                        }
                        if (factoryObj.has("modifiedtime")) {                    // 名片修改时间
                            learnCard.setModifyTime(DeviceUtil.parseTimeToMillis(factoryObj.getString("modifiedtime")));
                        }
                        if (factoryObj.has("nindex")) {
                            // Only nindex 1 marks the card hidden; any other integer clears the
                            // flag, and a non-numeric value throws a JSONException caught below.
                            learnCard.setHidden(factoryObj.getInt("nindex") == 1);
                        }
                        if (factoryObj.has("markpoint")) {
                            learnCard.setOcrWebsite(factoryObj.getString("markpoint"));
                        }
                        if (factoryObj.has("layout")) {
                            learnCard.setOcrFax(factoryObj.getString("layout"));
                        }
                        if (factoryObj.has("xyz")) {
                            learnCard.setPhotoUrl(factoryObj.getString("xyz"));
                        }
                        if (factoryObj.has("xyztime")) {
                            learnCard.setDownloadTime(DeviceUtil.parseTimeToMillis(factoryObj.getString("xyztime")));
                        }
                        if (factoryObj.has("language")) {
                            learnCard.setOcrRemark(factoryObj.getString("language"));
                        }
                        if (factoryObj.has("handlestate")) {
                            learnCard.setStatus(factoryObj.getString("handlestate"));
                        }
                        if (factoryObj.has("friend")) {
                            // friend equal to 1 sets the deleted flag; any other integer clears
                            // it.
                            learnCard.setDeleted(factoryObj.getInt("friend") == 1);
                        }
                        if (factoryObj.has("longitude")) {
                            learnCard.setZipCode(factoryObj.getString("longitude"));
                        }
                        if (factoryObj.has("latitude")) {
                            learnCard.setGroupName(factoryObj.getString("latitude"));
                        }
                        if (factoryObj.has("reasonid")) {
                            learnCard.setIndustry(factoryObj.getString("reasonid"));
                        }
                        if (factoryObj.has("imid")) {
                            learnCard.setTel(factoryObj.getString("imid"));
                        }
                        if (factoryObj.has("signature")) {
                            learnCard.setTheme(factoryObj.getString("signature"));
                        }
                        if (factoryObj.has("payfee")) {
                            learnCard.setScore(factoryObj.getDouble("payfee"));
                            // The edited flag follows the fee: payfee 2.5 gives score 2.5 and
                            // edited true, while payfee 0 gives edited false.
                            learnCard.setEdited(learnCard.getScore() > 0);
                        }
                        if (factoryObj.has("identityname")) {
                            learnCard.setNote(factoryObj.getString("identityname"));
                        }
                        if (factoryObj.has("sourceuuid")) {
                            learnCard.setVideoUrl(factoryObj.getString("sourceuuid"));
                        }
                        if (factoryObj.has("iskf")) {
                            learnCard.setFavorite(1 == factoryObj.getInt("iskf"));
                        }
                        if (factoryObj.has("public")) {
                            learnCard.setImageUrl(factoryObj.getString("public"));
                        }
                        if (factoryObj.has("certifcation")) {
                            learnCard.setCardType(factoryObj.getInt("certifcation"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from any getter returns the card filled up to the failing field
            // rather than null.
            return learnCard;
        }
        return learnCard;
    }

    /**
     * The card becomes the front side and its linked card, when present, the back side; without a
     * linked card the back is never set. Gson writes the result, which is also logged at debug
     * level.
     */
    public static String toJsonString(CardInfo cardInfo) {
        CardEntity cardEntity = new CardEntity();
        cardEntity.setFront(buildCardInfo(cardInfo));
        if (cardInfo.getLinkedCard() != null) {
            cardEntity.setBack(buildCardInfo(cardInfo.getLinkedCard()));
        }
        String result = new Gson().toJson(cardEntity);
        Logger.debug(TAG, "createJsonString " + result);
        return result;
    }

    /**
     * Copies one CardEntity side onto cardInfo, replacing its primary items and each of its lists.
     * An absent or empty section becomes an empty list, so values already on the card are cleared
     * rather than kept, and no list is left null.
     */
    private static void fillCardFromInfo(CardEntity.CardInfo data, CardInfo cardInfo) {
        if (null == cardInfo) {
            cardInfo = new CardInfo();
        }
        List<CardEntity.Name> nameList = data.getName();
        List<CardItem> primaryLdfList = new ArrayList<>();
        if (null != nameList && !nameList.isEmpty()) {
            // These counters let only the first entry with each of the two accepted name titles
            // through; a later entry with the same title, or any other title, is logged and
            // dropped.
            int inputNumber = 0;
            int inputEnglishNumber = 0;
            for (int i = 0; i < nameList.size(); i++) {
                CardEntity.Name name = nameList.get(i);
                // Entries with a blank title or value are skipped without being logged.
                if (!StringUtils2.isBlank(name.getTitle()) && !StringUtils2.isBlank(name.getValue())) {
                    CardItem primaryLdf = new CardItem();
                    primaryLdf.setLabel(name.getTitle());
                    primaryLdf.setValue(name.getValue());
                    primaryLdf.setInputType(8);
                    primaryLdf.setPrimary(false);
                    if (!StringUtils2.isBlank(name.getIs_changed())) {
                        // A non-numeric value throws NumberFormatException, which parseJsonString
                        // catches, leaving the later sections of the card unfilled.
                        primaryLdf.setSortOrder(Integer.parseInt(name.getIsChanged()));
                    } else {
                        primaryLdf.setSortOrder(1);
                    }
                    // 只取第一条姓名和第一条英文名
                    if (name.getTitle().equals("\u59d3\u540d") && inputNumber == 0) {
                        primaryLdfList.add(primaryLdf);
                        // The title is stored through setMobile and the value through setName;
                        // buildCardInfo reads the same two getters back, so the pairing must match
                        // there.
                        cardInfo.setMobile(name.getTitle());
                        cardInfo.setName(name.getValue());
                        inputNumber++;
                    } else if (name.getTitle().equals("\u82f1\u6587\u540d") && inputEnglishNumber == 0) {
                        primaryLdfList.add(primaryLdf);
                        // For the second title the title goes through setEmail and the value
                        // through setPhone; buildCardInfo writes this entry back only when the
                        // phone value is non-empty.
                        cardInfo.setEmail(name.getTitle());
                        cardInfo.setPhone(name.getValue());
                        inputEnglishNumber++;
                    } else {
                        Logger.error(TAG, "cardEntityToBean only two names!");
                    }
                }
            }
        }

        cardInfo.setPrimaryItems(primaryLdfList);

        List<CardEntity.Data> mobileList = data.getMobile();
        if (null != mobileList && !mobileList.isEmpty()) {
            List<CardItem> emailList = new ArrayList<>();
            for (CardEntity.Data sdata : mobileList) {
                // Each section is converted with its own toField argument, and buildCardInfo
                // writes the same list back to the same section, for example the card's email list
                // to and from the mobile section.
                emailList.add(sdata.toField(0));
            }
            cardInfo.setEmails(emailList);
        } else {
            cardInfo.setEmails(new ArrayList<CardItem>());
        }

        List<CardEntity.Data> mailList = data.getEmail();
        if (null != mailList && !mailList.isEmpty()) {
            List<CardItem> addressList = new ArrayList<>();
            for (CardEntity.Data sdata : mailList) {
                addressList.add(sdata.toField(11));
            }
            cardInfo.setAddresses(addressList);
        } else {
            cardInfo.setAddresses(new ArrayList<CardItem>());
        }

        List<CardEntity.Data> imList = data.getIM();
        if (null != imList && !imList.isEmpty()) {
            List<CardItem> websiteList = new ArrayList<>();
            for (CardEntity.Data sdata : imList) {
                websiteList.add(sdata.toField(10));
            }
            cardInfo.setUrls(websiteList);
        } else {
            cardInfo.setUrls(new ArrayList<CardItem>());
        }

        // One Company is built per entry, in order, each of its eight lists filled the same way,
        // with an empty list for every absent section.
        List<CardEntity.Company> companyList = data.getCompany();
        if (null != companyList && !companyList.isEmpty()) {
            List<Company> companies = new ArrayList<>();
            for (CardEntity.Company spro : companyList) {
                Company company = new Company();

                List<CardEntity.Data> deptList = spro.getDepartment();
                if (null != deptList && !deptList.isEmpty()) {
                    List<CardItem> telList = new ArrayList<>();
                    for (CardEntity.Data sdata : deptList) {
                        telList.add(sdata.toField(2));
                    }
                    company.setPhones(telList);
                } else {
                    company.setPhones(new ArrayList<CardItem>());
                }

                List<CardEntity.Data> favList = spro.getJob();
                if (null != favList && !favList.isEmpty()) {
                    List<CardItem> faxList = new ArrayList<>();
                    for (CardEntity.Data sdata : favList) {
                        faxList.add(sdata.toField(3));
                    }
                    company.setFaxes(faxList);
                } else {
                    company.setFaxes(new ArrayList<CardItem>());
                }

                List<CardEntity.Data> proList = spro.getCompanyName();
                if (null != proList && !proList.isEmpty()) {
                    List<CardItem> emailList = new ArrayList<>();
                    for (CardEntity.Data sdata : proList) {
                        emailList.add(sdata.toField(9));
                    }
                    company.setEmails(emailList);
                } else {
                    company.setEmails(new ArrayList<CardItem>());
                }

                List<CardEntity.Data> policyList = spro.getAddress();
                if (null != policyList && !policyList.isEmpty()) {
                    List<CardItem> nameList1 = new ArrayList<>();
                    for (CardEntity.Data sdata : policyList) {
                        nameList1.add(sdata.toField(7));
                    }
                    company.setNames(nameList1);
                } else {
                    company.setNames(new ArrayList<CardItem>());
                }

                List<CardEntity.Data> telList = spro.getTelephone();
                if (null != telList && !telList.isEmpty()) {
                    List<CardItem> deptList1 = new ArrayList<>();
                    for (CardEntity.Data sdata : telList) {
                        deptList1.add(sdata.toField(1));
                    }
                    company.setDepartments(deptList1);
                } else {
                    company.setDepartments(new ArrayList<CardItem>());
                }

                List<CardEntity.Data> adrList = spro.getFax();
                if (null != adrList && !adrList.isEmpty()) {
                    List<CardItem> addressList1 = new ArrayList<>();
                    for (CardEntity.Data sdata : adrList) {
                        addressList1.add(sdata.toField(4));
                    }
                    company.setAddresses(addressList1);
                } else {
                    company.setAddresses(new ArrayList<CardItem>());
                }

                List<CardEntity.Data> postList = spro.getEmail();
                if (null != postList && !postList.isEmpty()) {
                    List<CardItem> postcodeList = new ArrayList<>();
                    for (CardEntity.Data sdata : postList) {
                        postcodeList.add(sdata.toField(5));
                    }
                    company.setWebsites(postcodeList);
                } else {
                    company.setWebsites(new ArrayList<CardItem>());
                }

                List<CardEntity.Data> jobList = spro.getWeb();
                if (null != jobList && !jobList.isEmpty()) {
                    List<CardItem> jobList1 = new ArrayList<>();
                    for (CardEntity.Data sdata : jobList) {
                        jobList1.add(sdata.toField(6));
                    }
                    company.setJobs(jobList1);
                } else {
                    company.setJobs(new ArrayList<CardItem>());
                }

                // The company is added even when all its sections were empty.
                companies.add(company);
            }
            cardInfo.setCompanies(companies);
        } else {
            cardInfo.setCompanies(new ArrayList<Company>());
        }
    }

    /**
     * Jackson matches property names ignoring case. Any failure, including malformed JSON, is
     * printed and swallowed, so cardInfo may be left partly filled; the front side is always
     * applied before the back.
     */
    public static void parseJsonString(String body, CardInfo cardInfo) {
        Logger.debug(TAG, "parseJsonString " + body);
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            CardEntity cardEntity = mapper.readValue(body, CardEntity.class);
            fillCardFromInfo(cardEntity.getFront(), cardInfo);

            // A back section is applied only when present and not reported empty by isNull(). A
            // missing linked card is created on demand, sharing this card's code and storing this
            // card's id as its create time, as the sync tasks do.
            if (cardEntity.getBack() != null && !cardEntity.getBack().isNull()) {
                if (cardInfo.getLinkedCard() == null) {
                    CardInfo linkedCard = new CardInfo();
                    linkedCard.setCardCode(cardInfo.getCardCode());
                    linkedCard.setCreateTime(cardInfo.getId());
                    cardInfo.setLinkedCard(linkedCard);
                }
                fillCardFromInfo(cardEntity.getBack(), cardInfo.getLinkedCard());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one CardEntity side from a card. The name entry is always added, even for a blank
     * name, with the name split into surname and given name.
     */
    private static CardEntity.CardInfo buildCardInfo(CardInfo cardInfo) {
        CardEntity.CardInfo data = new CardEntity.CardInfo();

        ArrayList<CardEntity.Name> nameDataList = new ArrayList<>();
        SurnameSplitter surnameSplitter = new SurnameSplitter(cardInfo.getName());
        CardEntity.Name cardName = new CardEntity.Name(cardInfo.getMobile(), cardInfo.getName());
        cardName.setSurname(surnameSplitter.getSurname());
        cardName.setGivenName(surnameSplitter.getGivenName());
        // The chinese flag is set only when the stored title equals the first name title;
        // otherwise it is left unset.
        if (!StringUtils2.isBlank(cardInfo.getMobile()) && cardInfo.getMobile().equals("\u59d3\u540d")) {
            cardName.setIs_chinese("1");
        }
        // The first primary item supplies the sort order as the changed value and its OCR type as
        // a string, so an OCR type 3 is written as "3".
        if ((cardInfo.getPrimaryItems() != null) && (cardInfo.getPrimaryItems().size() > 0)) {
            cardName.setIsChanged(cardInfo.getPrimaryItems().get(0).getSortOrder());
            cardName.setInput(cardInfo.getPrimaryItems().get(0).getOcrType() + "");
        }

        nameDataList.add(cardName);

        // The second name entry is written only when the phone value is non-empty, and takes its
        // changed and input values from primary item 1 only when at least two primary items exist.
        if (!TextUtils.isEmpty(cardInfo.getPhone())) {
            CardEntity.Name enName = new CardEntity.Name(cardInfo.getEmail(), cardInfo.getPhone());
            if (!StringUtils2.isBlank(cardInfo.getEmail()) && cardInfo.getEmail().equals("\u59d3\u540d")) {
                enName.setIs_chinese("1");
            }
            if ((cardInfo.getPrimaryItems() != null) && (cardInfo.getPrimaryItems().size() > 1)) {
                enName.setIsChanged(cardInfo.getPrimaryItems().get(1).getSortOrder());
                enName.setInput(cardInfo.getPrimaryItems().get(1).getOcrType() + "");
            }
            nameDataList.add(enName);
        }
        data.setName(nameDataList);

        // 手机数据
        List<CardItem> emailList = cardInfo.getEmails();
        // A null or empty list skips the setter, leaving that section unset; fillCardFromInfo
        // reads such a section back as an empty list.
        if (null != emailList && !emailList.isEmpty()) {
            List<CardEntity.Data> mobileDataList = new ArrayList<>();
            for (CardItem item : emailList) {
                mobileDataList.add(new CardEntity.Data(item));
            }
            data.setMobile(mobileDataList);
        }

        // 邮箱
        List<CardItem> addressList = cardInfo.getAddresses();
        if (null != addressList && !addressList.isEmpty()) {
            List<CardEntity.Data> emailDataList = new ArrayList<>();
            for (CardItem item : addressList) {
                emailDataList.add(new CardEntity.Data(item));
            }
            data.setEmail(emailDataList);
        }

        // 即时通讯
        List<CardItem> webList = cardInfo.getUrls();
        if (null != webList && !webList.isEmpty()) {
            List<CardEntity.Data> imDataList = new ArrayList<>();
            for (CardItem item : webList) {
                imDataList.add(new CardEntity.Data(item));
            }
            data.setIM(imDataList);
        }

        // 公司子集
        List<Company> companies = cardInfo.getCompanies();
        // Company sections mirror fillCardFromInfo: phones to department, faxes to job, emails to
        // company name, names to address, departments to telephone, addresses to fax, websites to
        // email and jobs to web.
        if (null != companies && !companies.isEmpty()) {
            List<CardEntity.Company> companyList = new ArrayList<>();
            for (Company company : companies) {
                CardEntity.Company spro = new CardEntity.Company();
                // 部门
                List<CardItem> phoneList = company.getPhones();
                if (null != phoneList && !phoneList.isEmpty()) {
                    List<CardEntity.Data> phoneDataList = new ArrayList<>();
                    for (CardItem item : phoneList) {
                        phoneDataList.add(new CardEntity.Data(item));
                    }
                    spro.setDepartment(phoneDataList);
                }
                // 职位
                List<CardItem> faxList = company.getFaxes();
                if (null != faxList && !faxList.isEmpty()) {
                    List<CardEntity.Data> faxDataList = new ArrayList<>();
                    for (CardItem item : faxList) {
                        faxDataList.add(new CardEntity.Data(item));
                    }
                    spro.setJob(faxDataList);
                }
                // 公司名
                List<CardItem> emailList1 = company.getEmails();
                if (null != emailList1 && !emailList1.isEmpty()) {
                    List<CardEntity.Data> emailDataList = new ArrayList<>();
                    for (CardItem item : emailList1) {
                        emailDataList.add(new CardEntity.Data(item));
                    }
                    spro.setCompanyName(emailDataList);
                }
                // 地址
                List<CardItem> nameList = company.getNames();
                if (null != nameList && !nameList.isEmpty()) {
                    List<CardEntity.Data> nameDataList2 = new ArrayList<>();
                    for (CardItem item : nameList) {
                        nameDataList2.add(new CardEntity.Data(item));
                    }
                    spro.setAddress(nameDataList2);
                }

                // 电话
                List<CardItem> proList = company.getDepartments();
                if (null != proList && !proList.isEmpty()) {
                    List<CardEntity.Data> proDataList = new ArrayList<>();
                    for (CardItem item : proList) {
                        proDataList.add(new CardEntity.Data(item));
                    }
                    spro.setTelephone(proDataList);
                }
                // 传真
                List<CardItem> policyList = company.getAddresses();
                if (null != policyList && !policyList.isEmpty()) {
                    List<CardEntity.Data> policyDataList = new ArrayList<>();
                    for (CardItem item : policyList) {
                        policyDataList.add(new CardEntity.Data(item));
                    }
                    spro.setFax(policyDataList);
                }

                // 邮箱
                List<CardItem> getcodeList = company.getWebsites();
                if (null != getcodeList && !getcodeList.isEmpty()) {
                    List<CardEntity.Data> getcodeDataList = new ArrayList<>();
                    for (CardItem item : getcodeList) {
                        getcodeDataList.add(new CardEntity.Data(item));
                    }
                    spro.setEmail(getcodeDataList);
                }

                // 网址
                List<CardItem> jobList = company.getJobs();
                if (null != jobList && !jobList.isEmpty()) {
                    List<CardEntity.Data> jobDataList = new ArrayList<>();
                    for (CardItem item : jobList) {
                        jobDataList.add(new CardEntity.Data(item));
                    }
                    spro.setWeb(jobDataList);
                }

                // The company entry is added even when none of its lists had items.
                companyList.add(spro);
            }
            data.setCompany(companyList);
        }
        return data;
    }

    /**
     * Builds a new card from a single object, without the head status check or the lookup by
     * server id used by parseCardResponse. A JSONException returns the card filled up to that
     * point.
     */
    public static CardInfo parseCardBasic(Context context, JSONObject app) {
        CardInfo parsedCard = null;
        try {
            parsedCard = new CardInfo();
            // Same dispatch as in parseCardResponse: a vCard header goes to VcfUtils and any other
            // non-empty text is parsed as CardEntity JSON.
            if (app.has("vcard")) {
                parsedCard.setOcrAddress(app.getString("vcard"));
                String vcard = parsedCard.getOcrAddress();
                if (!TextUtils.isEmpty(vcard)) {
                    if (vcard.startsWith("BEGIN:VCARD")) {
                        VcfUtils.parseVcf(context,vcard, parsedCard);
                    } else {    // 如果不是标准化的Vcard, 按Json解析
                        parseJsonString(vcard, parsedCard);
                    }
                }
            }
            if (app.has("picture")) {
                // Unlike parseCardResponse, picture, picpatha and picpathb each fill a single
                // field here.
                parsedCard.setOcrText(app.getString("picture"));
            }
            if (app.has("picpatha")) {
                parsedCard.setOcrName(app.getString("picpatha"));
            }
            if (app.has("picpathb")) {
                parsedCard.setOcrCompany(app.getString("picpathb"));
            }
            if (app.has("markpoint")) {
                parsedCard.setOcrWebsite(app.getString("markpoint"));
            }
        }catch (JSONException e){

        }
        return parsedCard;
    }

}
