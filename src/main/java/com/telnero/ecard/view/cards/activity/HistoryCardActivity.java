/*
 * Shows the edit history of one card. It runs as a two-step server exchange: onCreate reads a uuid
 * from the launch Intent, a first request fetches only the record count, and a second request asks
 * for that many records and hands the response to parseHistoryCards. Each record under "logs"
 * holds an old and a new card snapshot. The parser turns each record into HistoryCardBean entries
 * in cardList, which backs a HistoryCardAdapter list: identical snapshots become a plain entry,
 * changecard or non-zero ismove records show the old snapshot, and other records become a diff
 * that lists additions and "--"-prefixed removals field by field. The callbacks and the parser
 * share numFound, cardList, the adapter and the loading dialog, while the destroyed flag stops
 * late callbacks from touching views after onDestroy.
 */
package com.telnero.ecard.view.cards.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.datamanager.utils.CardJsonUtils;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.pulltorefresh.PullToRefreshListView;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.bean.HistoryCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.view.cards.adapter.HistoryCardAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史名片
 */
public class HistoryCardActivity extends EventBusActivity {
    /**
     * Set to the activity itself in onCreate before any request starts. The requests,
     * CardJsonUtils.parseCardBasic and the resource lookups that classify name titles all read it,
     * so it must be assigned before requestHistoryCardNum runs.
     */
    private Context context;
    /**
     * Created lazily by the first showLoadingDialog call and reused afterwards, so showing twice
     * never builds a second dialog. It is null until then, which dismissLoadingDialog checks for.
     */
    private Dialog loadingDialog;

    /**
     * Looked up in onCreate and set to null in onDestroy. Its only later use, attaching the
     * adapter, sits behind the destroyed check, so a response that arrives after destruction does
     * not reach it.
     */
    private PullToRefreshListView listView;
    /**
     * Stays null until the first parse that reaches the update step. That call builds the adapter
     * over cardList and attaches it. Later calls only notify it, because the adapter keeps the
     * same list instance that keeps growing.
     */
    private HistoryCardAdapter adapter;

    /**
     * Backing list for the adapter. Every record that should be shown is appended here in response
     * order, and the field is never reassigned, which is why notifyDataSetChanged is enough after
     * new items arrive.
     */
    private ArrayList<HistoryCardBean> cardList;
    private ArrayList<HistoryCardBean> tempCardListA;
    private ArrayList<HistoryCardBean> tempCardListB;
    private int pageSize = 10;

    /**
     * Holds the Universal Image Loader singleton, fetched once in the constructor.
     */
    private ImageLoader cardDataManager;

    /**
     * Identifier sent as the "uuid" parameter on both history requests, read from the "exchid"
     * Intent extra. An empty value ends the flow in requestHistoryCardNum before any network call.
     */
    private String exchid;
    /**
     * Total number of history records. It is first written from the "NumFound" extra, then
     * overwritten by the count response and again by the list response. Its value when
     * requestHistoryCardList runs becomes the "rows" parameter: a count of 7 makes the second
     * request ask for rows=7, so all records come back in one call.
     */
    private int numFound;// 历史名片总数

    /**
     * Read from the "vcardID" extra, defaulting to 0, and stamped onto each diff entry just before
     * that entry is added to cardList.
     */
    private long vcardId;

    /**
     * Set in onDestroy at the same time listView is nulled. The parser checks it before creating
     * or notifying the adapter, because a network callback can still arrive after the activity is
     * gone.
     */
    private boolean destroyed = false;// 判断 activity 是否被销毁

    /**
     * The constructor only allocates the lists and fetches the image loader. Everything that needs
     * the activity as a Context waits for onCreate.
     */
    public HistoryCardActivity() {
        cardDataManager = ImageLoader.getInstance();
        // cardList must exist before the first parse, since the parser appends to it
        // unconditionally and hands it to the adapter constructor.
        cardList = new ArrayList<HistoryCardBean>();
        tempCardListA = new ArrayList<HistoryCardBean>();
        tempCardListB = new ArrayList<HistoryCardBean>();
    }

