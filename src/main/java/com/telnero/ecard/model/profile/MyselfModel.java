/*
 * Sends the account's device binding, version and profile requests through ContactSyncApi and
 * mirrors binding state into SpUtils preferences. Most request methods build RequestParams, fetch
 * an access token and attach a JsonHttpResponseHandler that turns the reply into a
 * ResponseCallback call: a head status of 0 reaches the success overload, and failures or other
 * statuses reach the error overload with an ErrorInfo. getBindingInfo differs, sending no token,
 * handling only the success path and writing the first binding into preferences. syncBinding and
 * verifyBinding build on those requests, while checkEditionStatus and updateMyselfInfo store their
 * results locally instead of taking a callback.
 */
package com.telnero.ecard.model.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.messaging.MessageDispatcher;
import com.telnero.ecard.framework.services.BluetoothBGService;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.BaseModel;
import com.telnero.ecard.model.bean.UserInfo;
import com.telnero.ecard.model.profile.api.ContactSyncApi;
import com.telnero.ecard.model.profile.api.ResponseCallback;
import com.telnero.ecard.model.profile.api.UserInfoParser;
import com.telnero.ecard.view.myself.util.SpUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyselfModel extends BaseModel {

    /**
     * Log tag shared by every request method except getBindingInfo, which logs under its own tag.
     */
    private final String tag2 = "MyselfModel";
    public MyselfModel(Context context) {
        super(context);
    }

    // 获取当前软件版本号
    private String getAppVersion() {
        // Yields "" when the package lookup fails, since both catches swallow the error, so the
        // version parameters built from it can go out empty.
        String versionName = "";
        PackageManager pm = appContext.getPackageManager();
        try {
            try {
                versionName = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
        }
        return versionName;
    }

    /**
     * Queries the server binding and reconciles local state with it. The lookup is skipped only
     * when ifmissing is -1 and the device state is not 2; any other ifmissing value queries
     * regardless of connection, e.g. ifmissing 0 with device state 0 still queries.
     */
    public void syncBinding(){
        if (SpUtils.getIfmissingState(appContext) == -1) {
            if (SpUtils.getConnectDeviceState(appContext) != 2) {  // 蓝牙已断开则不进行查询
                return;
            }
        }
        // Errors are ignored here; because getBindingInfo overrides only onSuccess, this overload
        // is reached just for a non-zero head status or a body with neither list nor numfound.
        getBindingInfo(new ResponseCallback() {
            @Override
            public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject errorResponse) {

            }

            @Override
            public void onResponse(int statusCode, JSONObject response) {
                // getBindingInfo passes either the first list entry or a body whose numfound is 0.
                // A reply without "numfound" is the first list entry, so the device is still bound.
                if (response != null) {
                    try {
                        if (response.has("numfound") && response.getInt("numfound") == 0) {
                            // 该设备已解绑
                            if (SpUtils.getConnectDeviceState(appContext) == 2) { // 若蓝牙已经连接，则执行解绑操作
                                // The unbind is requested from BluetoothBGService as a key_event
                                // extra, only while the device state is 2; the preferences are
                                // reset in either case.
                                Intent intent = new Intent(appContext, BluetoothBGService.class);
                                intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_UNBIND_ORANGE");
                                appContext.startService(intent);
                            }

                            // reset preferences
                            SpUtils.getInstance().resetPreferences(appContext);
                        } else {
                            // Still bound: when the device state is not -1 and ifmissing is not 1,
                            // ifmissing is set to 0, so a stored -1 becomes 0 while a stored 1 is
                            // left as is.
                            if (SpUtils.getConnectDeviceState(appContext) != -1) {
                                if (SpUtils.getIfmissingState(appContext) != 1) { // 遗失
                                    SpUtils.setIfmissingState(appContext, 0);
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends a removal request whenever ifmissing is anything but -1; neither callback changes
     * local state.
     */
    public void verifyBinding(){
        if (SpUtils.getIfmissingState(appContext) != -1) {
            requestRemoveBinding(new ResponseCallback() {
                @Override
                public void onResponse(int statusCode, JSONObject response) {
                    try {
                        response.getInt("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject errorResponse) {

                }
            });
        }
    }

    /**
     * Reports the app version for the android device type. A head status of 0 with body.isshow
     * stores that flag and dispatches message 103, while failures and other replies are only
     * logged.
     */
    public void checkEditionStatus() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("version", getAppVersion());
        requestParams.put("devicetype", "android");
        String token = TokenServiceManager.fetchAccessToken(true);
        ContactSyncApi.checkEdition(appContext, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(tag2, "checkEditionStatus : status = " + statusCode + ", responseString = " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag2, "checkEditionStatus : status = " + statusCode + ", errorResponse = " + errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag2, "checkEditionStatus : response = " + response);
                try {
                    // A reply without head or status throws JSONException, which is printed, and
                    // nothing is stored or dispatched.
                    JSONObject headInfo = (JSONObject) response.get("head");
                    int status = headInfo.getInt("status");
                    if (status == 0) {
                        // 成功
                        if (response.has("body")) {
                            JSONObject body = (JSONObject)response.get("body");
                            if (body.has("isshow")) {
                                int isShow = body.getInt("isshow");
                                SpUtils.setMyOraIsShow(appContext, isShow);
                                // Dispatched only after the flag is saved, so a handler of message
                                // 103 reads the new value from SpUtils.
                                Message msg = new Message();
                                msg.what = 103;
                                MessageDispatcher.getInstance().handleMessage(msg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends the client id and, on success, parses the reply into a UserInfo and saves it locally;
     * failures are only logged.
     */
    public void updateMyselfInfo(String clientId, boolean isCompress) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("clientid", clientId);
        String token = TokenServiceManager.fetchAccessToken(false);
        ContactSyncApi.updateInfo(appContext, token, null, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(tag2, "updateMyselfInfo : status = " + statusCode + ", responseString = " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag2, "updateMyselfInfo : status = " + statusCode + ", errorResponse = " + errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag2, "updateMyselfInfo : response = " + response);
                UserInfo userInfo;
                userInfo = UserInfoParser.parseUserInfo(response);
                // saveUserInfo names its preferences file from the parsed account id, so the saved
                // profile can be loaded only under that id.
                UserInfoStore.saveUserInfo(appContext, userInfo);
            }

        });
    }

    /**
     * Registers a binding for the device; the qrcode is read from preferences, and the app
     * version, OS release and phone model are sent with it.
     */
    public void requestCreateBinding (String orauuid, String orname, String phoneuuid, final ResponseCallback callback) {

        RequestParams requestParams = new RequestParams();
        requestParams.put("orauuid", orauuid);
        // An empty or null name falls back to the device uuid, e.g. orname "" with orauuid "A1"
        // sends oraname "A1".
        if (TextUtils.isEmpty(orname)) {
            requestParams.put("oraname", orauuid);
        } else {
            requestParams.put("oraname", orname);
        }

        requestParams.put("phoneuuid", phoneuuid);
        requestParams.put("appversion", getAppVersion());
        requestParams.put("phoversion", Build.VERSION.RELEASE);
        requestParams.put("module", Build.MODEL);
        requestParams.put("qrcode", SpUtils.getConnectDeviceQrcode(appContext));

        String token = TokenServiceManager.fetchAccessToken(true);
        Logger.debug(tag2, "requestCreateBinding : params = " + requestParams.toString());
        // This handler pattern repeats in every later request except getBindingInfo: a text
        // failure reports responseString with null JSON, a JSON failure reports the parsed error
        // body, and a success passes the head object when its status is 0 or the whole reply as
        // error text otherwise.
        ContactSyncApi.bing(appContext, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(tag2, "requestCreateBinding : status = " + statusCode + ", responseString = " + responseString);
                if (null != callback) {
                    callback.onResponse(statusCode,
                            new JsonResponseUtil.ErrorInfo(statusCode, responseString), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag2, "requestCreateBinding : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (null != callback) {
                    JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                    // Precedence: a parsed error body wins, then the throwable's text, and with
                    // neither the callback gets an empty ErrorInfo.
                    if (null != errorResponse) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (null != throwable) {
                        errorInfo = new JsonResponseUtil.ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag2, "requestCreateBinding : response = " + response);
                try {
                    JSONObject headInfo = (JSONObject) response.get("head");
                    int status = headInfo.getInt("status");
                    // With a null callback the reply is still parsed and logged, and nothing else
                    // happens.
                    if (null != callback) {
                        if (status == 0) {
                            callback.onResponse(statusCode, headInfo);
                        } else {
                            // 失败
                            callback.onResponse(statusCode, new JsonResponseUtil.ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Same parameters as requestCreateBinding but sent to updateBing, and oraname goes out exactly
     * as given, with no fallback to the uuid.
     */
    public void requestUpdateBinding(String orauuid, String oraname, String phoneuuid, final ResponseCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("orauuid", orauuid);
        requestParams.put("oraname", oraname);
        requestParams.put("phoneuuid", phoneuuid);
        requestParams.put("appversion", getAppVersion());
        requestParams.put("phoversion", Build.VERSION.RELEASE);
        requestParams.put("module", Build.MODEL);
        requestParams.put("qrcode", SpUtils.getConnectDeviceQrcode(appContext));

        String token = TokenServiceManager.fetchAccessToken(true);
        ContactSyncApi.updateBing(appContext, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(tag2, "requestUpdateBinding : status = " + statusCode + ", responseString = " + responseString);
                if (null != callback) {
                    callback.onResponse(statusCode,
                            new JsonResponseUtil.ErrorInfo(statusCode, responseString), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag2, "requestUpdateBinding : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (null != callback) {
                    JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                    if (null != errorResponse) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (null != throwable) {
                        errorInfo = new JsonResponseUtil.ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag2, "requestUpdateBinding : response = " + response);
                try {
                    JSONObject headInfo = (JSONObject) response.get("head");
                    int status = headInfo.getInt("status");
                    if (null != callback) {
                        if (status == 0) {
                            callback.onResponse(statusCode, headInfo);
                        } else {
                            // 失败
                            callback.onResponse(statusCode, new JsonResponseUtil.ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Reads the current binding without an access token. When the body has a list, the first
     * entry's phone uuid, device uuid, device name, model and qrcode are copied into preferences
     * before that entry is passed to the callback.
     */
    public void getBindingInfo(final ResponseCallback callback) {
        RequestParams requestParams = new RequestParams();
        // 查询绑定关系
        Logger.debug("SMCDDemoBGService", "getBindingInfo ");
        ContactSyncApi.bingDirect(appContext, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug("SMCDDemoBGService", "getBindingInfo : response = " + response);
                try {
                    JSONObject headInfo = (JSONObject) response.get("head");
                    int status = headInfo.getInt("status");
                    // A null callback also skips the preference writes, since they sit inside this
                    // check.
                    if (null != callback) {
                        if (status == 0) {
                            JSONObject bodyInfo = (JSONObject) response.get("body");
                            if (bodyInfo.has("list")) {
                                // An empty list runs no iteration, so neither the preferences nor
                                // the callback are touched.
                                JSONArray jsonArray = bodyInfo.getJSONArray("list");
                                // only the first binding is used
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject ora = (JSONObject) jsonArray.get(i);
                                    // Preferences are written before the callback so it sees the
                                    // new values; a missing key throws midway, leaving the earlier
                                    // setters applied and the callback uncalled.
                                    SpUtils.setConnectPhoneId(appContext, ora.getString("phoneuuid"));
                                    SpUtils.setConnectDeviceSnId(appContext, ora.getString("orauuid"));
                                    SpUtils.setConnectDeviceInfo(appContext, ora.getString("oraname"));
                                    SpUtils.setConnectPhoneInfo(appContext, ora.getString("module"));
                                    SpUtils.setConnectDeviceQrcode(appContext, ora.getString("qrcode"));
                                    callback.onResponse(statusCode, ora);
                                    break;
                                }
                            } else if (bodyInfo.has("numfound")) {
                                // A non-zero numfound without a list calls neither callback
                                // overload.
                                if (bodyInfo.getInt("numfound") == 0) {
                                    callback.onResponse(statusCode, bodyInfo);
                                }
                            } else {
                                // A success body with neither list nor numfound goes to the error
                                // overload with the whole reply as text.
                                callback.onResponse(statusCode, new JsonResponseUtil.ErrorInfo(statusCode, response.toString()), response);
                            }
                        } else {
                            // 失败
                            callback.onResponse(statusCode, new JsonResponseUtil.ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });

    }

    /**
     * Deletes the binding; when the device state is not 2 the request adds nonblue=1, e.g. state 0
     * sends nonblue while state 2 omits it.
     */
    public void requestRemoveBinding (final ResponseCallback callback) {
        RequestParams requestParams = new RequestParams();
        String token = TokenServiceManager.fetchAccessToken(true);
        if (SpUtils.getConnectDeviceState(appContext) != 2) {
            requestParams.put("nonblue", 1);
        }
        Logger.debug(tag2, "requestRemoveTheBinding : params = " + requestParams.toString());
        ContactSyncApi.deleteBing(appContext, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(tag2, "requestRemoveTheBinding : status = " + statusCode + ", responseString = " + responseString);
                if (null != callback) {
                    callback.onResponse(statusCode,
                            new JsonResponseUtil.ErrorInfo(statusCode, responseString), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag2, "requestRemoveTheBinding : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (null != callback) {
                    JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                    if (null != errorResponse) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (null != throwable) {
                        errorInfo = new JsonResponseUtil.ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag2, "requestRemoveTheBinding : response = " + response);
                try {
                    JSONObject headInfo = (JSONObject) response.get("head");
                    int status = headInfo.getInt("status");
                    if (null != callback) {
                        if (status == 0) {
                            callback.onResponse(statusCode, headInfo);
                        } else {
                            // 失败
                            callback.onResponse(statusCode, new JsonResponseUtil.ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    // 请求突显丢失
    public void requestLoseOrDelete(int isMoney, final ResponseCallback callback){
        // Sends only the ifmissing value to editBing, with no device or phone ids, and reports
        // through the shared handler pattern.
        RequestParams requestParams = new RequestParams();
        requestParams.put("ifmissing", isMoney);
        String token = TokenServiceManager.fetchAccessToken(true);
        ContactSyncApi.editBing(appContext, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(tag2, "requestLoseOrDelete : status = " + statusCode + ", responseString = " + responseString);
                if (null != callback) {
                    callback.onResponse(statusCode,
                            new JsonResponseUtil.ErrorInfo(statusCode, responseString), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag2, "requestLoseOrDelete : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (null != callback) {
                    JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                    if (null != errorResponse) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (null != throwable) {
                        errorInfo = new JsonResponseUtil.ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag2, "requestLoseOrDelete : response = " + response);
                try {
                    JSONObject headInfo = (JSONObject) response.get("head");
                    int status = headInfo.getInt("status");
                    if (null != callback) {
                        if (status == 0) {
                            callback.onResponse(statusCode, headInfo);
                        } else {
                            // 失败
                            callback.onResponse(statusCode, new JsonResponseUtil.ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }


    // 请求突显丢失
    public void requestLose(int isMoney, final ResponseCallback callback){
        // Unlike requestLoseOrDelete, this posts to updateBing with the stored device uuid, device
        // name and phone uuid, the values getBindingInfo writes, but without the app and phone
        // details that requestUpdateBinding adds.
        RequestParams requestParams = new RequestParams();
        requestParams.put("ifmissing", isMoney);
        requestParams.put("orauuid", SpUtils.getConnectDeviceSnId(appContext));
        requestParams.put("oraname", SpUtils.getConnectDeviceInfo(appContext));
        requestParams.put("phoneuuid", SpUtils.getConnectPhoneId(appContext));

        String token = TokenServiceManager.fetchAccessToken(true);
        ContactSyncApi.updateBing(appContext, token, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug(tag2, "requestLose : status = " + statusCode + ", responseString = " + responseString);
                if (null != callback) {
                    callback.onResponse(statusCode,
                            new JsonResponseUtil.ErrorInfo(statusCode, responseString), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Logger.debug(tag2, "requestLose : status = " + statusCode + ", errorResponse = " + errorResponse);
                if (null != callback) {
                    JsonResponseUtil.ErrorInfo errorInfo = new JsonResponseUtil.ErrorInfo();
                    if (null != errorResponse) {
                        errorInfo = JsonResponseUtil.parseError(errorResponse);
                    } else if (null != throwable) {
                        errorInfo = new JsonResponseUtil.ErrorInfo(statusCode, throwable.toString());
                    }
                    callback.onResponse(statusCode, errorInfo, errorResponse);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.debug(tag2, "requestLose : response = " + response);
                try {
                    JSONObject headInfo = (JSONObject) response.get("head");
                    int status = headInfo.getInt("status");
                    if (null != callback) {
                        if (status == 0) {
                            callback.onResponse(statusCode, headInfo);
                        } else {
                            // 失败
                            callback.onResponse(statusCode, new JsonResponseUtil.ErrorInfo(statusCode, response.toString()), response);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
}
