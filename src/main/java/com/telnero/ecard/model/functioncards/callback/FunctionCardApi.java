package com.telnero.ecard.model.functioncards.callback;

import android.content.Context;

import com.f.a.a.a_2;
import com.f.a.a.j;
import com.f.a.a.r;
import com.telnero.ecard.framework.net.ApiClient;

import org.apache.http.Header;

/**
 * Endpoints for function cards, cloud verification and bill mail, built from ApiClient's baseUrl
 * and apiPath. Calls that use sharedClient hand it the access token first, because the request
 * call takes none.
 */
public class FunctionCardApi extends ApiClient {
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

    public static void fetchMembershipCard(Context context,
                                           r params,
                                           j responseHandler) {
        sendRequest(context, membershipCardUrl, params, responseHandler, false);
    }

    public static void addFuncCard(Context context, String accessToken, r params,
                                   j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.b(context, addUrl, params, responseHandler);
    }

    public static void editFuncCard(Context context, String accessToken, r params,
                                    j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.b(context, editUrl, params, responseHandler);
    }

    public static void deleteFuncCard(Context context, String accessToken, r params,
                                      j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.b(context, deleteUrl, params, responseHandler);
    }

    /**
     * Uses the same verifyUrl as verifyCloud, but goes through sendRequest with true instead of
     * calling sharedClient directly.
     */
    public static void verifyCloudCached(Context context, String accessToken, r params,
                                         j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sendRequest(context, verifyUrl, params, responseHandler, true);
    }

    public static void verifyCloud(Context context, final String accessToken,
                                   final r params,
                                   j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.b(context, verifyUrl, params, responseHandler);
    }

    public static void cloudLogin(Context context, String accessToken, r params,
                                  j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.b(context, loginUrl, params, responseHandler);
    }

    public static void fetchBankList(Context context, String accessToken, r params,
                                     j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        // Goes through sharedClient.a, not b like the add, edit and delete calls.
        sharedClient.a(context, bankListUrl, params, responseHandler);
    }

    public static void addMail(Context context, String accessToken, r params,
                               j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.b(context, addMailUrl, params, responseHandler);
    }

    public static void fetchBill(Context context, String accessToken, r params,
                                 j responseHandler) {
        // 账单抓取耗时较长，使用单独的客户端和更长的超时
        a_2 client = new a_2();
        // 300 * 1000 here is ten times the 30 * 1000 used by ContactSyncApi's binding calls.
        // Because the client is new on each call, the token must also be set on it here.
        client.a(300 * 1000);
        client.a("AccessToken", accessToken);
        client.b(context, fetchBillUrl, params, responseHandler);
    }

    /**
     * accessToken is not read; the request goes through sendRequest like fetchMembershipCard, but
     * with true.
     */
    public static void fetchCompany(Context context, String accessToken, r params,
                                    j responseHandler) {
        sendRequest(context, companyUrl, params, responseHandler, true);
    }

    /**
     * Caller-supplied headers are passed alongside params.
     */
    public static void fetchCueWords(Context context, String accessToken, Header[] headers,
                                     r params, j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.a(context, cueWordUrl, headers, params, responseHandler);
    }

    /**
     * Same URL as fetchMembershipCard, but sent through sharedClient with the token and extra
     * headers.
     */
    public static void fetchMembershipCardWithHeaders(Context context, String accessToken,
                                                      Header[] headers, r params,
                                                      j responseHandler) {
        sharedClient.a("AccessToken", accessToken);
        sharedClient.a(context, membershipCardUrl, headers, params, responseHandler);
    }
}
