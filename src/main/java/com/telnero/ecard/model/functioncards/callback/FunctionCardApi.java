/*
 * Static request helpers for function cards, cloud card verification and login, bill mail and
 * membership cards, each sending one call to a fixed endpoint whose URL joins the inherited
 * baseUrl and apiPath with a path. Most methods put the access token in an AccessToken header on
 * the inherited sharedClient and then issue a GET or POST. Others go through the inherited
 * sendRequest helper, and fetchBill uses its own client. No method returns a result: each reply
 * goes only to the JsonHttpResponseHandler passed in.
 */
package com.telnero.ecard.model.functioncards.callback;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

import org.apache.http.Header;

public class FunctionCardApi extends ApiClient {
    /**
     * The URL constants are computed once, when the class is first loaded, from the values baseUrl
     * and apiPath hold at that moment.
     */
    public static final String addUrl = baseUrl + apiPath + "/cardpackage/funccard/add";
    public static final String editUrl = baseUrl + apiPath + "/cardpackage/funccard/edit";
    public static final String deleteUrl = baseUrl + apiPath + "/cardpackage/funccard/delete";
    public static final String getUrl = baseUrl + apiPath + "/cardpackage/funccard/get";
    public static final String cueWordUrl = baseUrl + apiPath + "/cardpackage/funccard/cueword";
    public static final String fastSearchWordUrl = baseUrl + apiPath + "/cardpackage/funccard/fastsearchword";
    public static final String associativeWordUrl = baseUrl + apiPath + "/cardpackage/funccard/associativeword";
    public static final String verifyUrl =
            baseUrl + apiPath + "/xa-apistore/card/cloud/verify";
    public static final String loginUrl =
            baseUrl + apiPath + "/xa-apistore/card/cloud/login";
    public static final String gatherInfoUrl =
            baseUrl + apiPath + "/xa-apistore/card/cloud/gatherinfo";
    public static final String companyUrl =
            baseUrl + apiPath + "/xa-apistore/card/cloud/company";

    public static final String membershipCardUrl =
            baseUrl + apiPath + "/admin/orange/getmembershipcard";

    public static final String bankListUrl =
            baseUrl + apiPath + "/xa-apistore/billmail/bank_list";
    public static final String addMailUrl =
            baseUrl + apiPath + "/xa-apistore/billmail/add_mail";
    public static final String fetchBillUrl =
            baseUrl + apiPath + "/xa-apistore/billmail/fetch_bill";

    /**
     * Adds no AccessToken header of its own. The last boolean given to sendRequest is false here,
     * while verifyCloudCached and fetchCompany pass true.
     */
    public static void fetchMembershipCard(Context context,
                                           RequestParams params,
                                           JsonHttpResponseHandler responseHandler) {
        sendRequest(context, membershipCardUrl, params, responseHandler, false);
    }

    public static void addFuncCard(Context context, String accessToken, RequestParams params,
                                   JsonHttpResponseHandler responseHandler) {
        // addHeader stores the header on the shared client, so the token also goes with later
        // requests through sharedClient until another value replaces it.
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.post(context, addUrl, params, responseHandler);
    }

    public static void editFuncCard(Context context, String accessToken, RequestParams params,
                                    JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.post(context, editUrl, params, responseHandler);
    }

    public static void deleteFuncCard(Context context, String accessToken, RequestParams params,
                                      JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.post(context, deleteUrl, params, responseHandler);
    }

    /**
     * Same endpoint as verifyCloud, but sent through sendRequest with its flag set to true instead
     * of as a direct POST; it still sets the AccessToken header on sharedClient first.
     */
    public static void verifyCloudCached(Context context, String accessToken, RequestParams params,
                                         JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sendRequest(context, verifyUrl, params, responseHandler, true);
    }

    public static void verifyCloud(Context context, final String accessToken,
                                   final RequestParams params,
                                   JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.post(context, verifyUrl, params, responseHandler);
    }

    public static void cloudLogin(Context context, String accessToken, RequestParams params,
                                  JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.post(context, loginUrl, params, responseHandler);
    }

    /**
     * Bank list is the only bill mail call made with GET, so params travel in the query string.
     */
    public static void fetchBankList(Context context, String accessToken, RequestParams params,
                                     JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.get(context, bankListUrl, params, responseHandler);
    }

    public static void addMail(Context context, String accessToken, RequestParams params,
                               JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.post(context, addMailUrl, params, responseHandler);
    }

    public static void fetchBill(Context context, String accessToken, RequestParams params,
                                 JsonHttpResponseHandler responseHandler) {
        // 账单抓取耗时较长，使用单独的客户端和更长的超时
        AsyncHttpClient client = new AsyncHttpClient();
        // 300 * 1000 ms gives a five-minute timeout. It applies only to this fresh client, so
        // sharedClient keeps its own timeout and headers.
        client.setTimeout(300 * 1000);
        client.addHeader("AccessToken", accessToken);
        client.post(context, fetchBillUrl, params, responseHandler);
    }

    /**
     * Sends through sendRequest with flag true, and no AccessToken header is added here.
     */
    public static void fetchCompany(Context context, String accessToken, RequestParams params,
                                    JsonHttpResponseHandler responseHandler) {
        sendRequest(context, companyUrl, params, responseHandler, true);
    }

    /**
     * Both the per-call headers array and the stored AccessToken header go with this GET. The
     * array applies to this request only.
     */
    public static void fetchCueWords(Context context, String accessToken, Header[] headers,
                                     RequestParams params, JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.get(context, cueWordUrl, headers, params, responseHandler);
    }

    /**
     * Reads the same membershipCardUrl as fetchMembershipCard, but as a direct GET on sharedClient
     * with the token and the extra headers.
     */
    public static void fetchMembershipCardWithHeaders(Context context, String accessToken,
                                                      Header[] headers, RequestParams params,
                                                      JsonHttpResponseHandler responseHandler) {
        sharedClient.addHeader("AccessToken", accessToken);
        sharedClient.get(context, membershipCardUrl, headers, params, responseHandler);
    }
}
