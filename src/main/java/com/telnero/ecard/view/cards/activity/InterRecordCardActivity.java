/*
 * Builds a timeline for one card from two sources: change records fetched from the server and
 * remarks read from the local RemarkModel. Both sources become HistoryCardBean rows that are
 * merged and sorted with DateComparator for a ListView. onCreate reads the card and the "flag"
 * extra, creates RemarkModel, shows a loading dialog and starts LoadCardDataTask. The task's
 * background step only starts two request chains. Each chain first asks the server for a count
 * (numfound) and, when that count is positive, runs a second step. One step fetches that many
 * history entries and diffs them into changedCards; the other reads that many remarks locally into
 * remarkCards. onPostExecute appends those lists to historyCards as they stand when it runs, binds
 * the adapter and hides the dialog. Long-pressing a remark row marks it deleted in RemarkModel and
 * removes it from the list.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.datamanager.utils.CardJsonUtils;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.LongPressPopupWindow;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.HistoryCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.api.RemarkApi;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.model.cards.RemarkModel;
import com.telnero.ecard.view.cards.adapter.CardDynamicsAdapter;
import com.telnero.ecard.view.cards.utils.DateComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are told apart by show type. Type 1 marks change rows built by parseHistoryCards and type 4
 * marks remark rows built by loadRemarkCards. The long-press handler checks for type 4 before
 * offering deletion, and the adapter receives both kinds in one list.
 */
public class InterRecordCardActivity extends EventBusActivity {

    /**
     * The card being viewed, taken from the "card" extra in onCreate. Its server id is sent as
     * uuid for history requests and as vcardid for remark requests. parseRemarkContent reads its
     * picture URL, and parseHistoryCards reads its local id when it keeps a field-level change
     * row.
     */
    private CardInfo card;
    private SimpleTitleBar titleBar;
    private ListView historyListView;
    private TextView noMoreRecordsView;
    /**
     * The list handed to CardDynamicsAdapter. onPostExecute fills it by appending and the delete
     * handler removes from it. Both then refresh the view with notifyDataSetChanged on the same
     * adapter.
     */
    private ArrayList<HistoryCardBean> historyCards = new ArrayList<HistoryCardBean>();
    /**
     * Rows produced by parseHistoryCards. It adds one row for each history entry that is a card
     * swap (changecard 1) or a move (non-zero ismove). For any other entry it adds a row only when
     * at least one field differs between the new and old snapshots.
     */
    private ArrayList<HistoryCardBean> changedCards = new ArrayList<HistoryCardBean>();
    private ArrayList<HistoryCardBean> pendingCards = new ArrayList<HistoryCardBean>();
    /**
     * Remark rows built by loadRemarkCards from the local store. They are appended to historyCards
     * only when showRemarkCards is true.
     */
    private ArrayList<HistoryCardBean> remarkCards = new ArrayList<HistoryCardBean>();
    private CardDynamicsAdapter historyAdapter;
    /**
     * Number of history entries. The count request sets it from numfound, and parseHistoryCards
     * sets it again from the list response. It is sent as the rows parameter so that one request
     * returns every entry, for example numfound 12 sends rows=12.
     */
    private int historyCardNumFound = 0;
    /**
     * Remark count reported by the server's numfound. It is passed as rows to the local remark
     * query in loadRemarkCards and is only read after the count response has arrived.
     */
    private int remarkCardNumFound = 0;
    /**
     * loadRemarkCards uses it for queryRemarks, and the long-press delete uses it for
     * markRemarkDeleted. onCreate assigns it before LoadCardDataTask starts, and it is not
     * reassigned afterwards.
     */
    private RemarkModel cardRecordRepository;//数据库操作
    /**
     * Set from the "flag" extra, with false as the default. When false, no remark count request is
     * made and remarkCards is never merged into the displayed list.
     */
    private boolean showRemarkCards;
    private boolean isShowPersonView;
    /**
     * Created the first time showLoading runs and reused after that. hideLoading checks it for
     * null and for isShowing before dismissing.
     */
    private Dialog mLoadingDialog;

