/*
 * Builds settings web addresses from host and path values inherited from ApiClient, and sends the
 * privacy-settings and logout requests through the shared httpClient. Each request method first
 * puts the caller's token in an AccessToken header on that shared client. It then sends a GET,
 * DELETE or POST with the caller's headers, params and handler. Responses come back only through
 * the handler, after the method has returned.
 */
package com.telnero.ecard.model.config;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.Logger;

import org.apache.http.Header;

/**
 * 基于Setting Model的网络操作类
 *
 */
public class SettingsNetService extends ApiClient {
    /**
     * These constants are evaluated once, when the class initialises, from the ApiClient fields as
     * they stand at that moment. Later changes to those fields do not reach them.
     */
    public static final String DOWNLOAD_PAGE_URL = h5HostUrl + h5Path + "/h5/imora/download.html";
    public static final String NEW_INTRO_URL = h5HostUrl + h5Path + "/h5/imora/newIntro.html";
    /**
     * AGREEMENT_URL, MANUAL_URL, FAQ_URL, APP_CARD_AGREEMENT_URL and MAIL_SERVICE_URL end in a
     * query key and '=', so callers append the value, for example MANUAL_URL + id.
     */
    public static final String AGREEMENT_URL = h5HostUrl + h5Path + "/h5/imora/agreement.html?type=";
    public static final String MANUAL_URL = h5HostUrl + h5Path + "/h5/imora/manual.html?id=";
    public static final String FAQ_URL = h5HostUrl + h5Path + "/h5/imora/faq.html?id=";
    public static final String INTRO_URL = h5HostUrl + h5Path + "/h5/imora/intro.html";
    public static final String MAIL_SERVICE_URL = mailHostUrl + mailPath + "/appservice/service/mailService.action?accesstoken=";
    public static final String PRIVACY_SETTINGS_URL = serverUrl + apiPath + "/account/apistore/privacysettings";
    public static final String APP_CARD_AGREEMENT_URL = h5HostUrl + h5Path + "/h5/imora/oraAppCardAgreement.html?id=";
    public static final String CALLER_URL = callerHostUrl + "/h5/imora/caller.html";


    public static void getPrivacySettings(Context context,String access_token, Header[] headers,
                                      RequestParams params,  JsonHttpResponseHandler jsonHttpHandler) {
        Logger.debug("SettingsNetService","getPrivacySettings");
        Logger.debug("SettingsNetService","getPrivacySettings  API_PRIVACYSETTINGS =" +PRIVACY_SETTINGS_URL);
    	// addHeader on the shared client stays in effect for later requests made through it. Each
    	// method therefore sets AccessToken again just before it sends.
    	httpClient.addHeader("AccessToken", access_token);
        httpClient.get(context, PRIVACY_SETTINGS_URL, headers, params, jsonHttpHandler);
    }


    public static void requestLogOut(Context context,String access_token, Header[] headers,
    		RequestParams params, JsonHttpResponseHandler jsonHttpHandler) {
    	httpClient.addHeader("AccessToken", access_token);
    	// LOG_OUT_URL is inherited from ApiClient and is not among the constants defined above.
    	httpClient.delete(context, LOG_OUT_URL, headers, params, jsonHttpHandler);
    }

    public static void updatePrivacySettings(Context context,String access_token, Header[] headers,
                                         RequestParams params,  JsonHttpResponseHandler jsonHttpHandler) {
        Logger.debug("SettingsNetService","privacySettings");
        Logger.debug("SettingsNetService","privacySettings  API_PRIVACYSETTINGS =" +PRIVACY_SETTINGS_URL);
        httpClient.addHeader("AccessToken", access_token);
        // The null argument is the content type, so post is called without an explicit one.
        httpClient.post(context, PRIVACY_SETTINGS_URL, headers, params, null, jsonHttpHandler);
    }
}
