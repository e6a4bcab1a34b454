/*
 * Shows the change history of one business card as a pull-to-refresh list. onCreate takes the card
 * from the launching intent, then fetchHistoryCardCount asks the server how many log entries exist
 * and, when that is positive, fetchHistoryCards requests all of them in one call. Each entry
 * yields an old and a new card bean kept at the same index in oldVcards and newVcards. Entries
 * with ismove 0 become rows that list only added and removed values, and other entries show the
 * old card as stored. Rows are sorted newest first into a fresh HistoryCardAdapter2, and onDestroy
 * clears listView so late responses skip the view.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.utils.CardJsonUtils;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.pulltorefresh.PullToRefreshBase;
import com.telnero.ecard.framework.view.pulltorefresh.PullToRefreshListView;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.HistoryCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.cards.adapter.HistoryCardAdapter2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's refresh listener in onCreate. Because the list is set to pull
 * from the end only, the pull-up callback does the work, while the pull-down callback only logs.
 */
public class MyHistoryCardActivity extends Activity implements PullToRefreshBase.OnRefreshListener2{

    private ImageLoader dataManager = ImageLoader.getInstance();
    /**
     * Rows shown in the list. They are rebuilt for each response and sorted before display.
     */
    private ArrayList<HistoryCardBean> historyCards = new ArrayList<>();
    /**
     * Pull-to-refresh list that holds the rows. Each successful list response that yields rows
     * replaces its adapter.
     */
    private PullToRefreshListView listView;
    /**
     * Server id of the displayed card, read from the intent's CardInfo. Both requests send it as
     * the uuid parameter.
     */
    private String uuid;
    /**
     * Entry count reported by the server. The count response writes it, and so does each list
     * response. It is sent as the rows parameter, so a single request asks for every entry.
     */
    private int numFound;

