/*
 * Account and contact-sync network calls built on the inherited ApiClient. fetchSyncSize is the
 * main path: buildSyncRequestParams asks buildSyncObject for one batch entry per key in syncTypes,
 * each carrying a time from getLastSyncTime. The entries are posted as one batch on syncClient,
 * and the record counts in the reply are summed into a size estimate for SyncCallback. The other
 * methods each send one GET or POST to a fixed URL, mostly after placing the access token as an
 * AccessToken header on sharedClient, and leave the reply to the caller's handler.
 */
package com.telnero.ecard.model.profile.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.sync.SyncCallback;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncApi extends ApiClient {

    public static final String delBingUrl =
            baseUrl + apiPath + "/account/orange/delbing";

    public static final String bingUrl =
            baseUrl + apiPath + "/account/orange/bing";

    public static final String editBingUrl =
            baseUrl + apiPath + "/account/orange/editbing";

    public static final String accountUrl =
            baseUrl + apiPath + "/account";

    public static final String checkEditionUrl =
            baseUrl + apiPath + "/system/checkedition";

    private static final String resMeterUrl =
            baseUrl + apiPath + "/common/apistore/getresmeter";

    // 同步请求的各项，也是返回体中对应结果的键
    private static final String[] syncTypes = new String[]{
            "mycard_add",
            "mycard_modify",
            "contacts_add",
            "contacts_modify",
            "wallet_add",
            "wallet_modify",};

    private static String haveCardUrl =
            baseUrl + apiPath + "/contact/common/havecard";

    private static String seeMeUrl =
            baseUrl + apiPath + "/contact/common/seeme";

    /**
     * Each handler path ends in at most one call to onSuccess2 or onFailure2. A null callback is
     * allowed, and then results are dropped.
     */
    public static void fetchSyncSize(final Context context, final SyncCallback callback) {
        // buildSyncRequestParams returns null when any entry fails to build.
        RequestParams params = buildSyncRequestParams(context);
        String accessToken = TokenServiceManager.getAccessToken();
        // The token header is set on the shared syncClient, not sharedClient, and stays there for
        // later sync requests.
        ApiClient.syncClient.addHeader("AccessToken", accessToken);
        // batchUrl comes from ApiClient. Headers and content type are passed as null, so only the
        // stored client headers and the form params go out.
        ApiClient.syncClient.post(context, batchUrl, null, params, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        if (callback != null) {
                            // A failure with a plain-text body hands the raw status code and text
                            // straight to the callback.
                            callback.onFailure2(statusCode, response);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Error priority: a JSON error body is parsed first, otherwise the status
                        // code is paired with the throwable's text, otherwise the default
                        // ErrorInfo built here is used.
                        JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                        if (errorResponse != null) {
                            errorInfo = JsonResponseUtil.parseError(errorResponse);
                        } else if (throwable != null) {
                            errorInfo = new JsonResponseUtil.ErrorInfo(statusCode, throwable.toString());
                        }

                        if (callback != null) {
                            callback.onFailure2(errorInfo.errorCode, errorInfo.description);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        // sizeK stays 0 and isOK stays false unless the reply has a body.
                        float sizeK = 0.0f;
                        boolean isOK = false;
                        try {
                            JSONObject body = JsonResponseUtil.getBody(response);
                            if (body != null) {
                                isOK = true;
                                int totalNum = 0;
                                // Keys missing from the body are skipped, and a sub-result without
                                // numfound adds nothing, so a partial reply still yields a partial
                                // total.
                                for (String type : syncTypes) {
                                    if (body.has(type)) {
                                        JSONObject objName = body.getJSONObject(type);
                                        JSONObject jsonObj = JsonResponseUtil.getBody(objName);
                                        if (jsonObj != null &&
                                                jsonObj.has("numfound")) {
                                            long number = jsonObj.getLong("numfound");
                                            // The sum is done in long and cast back to int, so a
                                            // total beyond the int range wraps.
                                            totalNum = (int) (totalNum + number);
                                            Logger.debug("Network", "getSyncResMeter numfound=" +
                                                    number);
                                        }
                                    }
                                }
                                // 按每条记录 500 字节估算，单位 KB
                                sizeK = totalNum * 500.0f / 1024.0f;

                                // For example, 2048 records give 2048 * 500 / 1024 = 1000 KB.
                                Logger.debug("Network", "getSyncResMeter size=" + sizeK);

                            }

                            if (callback != null) {
                                // A reply without a body is reported as a failure using whatever
                                // error fields parseError finds in it.
                                if (isOK) {
                                    callback.onSuccess2(sizeK);
                                } else {
                                    JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(response);
                                    callback.onFailure2(errorInfo.errorCode, errorInfo.description);
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed sub-result, such as a type key whose value is not an
                            // object, lands here and is also reported through parseError on the
                            // whole reply.
                            e.printStackTrace();
                            if (callback != null) {
                                JsonResponseUtil.ErrorInfo errorInfo = JsonResponseUtil.parseError(response);
                                callback.onFailure2(errorInfo.errorCode, errorInfo.description);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Sends no query params; only the stored AccessToken header and the given headers accompany
     * the GET.
     */
    public static void fetchResMeter(Context context, String accessToken,
                                     Header[] headers, final JsonHttpResponseHandler rsHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.get(context, resMeterUrl, headers, null,
                rsHandler);
    }

    /**
     * Reads the account's profile (GET accountUrl with clientid).
     */
    public static void updateInfo(Context context, String accessToken, Header[] headers, RequestParams params,
                                  JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.get(context, accountUrl, headers, params, responseHandler);
    }

    /**
     * Unlike bing, this sends through sendRequest with flag true and adds no token header or
     * timeout here.
     */
    public static void bingDirect(Context context, RequestParams params, JsonHttpResponseHandler responseHandler) {
        sendRequest(context, bingUrl, params, responseHandler, true);
    }

    public static void deleteBing(Context context, String accessToken, RequestParams params, JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        // setTimeout changes the shared client, so the 30 * 1000 ms (30 s) timeout stays in force
        // for every later sharedClient request, not just this one.
        sharedClient.setTimeout(30 * 1000);
        sharedClient.post(context, delBingUrl, params, responseHandler);
    }

    public static void bing(Context context, String accessToken, RequestParams params, JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.setTimeout(30 * 1000);
        sharedClient.post(context, bingUrl, params, responseHandler);
    }

    public static void editBing(Context context, String accessToken, RequestParams params, JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.setTimeout(30 * 1000);
        sharedClient.post(context, editBingUrl, params, responseHandler);
    }

    public static void updateBing(Context context, String accessToken, RequestParams params, JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.setTimeout(30 * 1000);
        sharedClient.post(context, editBingUrl, params, responseHandler);
    }

    /**
     * Posted with the token header like the bing calls, but with no timeout change of its own.
     */
    public static void checkEdition(Context context, String accessToken, RequestParams params, JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.post(context, checkEditionUrl, params, responseHandler);
    }

    /**
     * Returns form params with a single field, object, holding a JSON map from each sync key to
     * its batch entry. The array index becomes the entry's seq, so mycard_add is 0 and
     * wallet_modify is 5. Returns null if any entry throws JSONException.
     */
    private static RequestParams buildSyncRequestParams(Context context) {
        RequestParams params = new RequestParams();
        JSONObject requestJsonObj = new JSONObject();

        try {
            int i = 0;
            for (String typeKey : syncTypes) {
                requestJsonObj.put(typeKey, buildSyncObject(context, typeKey, i));
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        params.add("object", requestJsonObj.toString());
        Logger.debug("Network", "getSyncRequestParams: " + requestJsonObj.toString());
        return params;
    }

    /**
     * A stored time above zero is moved forward by 1000 before formatting, so 5000 becomes 6000. A
     * time of zero or less is formatted unchanged.
     */
    private static String getLastSyncTime(Context context, String tag) {
        long ts = SyncUtils.getLastSyncTime(context, tag);
        if (ts > 0) {
            ts = ts + 1000;
        }

        return DeviceUtil.formatTimestamp(ts);
    }

    /**
     * Builds one batch entry: method POST, the given seq, a url and an inner object with the
     * query. Card and contact keys go to /contact/vcard/sync with cardtype as the string true or
     * false and a lastsynctime. Wallet keys go to /cardpackage/sync with the time under
     * modifedtime. A key outside syncTypes gets no url and an empty inner object.
     */
    private static JSONObject buildSyncObject(Context context, String typeKey, int i) throws JSONException {
        JSONObject objectMethod;
        objectMethod = new JSONObject();
        objectMethod.put("method", "POST");
        objectMethod.put("seq", i);
        JSONObject objectValue = new JSONObject();

        // mycard and contacts entries differ only in the cardtype flag and in the sync tag whose
        // time they read.
        if ("mycard_add".equals(typeKey)) {
            objectMethod.put("url", "/contact/vcard/sync");
            objectValue.put("cardtype", "true");
            objectValue.put("operation", "add");
            objectValue.put("lastsynctime", getLastSyncTime(context, "mycard"));
            objectValue.put("fields", "operation");
        } else if ("mycard_modify".equals(typeKey)) {
            objectMethod.put("url", "/contact/vcard/sync");
            objectValue.put("cardtype", "true");
            objectValue.put("operation", "modify");
            objectValue.put("lastsynctime", getLastSyncTime(context, "mycard"));
            objectValue.put("fields", "operation");
        } else if ("contacts_add".equals(typeKey)) {
            objectMethod.put("url", "/contact/vcard/sync");
            objectValue.put("cardtype", "false");
            objectValue.put("operation", "add");
            objectValue.put("fields", "operation");
            objectValue.put("lastsynctime", getLastSyncTime(context, "contacts"));
            objectValue.put("fields", "operation");
        } else if ("contacts_modify".equals(typeKey)) {
            objectMethod.put("url", "/contact/vcard/sync");
            objectValue.put("cardtype", "false");
            objectValue.put("operation", "modify");
            objectValue.put("lastsynctime", getLastSyncTime(context, "contacts"));
            objectValue.put("fields", "operation");
        } else if ("wallet_add".equals(typeKey)) {
            objectMethod.put("url", "/cardpackage/sync");
            objectValue.put("operation", "add");
            objectValue.put("modifedtime", getLastSyncTime(context, "wallet"));
        } else if ("wallet_modify".equals(typeKey)) {
            objectMethod.put("url", "/cardpackage/sync");
            objectValue.put("operation", "modify");
            objectValue.put("modifedtime", getLastSyncTime(context, "wallet"));
        }
        objectMethod.put("object", objectValue);
        Logger.debug("Network", "makeSyncObject: " + objectMethod.toString());
        return objectMethod;
    }
}
