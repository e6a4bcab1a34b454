/*
 * Sends a card's CardContact entries to a remote service through CardExtensionApi, parses the JSON
 * replies back into CardContact beans, and mirrors the results in a local CardExtendDao. Request
 * bodies come from buildParams for single saves and from buildBatchParams and buildBatchItem for
 * one combined batch. Replies are read by fillBean, which copies only the keys that are present. A
 * bean whose priority is 0 has no server id yet; a successful add writes the returned
 * extenddetailid into priority. Every request reports through a ResultCallback: success calls
 * onError with an event number and a value, and failure calls onResult with an ErrorInfo.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.NetErrorCodes;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil.ErrorInfo;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.cards.api.CardExtensionApi;
import com.telnero.ecard.model.cards.callback.ProgressCallback;
import com.telnero.ecard.model.cards.callback.ResultCallback;
import com.telnero.ecard.model.cards.group.CardContact;
import com.telnero.ecard.model.cardstore.CardExtendDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardExtendModel extends BaseModel {

    /**
     * Built once in the constructor and used by every local read and write in this class. The
     * list, replace, append and clear calls are keyed by the local card id, while save and delete
     * take the bean itself.
     */
    private CardExtendDao dao;
    private List<CardContact> cardExtends = new ArrayList<CardContact>();

    /**
     * super(context) must run first, because the DAO is built from the appContext and userId
     * fields that BaseModel sets.
     */
    public CardExtendModel(Context context) {
        super(context);
        dao = new CardExtendDao(appContext, userId);
    }

    /**
     * Maps bean getters onto form fields for a single add or edit. The names cross over: getStatus
     * goes out as "sort", getKind as "type" and getLevel as "status". The caller adds vcardid, and
     * extenddetailid for an edit.
     */
    private static RequestParams buildParams(CardContact bean) {

        RequestParams rp = new RequestParams();
        rp.put("sort", bean.getStatus());
        rp.put("title", bean.getTitle());
        rp.put("type", bean.getKind());
        rp.put("status", bean.getLevel());
        // resinfo is a nested object sent as a JSON string, with width taken from getExtra and
        // height from getMobile. fillBean parses that string back into the same two bean fields.
        JSONObject o = new JSONObject();
        try {
            o.put("width", bean.getExtra());
            o.put("height", bean.getMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rp.put("resinfo", o.toString());

        // A blank subtitle leaves the "content" key out of the request instead of sending an empty
        // value.
        if (!StringUtils2.isBlank(bean.getSubtitle())) {
            rp.put("content", bean.getSubtitle());
        }

        // The paths depend on kind. Kind 2 sends smallpath (getUrl) and respath (getAddress), kind
        // 1 sends only respath, and any other kind sends neither. For example, kind 1 with address
        // "a.jpg" adds respath=a.jpg and no smallpath.
        if(bean.getKind() == 2) {
            rp.put("smallpath", bean.getUrl());
            rp.put("respath", bean.getAddress());
        }

        if(bean.getKind() == 1) {
            rp.put("respath", bean.getAddress());
        }
        return rp;
    }

    /**
     * Builds one batch body holding every delete and update, each under its own key. syncExtends
     * later rebuilds the same keys to match each reply to its bean, so the key scheme here and the
     * lookup there must change together.
     */
    private static RequestParams buildBatchParams(String vcardId, List<CardContact> deletes, List<CardContact> updates){

        RequestParams rp = new RequestParams();
        JSONObject o = new JSONObject();
        // One counter runs across both lists: deletes take seq 0 to d-1 and updates continue from
        // d. With two deletes (priorities 11, 12) and one update with status 3, the keys are
        // delete11 (seq 0), delete12 (seq 1) and card3_2 (seq 2).
        int index = 0;
        try {
            if (deletes != null)
            for(CardContact bean : deletes){
                // JSONObject.put replaces an existing key, so two deletes with the same priority
                // keep only the last item. Update keys below also carry seq, so they stay distinct.
                o.put("delete"+ bean.getPriority(), buildBatchItem(vcardId,bean, index++, true));
            }
            // The update key carries the running index, so two updates with the same status still
            // get distinct keys, such as card3_2 and card3_3.
            if (updates != null) {
                for (CardContact bean : updates) {
                    o.put("card" + bean.getStatus() + "_" + index, buildBatchItem(vcardId, bean, index++, false));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // The whole batch goes out as a single string parameter named "object" and not as separate
        // form fields.
        rp.add("object", o.toString());
        Logger.info("NewCardExtendsModel", "setBatchRequestParams: rp" + rp);
        return rp;
    }

    /**
     * Wraps one bean as a sub-request holding the method, seq, target url and an inner "object".
     * The fields mirror buildParams, except that vcardid is written inside each item because the
     * batch has no shared field for it.
     */
    private static JSONObject buildBatchItem(String vcardId, CardContact bean , int sequceID, boolean isDelete)throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "POST");
        o.put("seq", sequceID);

        JSONObject obj = new JSONObject();
        // A delete needs only the server id (priority) and the delete url; none of the other
        // fields are sent.
        if(isDelete){
            obj.put("extenddetailid", bean.getPriority());
            o.put("url", "/contact/common/delextenddetail");
        }
        else {
            obj.put("vcardid", vcardId);
            obj.put("sort", bean.getStatus());
            obj.put("title", bean.getTitle());
            obj.put("status", bean.getLevel());
            // Same resinfo string as in buildParams: width from getExtra, height from getMobile.
            JSONObject ttt = new JSONObject();
            try {
                ttt.put("width", bean.getExtra());
                ttt.put("height", bean.getMobile());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            obj.put("resinfo", ttt.toString());
            if (!StringUtils2.isBlank(bean.getSubtitle())) {
                obj.put("content", bean.getSubtitle());
            }
            if (bean.getKind() == 2) {
                obj.put("smallpath", bean.getUrl());
                obj.put("respath", bean.getAddress());
            }
            if (bean.getKind() == 1) {
                obj.put("respath", bean.getAddress());
            }
            // Priority 0 marks a bean not yet on the server, so it becomes an add, with type sent
            // as a string such as "2". Any other priority becomes an edit, with type sent as an
            // int and the priority sent as extenddetailid. For example, priority 57 and kind 1
            // give editextenddetail with type 1 and extenddetailid 57.
            if (bean.getPriority() == 0) {
                obj.put("type", "" + bean.getKind());
                o.put("url", "/contact/common/addextenddetail");
            } else {
                obj.put("type", bean.getKind());
                obj.put("extenddetailid", bean.getPriority());
                o.put("url", "/contact/common/editextenddetail");
            }
        }

        o.put("object", obj);
        Logger.debug("NewCardExtendsModel", "makeSyncObject: " + o.toString());
        return o ;
    }

    /**
     * Returns a fresh bean filled only from the keys that are present in o.
     */
    private static CardContact parseBean(JSONObject o) throws JSONException{

        CardContact bean = new CardContact();
        fillBean(o, bean);
        return bean;
    }

    /**
     * Overwrites a bean field only when its key exists, so fields absent from the reply keep their
     * old values. saveExtend and syncExtends rely on this to merge an add reply into the caller's
     * own bean. A JSONException from a wrong-typed value or a malformed resinfo string stops the
     * fill partway and reaches the caller.
     */
    private static void fillBean(JSONObject o, CardContact bean) throws JSONException{

        if (o.has("_id")) {
            bean.setId(o.getInt("_id"));
        }
        // id, cardId and extenddetailid all write priority, and later checks overwrite earlier
        // ones. For {"id":4,"extenddetailid":9} the bean ends with priority 9.
        if (o.has("id")) {
            bean.setPriority(o.getInt("id"));
        }
        if (o.has("cardId")) {
            bean.setPriority(o.getInt("cardId"));
        }
        if (o.has("extenddetailid")) {
            bean.setPriority(o.getInt("extenddetailid"));
        }
        if (o.has("title")) {
            bean.setTitle(o.getString("title"));
        }
        if (o.has("type")) {
            bean.setKind(o.getInt("type"));

        }
        if (o.has("smallpath")) {
            bean.setUrl(o.getString("smallpath"));
        }
        if (o.has("respath")) {
            bean.setAddress(o.getString("respath"));
        }
        if (o.has("status")) {
            bean.setLevel(o.getInt("status"));
        }
        if (o.has("sort")) {
            bean.setStatus(o.getInt("sort"));
        }
        if (o.has("content")) {
            bean.setSubtitle(o.getString("content"));
        }
        // resinfo arrives as JSON text and is parsed a second time. width and height are read with
        // getString into extra and mobile, the reverse of the request mapping.
        String resinfo = null;
        if (o.has("resinfo")) {
            resinfo = o.getString("resinfo");
            JSONObject object = new JSONObject(resinfo);
            if (object.has("width")) {
                bean.setExtra(object.getString("width"));
            }
            if (object.has("height")) {
                bean.setMobile(object.getString("height"));
            }
        }
        // localpath is stored into organization. None of the request builders here send it back.
        if (o.has("localpath")) {
            bean.setOrganization(o.getString("localpath"));
        }
    }

    /**
     * Uploads the files at the given paths as one multipart "resource[]" field and relays the
     * upload's lifecycle to cb. On success, cb.onError receives the server's list of stored file
     * paths. vcardId is not used in the request.
     */
    public RequestHandle uploadResources(final Context context, String vcardId, ArrayList<String> list, final ProgressCallback cb){

        String accessToken = TokenServiceManager.fetchAccessToken(false);
        RequestParams rp = new RequestParams();
        // The array has one slot per path. If building a File throws, that slot stays null and is
        // still passed on.
        File[] files = new File[list.size()];
        for(int i = 0; i < list.size(); i++) {
            try {
                files[i] = new File(list.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If the put throws FileNotFoundException, the error is only printed and the request is
        // still sent.
        try {
            rp.put("resource[]", files);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Logger.debug("NewCardExtendsModel", " saveCardExtendGetProgress params=" + rp);
        // Each loopj lifecycle hook is forwarded to the matching cb method: start, progress,
        // cancel, and pause on finish. onStart, onCancel, onFinish and onProgress call cb without
        // a null check, so cb must be non-null.
        return CardExtensionApi.uploadAttach(appContext, accessToken, null, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onCancel() {
                super.onCancel();
                cb.cancel();
            }

            // The failure body is decoded as UTF-8 into an ErrorInfo together with the HTTP
            // status, and the throwable is passed along as the third argument.
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] binaryData, Throwable error) {
                try {
                    if (cb != null && binaryData != null)
                        cb.onResult(13, new ErrorInfo(statusCode, new String(binaryData, "UTF-8")), error);
                    else
                        cb.onResult(13, null, error);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                cb.pause();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                cb.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onStart() {
                super.onStart();
                cb.start();
            }

            // filePathList is filled only when the reply has status 0 and a body with a "filepath"
            // array. A non-empty list goes to cb.onError. Anything else, including a parse error,
            // goes to cb.onResult with the raw text, which is "" if decoding never happened.
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] binaryData){

                ArrayList<String > filePathList = new ArrayList<String>();
                String rspString = "";

                try {
                    rspString = new String(binaryData, "UTF-8");
                    if (!StringUtils2.isBlank(rspString)) {
                        JSONObject resp = new JSONObject(rspString);
                        if (JsonResponseUtil.getStatus(resp) == 0) {
                            JSONObject body = JsonResponseUtil.getBody(resp);
                            if (body != null && body.has("filepath")) {
                                JSONArray array = body.getJSONArray("filepath");
                                for(int i = 0; i < array.length(); i++) {
                                    filePathList.add(array.getString(i));
                                }
                            }
                        }
                        Logger.debug("NewCardExtendsModel", " saveCardExtendGetProgress onSuccess = " + resp.toString());
                    } else
                        cb.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (cb != null)
                    if(filePathList.size() > 0) {
                        cb.onError(13, filePathList);
                    } else {
                        cb.onResult(13, null, rspString);
                    }
            }
        });
    }

    /**
     * Reads the stored entries for a local card id straight from the DAO, without a network call.
     */
    public List<CardContact> getLocalList(long localCardId) {
        return dao.listCardExtends(localCardId);
    }

    /**
     * Fetches one page (start=begin, rows=count) for the online card and writes it under
     * localCardId. The parsed beans, or an error, arrive later through callback with event 7.
     */
    public List<CardContact> loadList(final long localCardId, String onlineCardID, final ResultCallback callback, final int begin, int count, final boolean cleanOnEmpty) {

        String accessToken = TokenServiceManager.getAccessToken();
        RequestParams rp = new RequestParams();
        rp.put("rows", count);
        rp.put("start", begin);
        rp.put("vcardid", onlineCardID);

        CardExtensionApi.getExtendDetail(appContext, accessToken, null, rp, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.String responseString, Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                if (callback != null)
                    callback.onResult(7, new JsonResponseUtil.ErrorInfo(statusCode, responseString), null);
            }

            // The JSON failure path prefers the error parsed from the error body, then the
            // throwable's text. With neither, it sends a default ErrorInfo.
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable e,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (callback != null) {
                    ErrorInfo ei = new ErrorInfo();
                    if (errorResponse != null)
                        ei = JsonResponseUtil.parseError(errorResponse);
                    else if (e != null)
                        ei = new ErrorInfo(statusCode, e.toString());
                    callback.onResult(7, ei, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                boolean success = false;
                List<CardContact> beans = new ArrayList<CardContact>();
                try {
                    JSONObject obj = JsonResponseUtil.getBody(response);
                    if (obj != null && obj.has("list")) {
                        JSONArray array = obj.getJSONArray("list");
                        // Rows are written only when the page has items. cleanOnEmpty=true
                        // replaces all stored rows for the card, and false appends them, as when
                        // loading later pages onto earlier ones.
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                CardContact bean;
                                bean = parseBean(array.getJSONObject(i));
                                beans.add(bean);
                            }
                            if (cleanOnEmpty)
                                dao.replaceCardExtends(localCardId, beans);
                            else
                                dao.appendCardExtends(localCardId, beans);
                        }
                        // A body with an empty "list" still counts as success and leaves the
                        // stored rows untouched. The callback then gets an empty list.
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (callback != null){
                    if (success) {
                        callback.onError(7, beans);
                    } else {
                        // The failure path clears the local rows only when nothing was parsed and
                        // the server reported status 0. This happens when the body has no list, or
                        // parsing fails before the first item.
                        if (beans.size() == 0) {
                            try {
                                if (JsonResponseUtil.getStatus(response) == 0) {
                                    dao.clearCardExtends(localCardId, dao.listCardExtends(localCardId));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onResult(7, JsonResponseUtil.parseError(response), beans);
                    }
                }
            }
        });
        // The rows returned here are read when loadList returns. The rows this request writes are
        // stored in onSuccess and reported through callback.
        return dao.listCardExtends(localCardId);
    }

    /**
     * Asks only for the total number of matching entries, not the entries themselves, and delivers
     * it through callback.onError(eventID, count).
     */
    public void queryCountByType(String onlineID, final int eventID, final ResultCallback callback){
        String accessToken = TokenServiceManager.getAccessToken();
        RequestParams rp = new RequestParams();
        // One row is enough because only numfound is read from the reply.
        rp.put("rows", 1);
        rp.put("start", 0);

        // Event 27 filters by type 1 and event 28 by type 2. Any other event sends no type, so the
        // count covers all types.
        if (eventID == 27)
            rp.put("type", 1);
        else if (eventID == 28)
            rp.put("type", 2);
        rp.put("vcardid", onlineID);

        // A one-element array lets the anonymous handler write the count, since it can only
        // capture final locals.
        final int[] count = {0};
        CardExtensionApi.getExtendDetail(appContext, accessToken, null, rp, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                    java.lang.String responseString, Throwable error) {
                super.onFailure(statusCode, headers, responseString, error);
                if (callback != null)
                    callback.onResult(eventID, new JsonResponseUtil.ErrorInfo(statusCode,
                            responseString), null);

            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable e,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (callback != null) {
                    JsonResponseUtil.ErrorInfo o;
                    if (errorResponse == null) {
                        o = null;
                    } else {
                        o = JsonResponseUtil.parseError(errorResponse);
                    }
                    callback.onResult(eventID, o, e);
                }
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                boolean found = false;
                try {
                    JSONObject obj = JsonResponseUtil.getBody(response);
                    // numfound is read as a string and converted with Integer.valueOf. For
                    // example, "12" gives a count of 12.
                    if (obj != null && obj.has("numfound")) {
                        String numfound = obj.getString("numfound");
                        count[0] = Integer.valueOf(numfound);
                        found = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Without numfound the callback receives the parsed error, or null ErrorInfo when
                // the reply itself is null.
                if (callback != null) {
                    if (found) {
                        callback.onError(eventID, count[0]);
                    } else {
                        JsonResponseUtil.ErrorInfo o;
                        if (response == null) {
                            o = null;
                        } else {
                            o = JsonResponseUtil.parseError(response);
                        }
                        callback.onResult(eventID, o, null);
                    }
                }
            }
        });
    }

    /**
     * Adds or edits a single entry depending on whether the bean already has a server id. Every
     * outcome reports event 5 with the same bean, so the caller can tell which entry it refers to.
     */
    public void saveExtend(String onlineCardID, final CardContact bean, final ResultCallback callback){

        String access_token = TokenServiceManager.fetchAccessToken(false);
        // Priority 0 means no server id yet, so the add endpoint is used.
        if (bean.getPriority() == 0) {
            RequestParams rp = buildParams(bean);
            rp.put("vcardid", onlineCardID);
            Logger.debug("NewCardExtendsModel", " saveCardExtend params=" + rp);
            CardExtensionApi.addExtendDetail(appContext, access_token, null, rp, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    boolean success = false;
                    try {
                        // Success requires extenddetailid in the reply body. fillBean copies it
                        // and any other returned fields into the caller's bean before the bean is
                        // stored locally.
                        JSONObject body = JsonResponseUtil.getBody(response);
                        if (body != null && body.has("extenddetailid")) {
                            fillBean(body, bean);
                            dao.saveCardExtend(bean);
                            success = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        if (success) {
                            callback.onError(5, bean);
                        } else {
                            callback.onResult(5, JsonResponseUtil.parseError(response), bean);
                            Logger.info("NewCardExtendsModel", "onSuccess: onFailure event :5 getError(response) :" + response + " bean : " + bean);
                        }

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.info("NewCardExtendsModel"," onFailure" + "statusCode" + statusCode + "responseString" + responseString + "throwable" + throwable);
                    if (callback != null) {
                        JsonResponseUtil.ErrorInfo o = new JsonResponseUtil.ErrorInfo(statusCode, responseString);
                        callback.onResult(5, o, bean);
                    }
                    Logger.info("NewCardExtendsModel", "onFailure event :5 statusCode : " + statusCode + "responseString :" + responseString + " throwable : " + throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e,
                        JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, e, errorResponse);
                    Logger.info("NewCardExtendsModel"," onFailure" + "statusCode" + statusCode + "errorResponse" + errorResponse + "throwable" + e);
                    if (callback != null) {
                        ErrorInfo ei = new ErrorInfo();
                        if (errorResponse != null)
                            ei = JsonResponseUtil.parseError(errorResponse);
                        else if (e != null)
                            ei = new ErrorInfo(statusCode, e.toString());
                        callback.onResult(5, ei, bean);
                    }
                    Logger.info("NewCardExtendsModel", "onFailure event :5 error :" + errorResponse + " throwable : " + e);
                }
            });
        } else {
            // The edit sends the existing server id (priority) as extenddetailid alongside the
            // usual fields.
            RequestParams rp = buildParams(bean);
            rp.put("vcardid", onlineCardID);
            rp.put("extenddetailid", bean.getPriority());
            Logger.debug("NewCardExtendsModel", " saveCardExtend params=" + rp);
            CardExtensionApi.editExtendDetail(appContext, access_token, null, rp,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);

                            boolean success = false;
                            try {
                                // An edit reply carries no fields to merge, so the bean is stored
                                // as the caller built it once the status is 0.
                                if (JsonResponseUtil.getStatus(response) == 0) { //edit success
                                    success = true;
                                    dao.saveCardExtend(bean);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (callback != null) {
                                if (success) {
                                    callback.onError(5, bean);
                                } else {
                                    callback.onResult(5, JsonResponseUtil.parseError(response), bean);
                                    Logger.info("NewCardExtendsModel", "onSuccess: onFailure event :5 getError(response) :" + response + " bean : " + bean);
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                java.lang.String responseString, java.lang.Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            Logger.info("NewCardExtendsModel"," onFailure" + "statusCode" + statusCode + "responseString" + responseString + "throwable" + throwable);
                            if (callback != null) {
                                ErrorInfo o = new ErrorInfo(statusCode, responseString);
                                callback.onResult(5, o, bean);
                            }
                            Logger.info("NewCardExtendsModel", "onFailure event :5 statusCode : " + statusCode + "responseString :" + responseString + " throwable : " + throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, java.lang.Throwable e,
                                              JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, e, errorResponse);
                            Logger.info("NewCardExtendsModel"," onFailure" + "statusCode" + statusCode + "errorResponse" + errorResponse + "throwable" + e);
                            if (callback != null) {
                                ErrorInfo ei = new ErrorInfo();
                                if (errorResponse != null)
                                    ei = JsonResponseUtil.parseError(errorResponse);
                                else if (e != null)
                                    ei = new ErrorInfo(statusCode, e.toString());
                                callback.onResult(5, ei, bean);
                            }
                            Logger.info("NewCardExtendsModel", "onFailure event :5 error :" + errorResponse + " throwable : " + e);
                        }
                    });
        }
    }

    /**
     * Same count request as queryCountByType but with no type filter, reported under event 26. The
     * 20-row page is requested but only numfound is read.
     */
    public void queryCount(String onlineCardID, final ResultCallback callback){

        String accessToken = TokenServiceManager.getAccessToken();
        RequestParams rp = new RequestParams();
        rp.put("rows", 20);
        rp.put("start", 0);
        rp.put("vcardid", onlineCardID);
        final int[] count = {0};
        CardExtensionApi.getExtendDetail(appContext, accessToken, null, rp, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                    java.lang.String responseString, java.lang.Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (callback != null)
                    callback.onResult(26, new JsonResponseUtil.ErrorInfo(statusCode,
                            responseString), null);

            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable e,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                if (callback != null) {
                    JsonResponseUtil.ErrorInfo o;
                    if (errorResponse == null) {
                        o = null;
                    } else {
                        o = JsonResponseUtil.parseError(errorResponse);
                    }
                    callback.onResult(26, o,
                            e);
                }
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                boolean success = false;
                try {
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null && body.has("numfound")) {
                        String count2 = body.getString("numfound");
                        count[0] = Integer.valueOf(count2);
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    if (success) {
                        callback.onError(26, count[0]);
                    } else {
                        JsonResponseUtil.ErrorInfo o;
                        if (response == null) {
                            o = null;
                        } else {
                            o = JsonResponseUtil.parseError(response);
                        }
                        callback.onResult(26, o, null);
                    }
                }
            }
        });
    }

    /**
     * Sends all deletes and updates in one batch request. It then matches each item's reply by
     * rebuilding its key in list order and reports the number applied locally. deleteList and
     * updateList must keep the same contents and order until the reply arrives, or the seq-based
     * keys will not line up.
     */
    public void syncExtends(String vCardID, final List<CardContact> deleteList, final List<CardContact> updateList, final ResultCallback callback){

        String accessToken = TokenServiceManager.getAccessToken();
        RequestParams rp = buildBatchParams(vCardID, deleteList,updateList);

        CardExtensionApi.batchRequest(appContext, accessToken, null, rp, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers,
                    java.lang.String rspString, java.lang.Throwable throwable) {
                super.onFailure(statusCode, headers, rspString, throwable);

                if (callback != null) {
                    // A raw-text failure prefers the body text, then the throwable's text. The
                    // same description is also passed as the third argument.
                    ErrorInfo ei = new ErrorInfo();
                    if (rspString != null)
                        ei = new ErrorInfo(statusCode, rspString);
                    else if (throwable != null)
                        ei = new ErrorInfo(statusCode, throwable.toString());
                    callback.onResult(23, ei, ei.description);
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable e,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                ErrorInfo ei = new ErrorInfo();
                if (errorResponse != null)
                    ei = JsonResponseUtil.parseError(errorResponse);
                else if (e != null)
                    ei = new ErrorInfo(statusCode, e.toString());

                if (callback != null) {
                    callback.onResult(23, ei, ei.description);
                }
            }

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                boolean success = false;
                int myUpdateNumfound = 0;
                int myDeleteNumfound = 0;

                try {
                    List<CardContact> items = new ArrayList<CardContact>();
                    JSONObject obj = JsonResponseUtil.getBody(response);
                    if (obj != null) {
                        if (deleteList != null) {
                            items.addAll(deleteList);
                        }
                        if (updateList != null) {
                            items.addAll(updateList);
                        }
                        // seq counts deletes first and then updates, the same order
                        // buildBatchParams used for index. Starting at -1 makes the first item 0.
                        int seq = -1;
                        for(CardContact bean : items) {
                            seq++;
                            // A delete reply with status 0 removes the local row and counts it.
                            // The continue skips the update lookup for this bean.
                            if (obj.has("delete"+ bean.getPriority())) {
                                JSONObject myobj = obj.getJSONObject("delete"+ bean.getPriority());
                                try {
                                    if (JsonResponseUtil.getStatus(myobj) == 0) {
                                        dao.deleteCardExtend(bean);
                                        myDeleteNumfound++;
                                    } else {
                                        // A failed delete still removes the local row when the
                                        // error parsed from this item's result carries
                                        // serverErrorCode.
                                        ErrorInfo ei = JsonResponseUtil.parseError(myobj);
                                        if (ei.errorCode == NetErrorCodes.ErrorCodes.serverErrorCode) {
                                            dao.deleteCardExtend(bean);
                                            myDeleteNumfound++;
                                        }
                                    }
                                    continue;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            }
                            // Rebuilds the update key from status and seq. An item with no
                            // matching key is skipped, leaving its local row unchanged.
                            if (obj.has("card"+ bean.getStatus() + "_" + seq)) {
                                JSONObject myobj = obj.getJSONObject("card"+ bean.getStatus() + "_" + seq);
                                JSONObject body = JsonResponseUtil.getBody(myobj);
                                // A new bean (priority 0) is saved only after fillBean has taken
                                // the server's extenddetailid. An existing bean is saved as it is
                                // when its own sub-reply has status 0.
                                if (bean.getPriority() == 0) {
                                    if (body != null && body.has("extenddetailid")) {
                                        fillBean(body, bean);
                                        dao.saveCardExtend(bean);
                                        myUpdateNumfound++;
                                    }
                                } else if (JsonResponseUtil.getStatus(myobj) == 0) {
                                    dao.saveCardExtend(bean);
                                    myUpdateNumfound++;
                                }
                            }
                        }
                        Logger.debug("NewCardExtendsModel", "myNumfound =" + myUpdateNumfound);
                        success = true;
                    }

                    if (callback != null) {
                        if (success) {
                            // The result is {updated, deleted}. For example, two applied deletes
                            // and one applied update give {1, 2}.
                            callback.onError(23, new int[]{myUpdateNumfound, myDeleteNumfound});
                        } else {
                            ErrorInfo ei = JsonResponseUtil.parseError(response);
                            callback.onResult(23, ei, ei.description);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        ErrorInfo ei = JsonResponseUtil.parseError(response);
                        callback.onResult(23, ei, ei.description);
                    }
                }
            }
        });
    }

    /**
     * Sends the card id to the friend-extension endpoint and reports only success or failure under
     * event 22. Success carries a null value.
     */
    public void updateFriendsStatus(String vCardId, final ResultCallback callback) {
        String access_token = TokenServiceManager.getAccessToken();

        RequestParams params = new RequestParams();
        params.put("vcardid", vCardId);
        CardExtensionApi.getFriendExtendDetail(appContext, access_token, null, params, new JsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (responseString != null) {
                    Logger.error("NewCardExtendsModel", "updateStatusForFriends onFailure responseString = " + responseString);
                }

                if (callback != null) {
                    ErrorInfo ei = new ErrorInfo(statusCode, responseString);
                    callback.onResult(22, ei, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.error("NewCardExtendsModel", "updateStatusForFriends onFailure");
                if (callback != null) {
                    ErrorInfo ei = new ErrorInfo();
                    if (errorResponse != null) {
                        ei = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        ei = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResult(22, ei, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                boolean  success = false;
                try {
                    // A reply counts as success when its status is 0, or when its parsed error
                    // code equals serverErrorCode.
                    if (JsonResponseUtil.getStatus(response) == 0 ||
                            JsonResponseUtil.parseError(response).errorCode == NetErrorCodes.ErrorCodes.serverErrorCode)
                        success = true;
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    if (success) {
                        callback.onError(22, null);
                    } else {
                        ErrorInfo ei = JsonResponseUtil.parseError(response);
                        callback.onResult(22, ei, null);
                    }
                }
            }
        });
    }

    /**
     * Fetches the extension detail for a card and reports the head's status and error code through
     * callback.onError. The status is passed where other methods pass an event number, and this
     * path never calls onResult. Failures use event 7.
     */
    public void fetchShowStatus(String vCardId, final ResultCallback callback) {

        String access_token = TokenServiceManager.getAccessToken();

        RequestParams params = new RequestParams();
        params.put("vcardid", vCardId);
        Logger.error("NewCardExtendsModel", "getShowExtendsStatus params = " + params.toString());
        CardExtensionApi.getExtendDetail(appContext, access_token, null, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (responseString != null) {
                    Logger.error("NewCardExtendsModel", "getShowExtendsStatus onFailure responseString = " + responseString);
                }

                if (callback != null) {
                    ErrorInfo ei = new ErrorInfo(statusCode, responseString);
                    callback.onResult(7, ei, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.error("NewCardExtendsModel", "getShowExtendsStatus onFailure");
                if (callback != null) {
                    ErrorInfo ei = new ErrorInfo();
                    if (errorResponse != null) {
                        ei = JsonResponseUtil.parseError(errorResponse);
                    } else if (throwable != null) {
                        ei = new ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResult(7, ei, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.error("NewCardExtendsModel", "getShowExtendsStatus onSuccess response = " + response.toString());
                // Both values start at 0. A reply without "head", or one whose head has no int
                // "status", therefore reports (0, 0).
                int status = 0;
                int errorcode = 0;
                try {
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        status = head.getInt("status");
                        // The error code is read only when status is 1 and an error object exists.
                        // For example, head {status:1, error:{errorcode:5}} yields onError(1, 5),
                        // and status 1 without an error yields onError(1, 0).
                        if (status == 1 && head.has("error")) {
                            JSONObject error = head.getJSONObject("error");
                            if (error.has("errorcode")) {
                                errorcode = error.getInt("errorcode");
                            }

                        }
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }

                // Unlike the other success handlers, this one calls onError whatever the status,
                // passing the error code boxed as an Integer.
                if (callback != null)
                    callback.onError(status, Integer.valueOf(errorcode));
            }
        });
    }
}
