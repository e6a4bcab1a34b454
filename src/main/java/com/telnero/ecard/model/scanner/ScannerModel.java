/*
 * Wraps the scanner endpoints of ScannerApi (add, edit state, change scan type, look up by QR
 * code, query status and delete) behind one callback interface. Each method first skips all work
 * if its id or code is empty. Otherwise it builds RequestParams, fetches an access token with
 * TokenServiceManager.fetchAccessToken(true), logs the parameters and fires the request with an
 * anonymous JsonHttpResponseHandler. Every handler reads head.status from the JSON reply. A status
 * of 0 leads to a method-specific onSuccess, and any other status leads to onError with
 * head.error.errorcode when present. Transport failures in either onFailure overload always report
 * onError(null), and every callback use is guarded by a null check, so callers may pass null.
 */
package com.telnero.ecard.model.scanner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.scanner2.ScannerApi;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerModel extends BaseModel {
    private static final String TAG = ScannerModel.class.getSimpleName();

    public ScannerModel(Context context) {
        super(context);
    }

    /**
     * Sends scannerid and the new state. On status 0, the callback receives onSuccess(0, null).
     * For example, a reply of {"head":{"status":1,"error":{"errorcode":1002}}} gives
     * onError(1002).
     */
    public void editScanner(final String scannerId, final int state,
                            final ScannerCallback callback) {
        // An empty or null scannerId returns at once, without a request and without any callback.
        if (TextUtils.isEmpty(scannerId) == false) {
            final RequestParams rp = new RequestParams();
            rp.put("scannerid", scannerId);
            rp.put("state", state);
            // The token is fetched on the calling thread before the request is sent. The argument
            // true is passed the same way by every method here.
            String token = TokenServiceManager.fetchAccessToken(true);
            Logger.info(TAG, "editScanner : params = " + rp.toString());
            ScannerApi.editScanner(appContext, token, rp, new JsonHttpResponseHandler() {
                // This overload runs when the reply body is not parseable JSON. The next overload
                // covers a JSON error body. Both map to onError(null), so the HTTP status code
                // never reaches the caller.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.info(TAG, "editScanner : status = " + statusCode + ", "
                            + "responseString = " + responseString);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.info(TAG, "editScanner : status = " + statusCode + ", "
                            + "errorResponse = " + errorResponse);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.info(TAG, "editScanner : response = " + response);
                    try {
                        // A reply without a head object throws JSONException here, before the
                        // callback null check is reached.
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            // Status 0 means success. The boxed 0 is passed only so that onSuccess
                            // receives a non-null first argument.
                            if (status == 0) {
                                callback.onSuccess(Integer.valueOf(status), null);
                            } else {
                                // onError gets an Integer only when both head.error and
                                // error.errorcode exist. Otherwise it falls through to
                                // onError(null). The return stops the second onError call below
                                // from firing.
                                if (head.has("error")) {
                                    JSONObject error = head.getJSONObject("error");
                                    if (error.has("errorcode")) {
                                        int errorCode = error.getInt("errorcode");
                                        callback.onError(Integer.valueOf(errorCode));
                                        return;
                                    }
                                }
                                callback.onError(null);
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
     * Binds a scanner by id. Location is sent only when the fine-location permission is held at
     * call time.
     */
    public void addScanner(final String scannerId, final ScannerCallback callback) {
        if (!TextUtils.isEmpty(scannerId)) {
            final RequestParams rp = new RequestParams();
            rp.put("scannerid", scannerId);

            // checkCallingOrSelfPermission is evaluated on every call, so a permission granted
            // later is picked up by the next addScanner. Without it, the request carries only
            // scannerid.
            if (appContext.getApplicationContext()
                    .checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // latitude and longitude are read from static fields on BaseApplication at this
                // moment and boxed so that RequestParams stores them as objects.
                rp.put("latitude", Double.valueOf(BaseApplication.latitude));
                rp.put("longitude", Double.valueOf(BaseApplication.longitude));
            }

            String token = TokenServiceManager.fetchAccessToken(true);
            Logger.info(TAG, "addScanner : params = " + rp.toString());
            ScannerApi.addScanner(appContext, token, rp, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.info(TAG, "addScanner : status = " + statusCode + ", "
                            + "responseString = " + responseString);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.info(TAG, "addScanner : status = " + statusCode + ", "
                            + "errorResponse = " + errorResponse);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.info(TAG, "addScanner : response = " + response);
                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                // getJSONObject throws if body is missing, which is routed to the
                                // catch block and reported as onError(null).
                                JSONObject body = response.getJSONObject("body");
                                String bindTime = null;
                                // bindtime is optional. When it is absent, the callback gets
                                // onSuccess(null, null), so a null first argument still means
                                // success here.
                                if (body.has("bindtime")) {
                                    bindTime = body.getString("bindtime");
                                }
                                callback.onSuccess(bindTime, null);
                            } else {
                                if (head.has("error")) {
                                    JSONObject error = head.getJSONObject("error");
                                    if (error.has("errorcode")) {
                                        int errorCode = error.getInt("errorcode");
                                        callback.onError(Integer.valueOf(errorCode));
                                        return;
                                    }
                                }
                                callback.onError(null);
                            }
                        }
                    } catch (JSONException e) {
                        // Only addScanner and getScannerStatus turn a parse error into
                        // onError(null). Here the callback null check is repeated because the
                        // exception may occur before the earlier check.
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends scannerid and scantype through ScannerApi.editScanType and reports onSuccess(0, null)
     * on status 0, following the same error rules as editScanner.
     */
    public void chooseScanType(String scannerId, int type, final ScannerCallback callback) {
        if (!TextUtils.isEmpty(scannerId)) {
            final RequestParams rp = new RequestParams();
            rp.put("scannerid", scannerId);
            rp.put("scantype", type);

            String token = TokenServiceManager.fetchAccessToken(true);
            Logger.info(TAG, "chooseScanType : params = " + rp.toString());
            ScannerApi.editScanType(appContext, token, rp, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.info(TAG, "chooseScanType : status = " + statusCode + ", "
                            + "responseString = " + responseString);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.info(TAG, "chooseScanType : status = " + statusCode + ", "
                            + "errorResponse = " + errorResponse);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.info(TAG, "chooseScanType : response = " + response);
                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                callback.onSuccess(Integer.valueOf(status), null);
                            } else {
                                if (head.has("error")) {
                                    JSONObject error = head.getJSONObject("error");
                                    if (error.has("errorcode")) {
                                        int errorCode = error.getInt("errorcode");
                                        callback.onError(Integer.valueOf(errorCode));
                                        return;
                                    }
                                }
                                callback.onError(null);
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
     * 返回值应该为扫码枪ID
     */
    public void getScannerByQRCode(String qrCode, final ScannerCallback callback) {
        // An empty qrCode makes no request. On success, the resolved scanner id String is passed
        // as the first argument of onSuccess, with null as the second.
        if (!TextUtils.isEmpty(qrCode)) {
            final RequestParams rp = new RequestParams();
            rp.put("qrcode", qrCode);

            String token = TokenServiceManager.fetchAccessToken(true);
            Logger.info(TAG, "getScannerByQRCode : params = " + rp.toString());
            ScannerApi.getSidByQrCode(appContext, token, rp, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.info(TAG, "getScannerByQRCode : status = " + statusCode + ", "
                            + "responseString = " + responseString);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.info(TAG, "getScannerByQRCode : status = " + statusCode + ", "
                            + "errorResponse = " + errorResponse);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.info(TAG, "getScannerByQRCode : response = " + response);
                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                String scannerId = null;
                                if (response.has("body")) {
                                    JSONObject body = (JSONObject) response.get("body");
                                    // The body key is read as spelled, scanerid, which differs
                                    // from the scannerid key used in requests and elsewhere in
                                    // replies.
                                    if (body.has("scanerid")) {
                                        scannerId = body.getString("scanerid");
                                        callback.onSuccess(scannerId, null);
                                    }
                                }
                            } else {
                                if (head.has("error")) {
                                    JSONObject error = head.getJSONObject("error");
                                    if (error.has("errorcode")) {
                                        callback.onError(Integer.valueOf(error.getInt("errorcode")));
                                        return;
                                    }
                                }
                                callback.onError(null);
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
     * 回调返回与请求ID相同的扫码枪的状态及其数据
     */
    public void getScannerStatus(final String scannerId, final ScannerCallback callback) {
        // Besides scannerid, the request carries the logged-in client id and isapp=1.
        // loadLoginData is called before the request is built, so login data has to be available
        // at that point.
        if (!TextUtils.isEmpty(scannerId)) {
            final RequestParams rp = new RequestParams();
            String userId = LoginDataReader.loadLoginData(appContext).getClientId();
            rp.put("scannerid", scannerId);
            rp.put("clientid", userId);
            // isapp is sent as the constant 1 on every status query.
            rp.put("isapp", 1);

            String token = TokenServiceManager.fetchAccessToken(true);
            Logger.info(TAG, "getScannerStatus : params = " + rp.toString());
            ScannerApi.getScanner(appContext, token, rp, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.info(TAG, "getScannerStatus : status = " + statusCode + ", "
                            + "responseString = " + responseString);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.info(TAG, "getScannerStatus : status = " + statusCode + ", "
                            + "errorResponse = " + errorResponse);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.info(TAG, "getScannerStatus : response = " + response);
                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                // Missing body, missing scanner array, an empty array and a
                                // nonzero status all report onError(null). Unlike the other
                                // methods, no errorcode is extracted on this path.
                                if (response.has("body")) {
                                    JSONObject body = (JSONObject) response.get("body");
                                    if (body.has("scanner")) {
                                        JSONArray array = body.getJSONArray("scanner");
                                        // The reply may list several scanners. Only the first
                                        // entry whose scannerid equals the requested id and whose
                                        // state is non-empty is reported.
                                        if (array != null && array.length() > 0) {
                                            for (int i = 0; i < array.length(); i++) {
                                                JSONObject scanner = (JSONObject) array.get(i);
                                                String id = scanner.getString("scannerid");
                                                String stateStr = scanner.getString("state");
                                                // scannerId.equals(id) cannot throw here, because
                                                // the empty check at the top guarantees scannerId is
                                                // non-null.
                                                if (scannerId.equals(id)) {
                                                    if (!TextUtils.isEmpty(stateStr)) {
                                                        int state = Integer.parseInt(stateStr);
                                                        // state arrives as a string and is parsed to an int.
                                                        // For example, {"scannerid":"A1","state":"2"}
                                                        // requested as "A1" gives onSuccess(2, thatObject),
                                                        // so the second argument is the full matching JSON
                                                        // entry.
                                                        callback.onSuccess(Integer.valueOf(state), scanner);
                                                        return;
                                                    }
                                                }
                                            }
                                        } else {
                                            // An empty scanner array is treated the same as a
                                            // missing one.
                                            callback.onError(null);
                                        }
                                    } else {
                                        callback.onError(null);
                                    }
                                } else {
                                    callback.onError(null);
                                }
                            } else {
                                callback.onError(null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Unbinds a scanner by id with the same request and reply handling as editScanner, minus the
     * state parameter.
     */
    public void deleteScanner(String scannerId, final ScannerCallback callback) {
        if (!TextUtils.isEmpty(scannerId)) {
            final RequestParams rp = new RequestParams();
            rp.put("scannerid", scannerId);

            String token = TokenServiceManager.fetchAccessToken(true);
            Logger.info(TAG, "deleteScanner : params = " + rp.toString());
            ScannerApi.deleteScanner(appContext, token, rp, new JsonHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    Logger.info(TAG, "deleteScanner : status = " + statusCode + ", "
                            + "responseString = " + responseString);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    Logger.info(TAG, "deleteScanner : status = " + statusCode + ", "
                            + "errorResponse = " + errorResponse);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    Logger.info(TAG, "deleteScanner : response = " + response);
                    try {
                        JSONObject head = (JSONObject) response.get("head");
                        int status = head.getInt("status");
                        if (callback != null) {
                            if (status == 0) {
                                callback.onSuccess(Integer.valueOf(status), null);
                            } else {
                                if (head.has("error")) {
                                    JSONObject error = head.getJSONObject("error");
                                    if (error.has("errorcode")) {
                                        int errorCode = error.getInt("errorcode");
                                        callback.onError(Integer.valueOf(errorCode));
                                        return;
                                    }
                                }
                                callback.onError(null);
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
     * Shared by all six operations. The meaning of the arguments depends on which method made the
     * call.
     */
    public interface ScannerCallback {
        /**
         * o1 is the Integer 0 for edit, chooseScanType and delete. It is the bind time String,
         * possibly null, for add, the scanner id String for the QR lookup, and the Integer state
         * for the status query. o2 is the matching scanner JSONObject for the status query and
         * null otherwise.
         */
        void onSuccess(Object o1, Object o2);
        /**
         * o is the server's Integer errorcode when the reply supplied one. It is null for
         * transport failures, replies without an errorcode and, in add and status queries, parse
         * errors.
         */
        void onError(Object o);
    }

}
