/*
 * Keeps an access token in the "token" preferences along with the time it was stored, its account
 * and its lifetime in seconds, and renews it over the network when needed. Readers go through
 * getAccessToken or fetchAccessToken, which first call refreshToken. When the stored values are
 * unset or more than half the lifetime has passed, refreshToken posts the stored mobile number and
 * database token, and a CheckTokenResponseHandler receives the reply. That handler writes the new
 * token to the login content provider through updateDbToken, then to the preferences through
 * updateServerToken. clearToken and forceRefreshToken reset the stored values so that the next
 * refresh check sends a request.
 */
package com.telnero.ecard.framework.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.bean.ItemEntity;
import com.telnero.ecard.model.login.OauthApi;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * use this manager to operate token
 */
public class TokenServiceManager {
    private static final String TAG = "TokenServiceManager" ;
    /**
     * Name of the private preferences file that every method here reads or writes; the keys used
     * are requestTime, accesstoken, account and expiration.
     */
    private static final String TOKEN_SP = "token" ;

    //in milliseconds
    private static final long BASE_TIME_REQUEST_MILLIS = 1000 ;
    /**
     * Lowest lifetime, in seconds, that updateServerToken will store; a reply with an expiration
     * of 30 would be dropped.
     */
    private static final long BASE_EXPIRATION_TIME_SECONDS = 60 ;

    //methods
    /*****************************************************************************************
     ***************************************static Methods************************************
     ****************************************************************************************/

    public static String getAccessToken(){
        // A thread with no Looper has a null myLooper(), so it counts as a worker thread here.
        boolean inWorkerThread = (Looper.myLooper() != Looper.getMainLooper());
        String validToken;
        if(inWorkerThread){
            // Worker threads pass false, so refreshToken takes the ApiClient.requestOauthInfo
            // path; the main thread passes true and takes OauthApi.getOauthInfo.
            validToken = fetchAccessToken(false);
        }else{
            validToken = fetchAccessToken(true);
        }
        return validToken;
    }

    //refresh the token if needed, then read it from the preferences
    public static String fetchAccessToken(boolean sync) {
        String token;
        // The refresh check runs before the read, so an unset or stale entry leads to a request
        // first. The read then returns whatever the preferences hold at that moment, or null if
        // nothing is stored.
        refreshToken(sync);
        Context context = BaseApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(TOKEN_SP , Context.MODE_PRIVATE);
        token = sp.getString("accesstoken", null);
        return token;
    }