    /**
     * 解析返回的历史名片json 数据
     */
    private void parseHistoryCards(JSONObject response) {
        // Parses the list response. head.status must read as 0; the parser then walks body.list,
        // turns each record into zero or one bean appended to cardList, and refreshes the adapter.
        // Any other status leaves cardList, the adapter and the dialog as they are. A
        // JSONException from the head or body access is caught at the outer level, which only
        // dismisses the dialog.
        JSONObject object = null;
        try {
            object = response;
            JSONObject headObj = object.getJSONObject("head");
            // status arrives as a string and is converted with Integer.parseInt, so "0" is success
            // and any other numeric text is treated as failure.
            String status = headObj.getString("status");
            if (Integer.parseInt(status) == 0) {

                // The body is cast directly to JSONObject. The records sit in body.list and the
                // total in body.numfound.
                JSONObject jsonObject = (JSONObject) object.get("body");

                // A body without "list" ends the parse here, with no change to cardList or the
                // adapter.
                if (jsonObject == null || !jsonObject.has("list"))
                    return;

                try {
                    // Refreshes the shared total from this response. num is the number of records
                    // actually returned and only decides whether any processing happens; the loop
                    // below runs over the array's own length.
                    numFound = jsonObject.getInt("numfound");
                    int num = jsonObject.getJSONArray("list").length();

                    Logger.info("demo_HistoryCard", "mNumFound " + numFound + " number " + num);
                    // An empty list skips straight to dismissing the dialog, so an adapter is
                    // neither created nor notified and the screen stays empty.
                    if (num > 0 && jsonObject.has("list")) {
                        JSONArray values = jsonObject.getJSONArray("list");

                        // Scratch lists holding the parsed new and old snapshots for this response
                        // only. Every pass of the loop appends exactly one bean to each list in
                        // every branch, so index i in both lists always refers to record i. The
                        // diff step reads them with get(i) and would compare the wrong records if
                        // a branch skipped or doubled an add.
                        ArrayList<HistoryCardBean> newVcardArrayList = new ArrayList<HistoryCardBean>();
                        ArrayList<HistoryCardBean> oldVcardArrayList = new ArrayList<HistoryCardBean>();
                        // Records are processed in server order, and the beans that survive are
                        // appended to cardList in that same order. Records whose diff turns out
                        // empty are skipped.
                        for (int i = 0; i < values.length(); i++) {
                            Logger.info("demo_HistoryCard", "i is " + i);
                            JSONObject object2 = (JSONObject) values.get(i);
                            Logger.info("demo_HistoryCard", " \n\n object " + object2);
                            HistoryCardBean historyCardBean = new HistoryCardBean();
                            // createtime is multiplied by 1000 before it is stored; for example,
                            // 1500 becomes 1500000. The raw value is logged two lines below for
                            // comparison.
                            historyCardBean.setCreateTime(Long.valueOf(object2.getLong("createtime") * 1000));
                            historyCardBean.setHistoryId(object2.getInt("historyid"));
                            Logger.info("demo_HistoryCard", "createtime is " + object2.getLong("createtime"));
                            // ismove and changecard are optional integers that default to 0 when
                            // the key is absent. Together they pick which of the three outcomes a
                            // changed record gets further down.
                            int move = 0;
                            if (object2.has("ismove"))
                                move = object2.getInt("ismove");
                            int chageCard = 0;
                            if (object2.has("changecard"))
                                chageCard = object2.getInt("changecard");
                            // The server card id defaults to "" when the log lacks card_id. Every
                            // CardInfo parsed from this record gets it as its server id.
                            String cardId = "";
                            if (values.getJSONObject(i).getJSONObject("logs").has("card_id"))
                                cardId = values.getJSONObject(i).getJSONObject("logs").getString("card_id");
                            Logger.info("demo_HistoryCard", "move = " + move + " changecard : " + chageCard);
                            // Both snapshots are read with getString, so a record missing newvcard
                            // or oldvcard throws here and aborts the loop through the inner catch,
                            // leaving earlier entries in cardList. Android's org.json returns a
                            // nested object's serialized text from getString, so the test below
                            // compares the two snapshots as text.
                            String s = values.getJSONObject(i).getJSONObject("logs").getString("newvcard");
                            String s1 = values.getJSONObject(i).getJSONObject("logs").getString("oldvcard");
                            Logger.error("demo_HistoryCard", "getJsonToDeta newCardStr : " + s);
                            Logger.error("demo_HistoryCard", "getJsonToDeta oldCardStr : " + s1);
                            // Unchanged record: both snapshots are non-empty and textually equal.
                            // The entry is built from newvcard alone and added without change
                            // markers, and the two placeholders keep the scratch lists aligned
                            // with i.
                            if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s1) && s.equals(s1)) {
                                // parseCardBasic receives the whole snapshot object, not its
                                // nested vcard string. The picture, when present, is copied onto
                                // the bean itself in the next step.
                                CardInfo card = CardJsonUtils.parseCardBasic(this.context, values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard"));
                                card.setServerId(cardId);
                                historyCardBean.setCardInfo(card);
                                if (values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").has("picture"))
                                    historyCardBean.setPicture(values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").getString("picture"));
                                cardList.add(historyCardBean);
                                // placeholders keep both comparison lists aligned with index i
                                newVcardArrayList.add(new HistoryCardBean());
                                oldVcardArrayList.add(new HistoryCardBean());
                            } else {

                                // New side of a changed record. Only a record with ismove 0 gets
                                // its new snapshot parsed. A moved record gets a placeholder here
                                // and is later shown through its old snapshot instead.
                                if (move == 0 && values.getJSONObject(i).getJSONObject("logs").has("newvcard")) {

                                    // historyCardBean takes its CardInfo and picture from the new
                                    // snapshot, so a diff entry carries the current card alongside
                                    // the listed changes.
                                    CardInfo card = CardJsonUtils.parseCardBasic(this.context, values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard"));
                                    card.setServerId(cardId);
                                    historyCardBean.setCardInfo(card);
                                    if (values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").has("picture"))
                                        historyCardBean.setPicture(values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").getString("picture"));

                                    Logger.info("demo_HistoryCard", "newcard " + values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").optString("vcard"));

                                    // The detailed fields live in "vcard", a string that itself
                                    // holds JSON. Without it, the new side becomes an empty
                                    // placeholder added in the else branch below.
                                    if (values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").has("vcard")) {
                                        String newvcard = values.getJSONObject(i).getJSONObject("logs").getJSONObject("newvcard").getString("vcard");

                                        // vcard text is parsed into a second object, and "front"
                                        // inside it is read as a string and parsed once more.
                                        // Malformed text at either level throws JSONException,
                                        // which ends the whole loop through the inner catch.
                                        JSONObject newcardJson = new JSONObject(newvcard);

                                        HistoryCardBean newVcardBean = new HistoryCardBean();
                                        if (newcardJson.has("front")) {

                                            Logger.info("demo_HistoryCard", "newcard vcard has front");
                                            JSONObject jsonfront = new JSONObject(newcardJson.getString("front"));

                                            // Mobile numbers: an array element counts only if it
                                            // carries both title and value. Only the value is
                                            // kept, so labels are dropped and the diff compares
                                            // bare numbers.
                                            if (jsonfront.has("mobile")) {
                                                Logger.info("demo_HistoryCard", "newcard vcard has mobile");
                                                JSONArray jsonArray = jsonfront.getJSONArray("mobile");

                                                List<String> phonelist = new ArrayList<String>();
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);
                                                    if (o.has("title") && o.has("value")) {
                                                        Logger.info("demo_HistoryCard", "newcard phone value " + o.getString("value"));
                                                        phonelist.add(o.getString("value"));
                                                    }
                                                }

                                                newVcardBean.setMobiles(phonelist);
                                            }

                                            // Name entries are split by title. A title equal to
                                            // the myself_name string, resolved for the current
                                            // locale, fills realName; any other title fills
                                            // englishName. When several entries fall into the same
                                            // slot, the last one wins, because each setter call
                                            // overwrites the previous value.
                                            if (jsonfront.has("name")) {
                                                JSONArray jsonArray = jsonfront.getJSONArray("name");

                                                Logger.info("demo_HistoryCard", "newcard vcard has name : " + jsonArray);

                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);
                                                    if (o.has("title") && o.has("value")) {

                                                        Logger.info("demo_HistoryCard", "newcard name value " + o.getString("value") + " , title : " + o.getString("title"));
                                                        if (this.context.getResources().getString(R.string.myself_name).equals(o.getString("title")))
                                                            newVcardBean.setRealName(o.getString("value"));
                                                        else
                                                            newVcardBean.setEnglishName(o.getString("value"));

                                                    }
                                                }
                                            }

                                            // Card-level emails come from front.email and are kept
                                            // apart from the company emails gathered below. The
                                            // two lists are diffed as separate fields.
                                            if (jsonfront.has("email")) {
                                                JSONArray jsonArray = jsonfront.getJSONArray("email");

                                                Logger.info("demo_HistoryCard", "newcard vcard has name : " + jsonArray);

                                                List<String> emailList = new ArrayList<String>();
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);
                                                    if (o.has("title") && o.has("value")) {
                                                        emailList.add(o.getString("value"));
                                                    }
                                                }
                                                newVcardBean.setCardEmails(emailList);
                                            }

                                            // All company blocks are merged: values from every
                                            // element of front.company go into one list per kind.
                                            // The diff therefore compares the union across
                                            // companies, and a value that moves from one company
                                            // to another counts as unchanged.
                                            if (jsonfront.has("company")) {
                                                Logger.info("demo_HistoryCard", "newcard vcard has company");
                                                JSONArray jsonArray = jsonfront.getJSONArray("company");

                                                // These lists are created as soon as a company array
                                                // exists, even if no element carries the matching
                                                // key. The setters below then receive empty lists
                                                // rather than leaving the fields untouched.
                                                List companyNamelist = new ArrayList<String>();

                                                List<String> phoneList = new ArrayList<String>();
                                                List<String> departList = new ArrayList<String>();
                                                List<String> jobList = new ArrayList<String>();
                                                List addressList = new ArrayList<String>();
                                                List emailList = new ArrayList<String>();
                                                List faxList = new ArrayList<String>();
                                                List webList = new ArrayList<String>();

                                                // Each company element may carry any subset of the
                                                // eight sub-arrays. Absent keys are skipped, and
                                                // every present sub-array follows the same
                                                // title-and-value rule as the mobile numbers.
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);

                                                    if (o.has("telephone")) {
                                                        Logger.info("demo_HistoryCard", "newcard vcard has telephone");
                                                        JSONArray jsonArray2 = o.getJSONArray("telephone");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {
                                                                Logger.info("demo_HistoryCard", "newcard telephone value " + o2.getString("value"));
                                                                phoneList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    // Company names gathered here feed the company-name
                                                    // diff. Each name is logged as it is added.
                                                    if (o.has("company_name")) {
                                                        JSONArray jsonArray2 = o.getJSONArray("company_name");
                                                        Logger.info("demo_HistoryCard", "newcard vcard has company_name : " + jsonArray2);
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {
                                                                Logger.info("demo_HistoryCard", "newcard company_name value " + o2.getString("value"));
                                                                companyNamelist.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }


                                                    if (o.has("department")) {
                                                        Logger.info("demo_HistoryCard", "newcard vcard has department");
                                                        JSONArray jsonArray2 = o.getJSONArray("department");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "newcard phone value " + o2.getString("value"));
                                                                departList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("job")) {
                                                        Logger.info("demo_HistoryCard", "newcard vcard has job");
                                                        JSONArray jsonArray2 = o.getJSONArray("job");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "newcard phone value " + o2.getString("value"));
                                                                jobList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }


                                                    if (o.has("address")) {
                                                        Logger.info("demo_HistoryCard", "newcard vcard has job");
                                                        JSONArray jsonArray2 = o.getJSONArray("address");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "newcard phone value " + o2.getString("value"));
                                                                addressList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }


                                                    // Emails nested inside company elements go into the
                                                    // company-email list, not the card-email list filled
                                                    // from front.email.
                                                    if (o.has("email")) {
                                                        Logger.info("demo_HistoryCard", "newcard vcard has job");
                                                        JSONArray jsonArray2 = o.getJSONArray("email");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "newcard phone value " + o2.getString("value"));
                                                                emailList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }


                                                    if (o.has("fax")) {
                                                        Logger.info("demo_HistoryCard", "newcard vcard has fax");
                                                        JSONArray jsonArray2 = o.getJSONArray("fax");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "newcard fax value " + o2.getString("value"));
                                                                faxList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }
                                                    if (o.has("web")) {
                                                        Logger.info("demo_HistoryCard", "newcard vcard has web");
                                                        JSONArray jsonArray2 = o.getJSONArray("web");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "newcard web value " + o2.getString("value"));
                                                                webList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }
                                                }

                                                Logger.debug("demo_HistoryCard", "getJsonToDeta jsoncompanyNamelist : " + companyNamelist);


                                                // The company-derived fields are assigned only when
                                                // front.company exists. Without it, these fields
                                                // keep whatever a fresh HistoryCardBean holds.
                                                newVcardBean.setCompanyNames(companyNamelist);
                                                newVcardBean.setTelephones(phoneList);
                                                newVcardBean.setDepartments(departList);
                                                newVcardBean.setJobs(jobList);
                                                newVcardBean.setAddresses(addressList);
                                                newVcardBean.setCompanyEmails(emailList);
                                                newVcardBean.setFaxes(faxList);
                                                newVcardBean.setWebsites(webList);
                                            }
                                        }

                                        // Beans built from a parsed vcard get cardFlag 1;
                                        // placeholder beans never have it set.
                                        newVcardBean.setCardFlag(1);
                                        // This is the one append for this record on the parsed
                                        // path. The two else branches below each append a
                                        // placeholder instead, so the alignment with i holds
                                        // either way.
                                        newVcardArrayList.add(newVcardBean);
                                        Logger.info("demo_HistoryCard", "newcard  newVcardArrayList size " + newVcardArrayList.size());
                                    } else {
                                        newVcardArrayList.add(new HistoryCardBean());
                                    }
                                } else {
                                    newVcardArrayList.add(new HistoryCardBean());
                                }


                                // Old side: one bean is created for every changed record, whether
                                // or not its old snapshot can be parsed. It is appended once after
                                // the parsing, which keeps the alignment invariant.
                                HistoryCardBean oldVcardBean = new HistoryCardBean();


                                // The old snapshot is parsed only when oldvcard contains vcard.
                                // Otherwise oldVcardBean stays a blank bean with no card, picture
                                // or flags.
                                if (values.getJSONObject(i).getJSONObject("logs").has("oldvcard")) {

                                    if (values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").has("vcard")) {

                                        Logger.info("demo_HistoryCard", "oldvcard = " + values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard"));

                                        Logger.info("demo_HistoryCard", "oldvcard " + values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard"));

                                        // Unlike the new side, the old bean itself receives the
                                        // CardInfo and picture. When a record is a card change or
                                        // a move, this bean is the one added to cardList.
                                        if (values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").has("picture"))
                                            oldVcardBean.setPicture(values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("picture"));

                                        CardInfo card = CardJsonUtils.parseCardBasic(this.context, values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard"));
                                        card.setServerId(cardId);
                                        oldVcardBean.setCardInfo(card);

                                        Logger.debug("demo_HistoryCard", "oldvcard onSuccess vcardStr : " + values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard"));
                                        // The same two-step parse as on the new side: the vcard
                                        // text first, then the front text inside it.
                                        JSONObject object1 = new JSONObject(values.getJSONObject(i).getJSONObject("logs").getJSONObject("oldvcard").getString("vcard"));

                                        // Declared before the front check but filled and assigned
                                        // only inside the company block. Without that block, the
                                        // old bean's company names are never set.
                                        List companyNamelist = new ArrayList<String>();

                                        if (object1.has("front")) {

                                            Logger.info("demo_HistoryCard", "oldvcard vcard has front");
                                            JSONObject jsonfront = new JSONObject(object1.getString("front"));

                                            if (jsonfront.has("mobile")) {
                                                Logger.info("demo_HistoryCard", "oldvcard vcard has mobile");
                                                JSONArray jsonArray = jsonfront.getJSONArray("mobile");

                                                List<String> phonelist = new ArrayList<String>();
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);
                                                    if (o.has("title") && o.has("value")) {

                                                        Logger.info("demo_HistoryCard", "oldvcard phone value " + o.getString("value"));
                                                        phonelist.add(o.getString("value"));
                                                    }
                                                }

                                                oldVcardBean.setMobiles(phonelist);
                                            }

                                            if (jsonfront.has("name")) {
                                                JSONArray jsonArray = jsonfront.getJSONArray("name");

                                                Logger.info("demo_HistoryCard", "oldvcard vcard has name : " + jsonArray);

                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);
                                                    if (o.has("title") && o.has("value")) {

                                                        Logger.info("demo_HistoryCard", "oldvcard name value " + o.getString("value"));

                                                        // Old-side names use the same title rule as the new
                                                        // side, so realName and englishName on both beans
                                                        // are classified the same way before being compared.
                                                        if (this.context.getResources().getString(R.string.myself_name).equals(o.getString("title")))
                                                            oldVcardBean.setRealName(o.getString("value"));
                                                        else
                                                            oldVcardBean.setEnglishName(o.getString("value"));
                                                    }
                                                }
                                            }

                                            // Old-side company fields are merged across all
                                            // company elements by the same rule as the new side,
                                            // so both diff inputs are built alike.
                                            if (jsonfront.has("company")) {
                                                Logger.info("demo_HistoryCard", "oldvcard vcard has company");
                                                JSONArray jsonArray = jsonfront.getJSONArray("company");
                                                List<String> phoneList = new ArrayList<String>();
                                                List<String> departList = new ArrayList<String>();
                                                List<String> jobList = new ArrayList<String>();
                                                List addressList = new ArrayList<String>();
                                                List emailList = new ArrayList<String>();
                                                List faxList = new ArrayList<String>();
                                                List webList = new ArrayList();
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);
                                                    if (o.has("telephone")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has telephone");
                                                        JSONArray jsonArray2 = o.getJSONArray("telephone");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard telephone value " + o2.getString("value"));
                                                                phoneList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("company_name")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has company_name");
                                                        JSONArray jsonArray2 = o.getJSONArray("company_name");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard phone value " + o2.getString("value"));
                                                                companyNamelist.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("department")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has department");
                                                        JSONArray jsonArray2 = o.getJSONArray("department");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard phone value " + o2.getString("value"));
                                                                departList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("job")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has job");
                                                        JSONArray jsonArray2 = o.getJSONArray("job");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard phone job " + o2.getString("value"));
                                                                jobList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("address")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has address");
                                                        JSONArray jsonArray2 = o.getJSONArray("address");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard address value " + o2.getString("value"));
                                                                addressList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("email")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has email");
                                                        JSONArray jsonArray2 = o.getJSONArray("email");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard email value " + o2.getString("value"));
                                                                emailList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("fax")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has fax");
                                                        JSONArray jsonArray2 = o.getJSONArray("fax");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard fax value " + o2.getString("value"));
                                                                faxList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }

                                                    if (o.has("web")) {
                                                        Logger.info("demo_HistoryCard", "oldvcard vcard has web");
                                                        JSONArray jsonArray2 = o.getJSONArray("web");
                                                        for (int k = 0; k < jsonArray2.length(); k++) {
                                                            JSONObject o2 = (JSONObject) jsonArray2.get(k);
                                                            if (o2.has("title") && o2.has("value")) {

                                                                Logger.info("demo_HistoryCard", "oldvcard web value " + o2.getString("value"));
                                                                webList.add(o2.getString("value"));
                                                            }
                                                        }
                                                    }
                                                }

                                                Logger.debug("demo_HistoryCard", "getJsonToDeta old jsonCompanyNameList : " + companyNamelist);


                                                oldVcardBean.setCompanyNames(companyNamelist);
                                                oldVcardBean.setTelephones(phoneList);
                                                oldVcardBean.setDepartments(departList);
                                                oldVcardBean.setJobs(jobList);
                                                oldVcardBean.setAddresses(addressList);
                                                oldVcardBean.setCompanyEmails(emailList);
                                                oldVcardBean.setFaxes(faxList);
                                                oldVcardBean.setWebsites(webList);
                                            }

                                            // Card-level emails are read after the company block
                                            // here, unlike on the new side. The order has no
                                            // effect, since each list goes to its own field.
                                            if (jsonfront.has("email")) {
                                                JSONArray jsonArray = jsonfront.getJSONArray("email");

                                                Logger.info("demo_HistoryCard", "newcard vcard has name : " + jsonArray);

                                                List<String> emailList = new ArrayList<String>();
                                                for (int j = 0; j < jsonArray.length(); j++) {
                                                    JSONObject o = (JSONObject) jsonArray.get(j);
                                                    if (o.has("title") && o.has("value")) {
                                                        emailList.add(o.getString("value"));
                                                    }
                                                }
                                                oldVcardBean.setCardEmails(emailList);
                                            }
                                        }

                                        // cardFlag, the move value and, for moved records, the
                                        // scaled timestamp are set only when the old vcard was
                                        // parsed. A blank old bean carries none of them.
                                        oldVcardBean.setCardFlag(1);

                                        oldVcardBean.setMove(move);

                                        // Only a moved record copies its timestamp onto the old
                                        // bean. The value is scaled by 1000 as it was for
                                        // historyCardBean.
                                        if (move == 1)
                                            oldVcardBean.setCreateTime(Long.valueOf(object2.getLong("createtime") * 1000));
                                        Logger.info("demo_HistoryCard", "oldVcardArrayList size " + oldVcardArrayList.size());
                                    }
                                }
                                // Appended unconditionally, blank or filled, so index i stays
                                // aligned with the new-side list.
                                oldVcardArrayList.add(oldVcardBean);

