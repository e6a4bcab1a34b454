/*
 * Deletes a set of cards on the server in one request and, once the server confirms, removes the
 * same cards from the local store. The server ids are joined into one vcardid value when the task
 * is built. run stores the value of TokenServiceManager.fetchAccessToken in serverUrl and sends
 * the request. It then reports to the callback: onSuccess2 with the joined ids, or onFailure2 with
 * the error code and description.
 */
package com.telnero.ecard.framework.datamanager.sync;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.cards.CardModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCardTask implements Runnable {
    private List<String> serverIds = new ArrayList<>();
    private List<CardInfo> cards = new ArrayList<>();
    private Context context;
    private String vcardIds = null;
    private boolean saveLocal;
    private String serverUrl;
    private SyncCallback callback;

    /**
     * Copies both lists, so the caller can clear its own lists afterwards. cards is what gets
     * deleted locally; vcardIds is joined from the serverIds argument.
     */
    public DeleteCardTask(Context context, List<String> serverIds, List<CardInfo> cards, boolean saveLocal,
                          SyncCallback callback) {
        this.context = context;
        this.serverIds.addAll(serverIds);
        this.cards.addAll(cards);
        this.vcardIds = SyncUtils.joinStrings(serverIds);
        this.saveLocal = saveLocal;
        this.callback = callback;
    }

    /**
     * Returns a RequestResponse that the handler callbacks fill in. run reads it as soon as this
     * returns, so it sees whatever the handler wrote by then. The starting values are success
     * false, code 0 and the default description.
     */
    public RequestResponse sendDeleteRequest(Context context) {
        final RequestResponse response = new RequestResponse();

        RequestParams params = new RequestParams();
        params.put("vcardid", vcardIds);

        Logger.debug("CardSync-Delete", "deleteCardSync params=" + params);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("vcardid", vcardIds);
        ApiEndpoints.requestVcardDirect(context, serverUrl, paramsMap, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                response.success = false;
                response.errorCode = statusCode;
                response.description = responseString;
                Logger.error("CardSync-Delete", "deleteCardSync onFailure " + response.toString());
            }

            // An error body is parsed for its code and description; without one, the HTTP status
            // and the throwable's text are used, and with neither the defaults stay.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                response.success = false;
                if (errorResponse != null) {
                    JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(errorResponse);
                    response.errorCode = errorInfo.errorCode;
                    response.description = errorInfo.description;
                } else if (throwable != null) {
                    response.errorCode = statusCode;
                    response.description = throwable.toString();
                }
                Logger.error("CardSync-Delete", "deleteCardSync onFailure " + response.toString());

            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonResponse) {
                super.onSuccess(statusCode, headers, jsonResponse);
                Logger.debug("CardSync-Delete", "deleteCardSync onSuccess " + (jsonResponse == null ? null : jsonResponse.toString()));

                try {
                    // Status 0 and error code 999004 are both treated as success and delete the
                    // cards locally; any other code keeps success false and records the error.
                    int code = JsonResponseUtil.getStatus(jsonResponse);
                    if (code == 0) {
                        //delete local card here
                        CardModel cardModel = new CardModel(DeleteCardTask.this.context);
                        cardModel.deleteCards(cards, false);
                        response.success = true;
                    } else {
                        JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(jsonResponse);
                        if (errorInfo.errorCode == 999004) {
                            //delete local card here
                            CardModel cardModel = new CardModel(DeleteCardTask.this.context);
                            cardModel.deleteCards(cards, false);
                            response.success = true;
                        } else {
                            response.errorCode = errorInfo.errorCode;
                            response.description = errorInfo.description;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    response.success = false;
                    response.description = "JSONException parse json error!";
                }
            }
        });

        return response;
    }


    /**
     * Mutable result shared with the anonymous handler. Its defaults mean that a request whose
     * handler never ran is reported as a failure with code 0.
     */
    private static class RequestResponse {
        private boolean success;
        private int errorCode;
        private String description = "DeleteCard fail!!";

        @Override
        public String toString() {
            return "RequestResponse{" +
                    "result=" + success +
                    ", errorcode=" + errorCode +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    @Override
    public void run() {
        // serverUrl must be set before sendDeleteRequest, which passes it to requestVcardDirect.
        serverUrl = TokenServiceManager.fetchAccessToken(false);
        RequestResponse response = sendDeleteRequest(context);
        Logger.debug("CardSync-Delete", "**********DeleteCard success=" + response.success);
        if (callback != null) {
            if (response.success) {
                callback.onSuccess2(this.vcardIds);
            } else {
                callback.onFailure2(response.errorCode, response.description);
            }
        }
    }

}
