package com.telnero.ecard.framework.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.IOException;
import java.util.Arrays;

/**
 * Static base of the model and unionpay API classes: the endpoint URLs of ApiEndpoints, the shared
 * loopj client (httpClient) and request helpers over it. Every helper that takes a token sends it
 * in the accesstoken header. A helper called without a URL posts to the API root (baseUrl).
 */
public class ApiClient extends ApiEndpoints {
    public static final String BASE_URL = baseUrl;
    public static final String apiPath = "";
    public static final String API_PATH = apiPath;
    public static final String BASE_PATH = apiPath;
    public static final String serverUrl = baseUrl;
    public static final String API_QR_URL_HEAD = baseUrl;
    public static final String UNION_HELP_URL = orangeHelpPageUrl;
    public static final String VIP_DETAIL_URL = introPageUrl;
    public static final String h5HostUrl = h5Scheme + h5Host;
    public static final String h5Path = "";
    public static final String HOST = h5HostUrl;
    public static final String PATH_PREFIX = h5Path;
    public static final String baseHost = h5HostUrl;
    public static final String basePath = h5Path;
    public static final String callerHostUrl = h5HostUrl;
    public static final String mailHostUrl = mailScheme + mailHost;
    public static final String mailPath = "";
    public static final String LOG_OUT_URL = oauthUrl;

    /** The shared client under another name, and two blocking clients whose results are read
     *  right after the call. */
    public static final BankInfo sharedClient = httpClient;
    public static final SyncHttpClient syncClient = new SyncHttpClient();
    public static final SyncHttpClient secondHttpClient = new SyncHttpClient();
    public static final ApiClient JsonSender = new ApiClient();

    private static final int METHOD_GET = 0;
    private static final int METHOD_POST = 1;
    private static final int METHOD_PUT = 2;
    private static final int METHOD_DELETE = 3;

    /**
     * Sends one request on the shared client. The token goes with this request alone, and the
     * client's own token header is removed, so an earlier caller's token is never sent on a
     * request that has none.
     */
    protected static void send(int method, Context context, String token, String url, Header[] headers,
                               RequestParams params, ResponseHandlerInterface handler) {
        send(httpClient, method, context, token, url, headers, params, handler);
    }

    /** As above on the given client; a blocking client returns after the handler has run. */
    protected static void send(AsyncHttpClient client, int method, Context context, String token, String url,
                               Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        client.removeHeader(BankInfo.HEADER_TOKEN);
        if (token != null) {
            headers = headers == null ? new Header[1] : Arrays.copyOf(headers, headers.length + 1);
            headers[headers.length - 1] = new BasicHeader(BankInfo.HEADER_TOKEN, token);
        }
        if (url == null) {
            url = baseUrl;
        }
        if (params == null) {
            params = new RequestParams();
        }
        switch (method) {
            case METHOD_GET:
                client.get(context, url, headers, params, handler);
                break;
            case METHOD_PUT:
                try {
                    client.put(context, url, headers, params.getEntity(handler), null, handler);
                } catch (IOException e) {
                    handler.sendFailureMessage(0, null, null, e);
                }
                break;
            case METHOD_DELETE:
                client.delete(context, url, headers, params, handler);
                break;
            default:
                client.post(context, url, headers, params, null, handler);
                break;
        }
    }