    /**
     * Validates a token reply and stores it in the preferences; on any failed check it only logs a
     * warning and leaves the stored values unchanged.
     */
    public static void updateServerToken(long requestTime, ItemEntity userEntity){

        Logger.debug(TAG, "updateServerToken");

        // Any request time below 1000 ms is refused, so the zero that clearToken writes can never
        // be stored through this method.
        if((BASE_TIME_REQUEST_MILLIS > requestTime) ){
            Logger.warning(TAG, "updateServerToken - requestTime is not valid");
            return;
        }

        // The token lifetime is carried in getSystype() and is read as seconds.
        if((BASE_EXPIRATION_TIME_SECONDS > userEntity.getSystype())){
            Logger.warning(TAG, "updateServerToken - expiration is not valid");
            return;
        }

        // getAccessToken() is stored as "accesstoken" and getMobile() as "account". The response
        // handler below fills the entity in exactly that way.
        if((TextUtils.isEmpty(userEntity.getAccessToken())) ||
                TextUtils.isEmpty(userEntity.getMobile())){
            Logger.warning(TAG, "updateServerToken - token or account is empty");
            return;
        }

        Context context = BaseApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(TOKEN_SP , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("requestTime", requestTime);
        editor.putString("accesstoken", userEntity.getAccessToken());
        editor.putString("account", userEntity.getMobile());
        editor.putLong("expiration", userEntity.getSystype());
        // commit() writes synchronously, so a refreshToken call made right afterwards sees all
        // four values.
        editor.commit();
    }

    /**
     * Copies a new token and its creation time into the login record of the account that is
     * currently logged in.
     */
    public static void updateDbToken(final String token, final long loginTime) {
        //update login token
        ItemEntity userEntity = LoginDataReader.loadLoginData(BaseApplication.getAppContext());
        String account = userEntity.getMUserName();
        int loginStatus= userEntity.getStatus();
        // The update happens only when the saved login data has a user name and a status of 0.
        if ((TextUtils.isEmpty(account)) || (loginStatus != 0)) {
            return;
        }
        // The response handler passes -1 when created_time is absent and null when accesstoken is
        // absent; either one ends the update here.
        if ((loginTime <= 0)|| (TextUtils.isEmpty(token))) {
            return;
        }
        Context mContext = BaseApplication.getAppContext();
		ContentResolver contentResolver = mContext.getContentResolver();
        Uri myuri = LoginDataReader.LOGIN_URI;
		ContentValues values = new ContentValues();
		values.put("Token_string", token);
		values.put("Login_Time", loginTime);
		// The row is chosen by ClientID, matched against the user name from the login data rather
		// than against the mobile number.
		contentResolver.update(myuri, values, "ClientID=?", new String[] {account});
    }

    /**
     * These values match the unset checks in refreshToken, so the next refresh check always sends
     * a request.
     */
    public static void clearToken(){
        Context context = BaseApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(TOKEN_SP , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("requestTime", 0) ;
        editor.putString("accesstoken", null);
        editor.putString("account", null);
        editor.putLong("expiration", 0) ;
        editor.commit();
    }

    /**
     * The sync flag selects only which client sends the request; this method returns no result and
     * changes the preferences only through the response handler.
     */
    public static void refreshToken(boolean sync) {
        Context context = BaseApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(TOKEN_SP , Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        long requestTime = sp.getLong("requestTime", 0);
        long expiration = sp.getLong("expiration", 0);
        String accesstoken = sp.getString("accesstoken", null);

        // The stored token is reused only while all three values are set and now minus requestTime
        // is at most half the expiration (seconds; requestTime is in milliseconds). For example, with
        // expiration 7200 it is kept for 3600 s, and after that a refresh is requested.
        boolean refresh = !((0 != requestTime)  && (0 !=expiration) && (null != accesstoken)
                && (((currentTime - requestTime) <= (expiration * 1000 / 2))));
        if(refresh) {
            ItemEntity entity = LoginDataReader.loadLoginData(BaseApplication.getAppContext());
            String mobile = entity.getMobile();
            String dbToken = entity.getToken();
            // With no stored mobile number or database token, no request is sent and the old
            // preference values stay as they are.
            if(TextUtils.isEmpty(mobile) || TextUtils.isEmpty(dbToken)){
                return;
            }
            //get the country code from the preferences
            String countryCode = null;
            Context counCodeContext = BaseApplication.getAppContext();
            SharedPreferences codeSp = counCodeContext.getSharedPreferences("language_code" , Context.MODE_PRIVATE);
            // Defaults to "+86" when no country code is saved; the plus sign is stripped when the
            // value is sent, so "+86" goes out as "86".
            countryCode = codeSp.getString("countrycode", "+86");
            RequestParams params = new RequestParams();
            params.put("user", mobile);
            params.put("passwd", dbToken);
            params.put("type", "basic");
            params.put("mcode", countryCode.replace("+", ""));
            params.put("ip", DeviceUtil.getLocalIpAddress());
            params.put("device", "Android");
            // Both paths receive a handler bound to this mobile number, which is later stored
            // under "account".
            if(sync){
                OauthApi.getOauthInfo(BaseApplication.getAppContext(), params, new CheckTokenResponseHandler(mobile));
            }else{
                ApiClient.requestOauthInfo(BaseApplication.getAppContext(), params, new CheckTokenResponseHandler(mobile));
            }
        }

    }

    public static void forceRefreshToken(){
        Context context = BaseApplication.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(TOKEN_SP , Context.MODE_PRIVATE);
        // A zero requestTime fails the reuse check, so the following call requests a new token. It
        // still sends nothing if the login data has no mobile number or no token.
        sp.edit().putLong("requestTime", 0).commit();
        refreshToken(true);
    }
    /*****************************************************************************************
     ***************************************Inner Class***************************************
     ****************************************************************************************/
    private static class CheckTokenResponseHandler extends JsonHttpResponseHandler {
        private String account;
        public CheckTokenResponseHandler(String account) {
            this.account = account;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // On failure the reply is only logged, and the stored token stays in place.
            Logger.warning(TAG, "checkToken - onFailure, errorResponse : " + errorResponse);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Logger.debug(TAG, "checkToken onSuccess - statusCode : " + statusCode);
            ItemEntity entity = new ItemEntity();
            try {
                if(!response.has("head")){
                    return;
                }
                JSONObject js = response.getJSONObject("head");
                int status = js.getInt("status");
                // Any head status other than 0 stops processing, so neither the database nor the
                // preferences change.
                if(status != 0){
                    Logger.warning(TAG, "checkToken - status error, status : " + status);
                    return;
                }

                if(!response.has("body")){
                    return;
                }
                JSONObject bodyJs = response.getJSONObject("body");
                if(bodyJs == null){
                    Logger.warning(TAG, "checkToken - body is null");
                    return;
                }

                // Stays at -1 when created_time is absent, which makes updateDbToken skip the
                // database update.
                long createTime = -1;

                if(bodyJs.has("created_time")){
                    createTime = bodyJs.getLong("created_time");
                    Logger.debug(TAG, "checkToken mCreatedTime = (" + createTime + ")");
                }

                String token = null;
                if(bodyJs.has("accesstoken")){
                    token = bodyJs.getString("accesstoken");
                    Logger.debug(TAG, "checkToken token received");
                }
                //update local token
                updateDbToken(token, createTime);

                entity.setMobile(account);

                entity.setAccessToken(bodyJs.getString("accesstoken"));
                entity.setSystype(bodyJs.getInt("expiration"));
                // The current time becomes requestTime, so refreshToken's half-lifetime window is
                // counted from when this reply was handled.
                updateServerToken(System.currentTimeMillis(), entity);
            } catch (JSONException e) {
                Logger.error(TAG, "requestServerToken e = (" + e + ")");
            }
        }
    }
}