                                // Outcome for a changed record. changecard 1 shows the old
                                // snapshot marked changeCard 1. Otherwise, ismove 0 computes a
                                // field diff, and any other ismove shows the old snapshot with
                                // changeCard 0. changecard is tested first, so a record with both
                                // flags set is treated as a card change.
                                if (chageCard == 1) {
                                    oldVcardBean.setChangeCard(1);
                                    cardList.add(oldVcardBean);
                                } else if (move == 0) {
                                    Logger.info("demo_HistoryCard", "onSuccess: i " + i);
                                    // num2 counts each single addition or removal across all
                                    // compared fields. The entry is added only if the count ends
                                    // above zero, so a record whose snapshots differ as text but
                                    // match in every compared field produces no entry.
                                    int num2 = 0;

                                    // Reads both beans for this record by index i, relying on the
                                    // one-append-per-pass invariant of the scratch lists.
                                    String newcardRealName = newVcardArrayList.get(i).getRealName();
                                    String newcardEnglishName = newVcardArrayList.get(i).getEnglishName();

                                    String oldcardRealName = oldVcardArrayList.get(i).getRealName();
                                    String oldcardEnlishName = oldVcardArrayList.get(i).getEnglishName();

                                    Logger.info("demo_HistoryCard", "onSuccess newRealName : " + newcardRealName + " , oldRealName : " + oldcardRealName);
                                    Logger.info("demo_HistoryCard", "onSuccess newEnglishName " + newcardEnglishName + " ,oldEnglishName : " + oldcardEnlishName);


                                    // Name rule: a non-empty new name that differs from the old
                                    // one is shown as the new value. A new name that is empty
                                    // while the old one was set is shown as "--" followed by the
                                    // old value; for example, old "X" and new "" give realName
                                    // "--X" and num2 +1. Equal names, or names empty on both
                                    // sides, add nothing.
                                    if (!TextUtils.isEmpty(newcardRealName)) {

                                        if (!newcardRealName.equals(oldcardRealName)) {
                                            num2 += 1;
                                            historyCardBean.setRealName(newcardRealName);
                                            // changeTitle holds a single label. If both names
                                            // change, the English-name label set below replaces
                                            // this one.
                                            historyCardBean.setChangeTitle(this.context.getResources().getString(R.string.myself_ch_name));
                                        }
                                    } else if (TextUtils.isEmpty(newcardRealName) && !TextUtils.isEmpty(oldcardRealName)) {
                                        num2 += 1;
                                        historyCardBean.setRealName("--" + oldcardRealName);
                                        historyCardBean.setChangeTitle(this.context.getResources().getString(R.string.myself_ch_name));
                                    }


                                    // The same empty, changed and removed rule applied to the
                                    // English name, with its own label.
                                    if (!TextUtils.isEmpty(newcardEnglishName)) {
                                        if (!newcardEnglishName.equals(oldcardEnlishName)) {
                                            num2 += 1;
                                            historyCardBean.setEnglishName(newcardEnglishName);
                                            historyCardBean.setChangeTitle(this.context.getResources().getString(R.string.myself_english_name));
                                        }
                                    } else if (TextUtils.isEmpty(newcardEnglishName) && !TextUtils.isEmpty(oldcardEnlishName)) {
                                        num2 += 1;
                                        historyCardBean.setEnglishName("--" + oldcardEnlishName);
                                        historyCardBean.setChangeTitle(this.context.getResources().getString(R.string.myself_english_name));
                                    }


                                    // List diff used for every remaining field. Values present in
                                    // new but not old are added as-is, then values present in old
                                    // but not new are added with a "--" prefix, and each counts
                                    // once in num2. For example, old [A, B] and new [B, C] give
                                    // [C, --A] and num2 += 2. Membership uses List.contains, so a
                                    // reordering counts as no change, and a repeated value missing
                                    // from the other side is reported once per occurrence.
                                    List newCardEmail = newVcardArrayList.get(i).getCardEmails();
                                    Logger.info("demo_HistoryCard", "newCardEmail " + newCardEmail);
                                    List oldCardEmail = oldVcardArrayList.get(i).getCardEmails();
                                    Logger.info("demo_HistoryCard", "oldCardEmail " + oldCardEmail);

                                    List emailList = new ArrayList();

                                    for (int k = 0; k < newCardEmail.size(); k++) {

                                        String email = (String) newCardEmail.get(k);
                                        if (!oldCardEmail.contains(email)) {
                                            num2 += 1;
                                            emailList.add(email);
                                        }
                                    }

                                    //去除掉的
                                    for (int k = 0; k < oldCardEmail.size(); k++) {

                                        String email = (String) oldCardEmail.get(k);
                                        if (!newCardEmail.contains(email)) {
                                            num2 += 1;
                                            emailList.add("--" + email);
                                        }
                                    }

                                    // The diff result replaces the bean's card emails. An empty
                                    // result is still set, so an entry whose changes lie in other
                                    // fields carries an empty email list.
                                    historyCardBean.setCardEmails(emailList);


                                    // Company telephones, diffed by the same add-then-remove rule.
                                    // For example, old [P] and new [P, Q] give [Q] and num2 += 1.
                                    List newCardPhone = newVcardArrayList.get(i).getTelephones();
                                    Logger.info("demo_HistoryCard", "newTelephone " + newCardPhone);
                                    List oldCardPhone = oldVcardArrayList.get(i).getTelephones();
                                    Logger.info("demo_HistoryCard", "oldTelephone " + oldCardPhone);

                                    List telePhoneList = new ArrayList();

                                    for (int k = 0; k < newCardPhone.size(); k++) {

                                        String phone = (String) newCardPhone.get(k);
                                        if (!oldCardPhone.contains(phone)) {
                                            num2 += 1;
                                            telePhoneList.add(phone);
                                        }
                                    }

                                    //去除掉的
                                    for (int k = 0; k < oldCardPhone.size(); k++) {

                                        String phone = (String) oldCardPhone.get(k);
                                        if (!newCardPhone.contains(phone)) {
                                            num2 += 1;
                                            telePhoneList.add("--" + phone);
                                        }
                                    }

                                    historyCardBean.setTelephones(telePhoneList);


                                    // Mobile numbers from front.mobile. A number that appears only
                                    // in the old list becomes "--" plus the number.
                                    List newCardMobile = newVcardArrayList.get(i).getMobiles();
                                    Logger.info("demo_HistoryCard", "newMobile " + newCardMobile);
                                    List oldCardMobile = oldVcardArrayList.get(i).getMobiles();
                                    Logger.info("demo_HistoryCard", "oldMobile " + oldCardMobile);

                                    List mobileList = new ArrayList();

                                    for (int k = 0; k < newCardMobile.size(); k++) {
                                        String mobile = (String) newCardMobile.get(k);
                                        if (!oldCardMobile.contains(mobile)) {
                                            num2 += 1;
                                            mobileList.add(mobile);
                                        }
                                    }

                                    //去除掉的
                                    for (int k = 0; k < oldCardMobile.size(); k++) {
                                        String mobile = (String) oldCardMobile.get(k);
                                        if (!newCardMobile.contains(mobile)) {
                                            num2 += 1;
                                            mobileList.add("--" + mobile);
                                        }
                                    }

                                    historyCardBean.setMobiles(mobileList);


                                    // Company names merged across all company blocks. A renamed
                                    // company appears twice, once as the new name and once as "--"
                                    // plus the old name, adding 2 to num2.
                                    List newCardCompany = newVcardArrayList.get(i).getCompanyNames();
                                    Logger.info("demo_HistoryCard", "newCompany " + newCardCompany);
                                    List oldCardCompany = oldVcardArrayList.get(i).getCompanyNames();
                                    Logger.info("demo_HistoryCard", "oldCompany " + oldCardCompany);

                                    List companyList = new ArrayList();

                                    for (int k = 0; k < newCardCompany.size(); k++) {
                                        String company = (String) newCardCompany.get(k);
                                        if (!oldCardCompany.contains(company)) {
                                            num2 += 1;
                                            companyList.add(company);
                                        }
                                    }


                                    for (int k = 0; k < oldCardCompany.size(); k++) {
                                        String company = (String) oldCardCompany.get(k);
                                        if (!newCardCompany.contains(company)) {
                                            num2 += 1;
                                            companyList.add("--" + company);
                                        }
                                    }

                                    historyCardBean.setCompanyNames(companyList);


                                    // Departments, with the same two passes: additions first, then
                                    // removals.
                                    List newCardDep = newVcardArrayList.get(i).getDepartments();
                                    Logger.info("demo_HistoryCard", "newDepartment " + newCardDep);
                                    List oldCardDep = oldVcardArrayList.get(i).getDepartments();
                                    Logger.info("demo_HistoryCard", "oldDepartment " + oldCardDep);

                                    List depList = new ArrayList();

                                    for (int k = 0; k < newCardDep.size(); k++) {
                                        String dep = (String) newCardDep.get(k);
                                        if (!oldCardDep.contains(dep)) {
                                            num2 += 1;
                                            depList.add(dep);
                                        }
                                    }

                                    for (int k = 0; k < oldCardDep.size(); k++) {
                                        String dep = (String) oldCardDep.get(k);
                                        if (!newCardDep.contains(dep)) {
                                            num2 += 1;
                                            depList.add("--" + dep);
                                        }
                                    }

                                    historyCardBean.setDepartments(depList);


                                    // Job titles. Because the comparison works on plain values,
                                    // the same title moving between two companies produces no
                                    // change.
                                    List newCardJob = newVcardArrayList.get(i).getJobs();
                                    Logger.info("demo_HistoryCard", "newJob " + newCardJob);
                                    List oldCardJob = oldVcardArrayList.get(i).getJobs();
                                    Logger.info("demo_HistoryCard", "oldJob " + oldCardJob);

                                    List jobList = new ArrayList();

                                    for (int k = 0; k < newCardJob.size(); k++) {
                                        String job = (String) newCardJob.get(k);
                                        if (!oldCardJob.contains(job)) {
                                            num2 += 1;
                                            jobList.add(job);
                                        }
                                    }

                                    for (int k = 0; k < oldCardJob.size(); k++) {
                                        String job = (String) oldCardJob.get(k);
                                        if (!newCardJob.contains(job)) {
                                            num2 += 1;
                                            jobList.add("--" + job);
                                        }
                                    }

                                    historyCardBean.setJobs(jobList);


                                    // Addresses are compared as whole strings, so any edit to an
                                    // address shows as the new string plus the "--"-prefixed old
                                    // string.
                                    List newCardAddress = newVcardArrayList.get(i).getAddresses();
                                    Logger.info("demo_HistoryCard", "newAddress " + newCardAddress);
                                    List oldCardAddress = oldVcardArrayList.get(i).getAddresses();
                                    Logger.info("demo_HistoryCard", "oldAddress " + oldCardAddress);

                                    List addressList = new ArrayList();

                                    for (int k = 0; k < newCardAddress.size(); k++) {
                                        String address = (String) newCardAddress.get(k);
                                        if (!oldCardAddress.contains(address)) {
                                            num2 += 1;
                                            addressList.add(address);
                                        }
                                    }

                                    for (int k = 0; k < oldCardAddress.size(); k++) {
                                        String address = (String) oldCardAddress.get(k);
                                        if (!newCardAddress.contains(address)) {
                                            num2 += 1;
                                            addressList.add("--" + address);
                                        }
                                    }

                                    historyCardBean.setAddresses(addressList);


                                    // Company emails gathered from front.company[].email, diffed
                                    // separately from the card-level emails above. The same
                                    // address present in both kinds can therefore appear in two
                                    // change lists.
                                    List newCardEmail02 = newVcardArrayList.get(i).getCompanyEmails();
                                    Logger.info("demo_HistoryCard", "newEmail " + newCardEmail02);
                                    List oldCardEmail02 = oldVcardArrayList.get(i).getCompanyEmails();
                                    Logger.info("demo_HistoryCard", "oldEmail " + oldCardEmail02);

                                    List emailList02 = new ArrayList();


                                    for (int k = 0; k < newCardEmail02.size(); k++) {
                                        String email = (String) newCardEmail02.get(k);
                                        if (!oldCardEmail02.contains(email)) {
                                            num2 += 1;
                                            emailList02.add(email);
                                        }
                                    }


                                    for (int k = 0; k < oldCardEmail02.size(); k++) {
                                        String email = (String) oldCardEmail02.get(k);
                                        if (!newCardEmail02.contains(email)) {
                                            num2 += 1;
                                            emailList02.add("--" + email);
                                        }
                                    }

                                    historyCardBean.setCompanyEmails(emailList02);


                                    // Fax numbers, by the same rule.
                                    List newCardFax = newVcardArrayList.get(i).getFaxes();
                                    Logger.info("demo_HistoryCard", "newFax " + newCardFax);
                                    List oldCardFax = oldVcardArrayList.get(i).getFaxes();
                                    Logger.info("demo_HistoryCard", "oldFax " + oldCardFax);

                                    List faxList = new ArrayList();

                                    for (int k = 0; k < newCardFax.size(); k++) {
                                        String fax = (String) newCardFax.get(k);
                                        if (!oldCardFax.contains(fax)) {
                                            num2 += 1;
                                            faxList.add(fax);
                                        }
                                    }

                                    for (int k = 0; k < oldCardFax.size(); k++) {
                                        String fax = (String) oldCardFax.get(k);
                                        if (!newCardFax.contains(fax)) {
                                            num2 += 1;
                                            faxList.add("--" + fax);
                                        }
                                    }

                                    historyCardBean.setFaxes(faxList);


                                    // Websites, the last compared field. After this step num2
                                    // holds the total number of changes across names and all nine
                                    // lists.
                                    List newCardWeb = newVcardArrayList.get(i).getWebsites();
                                    Logger.info("demo_HistoryCard", "newWeb " + newCardWeb);
                                    List oldCardWeb = oldVcardArrayList.get(i).getWebsites();
                                    Logger.info("demo_HistoryCard", "oldWeb " + oldCardWeb);

                                    List webList = new ArrayList();

                                    for (int k = 0; k < newCardWeb.size(); k++) {
                                        String web = (String) newCardWeb.get(k);
                                        if (!oldCardWeb.contains(web)) {
                                            num2 += 1;
                                            webList.add(web);
                                        }
                                    }


                                    for (int k = 0; k < oldCardWeb.size(); k++) {
                                        String web = (String) oldCardWeb.get(k);
                                        if (!newCardWeb.contains(web)) {
                                            num2 += 1;
                                            webList.add("--" + web);
                                        }
                                    }
                                    historyCardBean.setWebsites(webList);

                                    // Only records with at least one counted change become
                                    // entries. They get cardFlag 1, the vcardId from the Intent
                                    // and changeCard 0, which tells them apart from card-change
                                    // entries.
                                    if (num2 > 0) {
                                        historyCardBean.setCardFlag(1);
                                        historyCardBean.setVcardId(vcardId);
                                        historyCardBean.setChangeCard(0);
                                        cardList.add(historyCardBean);
                                    }
                                } else {
                                    // A moved record without changecard: its old snapshot is shown
                                    // as an entry with changeCard 0. If the old vcard was missing,
                                    // that entry is the blank bean.
                                    oldVcardBean.setChangeCard(0);
                                    cardList.add(oldVcardBean);
                                }
                            }
                        }
                        // Runs once after the loop. The adapter is created on the first non-empty
                        // response; because it wraps cardList itself, later responses only need a
                        // notify.
                        if (!destroyed) {
                            if (adapter == null) {
                                adapter = new HistoryCardAdapter(context, cardList);
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // The dialog is closed once the records are in place. The empty-list
                        // branch below closes it as well.
                        dismissLoadingDialog();
                    } else {
                        dismissLoadingDialog();
                    }
                } catch (JSONException e) {
                    // Inner catch: a malformed record stops the loop, but beans appended before it
                    // stay in cardList and are shown by notifying an existing adapter. No adapter
                    // is created here, so a failure during the first response leaves the list view
                    // without one.
                    e.printStackTrace();

                    if (!destroyed) {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    }

                    dismissLoadingDialog();
                    Logger.debug("demo_HistoryCard", "JSON Exception found, The card mDateFormat is not right,pls used json mDateFormat.");
                }
            }
        } catch (JSONException e) {
            // The outer catch covers the head, status and body access. It only dismisses the
            // dialog.
            e.printStackTrace();
            dismissLoadingDialog();
        }

    }

    /**
     * 获取历史名片数量
     */
    private void requestHistoryCardNum() {
        // Without an exchid there is nothing to request, so the dialog is closed and the list
        // stays empty.
        if (TextUtils.isEmpty(exchid)) {
            dismissLoadingDialog();
        } else {
            // Count request: only uuid is sent, and only body.numfound is read from the reply. The
            // records themselves come from requestHistoryCardList. Both calls go through
            // ApiClient.requestHistoryCards with an access token from
            // TokenServiceManager.fetchAccessToken(false).
            RequestParams params = new RequestParams();
            params.put("uuid", exchid);
            Logger.debug("demo_HistoryCard", "getHistoryCardListNum uuid : " + exchid);
            ApiClient.requestHistoryCards(context, TokenServiceManager.fetchAccessToken(false), null, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            // On a failed count request, the dialog is closed and the status code
                            // is logged, with no retry and no further request.
                            dismissLoadingDialog();
                            Logger.info("demo_HistoryCard", "getHistoryCardListNum onFailure statusCode " + statusCode);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            JSONObject object = null;
                            try {
                                object = response;
                                JSONObject headObj = object.getJSONObject("head");
                                String status = headObj.getString("status");
                                // Only status 0 counts as success. numfound then overwrites the
                                // Intent value before requestHistoryCardList reads it as the row
                                // count.
                                if (Integer.parseInt(status) == 0) {
                                    JSONObject jsonObject = (JSONObject) object.get("body");
                                    numFound = jsonObject.getInt("numfound");
                                    Logger.info("demo_HistoryCard", "mHistoryCardNumFound " + numFound);
                                    // A count of zero means no second request, and the screen
                                    // stays empty.
                                    if (numFound > 0) {
                                        requestHistoryCardList();
                                    }

                                    // The dialog is dismissed here as soon as the list request has
                                    // been started, rather than when its response arrives. The
                                    // parser's own dismiss calls then find the dialog already
                                    // hidden and do nothing.
                                    dismissLoadingDialog();
                                } else {
                                    dismissLoadingDialog();
                                }
                            } catch (JSONException e) {
                                // A JSONException while reading the count reply closes the dialog,
                                // and no list request is made.
                                e.printStackTrace();

                                dismissLoadingDialog();
                            }
                        }
                    });
        }


    }

    /**
     * 请求历史数据
     */
    private void requestHistoryCardList() {
        // Requests numFound rows in a single call, so the whole history is fetched as one page.
        RequestParams params = new RequestParams();
        params.put("rows", numFound);

        // The same uuid as the count request, identifying whose history is loaded.
        params.put("uuid", exchid);
        Logger.debug("demo_HistoryCard", "getHistoryCardList  mNumFound : " + numFound + " , mExchid : " + exchid);
        ApiClient.requestHistoryCards(context, TokenServiceManager.fetchAccessToken(false), null, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        // On a failed list request, the dialog is closed and the status code is
                        // logged. cardList and the adapter are left unchanged.
                        dismissLoadingDialog();
                        Logger.info("demo_HistoryCard", "getHistoryCardList onFailure statusCode " + statusCode);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.info("demo_HistoryCard", "getHistoryCardList onSuccess response=" + response.toString() + "status" + statusCode);

                        // Every record classification and adapter update happens inside
                        // parseHistoryCards, called from this callback.
                        parseHistoryCards(response);
                    }
                }
        );
    }

    /**
     * Creates the dialog with the faq_dialog_tips text on the first call only. Later calls reuse
     * the same instance and show it again.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(this, getResources()
                    .getString(R.string.faq_dialog_tips));
        }
        loadingDialog.show();
    }

    /**
     * Acts only when a dialog exists and is showing. The many dismiss calls from the callbacks and
     * onDestroy therefore have no effect once it is hidden or was never created.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById can resolve the list and title bar.
        setContentView(R.layout.activity_history_card);
        // Assigned before any request starts, since the request helpers and the parser read the
        // field rather than this.
        context = this;
        // Shown before the Intent is read, so it is up for the whole count-and-list sequence.
        showLoadingDialog();
        listView = (PullToRefreshListView) findViewById(R.id.historyCardList);

        SimpleTitleBar titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftImage(R.drawable.simple_title_bar_back_select_new);
        // The back image in the title bar simply finishes the activity.
        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // Both exchid and NumFound must be present, or nothing is requested. In that case the
            // dialog shown above stays up until onDestroy dismisses it. The NumFound value is
            // later overwritten by the count response.
            if (intent.hasExtra("exchid") && intent.hasExtra("NumFound")) {
                exchid = intent.getStringExtra("exchid");
                numFound = intent.getIntExtra("NumFound", 0);
                // vcardID is optional; without it, diff entries carry 0.
                vcardId = intent.getLongExtra("vcardID", 0L);
                // Starts the count request, which in turn starts the list request when the count
                // is positive.
                requestHistoryCardNum();
                Logger.info("demo_HistoryCard", "onCreate: exchid " + exchid);
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set together with nulling listView, so the parser's destroyed check also keeps it away
        // from the null view.
        destroyed = true;
        listView = null;
        // Closes a dialog that is still showing, so no dialog window outlives the activity.
        dismissLoadingDialog();
    }

    /**
     * The pause, resume and stop overrides add nothing to the superclass. Nothing here cancels
     * pending requests; late results are handled through the destroyed flag instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
