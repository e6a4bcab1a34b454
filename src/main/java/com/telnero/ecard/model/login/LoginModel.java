/*
 * Checks and loads the signed-in account against the server. loadUserMessage requests the account
 * with a token and copies the first returned user into a new ItemEntity. It saves the parsed
 * UserInfo and reports through AccountCallback, where the entity's status says how the load ended:
 * 0 loaded, 1 rejected or unreadable, -1 request failed. startLoginCheck records a token and type
 * in fields, then checkLoginStatus asks the server whether the saved login still holds and may
 * open TelneroDialogActivity. The dialog's extras come from those fields, so they must be set
 * first. setLocation uploads the device position once MapManager reports it and only logs the
 * reply.
 */
package com.telnero.ecard.model.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.framework.util.DateUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.bean.UserInfo;
import com.telnero.ecard.model.profile.UserInfoStore;
import com.telnero.ecard.model.profile.api.UserInfoParser;
import com.telnero.ecard.view.settings.activity.TelneroDialogActivity;
import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginModel {
    private static String TAG = "LoginModel";
    /**
     * Points at the entity of the latest loadUserMessage call, which may still be filling in while
     * its request is in flight.
     */
    private ItemEntity loginAccount;
    /**
     * Set by startLoginCheck and read only as a dialog extra; the check request itself uses the
     * token saved in the login data.
     */
    private String accessToken;
    // 0: logged in on another device, 1: token no longer valid
    private int loginType = 0;

    /**
     * Reads the saved login data only; nothing is sent to the server.
     */
    public static ItemEntity getAccountInfo(Context context) {
        return LoginDataReader.loadLoginData(context);
    }

    /**
     * Asks the server whether the stored login is still valid and, if not, opens
     * TelneroDialogActivity. Nothing is sent when the stored flag is empty. That early return comes
     * after clientid is already in params.
     */
    private void checkLoginStatus(final Context context, ItemEntity accountInfoBean) {
        Map<String,String> params=new HashMap<>();
        // clientid comes from getMUserName of the saved entity.
        params.put("clientid",accountInfoBean.getMUserName());
        if (TextUtils.isEmpty(accountInfoBean.getFlag()))
            return;

        // Length picks the time format. A flag of 10 or fewer characters, such as a 10-digit
        // number, is sent as it is, while a flag of 11 or more characters is first converted by
        // DateUtil.toTimestamp.
        if (accountInfoBean.getFlag().length() <= 10) {
            params.put("time",accountInfoBean.getFlag());
        } else {
            params.put("time", DateUtil.toTimestamp(accountInfoBean.getFlag()));
        }
        Logger.info(TAG, "checkLoginStatus() accesstoken= " + accountInfoBean.getAccessToken());
        Logger.info(TAG, "checkLoginStatus() LoginTime= " + accountInfoBean.getFlag());
        Logger.info(TAG, "checkLoginStatus() TimeFormat.getTime(accountInfoBean.getLoginTime())= " + DateUtil.toTimestamp(accountInfoBean.getFlag()));
        // The request authorizes with the saved entity's token; the accessToken field passed to
        // startLoginCheck is used only as a dialog extra below.
        ApiEndpoints.requestCheckOauth(context, accountInfoBean.getAccessToken(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.info(TAG, "checkLogin response" + response.toString());
                try {
                    if (response.has("head")) {
                        JSONObject jsonHead = response.getJSONObject("head");
                        String status = jsonHead.getString("status");
                        Logger.debug(TAG, "checkLoginStatus() status = " + status);
                        // A non-numeric status makes parseInt throw, and the catch below only logs
                        // it. Any status other than 0 is ignored.
                        if (Integer.parseInt(status) == 0) {
                            Logger.debug(TAG, "checkLoginStatus() OK");
                            if (response.has("body")) {
                                JSONObject jsonObject = response.getJSONObject("body");
                                int loginStatus = jsonObject.getInt("status");
                                Logger.debug(TAG, "checkLoginStatus() loginStatus = " + loginStatus);
                                // An update status of 1 wins over the server's answer: the login
                                // status is recorded as 1 and no dialog opens, whatever the body
                                // status says.
                                if (CommonInfoPrefs.getUpdateStatus(context) == 1) {
                                    CommonInfoPrefs.setLoginStatus(context, 1);
                                } else if (loginStatus == 1) {
                                    Intent intentLogin = new Intent(context, TelneroDialogActivity.class);
                                    // loginType picks the extra: 0 for a login on another device,
                                    // 1 for a failed token. Any other value starts the activity
                                    // with no extra and no flag.
                                    if (loginType == 0) {
                                        // Android requires FLAG_ACTIVITY_NEW_TASK to start an
                                        // activity from a context that is not an Activity, such as
                                        // an application or service context.
                                        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intentLogin.putExtra("LOGIN_OTHER_DEVICE", true);
                                        // The token extra is added only when startLoginCheck got a
                                        // non-empty token.
                                        if (!TextUtils.isEmpty(accessToken)) {
                                            intentLogin.putExtra("login_device_type_info", accessToken);
                                        }
                                    } else if (loginType == 1) {
                                        intentLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intentLogin.putExtra("LOGIN_TOKEN_FAILURE", true);
                                    }

                                    context.startActivity(intentLogin);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // JSON, parsing and startActivity errors all end here and are only logged.
                    e.printStackTrace();
                    Logger.debug(TAG, "checkLoginStatus() e= " + e);
                }
            }


            // Only the JSONObject failure overload is overridden, and it only logs, so a failed
            // request leaves the login state as it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "checkLoginStatus() onFailure");
                Logger.debug(TAG, "checkLoginStatus() statusCode = " + statusCode);
                Logger.debug(TAG, "checkLoginStatus()  errorResponse = (" + errorResponse + ")");
            }
        });


    }

    /**
     * password and loginModifyContent are not sent; they are only copied into the returned entity
     * as its password and expiration. The request carries only the token.
     */
    public void loadUserMessage(final Context context, final String accesstoken, final int loginModifyContent, final String password, final AccountCallback callback) {

        RequestParams params = new RequestParams();
        Logger.debug(TAG, "getUserMessage()  accesstoken = " + accesstoken);
        // A new ItemEntity replaces the field on each call. The handlers keep the object made for
        // their own call, so a response arriving after a newer call reports on its own object.
        final ItemEntity loginAccount = new ItemEntity();
        this.loginAccount = loginAccount;
        // An empty form map: the server has only accesstoken to identify the user. The handlers
        // run later, so this method returns before loginAccount is filled.
        ApiEndpoints.requestAccountPost(context, accesstoken, new HashMap<String, String>(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Stays empty when weinfo is absent, empty or has no nickname key.
                String nickname = "";
                try {
                    // With no head, or with status 0 but no body, none of the branches below runs
                    // and callback is never called.
                    if (response.has("head")) {
                        JSONObject jsonHead = response.getJSONObject("head");
                        String status = jsonHead.getString("status");
                        Logger.debug(TAG, "getUserMessage() status = " + status);
                        if (Integer.parseInt(status) == 0) {
                            if (response.has("body")) {
                                JSONObject jsonObject = response.getJSONObject("body");
                                // Only the first user is read; an empty or missing users array
                                // throws, which the catch reports as status 1.
                                JSONArray infoArray = jsonObject.getJSONArray("users");
                                JSONObject infoObject = infoArray.getJSONObject(0);
                                String clientId = infoObject.getString("clientid");
                                String realName = infoObject.getString("realname");

                                // weinfo holds JSON as a string, so it is parsed a second time;
                                // malformed text throws into the catch and the whole load ends
                                // with status 1.
                                if (infoObject.has("weinfo")) {
                                    String weinfo = infoObject.getString("weinfo");
                                    if (!TextUtils.isEmpty(weinfo)) {
                                        JSONObject weinfoObject = new JSONObject(weinfo);
                                        if (weinfoObject.has("nickname")) {
                                            nickname = weinfoObject.getString("nickname");
                                        }
                                        Logger.debug(TAG, "getUserMessage() nickname = " + nickname);

                                    }
                                }

                                // Unlike weinfo, these keys are required: getString and getInt
                                // throw on a missing key, and imid and ispassed must be numeric.
                                String mobile = infoObject.getString("mobile");
                                String email = infoObject.getString("email");
                                String country = infoObject.getString("country");
                                int imId = infoObject.getInt("imid");
                                String avatar = infoObject.getString("avatar");
                                int ispassed = infoObject.getInt("ispassed");
                                String  vcardId=infoObject.getString("vcardid");
                                // An empty clientid counts as a rejected account: status 1,
                                // nothing saved, and none of the fields read above are set on the
                                // entity.
                                if (!TextUtils.isEmpty(clientId)) {
                                    loginAccount.setStatus(0);
                                    loginAccount.setPassWord(password);
                                    loginAccount.setClientid(clientId);
                                    loginAccount.setExpiration(loginModifyContent);
                                    loginAccount.setCountry(country);
                                    loginAccount.setMobile(mobile);
                                    // The mobile number fills both the mobile and MPhone fields.
                                    loginAccount.setMPhone(mobile);
                                    // The token stored is the one passed in, not one taken from
                                    // the response.
                                    loginAccount.setAccessToken(accesstoken);
                                    loginAccount.setImId(imId);
                                    loginAccount.setIsPassed(ispassed);
                                    loginAccount.setEmail(email);
                                    loginAccount.setRealName(realName);
                                    loginAccount.setNickname(nickname);
                                    loginAccount.setAvatar(avatar);
                                    loginAccount.setVcardId(vcardId);
                                    // The callback runs after saveUserInfo below. If parsing or
                                    // saving throws, the catch sends the only callback, with status
                                    // 1.
                                    UserInfo userInfo = UserInfoParser.parseUserInfo(response);
                                    UserInfoStore.saveUserInfo(context, userInfo);

                                    callback.onAccountLoaded(loginAccount);
                                } else {
                                    loginAccount.setStatus(1);
                                    callback.onAccountLoaded(loginAccount);
                                }
                            }
                        } else {
                            // Status is set before the error object is read, so if head has no
                            // error the catch still reports status 1 with a single callback.
                            loginAccount.setStatus(1);
                            JSONObject jsonError = jsonHead.getJSONObject("error");
                            String errorcode = jsonError.getString("errorcode");
                            Logger.debug(TAG, "getUserMessage()  errorcode = (" + errorcode + ")");
                            callback.onAccountLoaded(loginAccount);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "getUserMessage() Exception = " + e.getMessage());
                    loginAccount.setStatus(1);
                    callback.onAccountLoaded(loginAccount);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                loginAccount.setStatus(-1);
                callback.onAccountLoaded(loginAccount);
                Logger.debug(TAG, "getUserMessage()  onFailure");
                Logger.info("login", "getLoginAccount() responseString= " + responseString);
                Logger.info("login", "getLoginAccount() throwable= " + throwable);
            }

            // The JSON failure path reports the same -1, notifying the callback before the default
            // handling runs.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.debug(TAG, "getUserMessage()  onFailure");
                Logger.info("login", "getLoginAccount() statusCode= " + statusCode);
                Logger.info("login", "getLoginAccount() errorResponse= " + errorResponse);
                loginAccount.setStatus(-1);
                callback.onAccountLoaded(loginAccount);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Gets the entity built by loadUserMessage; its status tells which path produced it.
     */
    public interface AccountCallback {
        public void onAccountLoaded(ItemEntity account);
    }


    /**
     * The fields are assigned before the check so the response handler sees this call's token and
     * type. loadLoginData must return an entity, since getPassWord is called on it.
     */
    public void startLoginCheck(Context context, String accesstoken, int type) {
        accessToken = accesstoken;
        loginType = type;
        ItemEntity entity = LoginDataReader.loadLoginData(context);
        // No saved password means no check is made at all.
        if (!TextUtils.isEmpty(entity.getPassWord())) {
            checkLoginStatus(context, entity);
        }

    }

    /**
     * Creates a new MapManager on each call and uploads the position from its callback with the
     * given token.
     */
    public void setLocation(final Context context, final String  accesstoken) {
        MapManager mapManager = new MapManager(context);
        mapManager.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo location) {
                // A null location sends nothing.
                if (location != null) {
                    RequestParams params = new RequestParams();
                    params.put("latitude", Double.valueOf(location.getLatitude()));
                    params.put("longitude", Double.valueOf(location.getLongitude()));
                    Logger.debug(TAG, "setLocation() accesstoken= " + accesstoken);
                    // Posts latitude and longitude through OauthApi, which sets the token as the
                    // AccessToken header.
                    OauthApi.uploadLocation(context,accesstoken, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                if (response.has("head")) {
                                    JSONObject jsonHead = response.getJSONObject("head");
                                    String status = jsonHead.getString("status");
                                    Logger.debug(TAG, "setLocation() status = " + status);
                                    // The result is only logged; a failure is neither retried nor
                                    // reported to a caller.
                                    if (Integer.parseInt(status) == 0) {
                                        Logger.debug(TAG, "setLocation() OK");
                                    } else {
                                        JSONObject jsonError = jsonHead.getJSONObject("error");
                                        String errorcode = jsonError.getString("errorcode");
                                        Logger.debug(TAG, "setLocation()  errorcode = (" + errorcode + ")");
                                        Logger.debug(TAG, "setLocation() error");
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.debug(TAG, "setLocation() e= " + e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Logger.debug(TAG, "setLocation() onFailure");
                            Logger.debug(TAG, "setLocation() statusCode = " + statusCode);
                            Logger.debug(TAG, "getUserMessage()  errorResponse = (" + errorResponse + ")");
                        }
                    });
                    // This log runs right after the upload is queued, before any reply.
                    Logger.debug(TAG, "mLatitude " + location.getLatitude() + " mLongitude " + location.getLongitude());
                }
            }
        });

    }


}
