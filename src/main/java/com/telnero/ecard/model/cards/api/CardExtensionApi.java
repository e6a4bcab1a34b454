/*
 * Wraps the server's card-extension endpoints as static calls. Each call sends one HTTP request
 * and passes the response straight to the caller's handler without reading it. Each URL constant
 * joins apiScheme and apiHost from ApiClient with a fixed path. Six methods take a token: they set
 * it as an "AccessToken" header, then post or get with the caller's headers and params.
 * getFriendExtendDetail, getExtendDetail and batchRequest do this on the inherited static
 * httpClient, while editExtendDetail, addExtendDetail and uploadAttach build a new AsyncHttpClient
 * per call with a 30-second timeout. delCardLog and setCertification leave all request setup to
 * the inherited requestFriend.
 */
package com.telnero.ecard.model.cards.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

import org.apache.http.Header;

public class CardExtensionApi extends ApiClient {

    /**
     * Each string is built once, when the class initializes, so a later change to apiScheme or
     * apiHost does not reach these URLs.
     */
    public static final String cardAttachUrl = apiScheme + apiHost + "/contact/common/getcardattach";
    public static final String editLogUrl = apiScheme + apiHost + "/contact/common/geteditlog";
    public static final String delCardLogUrl = apiScheme + apiHost + "/contact/common/delcardlog";
    public static final String setCertificationUrl = apiScheme + apiHost + "/contact/common/setcertification";
    public static final String getCertificationUrl = apiScheme + apiHost + "/contact/common/getcertification";
    public static final String vcardUrl = apiScheme + apiHost + "/contact/vcard";
    public static final String addCardProjectUrl = apiScheme + apiHost + "/account/apistore/addcardproject";
    public static final String editCardProjectUrl = apiScheme + apiHost + "/account/apistore/editcardproject";
    public static final String delCardProjectUrl = apiScheme + apiHost + "/account/apistore/delcardproject";
    public static final String addExtendDetailUrl = apiScheme + apiHost + "/contact/common/addextenddetail";
    public static final String editExtendDetailUrl = apiScheme + apiHost + "/contact/common/editextenddetail";
    public static final String delExtendDetailUrl = apiScheme + apiHost + "/contact/common/delextenddetail";
    public static final String getExtendDetailUrl = apiScheme + apiHost + "/contact/common/getextenddetail";
    public static final String friendExtendDetailUrl = apiScheme + apiHost + "/contact/common/friendExtendDatil";
    public static final String batchUrl = apiScheme + apiHost + "/batch";
    public static final String addPersonMessageUrl = apiScheme + apiHost + "/account/apistore/addpersonmessage";
    public static final String editPersonMessageUrl = apiScheme + apiHost + "/account/apistore/editpersonmessage";
    public static final String uploadUrl = apiScheme + apiHost + "/common/apistore/upload";

    /**
     * The header is added to the shared static httpClient, not to a client owned by this call. The
     * null argument is the content type, and the response goes to finishListener unexamined.
     */
    public static void getFriendExtendDetail(Context context, String accessToken, Header[] headers, RequestParams params, JsonHttpResponseHandler finishListener) {
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, friendExtendDetailUrl, headers, params, null, finishListener);
    }

    /**
     * Posts to editExtendDetailUrl with the same steps as addExtendDetail; only the URL differs.
     */
    public static void editExtendDetail(Context context, String accessToken, Header[] headers, RequestParams params, JsonHttpResponseHandler finishListener) {
        // A local AsyncHttpClient shadows the static httpClient, so the 30 * 1000 (30000) value
        // applies only to this request.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(30 * 1000);
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, editExtendDetailUrl, headers, params, null, finishListener);
    }

    /**
     * A null params throws NullPointerException at the put below, before any request is sent.
     */
    public static void getExtendDetail(Context context, String accessToken, Header[] headers, RequestParams params, JsonHttpResponseHandler finishListener) {
        httpClient.addHeader("AccessToken", accessToken);
        // params.put is called on the object the caller passed in, before the request is issued.
        params.put("fields", "extenddetail");
        // This is a GET, so the library encodes params, including the added fields entry, into the
        // query string rather than a body.
        httpClient.get(context, getExtendDetailUrl, headers, params, finishListener);
    }

    /**
     * Accepts any AsyncHttpResponseHandler, not only a JSON one, so the caller decides how the
     * upload reply is read.
     */
    public static RequestHandle uploadAttach(Context context, String accessToken, Header[] headers, RequestParams params, AsyncHttpResponseHandler finishListener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Both setConnectTimeout and setTimeout get 30 * 1000 (30000) on a fresh instance. The
        // returned RequestHandle is handed back to the caller.
        httpClient.setConnectTimeout(30 * 1000);
        httpClient.setTimeout(30 * 1000);
        httpClient.addHeader("AccessToken", accessToken);
        // The returned RequestHandle lets the caller cancel or query this upload later.
        return httpClient.post(context, uploadUrl, headers, params, null, finishListener);
    }

    /**
     * Takes no token or headers. Everything beyond URL, params and handler is decided by the
     * inherited requestFriend, called with true, as setCertification also does.
     */
    public static void delCardLog(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener) {
        requestFriend(context, delCardLogUrl, parentParams, finishListener, true);
    }

    public static void setCertification(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener) {
        requestFriend(context, setCertificationUrl, parentParams, finishListener, true);
    }

    /**
     * Same as editExtendDetail except for the URL: a fresh client with a 30000 ms timeout carries
     * the token header for this request only.
     */
    public static void addExtendDetail(Context context, String accessToken, Header[] headers, RequestParams parentParams, JsonHttpResponseHandler finishListener) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setTimeout(30 * 1000);
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, addExtendDetailUrl, headers, parentParams, null, finishListener);
    }

    /**
     * Uses the shared httpClient with no timeout of its own, unlike the add and edit calls, so
     * that client's existing settings apply.
     */
    public static void batchRequest(Context context, String accessToken, Header[] headers, RequestParams parentParams, JsonHttpResponseHandler responseHandler) {
        httpClient.addHeader("AccessToken", accessToken);
        httpClient.post(context, batchUrl, headers, parentParams, null, responseHandler);
    }


}
