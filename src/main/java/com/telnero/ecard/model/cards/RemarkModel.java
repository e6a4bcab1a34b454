/*
 * Keeps a contact's remarks in a per-user local table through ContactRemarkDao and mirrors them to
 * the server through RemarkApi. Local edits (addRemark, updateRemark, markRemarkDeleted) write the
 * table, start a "remark" sync with the remark's local id and an action code, and post a
 * RemarkChangeEvent of 0, 1 or 2. Remote calls build request parameters and pass a response
 * handler that writes the server's answer back into the table according to a SyncAction. Downloads
 * parse the server's list and upsert each entry through saveRemark, which matches by server id,
 * then by local id. saveRemark and markRemarkDeleted share one static lock.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.cardstore.ContactRemarkDao;
import com.telnero.ecard.model.cards.api.RemarkApi;
import com.telnero.ecard.model.cards.group.CardRemark;
import com.telnero.ecard.model.event.RemarkChangeEvent;
import com.telnero.ecard.model.event.RxBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemarkModel extends BaseModel {

    /**
     * Selects how RemarkRequestHandler applies a successful response to the local table.
     */
    private enum SyncAction {
         ADD, DELETE, UPDATE,
    }
    private ContactRemarkDao mRemarkDao;
    /**
     * Static, so saveRemark and markRemarkDeleted are serialized across every RemarkModel
     * instance, not just within one.
     */
    private static Object sSyncLock = new Object();
    private final ContactCardsModel contactCardsModel;

    protected String tag = getClass().getSimpleName();
    public RemarkModel(Context context) {
        super(context);
        // The DAO is scoped to the userId inherited from BaseModel.
        mRemarkDao = new ContactRemarkDao(context, userId);
        contactCardsModel = new ContactCardsModel(context);
    }

    // 解析http请求返回数据，返回http请求状态
    private int parseStatus(JSONObject response) {
        // Returns head.status, or -1 when the response is null, has no head, or either lookup
        // throws. For {"head":{"status":0}} the result is 0.
        int status = -1;
        if (response != null && response.has("head")) {
            try {
                status = response.getJSONObject("head").getInt(
                        "status");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    // 解析http请求返回数据，返回远程备注id
    private int parseRemarkId(JSONObject response) {
        // Reads body.remarkid with the same -1 fallback as parseStatus. A missing id therefore
        // reaches the ADD branch as -1 and is stored there as server id "-1".
        int remarkId = -1;
        if (response != null && response.has("body")) {
            try {
                remarkId = response.getJSONObject("body").getInt(
                        "remarkid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return remarkId;
    }

    // 解析http请求返回数据，返回远程备注创建或更新时间
    private long parseRemarkDate(JSONObject response) {
        // Reads body.remarkdate as a long, or -1 when it is absent or unreadable.
        long remarkTime = -1;
        if (response != null && response.has("body")) {
            try {
                remarkTime = response.getJSONObject("body").getLong(
                        "remarkdate");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return remarkTime;
    }

    // 解析http请求返回数据，返回错误码
    private int parseErrorCode(JSONObject response) {
        // Walks head.error.errorcode. Any missing level leaves -1, so callers see the same value
        // for an absent code and for a parse error.
        int errorCode = -1;
        if (response != null && response.has("head")) {
            try {
                JSONObject error = response.getJSONObject("head");
                if (error.has("error")) {
                    JSONObject errorObject = error.getJSONObject("error");
                    if (errorObject.has("errorcode")) {
                        errorCode = errorObject.getInt("errorcode");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return errorCode;
    }

    /**
     * Parses body.list into remarks without touching the table. Each parsed entry takes the local
     * id of the request remark, so saveRemark can fall back to that id when the entry's server id
     * is not stored yet.
     */
    private List<CardRemark> parseDownloadRemarkResponse(JSONObject response,  CardRemark remark) {
        List<CardRemark> results = new ArrayList<CardRemark>();
        if (response != null && response.has("body")) {
            try {
                JSONObject head = response.getJSONObject("body");
                if (head != null && head.has("list")) {
                    JSONArray array = head.getJSONArray("list");
                    if(array != null && array.length() > 0){
                        for(int i = 0; i < array.length(); i++){
                            JSONObject object = array.getJSONObject(i);
                            if(object != null){
                                CardRemark cardRemark = new CardRemark();
                                parseRemarks(cardRemark, object);
                                cardRemark.setRemarkId(remark.getRemarkId());
                                // 跳过已删除的远程备注以及缺少用户或名片id的备注
                                if(!(cardRemark.status == 2 && cardRemark.type == 1) && !TextUtils.isEmpty(cardRemark.userId) && !TextUtils.isEmpty(cardRemark.vcardId)) {
                                    results.add(cardRemark);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop, so the list holds only the entries parsed before
                // the bad one.
                e.printStackTrace();
                Logger.info(tag, "parseDownloadRemarkResponse JSONException",e);
            }

        }
        return results;
    }

    // 过滤HttpResponse请求得到的Contact信息的备注列表信息(1个Contact)
    private List<CardRemark> parseDownloadRemarkListResponse(JSONObject response, List<CardRemark> list) {
        // Appends to the caller's list and returns that same list. Unlike
        // parseDownloadRemarkResponse, each kept entry is saved to the table here, and every entry
        // with status 2 is skipped whatever its type.
        if (response != null && response.has("head")) {
            try {
                // The guard checks for head, but body is read here. Without a body this throws,
                // and the catch returns the list unchanged.
                JSONObject head = response.getJSONObject("body");
                Logger.debug(tag, "getConcactcard()  head = " + head);
                Logger.debug(tag, "getConcactcard()  == = \n");
                if (response.has("body")) {
                    JSONObject body = response.getJSONObject("body");
                    JSONArray arryResult = body
                            .getJSONArray("list");
                    Logger.debug(tag, "parseDownloadRemarkListResponse list : " + arryResult);
                    if (arryResult != null && arryResult.length() > 0) {
                        for (int k = 0; k < arryResult.length(); k++) {
                            JSONObject object = arryResult.getJSONObject(k);
                            Logger.debug(tag, "parseDownloadRemarkListResponse object : " + object);
                            if (object != null) {
                                if(Integer.parseInt(object.getString("status")) != 2) {
                                    CardRemark remarkBean = new CardRemark();
                                    parseRemarks(remarkBean, object);
                                    Logger.verbose("RemarkModel", "downloadremarklist result");
                                    saveRemark(remarkBean);
                                    list.add(remarkBean);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.info(tag, "parseDownloadRemarkResponse JSONException", e);
            }

        }
        return list;
    }

    // 解析备注列表请求返回资料,包装到Bean中(1条remark信息)
    private void parseRemarks(CardRemark bean, JSONObject object) {
        // Every field arrives as a string and is parsed. A JSONException at one key stops the
        // rest. For example, a missing modifytime leaves serverId through remarkTime filled and
        // every later field at its prior value.
        try {
            bean.serverId = object.getString("id");
            bean.userId = object.getString("userid");
            bean.vcardId = object.getString("vcardid");
            // cardId is filled only when the card cache knows this server card id; otherwise it
            // keeps its prior value.
            if(ContactCardsCache.getInstance().getCardByServerId(object.getString("vcardid")) != null) {
                bean.cardId = ContactCardsCache.getInstance().getCardByServerId(object.getString("vcardid")).getId();
            }
            bean.remarkTime = Long.parseLong(object.getString("remarkdate"));
            bean.modifyTime = Long.parseLong(object.getString("modifytime"));
            bean.alarmTime = Long.parseLong(object.getString("remindtime"));
            bean.endTime = Long.parseLong(object.getString("cycle"));
            bean.content = object.getString("remark");
            bean.type = Integer.parseInt(object.getString("type"));
            bean.status = Integer.parseInt(object.getString("status"));
            bean.startTime = Long.parseLong(object.getString("starttime"));
            bean.tag = Integer.parseInt(object.getString("tag"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void deleteRemoteRemark(CardRemark remark, RemarkCallback callback, boolean isLocal) {
        RequestParams params  = new RequestParams();
        // Only the server id is sent. The DELETE action tells the handler to remove the local row
        // once the server answers.
        params.put("id", remark.getServerId());
        RemarkRequestHandler rspHandler = new RemarkRequestHandler(appContext, this, remark, callback, SyncAction.DELETE);
        RemarkApi.addRemarkNoHeaders(appContext, params, rspHandler, isLocal);
    }

    public void uploadResource(Context context, File file, ResourcePathCallback callback, boolean isLocal) throws FileNotFoundException {
        RequestParams params  = new RequestParams();
        // RequestParams.put with a File throws FileNotFoundException for a missing file, and this
        // method passes that on to its caller.
        params.put("resource", file);
        RemarkApi.uploadRemarkFile(context, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The callback fires only when head.status is "0" and body has a path.
                    // Failures and other statuses leave it uncalled, because onFailure is not
                    // overridden here.
                    if (Integer.parseInt(response.getJSONObject("head").getString("status")) == 0) {
                        JSONObject bodyObject = response.getJSONObject("body");
                        if (bodyObject.has("path")) {
                            String path = bodyObject.getString("path");
                            if (callback != null) {
                                callback.onPathUploaded(path);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, isLocal);
    }

    public void addRemark(CardRemark remark) {
        // A positive row id is taken as a successful insert. Only then is the id copied onto the
        // remark, the sync started and change event 0 posted.
        long id = mRemarkDao.insertRemark(remark);
        if (id > 0) {
            remark.remarkId = id;
            postRemarkEvent(remark, 20482);
            RxBus.getInstance().post(new RemarkChangeEvent(remark.getRemarkId(), 0));
        }
    }

    //更新远程备注
    public void updateRemoteRemark(CardRemark remark, RemarkCallback callback, boolean isLocal) {
        RequestParams params  = new RequestParams();
        // The server id selects the remark to update; the other fields carry its new content.
        params.put("id", remark.getServerId());
        params.put("vcardid", remark.getVcardId());
        params.put("remark", remark.getContent());
        params.put("remindtime", remark.getAlarmTime());
        params.put("cycle", remark.getEndTime());
        params.put("tag", remark.getTag());
        // Wrapping the value in a Date and calling getTime gives back the same millisecond count,
        // so starttime is sent unchanged.
        params.put("starttime", new Date(remark.getStartTime()).getTime());


        RemarkRequestHandler rspHandler = new RemarkRequestHandler(appContext, this, remark, callback, SyncAction.UPDATE);
        RemarkApi.updateRemark(appContext, params, rspHandler, isLocal);
    }

    //更新数据库
    public void updateRemark(CardRemark bean) {
        // The sync and change event 1 follow only when the DAO reports a positive result.
        long id = mRemarkDao.updateRemark2(bean);
        if (id > 0) {
            postRemarkEvent(bean, 20483);
            RxBus.getInstance().post(new RemarkChangeEvent(bean.getRemarkId(), 1));
        }
    }

    //删除数据库
    public void deleteRemark(CardRemark bean) {
        Logger.verbose(tag, "deleteremarkNeed:" + bean.getRemarkId() + " serverid:" + bean.getServerId());
        // Removes the row directly, with no sync and no change event. markRemarkDeleted is the
        // path that starts a server sync.
        mRemarkDao.deleteRemark(bean);
    }

    public static interface ResourcePathCallback {
        void onPathUploaded(String path);
    }

    /**
     * Handlers hold this callback through a WeakReference. A caller must keep its own strong
     * reference until the response arrives, or the result may be dropped without notice.
     */
    public static interface RemarkCallback {
        void onRemarksLoaded(List<CardRemark> remark);

        void onRemarkSuccess(CardRemark remark);
        void onRemarkFailed(int errorCode, CardRemark remark);
    }

    public CardRemark getRemarkById(long id){
        return mRemarkDao.getRemark(id);
    }

    public CardRemark getRemarkByServerId(String serverId){
        return mRemarkDao.getRemarkByServerId(serverId);
    }

    public List<CardRemark> getRemarksByVcardId(String vcardid){
        return mRemarkDao.getRemarksByVcardId(vcardid);
    }

    public void markRemarkDeleted(CardRemark bean) {
        synchronized(sSyncLock) {
            Logger.verbose(tag, "mark delete remark:" + bean.getRemarkId() + " serverid:" + bean.getServerId());
            // This is a soft delete: status 2 is written and the row stays in the table.
            bean.status = 2;
            int ret = mRemarkDao.updateRemarkStatus(bean);

            // The row is reloaded by local id, so the server id comes from the stored row rather
            // than from the caller's bean.
            CardRemark existing = mRemarkDao.getRemark(bean.getRemarkId());
            // A remark that was never uploaded has no server id. In that case only the change
            // event below is posted and no server sync is started.
            if (ret > 0 && !TextUtils.isEmpty(existing.getServerId())) {
                Logger.verbose(tag, "sync delete serverid:" + existing.getServerId());
                postRemarkEvent(existing, 20484);
            }
            if (ret > 0) {
                RxBus.getInstance().post(new RemarkChangeEvent(bean.getRemarkId(), 2));
            }
        }
    }

    public void addRemoteRemark(CardRemark remark, RemarkCallback callback, boolean isLocal) {
        RequestParams params  = new RequestParams();
        // No id is sent; the server assigns one, and the ADD handler stores it as the remark's
        // server id.
        params.put("vcardid", remark.getVcardId());
        params.put("remark", remark.getContent());
        params.put("remindtime", remark.getAlarmTime());
        params.put("cycle", remark.getEndTime());
        params.put("tag", remark.getTag());
        params.put("starttime", new Date(remark.getStartTime()).getTime());

        RemarkRequestHandler rspHandler = new RemarkRequestHandler(appContext, this, remark, callback, SyncAction.ADD);
        RemarkApi.addRemark(appContext, params, rspHandler, isLocal);
    }

    public List<CardRemark> downloadRemarkSync(final CardRemark bean, RemarkCallback callback, boolean isLocal) {
        RequestParams params  = new RequestParams();
        params.put("id", bean.getServerId());
        // The handler creates the results list, and this method returns that same list. onSuccess
        // fills it when the response is handled.
        DownloadRemarkHandler rspHandler = new DownloadRemarkHandler(appContext, this, bean, callback, true);
        RemarkApi.deleteRemark(appContext, params, rspHandler, isLocal);
        return rspHandler.getResults();
    }

    public List<CardRemark> downloadRemark(final CardRemark bean, RemarkCallback callback) {
        return downloadRemarkSync(bean, callback, false);
    }

    public List<CardRemark> downloadRemarkListSync(final CardRemark bean, RemarkCallback callback, boolean isLocal) {
        RequestParams params  = new RequestParams();
        // The bean's server id is sent under vcardid.
        params.put("vcardid", bean.getServerId());
        DownloadRemarkHandler rspHandler = new DownloadRemarkHandler(appContext, this, bean, callback, true);
        RemarkApi.deleteRemark(appContext, params, rspHandler, isLocal);
        return rspHandler.getResults();
    }

    public List<CardRemark> downloadRemarkList(final CardRemark bean, RemarkCallback callback) {
        return downloadRemarkListSync(bean, callback, false);
    }

    public List<CardRemark> getAllRemarks(){
        // Never returns null: a null DAO result becomes an empty list.
        List<CardRemark> allReminder = new ArrayList<CardRemark>();
        List<CardRemark> list = mRemarkDao.getAllRemarks();
        if (list != null) {
            allReminder = list;
        }
        return allReminder;
    }

    private void postRemarkEvent(CardRemark bean, int action) {
        // Sync requests are keyed by the local remark id, and the action code is passed through
        // unchanged.
        SyncLauncher.startSyncWithData(appContext, "remark", new BaseBean(bean.remarkId, action));
    }

    /**
     * Applies the server's answer to a single add, update or delete, then reports it to the weakly
     * held callback.
     */
    private static class RemarkRequestHandler extends JsonHttpResponseHandler {
        private WeakReference<RemarkCallback> callbackRef;
        private CardRemark remark;
        private Context context;
        private RemarkModel remarkModel;
        private SyncAction action;

        public RemarkRequestHandler(Context context, RemarkModel remarkModel,
                                    CardRemark remark, RemarkCallback callback, SyncAction action) {
            this.context = context;
            this.remarkModel = remarkModel;
            this.remark = remark;
            this.callbackRef = new WeakReference<RemarkCallback>(callback);
            this.action = action;
        }

        // 返回数据开始进行解析
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            RemarkCallback callback = callbackRef.get();
            Logger.verbose("TAG", "statusCode = " + statusCode + "response =" + response.toString());
            // Only HTTP 200 is checked for a body status. Any other success code is reported as a
            // failure with that code.
            if(statusCode == 200) {
                int status = remarkModel.parseStatus(response);
                if (status == 0) {
                    int remarkId;
                    switch(action) {
                        case ADD:
                            remarkId = remarkModel.parseRemarkId(response);
                            long date = remarkModel.parseRemarkDate(response);
                            // The server's remarkid and remarkdate become the remark's server id
                            // and time.
                            remark.setServerId(String.valueOf(remarkId));
                            remark.setRemarkTime(date);
                            // Status 1 is set unless the remark is already 2. saveRemark
                            // separately checks the stored row and sends a server delete when that
                            // row is marked 2.
                            if (remark.getStatus() != 2) {
                                remark.setStatus(1);
                            }

                            Logger.verbose("RemarkModel", "add result");
                            remarkModel.saveRemark(remark);
                            break;
                        case DELETE:
                            remark.setStatus(2);
                            Logger.verbose("RemarkModel", "deleteremark:" + remark.getRemarkId() + " serverid:" + remark.getServerId());
                            // The local row is removed only after the server accepts the delete.
                            remarkModel.mRemarkDao.deleteRemark(remark);
                            break;
                        case UPDATE:
                            remarkId = remarkModel.parseRemarkId(response);
                            if (remark.getStatus() != 2) {
                                remark.setStatus(1);
                            }
                            remarkModel.saveRemark(remark);
                            break;
                    }
                    if (callback != null)
                        callback.onRemarkSuccess(remark);
                } else {
                    Logger.verbose("RemarkModel", "mAction:" + action.toString());
                    // A non-zero status on DELETE is still treated as done: the local row is
                    // removed and success is reported. For ADD and UPDATE the head status goes to
                    // onRemarkFailed.
                    if (SyncAction.DELETE == action) {
                        remark.setStatus(2);
                        Logger.verbose("RemarkModel", "deleteremark:" + remark.getRemarkId() + " serverid:" + remark.getServerId());
                        remarkModel.mRemarkDao.deleteRemark(remark);
                        if (callback != null) {
                            callback.onRemarkSuccess(remark);
                        }
                    } else {
                        if (callback != null) {
                            callback.onRemarkFailed(status, remark);
                        }
                    }
                }
            } else {
                if (callback != null)
                    callback.onRemarkFailed(statusCode, remark);

            }
        }

        /**
         * All three failure overloads report the HTTP status code together with the original
         * remark.
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            RemarkCallback callback = callbackRef.get();
            if (callback != null)
                callback.onRemarkFailed(statusCode, remark);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            RemarkCallback callback = callbackRef.get();
            if (callback != null)
                callback.onRemarkFailed(statusCode, remark);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            RemarkCallback callback = callbackRef.get();
            if (callback != null)
                callback.onRemarkFailed(statusCode, remark);
        }
    }

    /**
     * Parses a download response, upserts each remark through saveRemark and collects them into
     * results, which the launching method returns to its caller.
     */
    private static class DownloadRemarkHandler extends JsonHttpResponseHandler {
        private Context context;
        private RemarkModel remarkModel;
        private CardRemark remark;
        private WeakReference<RemarkCallback> callbackRef;
        private List<CardRemark> results;
        private boolean isLocal;


        public DownloadRemarkHandler(Context context, RemarkModel remarkModel,
                                     CardRemark remark, RemarkCallback callback, boolean isLocal) {
            this.context = context;
            this.remarkModel = remarkModel;
            this.remark = remark;
            this.callbackRef = new WeakReference<RemarkCallback>(callback);
            this.isLocal = isLocal;
            this.results = new ArrayList<CardRemark>();
        }

        public List<CardRemark> getResults() {
            return results;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Logger.info("DownloadRemarkResponseHandler", "downloadRemarkSync onSuccess, response = " + response);
            RemarkCallback callback = callbackRef.get();
            int status = remarkModel.parseStatus(response);
            if (status == 0) {
                List<CardRemark> list = remarkModel.parseDownloadRemarkResponse(response, remark);
                Logger.info("DownloadRemarkResponseHandler",
                        "parseDownloadRemarkResponse, result = " + list);
                for(int i = 0; i < list.size(); i++) {
                    Logger.verbose("RemarkModel", " downloadremark result");
                    // Each entry is saved before it is added to results, so the list passed to the
                    // callback holds what was just written.
                    remarkModel.saveRemark(list.get(i));
                    results.add(list.get(i));
                }

                if (callback != null) {
                    callback.onRemarksLoaded(results);
                }
            } else {
                // The error code comes from head.error.errorcode, or -1 when the server sent none.
                int errorCode = remarkModel.parseErrorCode(response);
                if (callback != null) {
                    callback.onRemarkFailed(errorCode, remark);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            RemarkCallback callback = callbackRef.get();
            if (callback != null)
                callback.onRemarkFailed(statusCode, remark);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            RemarkCallback callback = callbackRef.get();
            if (callback != null)
                callback.onRemarkFailed(statusCode, remark);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            RemarkCallback callback = callbackRef.get();
            if (callback != null)
                callback.onRemarkFailed(statusCode, remark);
        }
    }


    public List<CardRemark> queryRemarks(RequestParams requestParams) {
        List<CardRemark> result = fetchRemarkList(requestParams);
        return result;
    }

    /**
     * The returned list starts empty and is filled by onSuccess through
     * parseDownloadRemarkListResponse, which also saves each entry. Failures are only logged and
     * leave the list empty.
     */
    public List<CardRemark> fetchRemarkList(RequestParams requestParams) {
        final List<CardRemark> remarkBeanList = new ArrayList<>();
        Logger.debug(tag, " requestParams : " + requestParams);
        JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler()  {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
                Logger.debug(tag, " onSuccess statusCode: " + i + " , headers : " + Arrays.toString(headers) + " , response : " + jsonObject);

                parseDownloadRemarkListResponse(jsonObject, remarkBeanList);
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                Logger.debug(tag, " getAccount()  responseString = " + s);
            }


            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                Logger.debug(tag, " getAccount errorResponse = " + jsonObject);
                Logger.debug(tag, " getAccount throwable = " +  throwable);
                super.onFailure(i, headers, throwable, jsonObject);
            }
        };

        // The access token is read from TokenServiceManager at call time.
        RemarkApi.getRemark(appContext,
                TokenServiceManager.getAccessToken(), null, requestParams,
                responseHandler);
        Logger.debug(tag, "downloadRemarkListFromVcard remarkBeanList : " + remarkBeanList);
        return remarkBeanList;
    }

     /**
      * Upserts a remark. It looks up the stored row by server id, then by local id when that id is
      * positive, and inserts a new row when neither matches.
      */
     private void saveRemark(CardRemark remarkBean) {
         synchronized(sSyncLock) {
             Logger.verbose(tag, "saveremark id:" + remarkBean.getRemarkId() + " serverid:" + remarkBean.getServerId());
             CardRemark oldbean = getRemarkByServerId(remarkBean.getServerId());
             Logger.verbose(tag, " oldbean:" + oldbean);
             if (oldbean == null) {
                 if (remarkBean.getRemarkId() > 0) {
                     oldbean = getRemarkById(remarkBean.getRemarkId());
                 }
             }
             if (oldbean != null && oldbean.getRemarkId() > 0) {
                 Logger.verbose(tag, "old remark:" + oldbean.getRemarkId() + " serverid:" + remarkBean.getServerId());
                 // Example: an incoming server id "57" with local id 12, where row 12 has status 2
                 // and no server id. Row 12 gets server id "57", is written back, and a server
                 // delete is sent with no callback; the incoming content is not applied.
                 if (oldbean.getStatus() == 2) {
                     // 本地已标记删除：记下服务端id后同步删除服务端备注
                     oldbean.setServerId(remarkBean.getServerId());
                     mRemarkDao.updateRemark2(oldbean);
                     deleteRemoteRemark(oldbean, null, false);
                 } else {
                     // Otherwise the incoming remark takes the stored row's local id, so
                     // updateRemark2 targets that row.
                     remarkBean.setRemarkId(oldbean.getRemarkId());
                     mRemarkDao.updateRemark2(remarkBean);
                 }
             } else {
                 // When nothing matches, a new row is inserted, and the returned id is not copied
                 // back onto the bean.
                 mRemarkDao.insertRemark(remarkBean);
             }
         }
    }
}