    // Generic verbs: (context, token, headers, params, handler), the token-less forms and the
    // short forms without headers.
    public static void get(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, null, headers, params, handler);
    }

    public static void post(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, null, headers, params, handler);
    }

    public static void post(Context context, String token, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, null, null, params, handler);
    }

    public static void put(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_PUT, context, token, null, headers, params, handler);
    }

    public static void delete(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_DELETE, context, token, null, headers, params, handler);
    }

    public static void request(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, null, headers, params, handler);
    }

    public static void postWithToken(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, null, headers, params, handler);
    }

    /** Downloads url into the handler's file; the url carries its own access. */
    public static void downloadFile(Context context, String url, ResponseHandlerInterface handler) {
        httpClient.removeHeader(BankInfo.HEADER_TOKEN);
        httpClient.get(context, url, handler);
    }

    // Account, token and verification codes.
    public static void requestOauthInfo(Context context, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, null, oauthUrl, null, params, handler);
    }

    public static void getAccountInfo(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, accountUrl, headers, params, handler);
    }

    public static void checkAccount(Context context, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, null, detectionUrl, null, params, handler);
    }

    public static void getVerifyCode(Context context, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, null, smsVerificationUrl, headers, params, handler);
    }

    public static void checkVerifyCode(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, smsVerificationUrl, headers, params, handler);
    }

    public static void modifyPassword(Context context, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, null, resetPasswdUrl, null, params, handler);
    }

    public static void requestUpdate(Context context, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, null, sysUpdateUrl, headers, params, handler);
    }

    // Cards.
    public static void addContactCard(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, vcardUrl, headers, params, handler);
    }

    public static void updateContactCard(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_PUT, context, token, vcardUrl, headers, params, handler);
    }

    public static void addScanCard(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, scanCardUrl, headers, params, handler);
    }

    public static void updateScanCardMark(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, scanMarkPointUrl, headers, params, handler);
    }

    public static void getContactVcards(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, getVcardsUrl, headers, params, handler);
    }

    public static void postVcardRequest(Context context, String token, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, vcardExchangeUrl, null, params, handler);
    }

    public static void sendCardChangeMessage(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, cardSyncMessageUrl, headers, params, handler);
    }

    public static void requestHistoryCards(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, editLogUrl, headers, params, handler);
    }

    public static void getCardHistory(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, editLogUrl, headers, params, handler);
    }

    // URL-first helpers of the subclasses: each sends the current access token; the helper names
    // the verb (requestFriend POST, requestFriendRequest GET, requestMergeCard PUT, requestCustom
    // DELETE), and isInput true runs the request on the blocking client, so its result is there
    // when the call returns.
    public static void requestCustom(Context context, String url, Header[] headers, RequestParams params,
                                     ResponseHandlerInterface handler, boolean isInput) {
        send(isInput ? syncClient : httpClient, METHOD_DELETE, context, fetchToken(), url, headers, params, handler);
    }

    public static void requestFriend(Context context, String url, RequestParams params, ResponseHandlerInterface handler, boolean isInput) {
        send(isInput ? syncClient : httpClient, METHOD_POST, context, fetchToken(), url, null, params, handler);
    }

    public static void requestFriendRequest(Context context, String url, RequestParams params, ResponseHandlerInterface handler, boolean isInput) {
        send(isInput ? syncClient : httpClient, METHOD_GET, context, fetchToken(), url, null, params, handler);
    }

    public static void requestMergeCard(Context context, String url, RequestParams params, ResponseHandlerInterface handler, boolean isInput) {
        send(isInput ? syncClient : httpClient, METHOD_PUT, context, fetchToken(), url, null, params, handler);
    }

    public static void sendRequest(Context context, String url, RequestParams params, ResponseHandlerInterface handler, boolean async) {
        send(METHOD_POST, context, fetchToken(), url, null, params, handler);
    }

    public static void sendJsonRequest(Context context, String url, RequestParams params, ResponseHandlerInterface handler, boolean async) {
        send(METHOD_POST, context, fetchToken(), url, null, params, handler);
    }

    public static void sendGet(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, fetchToken(), url, null, params, handler);
    }

    public static void sendPost(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, fetchToken(), url, null, params, handler);
    }

    public static void sendPut(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_PUT, context, fetchToken(), url, null, params, handler);
    }

    public static void sendDelete(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_DELETE, context, fetchToken(), url, null, params, handler);
    }

    public static void sendPermissionRequest(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, fetchToken(), url, null, params, handler);
    }

    public static void relationContact(Context context, int relationStatus, String vcardId, Header[] headers, ResponseHandlerInterface handler) {
        RequestParams params = new RequestParams();
        params.put("relationstatus", relationStatus);
        params.put("vcardid", vcardId);
        send(METHOD_POST, context, fetchToken(), relationContactUrl, headers, params, handler);
    }

    public static void postRadar(Context context, String token, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, vcardExchangeUrl, null, params, handler);
    }

    public static void addRadarBlack(Context context, String token, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, addExchangeBlackUrl, null, params, handler);
    }

    // Wallet, help and feedback.
    public static void redeemCode(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_POST, context, token, redeemCodeUrl, headers, params, handler);
    }

    public static void getOrderRecords(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, consumeListUrl, headers, params, handler);
    }

    public static void requestBankList(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, orapayBankUrl, headers, params, handler);
    }

    public static void getFaqInfo(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_GET, context, token, faqQuestionUrl, headers, params, handler);
    }

    public static void updateFaqInfo(Context context, String token, Header[] headers, RequestParams params, ResponseHandlerInterface handler) {
        send(METHOD_PUT, context, token, faqQuestionUrl, headers, params, handler);
    }

    private static String fetchToken() {
        return com.telnero.ecard.framework.api.TokenServiceManager.getAccessToken();
    }
}