        //解析记录的data数据
    private void parseRemarkContent(HistoryCardBean card, CardRemark remark) {

        // Fills a remark row from remark content, which is parsed as a JSON array of objects that
        // each carry type and content. Only array items whose type is "text" change the row, and
        // each of them is passed to setContent in order. A null remark or empty content returns at
        // once and leaves the row untouched. A JSONException, such as a missing type or content
        // key, ends the loop in the catch below, and anything already set on the row stays.
        if (remark == null || TextUtils.isEmpty(remark.getContent())) {
            return;
        }
        try {
            JSONArray array = new JSONArray(remark.getContent());
            int length = array.length();

            for (int i = 0; i < length; ++i) {
                JSONObject obj = array.getJSONObject(i);

                String type = obj.getString("type");
                String content = obj.getString("content");
                if ("text".equals(type)) {

                    card.setContent(content);
                    // Text remarks (remark type 1) may carry an optional systype, which defaults
                    // to 0 when the key is absent. A systype of 2 attaches the viewed card and its
                    // picture URL to the row. The parameter named card shadows the field, so
                    // this.card is needed to reach the viewed card here.
                    if (remark.getType() == 1) {
                        int systype = 0;
                        if (obj.has("systype")) {
                            systype = obj.getInt("systype");
                        }
                        Logger.debug("InterRecordCardActivity", "systype : " + systype);
                        card.setSysType(systype);

                        if (2 == systype) {
                            card.setPicture(this.card.getPictureUrl());
                            card.setCard(this.card);
                        }
                    } else if (remark.getType() == 3) {

                        // Location remarks (remark type 3) hold location as a JSON string inside
                        // the array item, so it is parsed a second time to reach latitude,
                        // longitude and address. getString throws when any of these keys is
                        // missing, which sends control to the catch and skips the remaining items.
                        String latitudestr = obj.getString("location");
                        JSONObject locationobj = new JSONObject(latitudestr);
                        String latitude = locationobj.getString("latitude");
                        String longitude = locationobj.getString("longitude");
                        String address = locationobj.getString("address");
                        // Both coordinate strings are parsed as doubles and passed to
                        // setCoordinate one after the other, latitude first and then longitude.
                        if (latitude != null && longitude != null) {
                            card.setCoordinate(Double.parseDouble(latitude));
                            card.setCoordinate(Double.parseDouble(longitude));
                        }
                        if (address != null) {
                            // The single address is copied into an ArrayList, so the row holds a
                            // modifiable list rather than the fixed-size singleton list.
                            card.setAddress(new ArrayList<>(Collections.singletonList(address)));
                        }

                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //解析服务器返回的cards集合
    private void parseHistoryCards(JSONObject response) {

        // Turns the history response into rows in changedCards. Only a head status of 0 is
        // processed, and the body must contain list; otherwise nothing is added. For each entry,
        // the new and old vcard snapshots are parsed into throwaway beans at index i of two
        // parallel local lists. Then, unless the entry is a swap or a move, those two beans are
        // compared field by field into cb. The outer catch covers a missing head, status or body.
        // The inner catch covers a malformed entry and stops at the first one, leaving rows
        // already added in place.
        try {
            JSONObject head = response.getJSONObject("head");
            // The status arrives as a string and is converted to int. Any value other than 0 skips
            // the body, so changedCards stays as it was.
            int status = Integer.parseInt(head.getString("status"));
            if (status == 0) {
                JSONObject body = (JSONObject) response.get("body");//获取到服务器返回的body内容
                if (body == null || !body.has("list")) {
                    return;
                }
                try {
                    //extract current numfound
                    historyCardNumFound = body.getInt("numfound");//记录的个数

                    // number is the length of the returned list and bounds the loop; numfound is
                    // only stored and logged here.
                    int number = body.getJSONArray("list").length();
                    Logger.info("InterRecordCardActivity", "getCardHistory mHistoryCardNumFound= " + historyCardNumFound + " number= " + number);
                    if (number > 0 && body.has("list")) {
                        JSONArray json = null;
                        json = body.getJSONArray("list");

                        //新的cards集合
                        ArrayList<HistoryCardBean> newVcardArrayList = new ArrayList<HistoryCardBean>();
                        //老的集合
                        ArrayList<HistoryCardBean> oldVcardArrayList = new ArrayList<HistoryCardBean>();

                        // Each pass adds exactly one bean to newVcardArrayList. After the padding
                        // step further down, it has also added exactly one to oldVcardArrayList.
                        // This keeps get(i) on both lists pointing at entry i's snapshots during
                        // the diff.
                        for (int i = 0; i < number; ++i) {
                            Logger.info("InterRecordCardActivity", "getCardHistory i is " + i);
                            JSONObject obj = (JSONObject) json.get(i);
                            HistoryCardBean cb = new HistoryCardBean();//创建新的
                            // createtime arrives in seconds and is multiplied by 1000 to give
                            // milliseconds; for example, 1500 becomes 1500000. The same conversion
                            // is applied to move snapshots further down.
                            cb.setTime(obj.getLong("createtime") * 1000L);//记录创建时间
                            Logger.info("InterRecordCardActivity", "getCardHistory createtime is " + obj.getLong("createtime") * 1000L);
                            Logger.info("InterRecordCardActivity", "getCardHistory createtime is " + obj.getInt("historyid"));
                            // historyid becomes the row id. A field-level change row later
                            // overwrites it with the viewed card's local id before the row is
                            // kept.
                            cb.setId(obj.getInt("historyid"));
                            // ismove defaults to 0 when the key is absent. A non-zero value skips
                            // parsing of the new snapshot. Unless changecard is 1, it also sends
                            // the old snapshot through as the displayed row.
                            int isMobMove = 0;
                            if (obj.has("ismove")) {
                                isMobMove = obj.getInt("ismove");
                            }

                            // changecard defaults to 0. A value of 1 is checked before ismove when
                            // the row is chosen, so a swap always shows the old snapshot.
                            int iscard_flag = 0;
                            if (obj.has("changecard")) {
                                iscard_flag = obj.getInt("changecard");
                            }

                            // card_id stays empty when logs lacks it and becomes the server id on
                            // both parsed CardInfo snapshots. A missing logs object throws here
                            // and ends processing of all remaining entries.
                            String card_id = "";
                            if (json.getJSONObject(i).getJSONObject("logs").has("card_id")) {
                                card_id = json.getJSONObject(i).getJSONObject("logs").getString("card_id");
                            }

                            //判断是否有新名片
                            if (isMobMove == 0 && json.getJSONObject(i).getJSONObject("logs").has("newvcard")) {  //如果有新名片数据
                                // CardJsonUtils builds a CardInfo from the newvcard object itself,
                                // and that CardInfo and its picture go on cb. The field-level
                                // values parsed from the vcard string below go on newcb, which is
                                // used only for comparison.
                                CardInfo newcard = CardJsonUtils.parseCardBasic(InterRecordCardActivity.this, json.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard"));
                                newcard.setServerId(card_id);
                                //新名片存入对象
                                cb.setCard(newcard);

                                if (json.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").has("picture")) {
                                    cb.setPicture(json.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").getString("picture"));
                                }

                                Logger.info("InterRecordCardActivity", "getCardHistory newcard " + json.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").optString("vcard"));


                                // vcard is a JSON string rather than a nested object, so it is
                                // parsed with new JSONObject. Without it, the entry gets an empty
                                // placeholder instead of newcb, and the diff compares against an
                                // empty bean.
                                if (json.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").has("vcard")) {
                                    String vcardStr = json.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").getString("vcard");
                                    JSONObject vcardObj = new JSONObject(vcardStr);
                                    //把该记录创建一个实体对象
                                    HistoryCardBean newcb = new HistoryCardBean();
                                    if (vcardObj.has("front")) {
                                        Logger.info("InterRecordCardActivity", "newcard vcard has front");
                                        // front is another JSON string nested inside vcard. Every
                                        // field read from it is an array of objects, and an item
                                        // counts only when it has both title and value; the value
                                        // is what gets stored.
                                        JSONObject front = new JSONObject(vcardObj.getString("front"));
                                        Logger.debug("InterRecordCardActivity", "get all history data onSuccess JSONObject : " + front);
                                        if (front.has("mobile")) {
                                            Logger.info("InterRecordCardActivity", "newcard vcard has mobile");
                                            JSONArray mobjson = front.getJSONArray("mobile");
                                            List<String> phonelist = new ArrayList<String>();//电话号码集合
                                            for (int z = 0; z < mobjson.length(); ++z) {
                                                JSONObject mobiltem = (JSONObject) mobjson.get(z);
                                                if (mobiltem.has("title") && mobiltem.has("value")) {
                                                    Logger.info("InterRecordCardActivity", "newcard phone value " + mobiltem.getString("value"));
                                                    phonelist.add(mobiltem.getString("value"));
                                                }
                                            }
                                            newcb.setMobileList(phonelist);
                                        }
                                        if (front.has("name")) {
                                            JSONArray namejson = front.getJSONArray("name");
                                            Logger.info("InterRecordCardActivity", "newcard vcard has name : " + namejson);
                                            //遍历所有的名称
                                            for (int z = 0; z < namejson.length(); ++z) {
                                                JSONObject namejitem = (JSONObject) namejson.get(z);
                                                // An item whose title equals the localized name
                                                // label from card_edit_bottom_menu_name becomes the
                                                // name. Every other titled item is passed to
                                                // setEnglishName, one after another, so the match
                                                // depends on the device language producing the same
                                                // label as the server.
                                                if (namejitem.has("title") && namejitem.has("value")) {
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard name value " + namejitem.getString("value") + " , title : " + namejitem.getString("title"));
                                                    //名片的名字
                                                    if (getResources().getString(R.string.card_edit_bottom_menu_name).equals(namejitem.getString("title"))) {
                                                        newcb.setName(namejitem.getString("value"));
                                                    } else {
                                                        //英文名称
                                                        newcb.setEnglishName(namejitem.getString("value"));
                                                    }
                                                }
                                            }
                                        }

                                        // Emails found directly under front go to the card email
                                        // list. Emails inside company entries go to the separate
                                        // email list below, and the two pairs are diffed
                                        // independently later.
                                        if (front.has("email")) {
                                            JSONArray emailjson = front.getJSONArray("email");
                                            Logger.info("InterRecordCardActivity", "newcard vcard has name : " + emailjson);
                                            List<String> emaillist = new ArrayList<String>();
                                            for (int z = 0; z < emailjson.length(); ++z) {
                                                JSONObject tmp = (JSONObject) emailjson.get(z);
                                                if (tmp.has("title") && tmp.has("value")) {
                                                    emaillist.add(tmp.getString("value"));
                                                }
                                            }
                                            newcb.setCardEmailList(emaillist);
                                        }

                                        //解析对应的名片的公司相关的属性
                                        if (front.has("company")) {
                                            Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has company");
                                            JSONArray comjson = front.getJSONArray("company");
                                            List<String> namelist = new ArrayList<String>();
                                            List<String> phonelist = new ArrayList<String>();
                                            List<String> departmentlist = new ArrayList<String>();
                                            List<String> job = new ArrayList<String>();
                                            List<String> addresslist = new ArrayList<String>();
                                            List<String> emaillist = new ArrayList<String>();
                                            List<String> faxlist = new ArrayList<String>();
                                            List<String> weblist = new ArrayList<String>();
                                            // Every company entry is flattened into one list per
                                            // field: telephone, company name, department, job,
                                            // address, email, fax and web. Values from all entries
                                            // are appended in order, so the later diff ignores
                                            // which company a value came from. Example: two
                                            // entries with jobs a and b give the job list [a, b].
                                            for (int z = 0; z < comjson.length(); ++z) {
                                                JSONObject item = (JSONObject) comjson.get(z);
                                                if (item.has("telephone")) { //公司电话号码
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has telephone");
                                                    JSONArray telejson = item.getJSONArray("telephone");
                                                    for (int m = 0; m < telejson.length(); ++m) {
                                                        JSONObject s = (JSONObject) telejson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "getCardHistory newcard telephone value " + s.getString("value"));
                                                            phonelist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("company_name")) { //公司名称
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has company_name");
                                                    JSONArray comnamejson = item.getJSONArray("company_name");
                                                    for (int m = 0; m < comnamejson.length(); ++m) {
                                                        JSONObject s = (JSONObject) comnamejson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "getCardHistory newcard phone value " + s.getString("value"));
                                                            namelist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("department")) { //公司部门
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has department");
                                                    JSONArray departmentjson = item.getJSONArray("department");
                                                    for (int m = 0; m < departmentjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) departmentjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "newcard department value " + s.getString("value"));
                                                            departmentlist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("job")) {     //职业
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has job");
                                                    JSONArray jobjson = item.getJSONArray("job");
                                                    for (int m = 0; m < jobjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) jobjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "newcard job value " + s.getString("value"));
                                                            job.add(s.getString("value"));
                                                        }
                                                    }

                                                }
                                                if (item.has("address")) { //地址
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has address");
                                                    JSONArray addressjson = item.getJSONArray("address");
                                                    for (int m = 0; m < addressjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) addressjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "getCardHistory newcard address value " + s.getString("value"));
                                                            addresslist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("email")) {
                                                    //公司eamil地址
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has job");
                                                    JSONArray emailjson = item.getJSONArray("email");
                                                    for (int m = 0; m < emailjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) emailjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "newcard phone value " + s.getString("value"));
                                                            emaillist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("fax")) {  //传真
                                                    Logger.info("InterRecordCardActivity", "getCardHistory newcard vcard has fax");
                                                    JSONArray faxjson = item.getJSONArray("fax");
                                                    for (int m = 0; m < faxjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) faxjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "newcard fax value " + s.getString("value"));
                                                            faxlist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("web")) {
                                                    Logger.info("InterRecordCardActivity", "newcard vcard has web");
                                                    JSONArray webjson = item.getJSONArray("web");
                                                    for (int m = 0; m < webjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) webjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "newcard web value " + s.getString("value"));
                                                            weblist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                            }

                                            // These setters run only when front has company.
                                            // Otherwise newcb keeps whatever company lists
                                            // HistoryCardBean starts with.
                                            newcb.setCompanyList(namelist);
                                            newcb.setTelephoneList(phonelist);
                                            newcb.setDepartmentList(departmentlist);
                                            newcb.setJobList(job);
                                            newcb.setAddressList(addresslist);
                                            newcb.setEmailList(emaillist);
                                            newcb.setFaxList(faxlist);
                                            newcb.setWebList(weblist);
                                        }
                                    }
                                    // showType 1 is set on the comparison snapshot. newcb itself
                                    // is never added to a displayed list; only cb or cbold can
                                    // become a row.
                                    newcb.setShowType(1);
                                    newVcardArrayList.add(newcb);
                                    Logger.info("InterRecordCardActivity", "newcard  newVcardArrayList size " + newVcardArrayList.size());
                                } else {
                                    // The placeholder keeps index i aligned when newvcard has no
                                    // vcard string.
                                    newVcardArrayList.add(new HistoryCardBean());
                                }
                            } else {
                                // The placeholder covers move entries and entries without
                                // newvcard, so newVcardArrayList still grows by one per entry.
                                newVcardArrayList.add(new HistoryCardBean());
                            }

                            //老名片
                            HistoryCardBean cbold = new HistoryCardBean();
                            //解析老名片
                            if (json.getJSONObject(i).getJSONObject("logs").has("oldvcard")) {
                                // The old card is parsed only when logs has oldvcard with a vcard.
                                // Otherwise an empty bean is added to oldVcardArrayList below.
                                if (json.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").has("vcard")) {
                                    Logger.info("InterRecordCardActivity", "oldvcard " + json.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard"));
                                    // The old CardInfo is parsed from the oldvcard object in the
                                    // same way as the new one and carries the same card_id. It is
                                    // set on cbold, which is both the diff source and the
                                    // displayed row for swaps and moves.
                                    CardInfo oldnewcard = CardJsonUtils.parseCardBasic(InterRecordCardActivity.this, json.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard"));
                                    oldnewcard.setServerId(card_id);
                                    cbold.setCard(oldnewcard);
                                    if (json.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").has("picture")) {
                                        cbold.setPicture(json.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("picture"));
                                    }
                                    Logger.debug("InterRecordCardActivity", "oldvcard onSuccess vcardStr : " + json.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard"));
                                    JSONObject vcardObj = new JSONObject(json.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard"));
                                    if (vcardObj.has("front")) {
                                        Logger.info("InterRecordCardActivity", "oldvcard vcard has front");
                                        // front is again a nested JSON string. The old snapshot is
                                        // read in the same shape as the new one: items need both
                                        // title and value.
                                        JSONObject front = new JSONObject(vcardObj.getString("front"));
                                        if (front.has("mobile")) {
                                            Logger.info("InterRecordCardActivity", "oldvcard vcard has mobile");
                                            JSONArray mobjson = front.getJSONArray("mobile");
                                            List<String> phonelist = new ArrayList<String>();
                                            for (int j = 0; j < mobjson.length(); ++j) {
                                                JSONObject mobiltem = (JSONObject) mobjson.get(j);
                                                if (mobiltem.has("title") && mobiltem.has("value")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard phone value " + mobiltem.getString("value"));
                                                    phonelist.add(mobiltem.getString("value"));
                                                }
                                            }
                                            cbold.setMobileList(phonelist);
                                        }
                                        //oldName
                                        if (front.has("name")) {
                                            Logger.info("InterRecordCardActivity", "oldvcard vcard has name");
                                            JSONArray namejson = front.getJSONArray("name");
                                            for (int j = 0; j < namejson.length(); ++j) {
                                                JSONObject namejitem = (JSONObject) namejson.get(j);
                                                if (namejitem.has("title") && namejitem.has("value")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard name value " + namejitem.getString("value") + ", tltle : " + namejitem.getString("title"));
                                                    // Same split as for the new snapshot: a title equal
                                                    // to the localized name label sets the name, and
                                                    // every other titled item goes to setEnglishName.
                                                    if (getResources().getString(R.string.card_edit_bottom_menu_name).equals(namejitem.getString("title"))) {
                                                        cbold.setName(namejitem.getString("value"));
                                                    } else {
                                                        cbold.setEnglishName(namejitem.getString("value"));
                                                    }
                                                }
                                            }
                                        }
                                        if (front.has("company")) {
                                            Logger.info("InterRecordCardActivity", "oldvcard vcard has company");
                                            // Company values of the old snapshot are flattened
                                            // into one list per field, exactly like the new side,
                                            // so both sides line up for the list diff.
                                            JSONArray comjson = front.getJSONArray("company");
                                            List<String> namelist = new ArrayList<String>();
                                            List<String> phonelist = new ArrayList<String>();
                                            List<String> departmentlist = new ArrayList<String>();
                                            List<String> job = new ArrayList<String>();
                                            List<String> addresslist = new ArrayList<String>();
                                            List<String> emaillist = new ArrayList<String>();
                                            List<String> faxlist = new ArrayList<String>();
                                            List<String> weblist = new ArrayList<String>();

                                            for (int j = 0; j < comjson.length(); ++j) {
                                                JSONObject item = (JSONObject) comjson.get(j);
                                                if (item.has("telephone")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard vcard has telephone");
                                                    JSONArray telejson = item.getJSONArray("telephone");
                                                    for (int m = 0; m < telejson.length(); ++m) {
                                                        JSONObject s = (JSONObject) telejson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "oldvcard telephone value " + s.getString("value"));
                                                            phonelist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("company_name")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard vcard has company_name");
                                                    JSONArray comnamejson = item.getJSONArray("company_name");
                                                    for (int m = 0; m < comnamejson.length(); ++m) {
                                                        JSONObject s = (JSONObject) comnamejson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "oldvcard phone value " + s.getString("value"));
                                                            namelist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("job")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard vcard has job");
                                                    JSONArray jobjson = item.getJSONArray("job");
                                                    for (int m = 0; m < jobjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) jobjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "oldvcard phone job " + s.getString("value"));
                                                            job.add(s.getString("value"));
                                                        }
                                                    }

                                                }
                                                if (item.has("department")) {
                                                    Logger.info("InterRecordCardActivity", "newcard vcard has department");
                                                    JSONArray departmentjson = item.getJSONArray("department");
                                                    for (int m = 0; m < departmentjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) departmentjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "newcard department value " + s.getString("value"));
                                                            departmentlist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("address")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard vcard has address");
                                                    JSONArray addressjson = item.getJSONArray("address");
                                                    for (int m = 0; m < addressjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) addressjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "oldvcard address value " + s.getString("value"));
                                                            addresslist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("email")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard vcard has email");
                                                    JSONArray emailjson = item.getJSONArray("email");
                                                    for (int m = 0; m < emailjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) emailjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "oldvcard email value " + s.getString("value"));
                                                            emaillist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("fax")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard vcard has fax");
                                                    JSONArray faxjson = item.getJSONArray("fax");
                                                    for (int m = 0; m < faxjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) faxjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "oldvcard fax value " + s.getString("value"));
                                                            faxlist.add(s.getString("value"));
                                                        }
                                                    }
                                                }
                                                if (item.has("web")) {
                                                    Logger.info("InterRecordCardActivity", "oldvcard vcard has web");
                                                    JSONArray webjson = item.getJSONArray("web");
                                                    for (int m = 0; m < webjson.length(); ++m) {
                                                        JSONObject s = (JSONObject) webjson.get(m);
                                                        if (s.has("title") && s.has("value")) {
                                                            Logger.info("InterRecordCardActivity", "oldvcard web value " + s.getString("value"));
                                                            weblist.add(s.getString("value"));
                                                        }
                                                    }
                                                }

                                            }
                                            cbold.setCompanyList(namelist);
                                            cbold.setTelephoneList(phonelist);
                                            cbold.setDepartmentList(departmentlist);
                                            cbold.setJobList(job);
                                            cbold.setAddressList(addresslist);
                                            cbold.setEmailList(emaillist);
                                            cbold.setFaxList(faxlist);
                                            cbold.setWebList(weblist);
                                        }

                                        // Front-level emails are parsed after the company block
                                        // here, unlike the new side, but they land in separate
                                        // lists, so the order has no effect on the diff.
                                        if (front.has("email")) {
                                            JSONArray emailjson = front.getJSONArray("email");
                                            Logger.info("InterRecordCardActivity", "newcard vcard has name : " + emailjson);
                                            List<String> emaillist = new ArrayList<String>();
                                            for (int z = 0; z < emailjson.length(); ++z) {
                                                JSONObject tmp = (JSONObject) emailjson.get(z);
                                                if (tmp.has("title") && tmp.has("value")) {
                                                    emaillist.add(tmp.getString("value"));
                                                }
                                            }
                                            cbold.setCardEmailList(emaillist);
                                        }
                                        // The move flag and showType are set only when front
                                        // exists. Time is copied from createtime only when ismove
                                        // is exactly 1, so other non-zero values leave cbold
                                        // without this time.
                                        cbold.setMoveFlag(isMobMove);
                                        cbold.setShowType(1);
                                        if (isMobMove == 1) {
                                            cbold.setTime(obj.getLong("createtime") * 1000L);
                                        }
                                        // cbold joins the old list only here, when the old
                                        // snapshot has a front. In every other case, the padding
                                        // below supplies an empty bean at index i.
                                        oldVcardArrayList.add(cbold);
                                        Logger.info("InterRecordCardActivity", "oldVcardArrayList size " + oldVcardArrayList.size());

                                    }
                                }
                            }


                            // Because each pass adds at most one old bean, a size of i or less
                            // means none was added for entry i. The placeholder restores the size
                            // to i+1 before get(i) is called. Example: entry 2 without oldvcard
                            // finds a size of 2 and adds the third bean.
                            if (oldVcardArrayList.size() <= i) {
                                oldVcardArrayList.add(new HistoryCardBean());
                            }
                            // text is reused as scratch space for the "--"-prefixed markers
                            // written for removed values.
                            String text = "";
                            // A swap row shows cbold with status 0. If the entry had no usable old
                            // snapshot, cbold is an empty bean that is still added.
                            if (1 == iscard_flag) {
                                //该名片发生了换名片
                                cbold.setStatus(0);
                                changedCards.add(cbold);
                            } else {


                                //名片信息发生了变化
                                if (0 == isMobMove) {
                                    Logger.info("InterRecordCardActivity", "onSuccess: i " + i);

                                    // Every differing name field and every added or removed list
                                    // value adds one to this count. The row is kept only if the
                                    // count ends above zero.
                                    int moddedCounts = 0; //统计修改的数量
                                    String newName = newVcardArrayList.get(i).getName();
                                    String oldName = oldVcardArrayList.get(i).getName();
                                    Logger.info("InterRecordCardActivity", "newName : " + newName + " , oldName " + oldName);
                                    // Name rule. A non-empty new name that differs from the old
                                    // one is shown as it is. An empty new name with a non-empty
                                    // old name is shown as "--" plus the old name. Equal names, or
                                    // two empty names, count nothing. Example: old "Li" and new ""
                                    // give "--Li" and one change.
                                    if (!TextUtils.isEmpty(newName)) {
                                        if (!newName.equals(oldName)) {
                                            cb.setName(newVcardArrayList.get(i).getName());
                                            cb.setModifiedField(getResources().getString(R.string.myself_ch_name));
                                            moddedCounts++;
                                        }
                                    } else if (TextUtils.isEmpty(newName) && !TextUtils.isEmpty(oldName)) {
                                        text = "--" + oldName;
                                        cb.setName(text);
                                        cb.setModifiedField(getResources().getString(R.string.myself_ch_name));
                                        moddedCounts++;
                                    }
                                    // The English name follows the same rule. When both names
                                    // differ, the English name label is passed to setModifiedField
                                    // after the name label.
                                    String newEnglishName = newVcardArrayList.get(i).getEnglishName();
                                    String oldEnglishName = oldVcardArrayList.get(i).getEnglishName();
                                    Logger.info("InterRecordCardActivity", "newEnglishName : " + newEnglishName + " , oldEnglishName : " + oldEnglishName);
                                    if (!TextUtils.isEmpty(newEnglishName)) {
                                        if (!newEnglishName.equals(oldEnglishName)) {
                                            cb.setEnglishName(newVcardArrayList.get(i).getEnglishName());
                                            cb.setModifiedField(getResources().getString(R.string.myself_english_name));
                                            moddedCounts++;
                                        }
                                    } else if (TextUtils.isEmpty(newEnglishName) && !TextUtils.isEmpty(oldEnglishName)) {
                                        text = "--" + oldEnglishName;
                                        cb.setEnglishName(text);
                                        cb.setModifiedField(getResources().getString(R.string.myself_english_name));
                                        moddedCounts++;
                                    }

                                    // Each list pair is diffed in two passes. First, new values
                                    // missing from the old list are appended unchanged. Then old
                                    // values missing from the new list are appended with a "--"
                                    // prefix. contains uses equals, so repeated values are each
                                    // counted. Example: old [a, b] and new [b, c] yield [c, --a]
                                    // and add 2.
                                    List<String> newCardEmail = newVcardArrayList.get(i).getCardEmailList();
                                    Logger.info("InterRecordCardActivity", "newCardEmail " + newCardEmail);
                                    List<String> oldCardEmail = oldVcardArrayList.get(i).getCardEmailList();
                                    Logger.info("InterRecordCardActivity", "oldCardEmail " + oldCardEmail);

                                    // A fresh list replaces each field on cb, so cb ends up
                                    // holding only the additions and removals for that field, not
                                    // the full values.
                                    List<String> emailList = new ArrayList();
                                    //新加的eamil，添加
                                    for (int j = 0; j < newCardEmail.size(); ++j) {
                                        if (!oldCardEmail.contains(newCardEmail.get(j))) {
                                            emailList.add(newCardEmail.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    //删除的eamil
                                    for (int j = 0; j < oldCardEmail.size(); ++j) {
                                        if (!newCardEmail.contains(oldCardEmail.get(j))) {
                                            text = "--" + oldCardEmail.get(j);
                                            emailList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setCardEmailList(emailList);


                                    // Company telephones come from the flattened company lists
                                    // built while parsing, so a number that moves between two
                                    // companies counts as unchanged.
                                    List<String> newTelephone = newVcardArrayList.get(i).getTelephoneList();
                                    //获取名片删除或者添加哪些电话号码
                                    Logger.info("InterRecordCardActivity", "newTelephone " + newTelephone);
                                    List<String> oldTelephone = oldVcardArrayList.get(i).getTelephoneList();
                                    Logger.info("InterRecordCardActivity", "oldTelephone " + oldTelephone);

                                    List<String> telephoneList = new ArrayList();
                                    //新加的电话号，添加
                                    for (int j = 0; j < newTelephone.size(); ++j) {
                                        if (!oldTelephone.contains(newTelephone.get(j))) {
                                            telephoneList.add(newTelephone.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    //删除的号码
                                    for (int j = 0; j < oldTelephone.size(); ++j) {
                                        if (!newTelephone.contains(oldTelephone.get(j))) {
                                            text = "--" + oldTelephone.get(j);
                                            telephoneList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setTelephoneList(telephoneList);

                                    //新名片获取电话号码
                                    List<String> newMobile = newVcardArrayList.get(i).getMobileList();
                                    //获取名片删除或者添加哪些电话号码
                                    Logger.info("InterRecordCardActivity", "newMobile " + newMobile);
                                    // Mobiles come from front.mobile rather than from company
                                    // entries, so they are diffed separately from company
                                    // telephones; a number moving between the two shows up in both
                                    // diffs.
                                    List<String> oldMobile = oldVcardArrayList.get(i).getMobileList();
                                    Logger.info("InterRecordCardActivity", "oldMobile " + oldMobile);

                                    List<String> mobileList = new ArrayList();
                                    //新加的电话号，添加
                                    for (int j = 0; j < newMobile.size(); ++j) {
                                        if (!oldMobile.contains(newMobile.get(j))) {
                                            mobileList.add(newMobile.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    //删除的号码
                                    for (int j = 0; j < oldMobile.size(); ++j) {
                                        if (!newMobile.contains(oldMobile.get(j))) {
                                            text = "--" + oldMobile.get(j);
                                            mobileList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setMobileList(mobileList);

                                    // Company names, departments, jobs, addresses, company emails,
                                    // faxes and web addresses below repeat the same two-pass diff
                                    // on the flattened lists, each adding to moddedCounts.
                                    List<String> newCompanyName = newVcardArrayList.get(i).getCompanyList();
                                    Logger.info("InterRecordCardActivity", "newCompany " + newCompanyName);
                                    List<String> oldCompanyName = oldVcardArrayList.get(i).getCompanyList();
                                    Logger.info("InterRecordCardActivity", "oldCompany " + oldCompanyName);

                                    List<String> companyList = new ArrayList();
                                    for (int j = 0; j < newCompanyName.size(); ++j) {
                                        if (!oldCompanyName.contains(newCompanyName.get(j))) {
                                            companyList.add(newCompanyName.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    for (int j = 0; j < oldCompanyName.size(); ++j) {
                                        if (!newCompanyName.contains(oldCompanyName.get(j))) {
                                            text = "--" + oldCompanyName.get(j);
                                            companyList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setCompanyList(companyList);

                                    List<String> newDepartment = newVcardArrayList.get(i).getDepartmentList();
                                    Logger.info("InterRecordCardActivity", "newDepartment " + newDepartment);
                                    List<String> oldDepartment = oldVcardArrayList.get(i).getDepartmentList();
                                    Logger.info("InterRecordCardActivity", "oldDepartment " + oldDepartment);

                                    List<String> departList = new ArrayList();
                                    for (int j = 0; j < newDepartment.size(); ++j) {
                                        if (!oldDepartment.contains(newDepartment.get(j))) {
                                            departList.add(newDepartment.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    for (int j = 0; j < oldDepartment.size(); ++j) {
                                        if (!newDepartment.contains(oldDepartment.get(j))) {
                                            text = "--" + oldDepartment.get(j);
                                            departList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setDepartmentList(departList);

                                    List<String> newJob = newVcardArrayList.get(i).getJobList();
                                    Logger.info("InterRecordCardActivity", "newJob " + newJob);
                                    List<String> oldJob = oldVcardArrayList.get(i).getJobList();
                                    Logger.info("InterRecordCardActivity", "oldJob " + oldJob);

                                    List<String> jobList = new ArrayList();
                                    for (int j = 0; j < newJob.size(); ++j) {
                                        if (!oldJob.contains(newJob.get(j))) {
                                            jobList.add(newJob.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    for (int j = 0; j < oldJob.size(); ++j) {
                                        if (!newJob.contains(oldJob.get(j))) {
                                            text = "--" + oldJob.get(j);
                                            jobList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setJobList(jobList);

                                    List<String> newAddress = newVcardArrayList.get(i).getAddressList();
                                    Logger.info("InterRecordCardActivity", "newAddress " + newAddress);
                                    List<String> oldAddress = oldVcardArrayList.get(i).getAddressList();
                                    Logger.info("InterRecordCardActivity", "oldAddress " + oldAddress);

                                    List<String> addList = new ArrayList();
                                    for (int j = 0; j < newAddress.size(); ++j) {
                                        if (!oldAddress.contains(newAddress.get(j))) {
                                            addList.add(newAddress.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    for (int j = 0; j < oldAddress.size(); ++j) {
                                        if (!newAddress.contains(oldAddress.get(j))) {
                                            text = "--" + oldAddress.get(j);
                                            addList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setAddressList(addList);

                                    // getEmailList holds company emails. The front-level emails,
                                    // diffed earlier, are kept through getCardEmailList.
                                    List<String> newEmail = newVcardArrayList.get(i).getEmailList();
                                    Logger.info("InterRecordCardActivity", "newEmail " + newEmail);
                                    List<String> oldEmail = oldVcardArrayList.get(i).getEmailList();
                                    Logger.info("InterRecordCardActivity", "oldEmail " + oldEmail);

                                    List<String> emailLi = new ArrayList();
                                    for (int j = 0; j < newEmail.size(); ++j) {
                                        if (!oldEmail.contains(newEmail.get(j))) {
                                            emailLi.add(newEmail.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    for (int j = 0; j < oldEmail.size(); ++j) {
                                        if (!newEmail.contains(oldEmail.get(j))) {
                                            text = "--" + oldEmail.get(j);
                                            emailLi.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setEmailList(emailLi);

                                    List<String> newFax = newVcardArrayList.get(i).getFaxList();
                                    Logger.info("InterRecordCardActivity", "newFax " + newFax);
                                    List<String> oldFax = oldVcardArrayList.get(i).getFaxList();
                                    Logger.info("InterRecordCardActivity", "oldFax " + oldFax);

                                    List<String> faxList = new ArrayList();
                                    for (int j = 0; j < newFax.size(); ++j) {
                                        if (!oldFax.contains(newFax.get(j))) {
                                            faxList.add(newFax.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    for (int j = 0; j < oldFax.size(); ++j) {
                                        if (!newFax.contains(oldFax.get(j))) {
                                            text = "--" + oldFax.get(j);
                                            faxList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setFaxList(faxList);

                                    List<String> newWeb = newVcardArrayList.get(i).getWebList();
                                    Logger.info("InterRecordCardActivity", "newWeb " + newWeb);
                                    List<String> oldWeb = oldVcardArrayList.get(i).getWebList();
                                    Logger.info("InterRecordCardActivity", "oldWeb " + oldWeb);
                                    List<String> webList = new ArrayList();
                                    for (int j = 0; j < newWeb.size(); ++j) {
                                        if (!oldWeb.contains(newWeb.get(j))) {
                                            webList.add(newWeb.get(j));
                                            moddedCounts++;
                                        }
                                    }
                                    for (int j = 0; j < oldWeb.size(); ++j) {
                                        if (!newWeb.contains(oldWeb.get(j))) {
                                            text = "--" + oldWeb.get(j);
                                            webList.add(text);
                                            moddedCounts++;
                                        }
                                    }
                                    cb.setWebList(webList);

                                    // A kept change row gets showType 1, status 0, and the viewed
                                    // card's local id in place of historyid. A non-move entry with
                                    // no differences adds no row at all.
                                    if (moddedCounts > 0) {
                                        cb.setShowType(1);
                                        cb.setId(card.getLocalId());
                                        cb.setStatus(0);
                                        changedCards.add(cb);
                                    }

                                } else {
                                    // An entry with a non-zero ismove and a changecard other than
                                    // 1 shows the old snapshot, which carries the move flag set
                                    // while it was parsed.
                                    cbold.setStatus(0);
                                    changedCards.add(cbold);
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A malformed entry abandons all the entries after it. Rows already placed in
                    // changedCards are kept.
                    e.printStackTrace();
                    Logger.debug("InterRecordCardActivity", "JSON Exception found, The card format is not right,pls used json format.");
                }
            }
        } catch (JSONException e) {
            // Reached when head, its status, or body is missing. Nothing from this response is
            // added.
            e.printStackTrace();
        }
    }

    /**
     * Binds the title bar, list and empty-state view, so setContentView must already have run. The
     * long-press handler reads historyCards and cardRecordRepository only when it fires, which is
     * why onCreate can assign them after this call.
     */
    private void initViews() {
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.simple_title_bar_back_select_new);
        // Tapping the left back image simply finishes the activity.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        historyListView = (ListView) findViewById(R.id.historyCardList);
        historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int i, long id) {
                Logger.debug("InterRecordCardActivity", "onItemLongClick i : " + i);

                // Only remark rows (showType 4) offer deletion. Position i is used directly as an
                // index into historyCards, the list given to the adapter.
                if (historyCards.get(i).getShowType() == 4) {
                    LongPressPopupWindow deletePopupWindow = new LongPressPopupWindow(InterRecordCardActivity.this);
                    deletePopupWindow.showAt(view);
                    deletePopupWindow.setOnDeleteListener(new LongPressPopupWindow.DeleteCallback() {
                        @Override
                        public void onDelete() {
                            Logger.debug("InterRecordCardActivity", "onLongDeleteClick historyid : " + historyCards.get(i).getHistoryId());
                            // The CardRemark built here carries only the keys copied from the row
                            // (remark id, vcard id as a string, remark time and type), and that
                            // object is what markRemarkDeleted receives.
                            CardRemark cardRemark = new CardRemark();

                            cardRemark.setRemarkId(historyCards.get(i).getRemarkId());

                            cardRemark.setVcardId(String.valueOf(historyCards.get(i).getVcardId()));

                            cardRemark.setRemarkTime(historyCards.get(i).getRemarkTime());
                            cardRemark.setType(historyCards.get(i).getType());

                            cardRecordRepository.markRemarkDeleted(cardRemark);

                            // The row leaves the displayed list right after the database call, and
                            // analytics event OP1002 is sent. remarkCards still holds the bean
                            // until the next loadRemarkCards clears it.
                            historyCards.remove(i);
                            historyAdapter.notifyDataSetChanged();
                            MobclickAgent.onEvent(InterRecordCardActivity.this, "OP1002");
                        }
                    });
                }

                // Returning false reports the long press as not consumed, including for rows that
                // opened the popup.
                return false;
            }
        });

        noMoreRecordsView = (TextView) findViewById(R.id.no_more_records);
    }

    /**
     * First of two history requests. It sends only uuid, the card's server id, and reads numfound
     * from a status-0 response; a positive count starts loadHistoryCards. A card without a server
     * id makes no request, so changedCards stays empty.
     */
    private void loadHistoryCardNum() {
        Logger.info("InterRecordCardActivity", "ServerId : " + card.getServerId());
        if (!TextUtils.isEmpty(card.getServerId())) {

            RequestParams params = new RequestParams();
            params.put("uuid", card.getServerId());
            Logger.info("InterRecordCardActivity", "getHistoryCardListNum mCard.getServerId() =" + card.getServerId());
            //获取到该名片Uid下面的所有名片信息
            ApiClient.getCardHistory(this, TokenServiceManager.fetchAccessToken(false), null, params, new JsonHttpResponseHandler() {
                // Failures are only logged, so the history part of the timeline stays empty.
                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                    super.onFailure(i, headers, throwable, jsonObject);
                    Logger.info("InterRecordCardActivity", "getHistoryCardListNum onFailure statusCode " + i);
                }

                @Override
                public void onSuccess(int status, Header[] headers, JSONObject response) {
                    super.onSuccess(status, headers, response);
                    Logger.info("InterRecordCardActivity", "getHistoryCardListNum onSuccess response=" + response.toString() + "  status= " + status);
                    try {
                        JSONObject head = response.getJSONObject("head");
                        int status1 = Integer.parseInt(head.getString("status"));
                        // A head status other than 0, or a count of zero, ends the history chain
                        // here.
                        if (status1 == 0) {
                            JSONObject body = (JSONObject) response.get("body");
                            historyCardNumFound = body.getInt("numfound");
                            if (historyCardNumFound > 0) {
                                loadHistoryCards();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Second history request. Setting rows to the count from loadHistoryCardNum asks for every
     * entry at once; for example, numfound 7 sends rows=7. The response goes straight to
     * parseHistoryCards, and failures are only logged.
     */
    private void loadHistoryCards() {
        RequestParams params = new RequestParams();
        params.put("rows", historyCardNumFound);
        params.put("uuid", card.getServerId());
        ApiClient.getCardHistory(this, TokenServiceManager.fetchAccessToken(false), null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                Logger.info("InterRecordCardActivity", "getHistoryCardList onFailure statusCode " + i);
            }

            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                super.onSuccess(status, headers, response);
                Logger.info("InterRecordCardActivity", "getCardHistory onSuccess response=" + response.toString() + "status" + status);
                parseHistoryCards(response);
            }
        });
    }

    /**
     * Asks the remark service for the count, sending the card's server id as vcardid. A status-0
     * response with numfound above zero triggers loadRemarkCards. A card without a server id makes
     * no request. This handler overrides the string-response onFailure variant and only logs it.
     */
    private void loadRemarkCardNum() {
        Log.d("InterRecordCardActivity", "getEmarkCardNum getServerId : " + card.getServerId());
        if (!TextUtils.isEmpty(card.getServerId())) {
            RequestParams params = new RequestParams();
            params.put("vcardid", card.getServerId());

            RemarkApi.getRemark(InterRecordCardActivity.this, TokenServiceManager.getAccessToken(), null, params, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statuscode, Header[] headers, String responeString, Throwable e) {
                    super.onFailure(statuscode, headers, responeString, e);
                    Logger.debug("InterRecordCardActivity", " getAccount()  onFailure responseString = " + responeString);
                }

                @Override
                public void onSuccess(int status, Header[] headers, JSONObject response) {
                    super.onSuccess(status, headers, response);
                    try {
                        JSONObject head = response.getJSONObject("head");
                        int status1 = Integer.parseInt(head.getString("status"));
                        // Any head status other than 0, or a remark count of zero, leaves
                        // remarkCards untouched.
                        if (status1 == 0) {
                            JSONObject body = (JSONObject) response.get("body");
                            remarkCardNumFound = body.getInt("numfound");
                            if (remarkCardNumFound > 0) {
                                loadRemarkCards();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reads remark rows from the local RemarkModel rather than the network. It passes vcardid and
     * the server count as rows, and clears remarkCards first, so a repeated call replaces the list
     * instead of duplicating it. Remarks of types 1 and 3 produce rows with showType 4; any other
     * type is skipped.
     */
    private void loadRemarkCards() {
        //remarks
        remarkCards.clear();
        RequestParams params = new RequestParams();
        params.put("vcardid", card.getServerId());
        params.put("rows", remarkCardNumFound);

        //数据库操作
        List<CardRemark> remarks = cardRecordRepository.queryRemarks(params);//查出该名片的所有备注信息
        // A null or empty result leaves remarkCards empty after the clear.
        if (remarks != null && remarks.size() > 0) {
            for (CardRemark remark : remarks) {
                if (remark.getType() == 1) {//备注为文字
                    HistoryCardBean m = new HistoryCardBean();
                    m.setRemarkId(remark.getRemarkId());//设置id
                    m.setVcardId(StringUtils2.toLongOrZero(remark.getVcardId()));
                    // Remark time is stored in seconds and converted to milliseconds. timeText
                    // holds the same millisecond value as a string; for example, remark time 90
                    // gives 90000 and "90000".
                    m.setTimeText("" + remark.getRemarkTime() * 1000L);
                    m.setTime(remark.getRemarkTime() * 1000L);// 备注时间
                    //设置content解析
                    parseRemarkContent(m, remark);
                    m.setShowType(4);
                    remarkCards.add(m);
                } else if (remark.getType() == 3) {  //位置数据
                    //snooze时间小于当前时间时，进行显示
                    Date currentTime = new Date();
                    // A location remark waits until its start time has passed. A start time of 100
                    // seconds becomes 100000 ms and is compared with the current time in ms, and a
                    // start time still ahead skips the remark for this load.
                    Date snoozeTime = new Date(remark.getStartTime() * 1000L);
                    if (snoozeTime.getTime() < currentTime.getTime()) {
                        HistoryCardBean m = new HistoryCardBean();
                        m.setRemarkId(remark.getRemarkId());
                        m.setVcardId(StringUtils2.toLongOrZero(remark.getVcardId()));
                        m.setTimeText("" + remark.getRemarkTime() * 1000L);
                        // Unlike text remarks, the sort time comes from the start time, while
                        // timeText still holds the remark time.
                        m.setTime(remark.getStartTime() * 1000L);
                        //setup content parse
                        parseRemarkContent(m, remark);
                        m.setShowType(4);
                        remarkCards.add(m);
                    }
                }
            }
        }
    }

    /**
     * doInBackground only starts the count requests; they complete through their own callbacks.
     * onPostExecute, which runs on the main thread, merges whatever changedCards, pendingCards and
     * remarkCards hold at that moment.
     */
    private class LoadCardDataTask extends AsyncTask<String, Integer, String> {//异步查询名片信息
        @Override
        protected String doInBackground(String... strings) {
            // History is requested only when the card reports history records, and remarks only
            // when the flag extra was true.
            if (card.hasHistoryRecords()) {
                //获取名片记录的数量
                loadHistoryCardNum();
            }
            if (showRemarkCards) {
                loadRemarkCardNum();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            
            // The same checks decide which lists are merged. historyCards is appended to rather
            // than replaced.
            if (card.hasHistoryRecords()) {
                //获取名片更改的数据
                historyCards.addAll(changedCards);
                historyCards.addAll(pendingCards);
            }
            Logger.debug("InterRecordCardActivity", "onPostExecute flag : " + showRemarkCards + " , mRemarkCardList : " + remarkCards.toString());
            if (showRemarkCards) {
                historyCards.addAll(remarkCards);
            }
            // With rows present, the list is shown, the empty view is hidden, and the rows are
            // sorted in place with DateComparator before the adapter is created on the first run
            // or notified afterwards. With no rows, the visibility is reversed.
            if (historyCards.size() > 0) {
                historyListView.setVisibility(View.VISIBLE);
                noMoreRecordsView.setVisibility(View.GONE);


                //名片记录展示
                DateComparator dateComparator = new DateComparator();
                Collections.sort(historyCards, dateComparator);
                // The adapter is created once with historyCards and kept in the field. Later runs
                // only need notifyDataSetChanged because the same list is edited in place.
                if (historyAdapter == null) {
                    historyAdapter = new CardDynamicsAdapter(InterRecordCardActivity.this, historyCards);
                    historyListView.setAdapter(historyAdapter);
                } else {
                    historyAdapter.notifyDataSetChanged();
                }
            } else {
                historyListView.setVisibility(View.GONE);
                noMoreRecordsView.setVisibility(View.VISIBLE);
            }
            // The dialog opened in onCreate is dismissed whether or not any rows were found.
            hideLoading();
            super.onPostExecute(s);
        }
    }

    /**
     * Creates the dialog through LoadingDialogs once and then calls show on it, so repeated calls
     * reuse a single dialog.
     */
    private void showLoading() {
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialogs.showLoading(this, getResources().getString(R.string.faq_dialog_tips));
        }
        mLoadingDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so onPostExecute and
     * onDestroy can both call it.
     */
    private void hideLoading() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Order matters here. The layout comes before initViews, the card and flag before the task
     * reads them, and RemarkModel before loadRemarkCards queries it. showLoading comes before
     * execute so that onPostExecute has a dialog to dismiss.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inter_record_card);

        initViews();
        // The extra is read as Serializable and cast to CardInfo. The task and both loaders
        // dereference it, so the extra is required.
        card = (CardInfo) getIntent().getSerializableExtra("card");
        //标识
        showRemarkCards = getIntent().getBooleanExtra("flag", false);
        isShowPersonView = getIntent().getBooleanExtra("isShowPersonView", false);

        //数据库处理类
        cardRecordRepository = new RemarkModel(this);

        //历史人员的数据查询，异步查询
        showLoading();
        // The task is started once per onCreate, so the timeline is built a single time for each
        // activity instance.
        LoadCardDataTask loadCardDataTask = new LoadCardDataTask();
        loadCardDataTask.execute();
    }

    /**
     * Dismisses a dialog that is still showing when the activity is destroyed, for example when it
     * is closed before the task finishes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
    }

    /**
     * Ends analytics page OP10, pairing with onPageStart in onResume so that each visible stretch
     * is recorded once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("OP10");
    }

    /**
     * Starts analytics page OP10 each time the activity comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("OP10");
    }
}
