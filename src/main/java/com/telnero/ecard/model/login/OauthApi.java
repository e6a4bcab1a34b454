/*
 * Static wrappers for oauth and account calls, each a single post on the inherited static
 * httpClient with the caller's params and handler. All methods but getOauthInfo first set the
 * caller's token as the "AccessToken" header on that shared client. getOauthInfo and
 * setAccountInfo send to oauthUrl and messageCheckUrl from ApiClient; uploadLocation, bindWeChat
 * and unbindWeChat use URLs declared here. LoginModel.setLocation calls uploadLocation.
 */
package com.telnero.ecard.model.login;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

public class OauthApi extends ApiClient {
    private static final String locationUrl = apiScheme + apiHost + "/account/apistore/location";
    private static final String checkOauthUrl = apiScheme + apiHost + "/oauth/apistore/checkoauth";
    private static final String weLoginUrl = apiScheme + apiHost + "/oauth/apistore/welogin";
    private static final String webBindSmsUrl = apiScheme + apiHost + "/oauth/apistore/webindsms";
    private static final String webBindMobileUrl = apiScheme + apiHost + "/oauth/apistore/webindmobile";
    private static final String userBindWeUrl = apiScheme + apiHost + "/oauth/apistore/userbindwe";
    private static final String unbindWeUrl = apiScheme + apiHost + "/oauth/apistore/unbindwe";

    public static void getOauthInfo(Context context, RequestParams parentParams, JsonHttpResponseHandler responseHandler) {
        // This is the only call here without an "AccessToken" step: it asks /oauth for one.
        httpClient.post(context, oauthUrl, parentParams, responseHandler);
    }


    /**
     * Posts to messageCheckUrl, inherited from ApiClient, with no headers beyond those already on
     * the client.
     */
    public static void setAccountInfo(Context context, String accessToken, RequestParams parentParams, JsonHttpResponseHandler responseHandler) {
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, messageCheckUrl, parentParams, responseHandler);
    }


    public static void uploadLocation(Context context,String accessToken, RequestParams params, JsonHttpResponseHandler responseHandler) {
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, locationUrl, params, responseHandler);
    }


    /**
     * bindWeChat and unbindWeChat follow the same token-then-post steps and differ only in URL.
     */
    public static void bindWeChat(Context context,String accessToken,RequestParams params, JsonHttpResponseHandler responseHandler) {
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, userBindWeUrl, params, responseHandler);
    }

    public static void unbindWeChat(Context context,String  accessToken,RequestParams params, JsonHttpResponseHandler responseHandler) {
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, unbindWeUrl, params, responseHandler);
    }

}
