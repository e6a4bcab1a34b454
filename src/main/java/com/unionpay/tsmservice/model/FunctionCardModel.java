/*
 * Keeps function-card records in a per-user local store through FunctionCardDao and mirrors adds,
 * edits and deletes to the server through ApiClient. Local writes run off the calling thread, on
 * the shared pool or on a new Thread, and report through TsmCallback with integer type codes;
 * server calls report from JsonHttpResponseHandler callbacks. Each write path first sets the
 * bean's state field: 0 for local-only, 1 for a non-local add, 2 for an update and 3 for a delete.
 * The bean a caller passes in is therefore changed before any result arrives. The Locally variants
 * wrap the pool methods and turn success into a CardUpdateEvent posted on RxBus.
 */
package com.unionpay.tsmservice.model;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.log.AppLogger;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.dao2.FunctionCardDao;
import com.telnero.ecard.model.event.CardUpdateEvent;
import com.telnero.ecard.model.event.RxBus;
import com.unionpay.tsmservice.callback.TsmCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionCardModel extends BaseModel {
    private FunctionCardDao cardDao;
    private static int pageSize = 50;

    public FunctionCardModel(Context ctx){
        super(ctx);
        // this.userId is read only after super(ctx) has run, so the DAO receives whatever value
        // BaseModel holds at that point; a later change to the field does not reach this DAO.
        this.cardDao = new FunctionCardDao(ctx, this.userId);
    }

    /**
     * Builds the add-card form. cardid is sent only when the bean has a non-empty one,
     * validswipecard is always "1", and bindtime is the current time in whole seconds, so 1234567
     * ms becomes "1234".
     */
    private static RequestParams buildRequestParams(FunctionCardBean cardBean) {
        RequestParams params = new RequestParams();
        if(cardBean.getCardId() != null && !cardBean.getCardId().isEmpty()) {
            params.add("cardid", String.valueOf(cardBean.getCardId()));
        }
        params.add("id", String.valueOf(cardBean.getId()));
        params.add("applyaid", cardBean.getApplyId());
        params.add("module", String.valueOf(cardBean.getModule()));
        params.add("validswipecard", String.valueOf(1));
        params.add("panId", cardBean.getPanId());
        params.add("pan", cardBean.getPan());
        params.add("cardno", cardBean.getCardno());
        params.add("issuerName", cardBean.getIssuerName());
        params.add("panStatus", cardBean.getPanStatus());
        params.add("deviceid", cardBean.getDeviceid());
        params.add("picpatha", cardBean.getPicpatha());
        params.add("picpathb", cardBean.getPicpathb());
        params.add("bindtime", String.valueOf(System.currentTimeMillis()/1000));
        params.add("localcardid", cardBean.getLocalcardid());
        params.add("module", String.valueOf(cardBean.getModule()));
        params.add("cardname", String.valueOf(cardBean.getCardname()));
        params.add("phone", String.valueOf(cardBean.getPhone()));
        params.add("validdate", cardBean.getValiddate());
        return params;
    }

    /**
     * Always returns -1 at once. The real row id reaches only the callback, on a pool thread, and
     * only when insert returns a positive id; a failed insert reaches onFailure.
     */
    public long addFunctionCard(final FunctionCardBean functionCardBean, final boolean local, final TsmCallback callback) {

        // Local adds get state 0 and keep their timestamps. Non-local adds get state 1, and their
        // create, modify and last-use times are set to the current epoch seconds.
        if (local) {
            functionCardBean.setState(0);
        } else {
            functionCardBean.setState(1);
            functionCardBean.setCreateTime(System.currentTimeMillis() / 1000);
            functionCardBean.setModifyTime(System.currentTimeMillis() / 1000);
            functionCardBean.setLastusetime(String.valueOf(System.currentTimeMillis() / 1000));
        }
        BaseApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The insert runs on the pool thread, so the callback methods run there too, not
                // on the caller's thread.
                int id = cardDao.insert(functionCardBean);
                if (id > 0) {
                    if (!local) {
                        // The success payload depends on the mode. A non-local add passes the new
                        // row id, and a local add passes the bean itself, which is what
                        // addFunctionCardLocally casts it back to.
                        callback.onSuccess(1, id);
                    } else {
                        callback.onSuccess(1, functionCardBean);
                    }
                } else {
                    callback.onFailure(1, null, functionCardBean);
                }
                Logger.info("FunctionCardsExtendsModel", "addFunctionCard: id " + id);
            }
        });
        return -1;
    }

    public FunctionCardBean getFunctionCard(long id) {
        return cardDao.getById(id);
    }

    public List<FunctionCardBean> getAllFunctionCards() {
        return cardDao.getAll();
    }

    public ArrayList<CardInfo> getRecentCards(Long lastUpdateTime) {

        List<FunctionCardBean> recentFunctionCardList = cardDao.getEdited();
        ArrayList<CardInfo> cardInfos = new ArrayList<>();
        // lastUpdateTime is in milliseconds and createTime in seconds: 5000 gives 5, so a card
        // created at 6 is kept and one created at 5 is dropped. A null lastUpdateTime throws
        // NullPointerException on unboxing.
        Long lastUpdateTimeSecond = lastUpdateTime / 1000;
        synchronized (this) {

            for (FunctionCardBean functionCard : recentFunctionCardList) {
                if (functionCard.getCreateTime() > lastUpdateTimeSecond) {
                    // Only picpatha, picpathb and serverId are copied into each CardInfo, as
                    // display name, linked-card nickname and server id.
                    CardInfo cardInfo = new CardInfo();
                    cardInfo.setDisplayName(functionCard.getPicpatha());
                    cardInfo.setLinkedCardNickname(functionCard.getPicpathb());
                    cardInfo.setServerId(functionCard.getServerId());
                    cardInfos.add(cardInfo);
                }
            }
        }
        return cardInfos;
    }


    public List<FunctionCardBean> queryFunctionCards(String deviceid) {
        // The value 1 passed as the valid-swipe filter matches the validswipecard "1" that
        // buildRequestParams sends.
        long state = 1L;
        return cardDao.getByValidSwipeAndDevice(state, deviceid);
    }

    public void storeFunctionCard(FunctionCardBean cardBean) {
        cardDao.updateImages(cardBean);
    }

    public void updateFunctionCardOnServer(final FunctionCardBean cardBean, final TsmCallback callback) {
        AppLogger.info("FunctionCardsExtendsModel", "updateFunctionBankCard: id " + cardBean.getId());
        // The bean's state becomes 2 before the request is sent and stays so whatever the server
        // answers.
        cardBean.setState(2);

        String token = TokenServiceManager.fetchAccessToken(false);
        RequestParams params = new RequestParams();
        // Only cardid (when non-empty), panStatus and a fresh bindtime in seconds go into the PUT.
        if(cardBean.getCardId() != null && !cardBean.getCardId().isEmpty()) {
            params.add("cardid", String.valueOf(cardBean.getCardId()));
        }
        params.add("panStatus", cardBean.getPanStatus());
        params.add("bindtime", String.valueOf(System.currentTimeMillis()/1000));
        ApiClient.sendPut(appContext, ApiEndpoints.funcCardEditUrl, params, new JsonHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Transport failures pass the HTTP status and the raw body to onFailure, with no
                // ErrorInfo.
                callback.onFailure(statusCode, null, responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // A JSON status of 0 passes the reply body to onSuccess with type 16. Any
                    // other status still calls onSuccess, with an empty string, so callers must
                    // check the payload. If reading the reply throws JSONException, the callback
                    // is not called.
                    if (JsonResponseUtil.getStatus(response) == 0) {
                        JSONObject body = JsonResponseUtil.getBody(response);
                        if (callback != null) {
                            callback.onSuccess(16, body);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(16, "");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);
                // Errors delivered through onUserException reach the caller as onFailure with type
                // 1 and null error and data.
                callback.onFailure(1, null, null);
            }

        });
    }

    public void uploadFunctionCard(final String deviceId, final FunctionCardBean cardBean, final TsmCallback callback){
        String token = TokenServiceManager.fetchAccessToken(false);
        final FunctionCardBean card = cardBean;
        // The POST is sent only when the bean has no serverId. A card that already has one
        // triggers no request and no callback.
        if(TextUtils.isEmpty(cardBean.getServerId())){
            RequestParams params = buildRequestParams(cardBean);
            ApiClient.sendPost(this.appContext, ApiEndpoints.funcCardAddUrl, params, new JsonHttpResponseHandler(){
                @Override
                public void onFailure(int status, Header[] headers, String body, Throwable error){
                    super.onFailure(status, headers, body, error);
                    if (callback != null) {
                        // Failures carry type 15, an ErrorInfo built from the HTTP status and
                        // body, and the original bean.
                        callback.onFailure(15, new JsonResponseUtil.ErrorInfo(status,body), card);
                    }
                }
                @Override
                public void onSuccess(int status,Header[] headers, JSONObject response){
                    super.onSuccess(status,headers,response);
                    try {
                        // As in the update path, status 0 yields the body and any other status
                        // yields onSuccess with an empty string, both with type 15.
                        if (JsonResponseUtil.getStatus(response) == 0) {
                            JSONObject body = JsonResponseUtil.getBody(response);
                            if (callback != null) {
                                callback.onSuccess(15, body);
                            }
                        } else {
                            if (callback != null) {
                                callback.onSuccess(15, "");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void deleteFunctionCards(List<String> cardNames) {
        cardDao.deleteByCardIds(cardNames);
        // The event carries oper 2 and the same list that was passed to the DAO; local add posts
        // oper 0 and local update posts oper 1.
        CardUpdateEvent event = new CardUpdateEvent();
        event.setOper(2);
        event.setNames(cardNames);
        RxBus.getInstance().post(event);
    }

    public long addFunctionCardLocally(FunctionCardBean functionCard) {
        // Returns addFunctionCard's -1. The oper 0 event is posted later from the pool thread, and
        // the empty onFailure means a failed insert posts nothing.
        return addFunctionCard(functionCard, true /* local */,
                new TsmCallback() {
                    @Override
                    public void onSuccess(int type, Object data1) {
                        Logger.info("FunctionCardsExtendsModel",
                                "addFunctionCard  onSuccess: id 0");
                        CardUpdateEvent event = new CardUpdateEvent();
                        event.setOper(0);
                        event.setCard((FunctionCardBean) data1);
                        RxBus.getInstance().post(event);
                    }

                    @Override
                    public void onFailure(int type, JsonResponseUtil.ErrorInfo error, Object data1) {
                    }
                });
    }

    /**
     * Returns -1 at once. The update runs on the pool, and the callback fires for updates that
     * report a positive count.
     */
    public long updateFunctionCard(final FunctionCardBean cardBean, final boolean local, final TsmCallback callback) {
        // Local updates only set state 0. Non-local updates set state 2, reset the create, modify
        // and last-use times to now in seconds, and give the bean a fresh localcardid from
        // DeviceUtil.generateUuid.
        if (local) {
            cardBean.setState(0);
        } else {
            cardBean.setState(2);
            cardBean.setCreateTime(System.currentTimeMillis() / 1000);
            cardBean.setModifyTime(System.currentTimeMillis() / 1000);
            cardBean.setLocalcardid(DeviceUtil.generateUuid());
            cardBean.setLastusetime(String.valueOf(System.currentTimeMillis() / 1000));
        }
        BaseApplication.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The variable is named id but holds what update returns, and a result of 0 or
                // less calls nothing.
                final int id = cardDao.update(cardBean);
                if (id > 0) {
                    if (callback != null) {
                        callback.onSuccess(1, cardBean);
                    }
                }
                Logger.info("FunctionCardsExtendsModel", "updateFunctionCard: id " + id);
            }
        });
        return -1;
    }

    public void updateFunctionCardAsync(final FunctionCardBean cardBean, final TsmCallback callback) {
        // Starts a new Thread for each call instead of using the pool. The callback always gets
        // type 100, with the update count as a string when positive and an empty string otherwise.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int id = cardDao.update(cardBean);
                if (id > 0) {
                    callback.onSuccess(100, String.valueOf(id));
                } else {
                    callback.onSuccess(100, "");
                }
            }
        }).start();
    }

    public long updateFunctionCardLocally(FunctionCardBean functionCard) {
        // Like addFunctionCardLocally, this returns -1 at once and posts a CardUpdateEvent with
        // oper 1 from the pool thread; a failed update posts nothing.
        return updateFunctionCard(functionCard, true /* local */,
                new TsmCallback() {
                    @Override
                    public void onSuccess(int type, Object result) {
                        Logger.info("FunctionCardsExtendsModel",
                                "updateFunctionCard  onSuccess: id 1");
                        CardUpdateEvent event = new CardUpdateEvent();
                        event.setOper(1);
                        event.setCard((FunctionCardBean) result);
                        RxBus.getInstance().post(event);
                    }

                    @Override
                    public void onFailure(int type, JsonResponseUtil.ErrorInfo error, Object result) {
                    }
                });
    }


    public long deleteFunctionCardOnServer(final FunctionCardBean cardBean, final TsmCallback callback) {
        AppLogger.info("FunctionCardsExtendsModel", "deleteFunctionCard: id " + cardBean.getId());
        // State 3 is set on the bean before the DELETE request and is not reverted on failure.
        cardBean.setState(3);

        String token = TokenServiceManager.fetchAccessToken(false);
        RequestParams params = new RequestParams();
        // The server is addressed by serverId, not by the local id that is only logged above.
        params.put("cardid", cardBean.getServerId());
        ApiClient.sendDelete(appContext, ApiEndpoints.funcCardDeleteUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                callback.onFailure(statusCode, null, responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Status 0 reports onSuccess with type 100 and null. Other statuses report
                    // onFailure with the HTTP status and the whole reply as text. Any exception
                    // thrown here is printed, and no callback follows.
                    if (JsonResponseUtil.getStatus(response) == 0) {
                        callback.onSuccess(100, null);
                    } else {
                        callback.onFailure(statusCode, null, response.toString());
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Returns 0 before the request completes; the outcome arrives only through the callback.
        return 0;
    }

    public void deleteFunctionCardAsync(final FunctionCardBean cardBean, final TsmCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Deletes the local row by the bean's id on a new Thread, reporting through
                // onSuccess: type 100 when at least one row was removed and 101 when none matched.
                final int count = cardDao.deleteById(cardBean.getId());
                if (count > 0) {
                    callback.onSuccess(100, null);
                } else {
                    callback.onSuccess(101, null);
                }
            }
        }).start();
    }
}