    /**
     * Parsed new version of each entry's card. It is index-aligned with the server list and with
     * oldVcards, so the diff reads both sides by the same index. An entry without a usable new
     * card holds an empty bean here.
     */
    private ArrayList< HistoryCardBean> newVcards = new ArrayList<>();
    /**
     * Parsed old version of each entry's card. The padding step in the list loop keeps it aligned
     * with newVcards.
     */
    private ArrayList< HistoryCardBean> oldVcards = new ArrayList<>();
    /**
     * Set to this activity in onCreate before any request starts. It is passed to ApiClient, to
     * CardJsonUtils and to the adapter.
     */
    private Context context;
    private int pageSize = 10;
    /**
     * Local id of the displayed card, taken from the intent. It is stored on every diff row
     * through setCardTime and is also passed to HistoryCardAdapter2.
     */
    private long cardTime;
    /**
     * First of the two requests. It posts only the card's uuid and reads the entry count from the
     * body. Only a head status that parses to 0 is accepted. A failed request or a JSONException
     * is only logged, and numFound keeps its earlier value.
     */
    private void fetchHistoryCardCount() {
        RequestParams params = new RequestParams();
        params.put("uuid", uuid);
        ApiClient.post(context, TokenServiceManager.getAccessToken(), null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                Logger.info("jdoe_HistoryCard", "getHistoryCardListNum onFailure statusCode " + i );
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.info("jdoe_HistoryCard", "getHistoryCardListNum onSuccess response="
                        + jsonObject.toString() + "  status= " + statusCode );
                try {
                    // The envelope must hold a head object with a status and a body object. A
                    // missing key throws JSONException, which the catch below logs.
                    JSONObject head = jsonObject.getJSONObject("head");
                    if (Integer.parseInt(head.getString("status")) == 0) {
                        JSONObject body = (JSONObject) jsonObject.get("body");
                        // numfound is read as an int. For example, 12 here makes the list request
                        // ask for 12 rows.
                        numFound = body.getInt("numfound");
                        // A count of 0 ends the flow here. No list request is sent and no adapter
                        // is ever set, so the screen stays empty.
                        if (numFound > 0) { //number of cards > 0
                            fetchHistoryCards(uuid);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Second request. It posts rows=numFound and the uuid, so every entry comes back in one
     * response rather than page by page. On success it rebuilds historyCards, newVcards and
     * oldVcards from the returned list, diffs each entry's cards, sorts the rows and installs a
     * new adapter. It is called from the count response and again on each pull-up that misses the
     * end condition, so every call downloads the whole history again.
     */
    private void fetchHistoryCards(String uuid) {
        RequestParams params = new RequestParams();
        // rows takes the current numFound. A list response later overwrites numFound, so the next
        // pull-up asks for the count from that response.
        params.put("rows", numFound);
        params.put("uuid", uuid);
        ApiClient.post(context, TokenServiceManager.fetchAccessToken(false), null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                // A failed list request is logged and ends the pull-up refresh; rows already shown
                // stay as they are.
                Logger.info("jdoe_HistoryCard", "getHistoryCardList onFailure statusCode " + i );
                if (listView != null) {
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.info("jdoe_HistoryCard", "getHistoryCardList onSuccess response="
                        + jsonObject.toString() + "status" + statusCode );
                // The refresh is ended before parsing, so the pull indicator stops even when the
                // body is empty, malformed or has no rows.
                if (listView != null) {
                    listView.onRefreshComplete();
                }
                try {
                    JSONObject head = jsonObject.getJSONObject("head");
                    // Same envelope check as the count request. Any status other than 0 leaves the
                    // current rows and adapter unchanged.
                    if (Integer.parseInt(head.getString("status")) == 0) {
                        JSONObject body = (JSONObject) jsonObject.get("body");
                        // A body without a list key returns early and keeps the rows from an
                        // earlier response.
                        if (body == null || !body.has("list") ){
                            return;
                        }

                        try {
                            numFound = body.getInt("numfound");
                            // The list length decides whether anything is rebuilt. With 0 entries
                            // the previous lists and adapter stay in place.
                            int number = body.getJSONArray("list").length();
                            Logger.info("jdoe_HistoryCard", "mNumFound " + numFound + " number " + number);
                            if (number > 0 && body.has("list")) {
                                JSONArray array = body.getJSONArray("list");
                                // Each response rebuilds the rows and card lists from scratch.
                                historyCards = new ArrayList<>();
                                newVcards = new ArrayList<>();
                                oldVcards = new ArrayList<>();

                                // One pass per server entry. Here i indexes the server array, and
                                // after the padding step it also indexes newVcards and oldVcards.
                                // Each pass adds at most one bean to each list, so both hold
                                // exactly i + 1 beans when the diff runs.
                                for (int i = 0; i < array.length(); i++) {
                                    Logger.info("jdoe_HistoryCard", "i is " + i);
                                    // Each list element is cast straight to JSONObject, so every
                                    // element of the list must be an object.
                                    JSONObject object = (JSONObject) array.get(i);
                                    Logger.info("jdoe_HistoryCard", " \n\n object " + object);
                                    HistoryCardBean result = new HistoryCardBean();
                                    // createtime arrives in seconds and is scaled to milliseconds.
                                    // For example, 1700 becomes 1700000. This value is what the
                                    // final sort compares for diff rows.
                                    result.setTime(object.getLong("createtime") * 1000);
                                    Logger.info("jdoe_HistoryCard", "createtime is " + object.getLong("createtime"));

                                    // ismove is optional and defaults to 0. Entries with 0 are
                                    // diffed new against old and become rows only if something
                                    // changed. Any other value skips the diff, and the old card
                                    // bean becomes the row, tagged with that value through
                                    // setSystype.
                                    int move = 0;
                                    if (object.has("ismove")) {
                                        move = object.getInt("ismove");
                                    }
                                    Logger.info("jdoe_HistoryCard", "move = " + move);

                                    String cardId = "";
                                    // Every entry must carry a logs object, because getJSONObject
                                    // throws JSONException without one, and that ends the loop for
                                    // all remaining entries. card_id inside logs is optional.
                                    // Whatever cardId holds is set as the server id on both parsed
                                    // CardInfo objects.
                                    if (array.getJSONObject(i).getJSONObject("logs").has("card_id")) {
                                        cardId = array.getJSONObject(i).getJSONObject("logs").getString("card_id");
                                    }


                                    // The new card is parsed only for entries with ismove 0 whose
                                    // logs hold newvcard. Every other entry falls to the else
                                    // branch, which adds an empty bean to keep the index aligned.
                                    if (move == 0 && array.getJSONObject(i).getJSONObject("logs").has("newvcard")) {
                                        // The parsed CardInfo and the optional picture go on the
                                        // row bean result. The field values parsed below go on
                                        // newbean, which only the comparison reads.
                                        CardInfo cardInfo = CardJsonUtils.parseCardBasic(context, array.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard"));
                                        cardInfo.setServerId(cardId);
                                        result.setCardInfo(cardInfo);
                                        if (array.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").has("picture")) {
                                            result.setPicture(array.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").getString("picture"));
                                        }

                                        Logger.info("jdoe_HistoryCard", "newcard " + array.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").optString("vcard"));
                                        // Only a newvcard that holds a vcard adds a bean to
                                        // newVcards. Without one, this branch adds nothing and the
                                        // padding step supplies an empty bean. Every new field
                                        // then compares as empty, so only values removed from the
                                        // old card appear, and no name change is counted.
                                        if (array.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").has("vcard")) {
                                            String result1 = array.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").getString("vcard");
                                            // vcard is text holding JSON and is parsed into its
                                            // own object. front is also read with getString and
                                            // parsed again, so its arrays can be walked like any
                                            // other object.
                                            JSONObject jo = new JSONObject(result1);
                                            HistoryCardBean newbean = new HistoryCardBean();
                                            if (jo.has("front")) {
                                                Logger.info("jdoe_HistoryCard", "newcard vcard has front");
                                                JSONObject front = new JSONObject(jo.getString("front"));
                                                // A mobile item contributes its value only when it
                                                // has both title and value. For example, items
                                                // {title, value 1} and {value 2} give a one-element
                                                // list. The list replaces any earlier mobile list on
                                                // newbean.
                                                if (front.has("mobile")) {
                                                    Logger.info("jdoe_HistoryCard", "newcard vcard has mobile");
                                                    JSONArray mobile = front.getJSONArray("mobile");
                                                    List<String> mobilelist = new ArrayList<>();
                                                    for (int j = 0; j < mobile.length(); j++) {
                                                        JSONObject object1 = (JSONObject) mobile.get(j);
                                                        if (object1.has("title") && object1.has("value")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard phone value " + object1.getString("value"));
                                                            mobilelist.add(object1.getString("value"));
                                                        }
                                                    }
                                                    newbean.setMobile(mobilelist);
                                                }

                                                // Each valid name item overwrites the previous one,
                                                // so with two items the last value wins. That value
                                                // is stored both as newbean's real name and as the
                                                // row's name through setName.
                                                if (front.has("name")) {
                                                    Logger.info("jdoe_HistoryCard", "newcard vcard has name");
                                                    JSONArray mobile = front.getJSONArray("name");
                                                    for (int j = 0; j < mobile.length(); j++) {
                                                        JSONObject object1 = (JSONObject) mobile.get(j);
                                                        if (object1.has("title") && object1.has("value")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard name value " + object1.getString("value"));
                                                            newbean.setRealname(object1.getString("value"));
                                                            result.setName(object1.getString("value"));
                                                        }
                                                    }
                                                }

                                                // company is an array of objects, and each object
                                                // may hold telephone, company_name, department, job,
                                                // address, email, fax and web arrays. Each sub-array
                                                // that is present replaces the matching list on
                                                // newbean. So if two company objects both hold
                                                // telephone, only the second one's numbers reach the
                                                // diff.
                                                if (front.has("company")) {
                                                    Logger.info("jdoe_HistoryCard", "newcard vcard has company");
                                                    JSONArray mobile = front.getJSONArray("company");
                                                    for (int j = 0; j < mobile.length(); j++) {
                                                        JSONObject object1 = (JSONObject) mobile.get(j);

                                                        if (object1.has("telephone")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has telephone");
                                                            // As with the other sub-arrays, only items that have
                                                            // both title and value count, and only the value
                                                            // strings are kept, in array order.
                                                            JSONArray telephone = object1.getJSONArray("telephone");
                                                            List<String> telephonelist = new ArrayList<>();
                                                            for (int k = 0; k < telephone.length(); k++) {
                                                                JSONObject object2 = (JSONObject) telephone.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard telephone value " + object2.getString("value"));
                                                                    telephonelist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setTelephone(telephonelist);
                                                        }

                                                        if (object1.has("company_name")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has company_name");
                                                            JSONArray companyName = object1.getJSONArray("company_name");
                                                            List<String> companyNamelist = new ArrayList<>();
                                                            for (int k = 0; k < companyName.length(); k++) {
                                                                JSONObject object2 = (JSONObject) companyName.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard phone value " + object2.getString("value"));
                                                                    companyNamelist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setCompany(companyNamelist);
                                                        }

                                                        if (object1.has("department")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has department");
                                                            JSONArray department = object1.getJSONArray("department");
                                                            List<String> departmentList = new ArrayList<>();
                                                            for (int k = 0; k < department.length(); k++) {
                                                                JSONObject object2 = (JSONObject) department.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard phone value " + object2.getString("value"));
                                                                    departmentList.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setDepartment(departmentList);
                                                        }

                                                        if (object1.has("job")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has job");
                                                            JSONArray job = object1.getJSONArray("job");
                                                            List<String> jobList = new ArrayList<>();
                                                            for (int k = 0; k < job.length(); k++) {
                                                                JSONObject object2 = (JSONObject) job.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard phone value " + object2.getString("value"));
                                                                    jobList.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setJob(jobList);
                                                        }

                                                        if (object1.has("address")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has job");
                                                            List<String> addresslist = new ArrayList<>();
                                                            JSONArray address = object1.getJSONArray("address");
                                                            for (int k = 0; k < address.length(); k++) {
                                                                JSONObject object2 = (JSONObject) address.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard phone value " + object2.getString("value"));
                                                                    addresslist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setAddress(addresslist);
                                                        }

                                                        if (object1.has("email")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has job");
                                                            List<String> emaillist = new ArrayList<>();
                                                            JSONArray email = object1.getJSONArray("email");
                                                            for (int k = 0; k < email.length(); k++) {
                                                                JSONObject object2 = (JSONObject) email.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard phone value " + object2.getString("value"));
                                                                    emaillist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setEmail(emaillist);
                                                        }

                                                        if (object1.has("fax")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has fax");
                                                            List<String> faxlist = new ArrayList<>();
                                                            JSONArray fax = object1.getJSONArray("fax");
                                                            for (int k = 0; k < fax.length(); k++) {
                                                                JSONObject object2 = (JSONObject) fax.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard fax value " + object2.getString("value"));
                                                                    faxlist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setFax(faxlist);
                                                        }

                                                        if (object1.has("web")) {
                                                            Logger.info("jdoe_HistoryCard", "newcard vcard has web");
                                                            List<String> weblist = new ArrayList<>();
                                                            JSONArray web = object1.getJSONArray("web");
                                                            for (int k = 0; k < web.length(); k++) {
                                                                JSONObject object2 = (JSONObject) web.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "newcard web value " + object2.getString("value"));
                                                                    weblist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            newbean.setWeb(weblist);
                                                        }
                                                    }
                                                }
                                            }
                                            // Type 1 is set on every newbean that gets added,
                                            // whether or not its vcard had a front section. A
                                            // vcard without front still adds a bean whose lists
                                            // come only from the bean's own defaults.
                                            newbean.setType(1);
                                            newVcards.add(newbean);
                                            Logger.info("jdoe_HistoryCard", "newcard  newVcardArrayList size " + newVcards.size());
                                        }
                                    } else {
                                        // Covers ismove values other than 0 and entries without
                                        // newvcard, so newVcards still gains one bean for this
                                        // entry.
                                        newVcards.add(new HistoryCardBean());
                                    }

                                    // Created for every entry, even when nothing fills it. For
                                    // entries with nonzero ismove this bean becomes the row below,
                                    // so such an entry without an oldvcard still adds an unfilled
                                    // row.
                                    HistoryCardBean oldbean = new HistoryCardBean();
                                    // The old card is parsed only when oldvcard carries a vcard.
                                    // Otherwise an empty bean is added to oldVcards before the diff.
                                    if (array.getJSONObject(i).getJSONObject("logs").has("oldvcard")) {
                                        if (array.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").has("vcard")) {
                                            Logger.info("jdoe_HistoryCard", "oldvcard = " + array.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard"));
                                            Logger.info("jdoe_HistoryCard", "oldvcard " + array.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard"));

                                            // picture and CardInfo are set before the vcard is
                                            // parsed. They are present on oldbean even when the
                                            // vcard lacks a front section.
                                            if (array.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").has("picture")) {
                                                oldbean.setPicture(array.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("picture"));
                                            }

                                            CardInfo cardInfo = CardJsonUtils.parseCardBasic(context, array.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard"));
                                            cardInfo.setServerId(cardId);
                                            oldbean.setCardInfo(cardInfo);

                                            String result1 = array.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard");

                                            JSONObject jo = new JSONObject(result1);
                                            if (jo.has("front")) {
                                                Logger.info("jdoe_HistoryCard", "oldvcard vcard has front");
                                                // The rest of the old-card parse runs only inside
                                                // this front check: the field lists, setType,
                                                // setSystype, the time and the add to oldVcards. A
                                                // vcard without front leaves oldbean out of
                                                // oldVcards, and the padding step then adds an empty
                                                // bean in its place.
                                                JSONObject front = new JSONObject(jo.getString("front"));

                                                if (front.has("mobile")) {
                                                    Logger.info("jdoe_HistoryCard", "oldvcard vcard has mobile");
                                                    JSONArray mobile = front.getJSONArray("mobile");
                                                    List<String> mobilelist = new ArrayList<>();
                                                    for (int j = 0; j < mobile.length(); j++) {
                                                        JSONObject object1 = (JSONObject) mobile.get(j);
                                                        if (object1.has("title") && object1.has("value")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard phone value " + object1.getString("value"));
                                                            mobilelist.add(object1.getString("value"));
                                                        }

                                                    }
                                                    oldbean.setMobile(mobilelist);
                                                }


                                                if (front.has("name")) {
                                                    Logger.info("jdoe_HistoryCard", "oldvcard vcard has name");
                                                    JSONArray mobile = front.getJSONArray("name");
                                                    for (int j = 0; j < mobile.length(); j++) {
                                                        JSONObject object1 = (JSONObject) mobile.get(j);
                                                        if (object1.has("title") && object1.has("value")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard name value " + object1.getString("value"));
                                                            // Unlike on the new side, the old name is kept only
                                                            // on oldbean and is never copied to the row.
                                                            oldbean.setRealname(object1.getString("value"));
                                                        }

                                                    }
                                                }

                                                // Same rule as on the new side: a sub-array in a
                                                // later company object replaces the one taken from
                                                // an earlier object.
                                                if (front.has("company")) {
                                                    Logger.info("jdoe_HistoryCard", "oldvcard vcard has company");
                                                    JSONArray mobile = front.getJSONArray("company");
                                                    for (int j = 0; j < mobile.length(); j++) {
                                                        JSONObject object1 = (JSONObject) mobile.get(j);

                                                        if (object1.has("telephone")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has telephone");
                                                            JSONArray telephone = object1.getJSONArray("telephone");
                                                            List<String> telephonelist = new ArrayList<>();
                                                            for (int k = 0; k < telephone.length(); k++) {
                                                                JSONObject object2 = (JSONObject) telephone.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard telephone value " + object2.getString("value"));
                                                                    telephonelist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setTelephone(telephonelist);
                                                        }

                                                        if (object1.has("company_name")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has company_name");
                                                            JSONArray companyName = object1.getJSONArray("company_name");
                                                            List<String> companyNamelist = new ArrayList<>();
                                                            for (int k = 0; k < companyName.length(); k++) {
                                                                JSONObject object2 = (JSONObject) companyName.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard phone value " + object2.getString("value"));
                                                                    companyNamelist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setCompany(companyNamelist);
                                                        }

                                                        if (object1.has("department")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has department");
                                                            JSONArray department = object1.getJSONArray("department");
                                                            List<String> departmentList = new ArrayList<>();
                                                            for (int k = 0; k < department.length(); k++) {
                                                                JSONObject object2 = (JSONObject) department.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard phone value " + object2.getString("value"));
                                                                    departmentList.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setDepartment(departmentList);
                                                        }

                                                        if (object1.has("job")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has job");
                                                            JSONArray job = object1.getJSONArray("job");
                                                            List<String> jobList = new ArrayList<>();
                                                            for (int k = 0; k < job.length(); k++) {
                                                                JSONObject object2 = (JSONObject) job.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard phone job " + object2.getString("value"));
                                                                    jobList.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setJob(jobList);
                                                        }

                                                        if (object1.has("address")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has address");
                                                            List<String> addresslist = new ArrayList<>();
                                                            JSONArray address = object1.getJSONArray("address");
                                                            for (int k = 0; k < address.length(); k++) {
                                                                JSONObject object2 = (JSONObject) address.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard address value " + object2.getString("value"));
                                                                    addresslist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setAddress(addresslist);
                                                        }

                                                        if (object1.has("email")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has email");
                                                            List<String> emaillist = new ArrayList<>();
                                                            JSONArray email = object1.getJSONArray("email");
                                                            for (int k = 0; k < email.length(); k++) {
                                                                JSONObject object2 = (JSONObject) email.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard email value " + object2.getString("value"));
                                                                    emaillist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setEmail(emaillist);
                                                        }

                                                        if (object1.has("fax")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has fax");
                                                            List<String> faxlist = new ArrayList<>();
                                                            JSONArray fax = object1.getJSONArray("fax");
                                                            for (int k = 0; k < fax.length(); k++) {
                                                                JSONObject object2 = (JSONObject) fax.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard fax value " + object2.getString("value"));
                                                                    faxlist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setFax(faxlist);
                                                        }

                                                        if (object1.has("web")) {
                                                            Logger.info("jdoe_HistoryCard", "oldvcard vcard has web");
                                                            List<String> weblist = new ArrayList<>();
                                                            JSONArray web = object1.getJSONArray("web");
                                                            for (int k = 0; k < web.length(); k++) {
                                                                JSONObject object2 = (JSONObject) web.get(k);
                                                                if (object2.has("title") && object2.has("value")) {
                                                                    Logger.info("jdoe_HistoryCard", "oldvcard web value " + object2.getString("value"));
                                                                    weblist.add(object2.getString("value"));
                                                                }

                                                            }
                                                            oldbean.setWeb(weblist);
                                                        }
                                                    }
                                                }
                                                // The ismove value is copied into systype. Only
                                                // ismove 1 gives the bean this entry's createtime in
                                                // milliseconds. Other nonzero values keep whatever
                                                // time the bean starts with, and that time decides
                                                // where the row lands in the sort.
                                                oldbean.setType(1);
                                                oldbean.setSystype(move);
                                                if (move == 1) {
                                                    oldbean.setTime(object.getLong("createtime")*1000);
                                                }
                                                // Adds at most one bean per entry. For entries with
                                                // ismove 0, this bean is the baseline the diff
                                                // compares against.
                                                oldVcards.add(oldbean);
                                                Logger.info("jdoe_HistoryCard", "oldVcardArrayList size " + oldVcards.size());
                                            }
                                        }
                                    }

                                    // Pads both card lists so each holds one bean per entry.
                                    if (newVcards.size() <= i) {
                                        newVcards.add(new HistoryCardBean());
                                    }
                                    // Example: an entry with ismove 1 and no oldvcard gets its
                                    // new-side bean from the else branch above and its old-side
                                    // bean here. That way get(i) in the diff never goes out of
                                    // range.
                                    if (oldVcards.size() <= i) {
                                        oldVcards.add(new HistoryCardBean());
                                    }

                                    // Diff for entries with ismove 0. Each field compares the two
                                    // beans' lists value by value. Values only in the new list are
                                    // added as they are, values only in the old list are added
                                    // with a leading minus, and each such value adds 1 to
                                    // isChange. The loops call size() on every getter result, so
                                    // those lists must be non-null even for empty beans.
                                    // Duplicates are not merged: a new value missing from the old
                                    // list that appears twice is added twice and counts 2.
                                    if (move == 0) {
                                        Logger.info("jdoe_HistoryCard", "onSuccess: i " + i);
                                        int isChange = 0;
                                        String newName = newVcards.get(i).getName();
                                        Logger.info("jdoe_HistoryCard", "newName " + newName);
                                        String oldName = oldVcards.get(i).getName();
                                        Logger.info("jdoe_HistoryCard", "oldName " + oldName);
                                        // A name counts as changed only when the new name is
                                        // non-null and differs from the old one, including an old
                                        // name of null. For example, new B against old null sets
                                        // the row's real name to B and counts 1. A null new name
                                        // never counts, so a name dropped from the card produces
                                        // no entry.
                                        if (newName != null) {
                                            if (!(newVcards.get(i).getName().equals(oldVcards.get(i).getName()))) {
                                                isChange ++;
                                                result.setRealname(newVcards.get(i).getName());
                                            }
                                        }
                                        List<String> newtelephone = newVcards.get(i).getTelephone();
                                        Logger.info("jdoe_HistoryCard", "newTelephone " + newtelephone);
                                        List<String> oldtelephone = oldVcards.get(i).getTelephone();
                                        Logger.info("jdoe_HistoryCard", "oldTelephone " + oldtelephone);
                                        List<String> telephone = new ArrayList<>();
                                        // Worked example: new telephones [A, B] against old [B, C]
                                        // give [A, -C] and add 2 to isChange. Identical lists give
                                        // an empty list and add 0.
                                        for (int j = 0; j < newtelephone.size(); j++) {
                                            String snewtelephonej = newtelephone.get(j);
                                            if (!(oldtelephone.contains(snewtelephonej))) {
                                                telephone.add(snewtelephonej);
                                                isChange ++;
                                            }
                                        } for (int k = 0; k < oldtelephone.size(); k++) {
                                            String soldtelephonej = oldtelephone.get(k);
                                            if(!(newtelephone.contains(soldtelephonej))) {
                                                telephone.add("-" + soldtelephonej);
                                                isChange++;
                                            }
                                        }
                                        // Each field list is set on the row even when empty, so
                                        // the row carries exactly the changed values of every
                                        // field.
                                        result.setTelephone(telephone);

                                        // Mobile numbers, companies, departments, jobs, addresses,
                                        // emails, faxes and web entries below follow the same
                                        // two-loop rule. Each fills its own row list, and all of
                                        // them add to the one isChange counter.
                                        List<String> newmob = newVcards.get(i).getMobile();
                                        Logger.info("jdoe_HistoryCard", "newMobile " + newmob);
                                        List<String> oldmob = oldVcards.get(i).getMobile();
                                        Logger.info("jdoe_HistoryCard", "oldMobile " + oldmob);
                                        List<String> mob = new ArrayList<>();
                                        for (int j = 0; j < newmob.size(); j++) {
                                            String snewmobtj = newmob.get(j);
                                            if (!(oldmob.contains(snewmobtj))) {
                                                mob.add(snewmobtj);
                                                isChange++;
                                            }
                                        } for (int k = 0; k < oldmob.size(); k++) {
                                            String soldmobj = oldmob.get(k);
                                            if(!(newmob.contains(soldmobj))) {
                                                mob.add("-" + soldmobj);
                                                isChange ++;
                                            }
                                        }
                                        result.setMobile(mob);

                                        List<String> newCom = newVcards.get(i).getCompany();
                                        Logger.info("jdoe_HistoryCard", "newCompany " + newCom);
                                        List<String> oldCom = oldVcards.get(i).getCompany();
                                        Logger.info("jdoe_HistoryCard", "oldCompany " + oldCom);
                                        List<String> com = new ArrayList<>();
                                        for (int j = 0; j < newCom.size(); j++) {
                                            String scomtj = newCom.get(j);
                                            if (!(oldCom.contains(scomtj))) {
                                                com.add(scomtj);
                                                isChange++;
                                            }
                                        } for (int k = 0; k < oldCom.size(); k++) {
                                            String soldComj = oldCom.get(k);
                                            if(!(newCom.contains(soldComj))) {
                                                com.add("-" + soldComj);
                                                isChange = isChange + 1;
                                            }
                                        }
                                        result.setCompany(com);

                                        List<String> newdep = newVcards.get(i).getDepartment();
                                        Logger.info("jdoe_HistoryCard", "newDepartment " + newdep);
                                        List<String> olddep = oldVcards.get(i).getDepartment();
                                        Logger.info("jdoe_HistoryCard", "oldDepartment " + olddep);
                                        List<String> dep = new ArrayList<>();
                                        for (int j = 0; j < newdep.size(); j++) {
                                            String snewdepj = newdep.get(j);
                                            if (!(olddep.contains(snewdepj))) {
                                                dep.add(snewdepj);
                                                isChange ++;
                                            }
                                        } for (int k = 0; k < olddep.size(); k++ ) {
                                            String soldefpk = olddep.get(k);
                                            if(!(newdep.contains(soldefpk))) {
                                                dep.add("-" + soldefpk);
                                                isChange ++;
                                            }
                                        }
                                        result.setDepartment(dep);

                                        List<String> newjob = newVcards.get(i).getJob();
                                        Logger.info("jdoe_HistoryCard", "newJob " + newjob);
                                        List<String> oldjob = oldVcards.get(i).getJob();
                                        Logger.info("jdoe_HistoryCard", "oldJob " + oldjob);
                                        List<String> job = new ArrayList<>();
                                        for (int j = 0; j < newjob.size(); j++) {
                                            String snewjobj = newjob.get(j);
                                            if (!(oldjob.contains(snewjobj))) {
                                                job.add(snewjobj);
                                                isChange ++;
                                            }
                                        } for (int k = 0; k < oldjob.size(); k++) {
                                            String soldjobk = oldjob.get(k);
                                            if(!(newjob.contains(soldjobk))) {
                                                job.add("-" + soldjobk);
                                                isChange ++;
                                            }
                                        }
                                        result.setJob(job);

                                        // Addresses are read with getAddressList on both beans,
                                        // matching the setAddress calls made during parsing.
                                        List<String> newadd = newVcards.get(i).getAddressList();
                                        Logger.info("jdoe_HistoryCard", "newAddress " + newadd);
                                        List<String> oldadd = oldVcards.get(i).getAddressList();
                                        Logger.info("jdoe_HistoryCard", "oldAddress " + oldadd);
                                        List<String> add = new ArrayList<>();
                                        for (int j = 0; j < newadd.size(); j++) {
                                            String snewaddj = newadd.get(j);
                                            if (!(oldadd.contains(snewaddj))) {
                                                add.add(snewaddj);
                                                isChange ++;
                                            }
                                        } for (int k = 0; k < oldadd.size(); k++) {
                                            String soldaddk = oldadd.get(k);
                                            if(!(newadd.contains(soldaddk))) {
                                                add.add("-" + soldaddk);
                                                isChange ++;
                                            }
                                        }
                                        result.setAddress(add);

                                        List<String> newemail = newVcards.get(i).getEmail();
                                        Logger.info("jdoe_HistoryCard", "newEmail " + newemail);
                                        List<String> oldemail = oldVcards.get(i).getEmail();
                                        Logger.info("jdoe_HistoryCard", "oldEmail " + oldemail);
                                        List<String> email = new ArrayList<>();
                                        for (int j = 0; j < newemail.size(); j++) {
                                            String snewemailj = newemail.get(j);
                                            if (!(oldemail.contains(snewemailj))) {
                                                email.add(snewemailj);
                                                isChange ++;
                                            }
                                        } for (int k = 0; k < oldemail.size(); k++) {
                                            String soldemailk = oldemail.get(k);
                                            if(!(newemail.contains(soldemailk))) {
                                                email.add("-" + soldemailk);
                                                isChange ++;
                                            }
                                        }
                                        result.setEmail(email);

                                        List<String> newfax = newVcards.get(i).getFax();
                                        Logger.info("jdoe_HistoryCard", "newFax " + newfax);
                                        List<String> oldfax = oldVcards.get(i).getFax();
                                        Logger.info("jdoe_HistoryCard", "oldFax " + oldfax);
                                        List<String> fax = new ArrayList<>();
                                        for (int j = 0; j < newfax.size(); j++) {
                                            String snewfaxj = newfax.get(j);
                                            if (!(oldfax.contains(snewfaxj))) {
                                                fax.add(snewfaxj);
                                                isChange ++;
                                            }
                                        } for (int k = 0; k < oldfax.size(); k++) {
                                            String soldfaxk = oldfax.get(k);
                                            if (!(newfax.contains(soldfaxk))) {
                                                fax.add("-" + soldfaxk);
                                                isChange ++;
                                            }
                                        }
                                        result.setFax(fax);

                                        List<String> newweb = newVcards.get(i).getWeb();
                                        Logger.info("jdoe_HistoryCard", "newWeb " + newweb);
                                        List<String> oldweb = oldVcards.get(i).getWeb();
                                        Logger.info("jdoe_HistoryCard", "oldWeb " + oldweb);
                                        List<String> web = new ArrayList<>();
                                        for (int j = 0; j < newweb.size(); j++) {
                                            String snewwebj = newweb.get(j);
                                            if (!(oldweb.contains(snewwebj))) {
                                                web.add(snewwebj);
                                                isChange ++;
                                            }
                                        } for (int k = 0; k < oldweb.size(); k++) {
                                            String sibreak = oldweb.get(k);
                                            if (!(newweb.contains(sibreak))) {
                                                web.add("-"+ sibreak);
                                                isChange ++;
                                            }
                                        }
                                        result.setWeb(web);

                                        // isChange totals the added and removed values over all
                                        // fields, plus 1 for a name change. For example, one added
                                        // email and one removed fax give 2. At 0 the entry is
                                        // dropped, so an entry with ismove 0 whose old and new
                                        // cards match shows no row at all.
                                        if (isChange > 0) {

                                            result.setType(1);
                                            // Each diff row also carries the card's local id from
                                            // the intent, next to the type set on the line above.
                                            result.setCardTime(cardTime);
                                            historyCards.add(result);
                                        }
                                    } else {
                                        // Entries with nonzero ismove skip the diff and show
                                        // oldbean as stored, with its systype and, for ismove 1,
                                        // its time.
                                        historyCards.add(oldbean);
                                    }
                                }

                                // The sort and adapter step is skipped when every entry was
                                // dropped by the diff. Example: two entries with ismove 0 whose
                                // cards match on every field.
                                if (historyCards != null && historyCards.size() > 0) {
                                    // Orders rows by time, newest first, because Long.compare
                                    // receives rhs before lhs. For example, times 5000 and 9000
                                    // end up as 9000 then 5000. Rows with equal times keep their
                                    // loop order because Collections.sort is stable.
                                    Collections.sort(historyCards, new Comparator() {
                                        @Override
                                        public int compare(Object lhs, Object rhs) {
                                            int ret = Long.compare(((HistoryCardBean) rhs).getTime(), ((HistoryCardBean) lhs).getTime());
                                            return ret;
                                        }
                                    });


                                    // A new adapter is built over the whole rebuilt list each
                                    // time. It is set only when there is at least one row, so an
                                    // empty history leaves the list without an adapter.
                                    HistoryCardAdapter2 adapter2 = new HistoryCardAdapter2(context, historyCards, cardTime);
                                    // Skipped once onDestroy has cleared listView, so a response
                                    // arriving after the screen closes changes no view, though the
                                    // lists above are still rebuilt.
                                    if (listView != null) {
                                        listView.setAdapter(adapter2);
                                    }
                                }
                                Logger.info("jdoe_HistoryCard", "getHistoryCardList size is " + historyCards.size());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.debug("jdoe_HistoryCard", "JSON Exception found, The card mDateFormat is not right,pls used json mDateFormat.");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the findViewById calls below. context is assigned before
        // any request so that ApiClient and the parser receive this activity.
        setContentView(R.layout.activity_history_card_my);
        context = this;
        listView = (PullToRefreshListView) findViewById(R.id.myhistoryCardList);

        // Only pulls from the end are enabled, which routes the user's refresh gesture to
        // onPullUpToRefresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(this);
        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        // The title bar's left button closes the screen.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A null intent leaves the screen empty with no request sent. An intent without card_bean
        // finishes the activity at once. With card_bean, uuid and cardTime are filled before the
        // count request starts, because both requests and the adapter read them.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("card_bean")) {
                // card_bean must hold a serialized CardInfo, because the cast assumes that type.
                // Its server id and local id are the only parts used here.
                CardInfo card = (CardInfo) intent.getSerializableExtra("card_bean");
                uuid = card.getServerId();
                cardTime = card.getLocalId();
                fetchHistoryCardCount();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Network callbacks check listView for null, so clearing it here makes responses still in
        // flight skip onRefreshComplete and setAdapter.
        listView = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // Only logs. No request is sent for a pull from the top.
        Logger.info("jdoe_HistoryCard", "onPullDownToRefresh ");
    }

    /**
     * Each path here ends the refresh. The list request does so in both its success and failure
     * callbacks, and the other path does so through LoadMoreTask.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        Logger.info("jdoe_HistoryCard", "onPullUpToRefresh mNumFound " + numFound);
        if (historyCards != null) {
            // Compares the last visible position minus 1 with the row count. For example, position
            // 6 with 5 rows matches: the pull label becomes the loading_over text and LoadMoreTask
            // ends the refresh without a request. Position 4 with 5 rows does not match, so
            // fetchHistoryCards downloads all numFound entries again and replaces the adapter.
            if ((listView.getLastVisiblePosition() - 1) == historyCards.size()) {
                listView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.loading_over));
                new LoadMoreTask().execute();
            } else {
                fetchHistoryCards(uuid);
            }
        }
    }

    /**
     * Does no background work. AsyncTask runs onPostExecute on the main thread after
     * doInBackground returns, and there it ends the pull-up refresh. The indicator is therefore
     * cleared after the pull callback has returned, not inside it.
     */
    private class LoadMoreTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Logger.info("jdoe_HistoryCard", "doInBackground ");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Logger.info("jdoe_HistoryCard", "onPostExecute ");
            listView.onRefreshComplete();
        }
    }
}
