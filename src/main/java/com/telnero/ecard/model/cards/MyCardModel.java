/*
 * Manages the current user's own card: it reads the default card from the card store, deletes a
 * card locally or on the server, and saves a card and then starts a background sync. Deletion
 * stays local when asked to or when the card has no server id. Otherwise it sends an HTTP DELETE
 * and reports the outcome through SyncCallback. Both save methods write through the inherited
 * cardDb and then launch a sync tagged "mycard" that carries the card's local id and an action
 * code.
 */
package com.telnero.ecard.model.cards;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncCallback;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.bean.BaseBean;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.event.CardEvent;
import com.telnero.ecard.model.event.RxBus;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理用户自身名片数据
 */
public class MyCardModel extends CardModel {

    public MyCardModel(final Context context) {
        super(context);
    }

    /**
     * 删除名片
     *
     * @param localCardId 名片本地ID
     * @param localOnly   是否仅操作本地
     * @param callback    操作结果回调
     */
    public void deleteCard(long localCardId, boolean localOnly, final SyncCallback callback) {
        // The card is looked up by local id through the inherited getCard and used right away, so
        // the id must name an existing card.
        CardInfo myCard = getCard(localCardId);
        // 服务端删除需要服务端id，所以先判断id是否存在
        if (localOnly || TextUtils.isEmpty(myCard.getServerId())) {
            // On the local path the card is only marked deleted, and the callback receives the
            // card itself.
            markDeleted(myCard.getId(), false);
            if (callback != null) {
                callback.onSuccess2(myCard);
            }
        } else {
            RequestParams params = new RequestParams();
            // The server identifies the card by its server id, sent under vcardid.
            params.put("vcardid", myCard.getServerId());
            Logger.debug(tag, "deleteCardSync params " + params.toString());
            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    if (callback != null) {
                        // Plain-text failures pass the HTTP status code and the raw body straight
                        // to the callback.
                        callback.onFailure2(statusCode, responseString);
                    }
                    Logger.error(tag, "deleteCardSync onFailure " + responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);

                    // Starts from a default ErrorInfo. A JSON error body takes precedence;
                    // otherwise the throwable's text is paired with the HTTP status code. When
                    // callback is null, the default description is what gets logged.
                    JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                    if (callback != null) {
                        if (errorResponse != null) {
                            errorInfo = JsonResponseUtil.parseError(errorResponse);
                        } else if (throwable != null) {
                            errorInfo = new JsonResponseUtil.ErrorInfo(statusCode, throwable.toString());
                        }
                        callback.onFailure2(errorInfo.errorCode, errorInfo.description);
                    }
                    Logger.error(tag, "deleteCardSync onFailure " + errorInfo.description);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    String resultResponse = response != null ? response.toString() : null;
                    Logger.debug(tag, "deleteCardSync onSuccess " + resultResponse);
                    if (callback != null) {
                        try {
                            // A status of 0 from JsonResponseUtil counts as success, and the
                            // callback then gets null rather than the card. Any other status is
                            // turned into an error code and description from the same response.
                            if (JsonResponseUtil.getStatus(response) == 0) {
                                callback.onSuccess2(null);
                            } else {
                                JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(response);
                                callback.onFailure2(errorInfo.errorCode, errorInfo.description);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse errors are reported with code 0 and a fixed message.
                            callback.onFailure2(0, "JSONException parse json error!");
                        }
                    }
                }
            };
            // The request is asynchronous, so deleteCard returns before any callback fires.
            ApiClient.sendDelete(appContext, ApiClient.vcardUrl, params, responseHandler);
        }
    }

    /**
     * 判断当前用户是否有自身名片
     *
     * @return true - 有名片
     */
    public boolean hasMyCard() {
        // True exactly when the store returns a default card.
        return getMyCard() != null;
    }

    /**
     * 获取对应当前用户的名片信息
     *
     * @return 名片信息
     */
    public CardInfo getMyCard() {
        return cardDb.getDefaultCard();
    }

    /**
     * 保存名片信息
     *
     * @param card 名片信息
     */
    public void prepareCardFiles(CardInfo card) {
        // Only the write is held under the inherited lock. The event and the sync below run after
        // the lock is released.
        synchronized (lock) {
            cardDb.saveCard(card);
        }
        // The event is posted only after the write, so listeners are notified once the card is in
        // the store.
        CardEvent cardEvent = new CardEvent(1, card.getId(), card.isPrimary());
        cardEvent.setText("self");
        RxBus.getInstance().post(cardEvent);

        // The sync request carries the card's local id, not its server id, with action code 0x7.
        final BaseBean baseBean = new BaseBean(card.getLocalId(), 0x7);
        SyncLauncher.startSyncWithData(appContext, "mycard", baseBean);
    }

    /**
     * 更新名片信息并同步
     *
     * @param card 名片信息
     */
    public void applyEditorLayout(CardInfo card) {
        // Unlike prepareCardFiles, this save is not taken under the lock and posts no CardEvent.
        // Its sync uses action code 0x20.
        cardDb.saveCard(card);
        final BaseBean baseBean = new BaseBean(card.getLocalId(), 0x20);
        SyncLauncher.startSyncWithData(appContext, "mycard", baseBean);
    }
}
