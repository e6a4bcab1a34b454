/*
 * Builds the wallet endpoint URLs from the inherited BASE_URL and API_PATH and sends requests to
 * them through static methods. Methods that take a token set it as the AccessToken header on the
 * static httpClient, which every method here shares, and then call its get or post with the
 * caller's headers, params and handler. The other methods pass a URL, params, handler and waiting
 * flag to the inherited sendRequest or sendJsonRequest. Replies go straight to the handler passed
 * in; nothing is parsed here.
 */
package com.telnero.ecard.model.wallet;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.telnero.ecard.framework.net.ApiClient;

import org.apache.http.Header;

public class WalletApi extends ApiClient {

    /**
     * Each URL is a constant concatenation: the prefix comes from ApiClient's constants and only
     * the endpoint path differs.
     */
    private static final String WXPAY_TRADE_URL = BASE_URL + API_PATH + "/account/trading/getwxpay";
    private static final String ALIPAY_TRADE_URL = BASE_URL + API_PATH + "/account/trading/getalipay";
    private static final String ALIPAY_AUTH_URL = BASE_URL + API_PATH + "/account/trading/alipayauth";
    private static final String ADD_ORDER_URL = BASE_URL + API_PATH + "/account/order/add";
    private static final String RECHARGE_RULES_URL = BASE_URL + API_PATH + "/admin/apistore/rechargerules";
    private static final String PAYMENT_BINDING_URL = BASE_URL + API_PATH + "/account/apistore/paybinding";
    /**
     * These URLs are public, so code outside this class can read them; the private ones above are
     * reached only through this class's methods.
     */
    public static final String ACCOUNT_URL = BASE_URL + API_PATH + "/account";
    public static final String CONSUME_LIST_URL = BASE_URL + API_PATH + "/account/order/consumelist";
    public static final String PROFIT_LIST_URL = BASE_URL + API_PATH + "/account/order/profitlist";
    public static final String HANDLE_ORDER_URL = BASE_URL + API_PATH + "/account/order/handle";
    public static final String ADD_EVAL_URL = BASE_URL + API_PATH + "/account/order/addeval";
    public static final String LOG_FLOWS_URL = BASE_URL + API_PATH + "/account/order/logflows";
    public static final String GET_EVAL_URL = BASE_URL + API_PATH + "/account/order/geteval";

    public static void getAlipayTradeNo(Context context, String token, Header[] headers, RequestParams params, JsonHttpResponseHandler responseHandler, boolean progressDialog) {
        // The token goes on the shared client rather than into the headers array, and it is set
        // before the request is issued.
        httpClient.addHeader("AccessToken", token);
        httpClient.get(context, ALIPAY_TRADE_URL, headers, params, responseHandler);
    }

    public static void createOrder(Context context, String token, Header[] headers, RequestParams params,  JsonHttpResponseHandler responseHandler) {
        httpClient.addHeader("AccessToken", token);
        // POST with null as the content-type argument; the params carry the order fields that
        // WalletModel fills in.
        httpClient.post(context,ADD_ORDER_URL, headers, params, null, responseHandler);
    }

    public static void getRechargeRules(Context context, String token, Header[] headers, RequestParams params, JsonHttpResponseHandler responseHandler, boolean progressDialog) {
        httpClient.addHeader("AccessToken", token);
        httpClient.get(context, RECHARGE_RULES_URL, headers, params, responseHandler);
    }

    public static void getWxpayTradeNo(Context context, String token, Header[] headers, RequestParams params, JsonHttpResponseHandler responseHandler, boolean progressDialog) {
        httpClient.addHeader("AccessToken", token);
        httpClient.get(context, WXPAY_TRADE_URL, headers, params, responseHandler);
    }

    public static void bindPaymentAccount(Context context, RequestParams params, JsonHttpResponseHandler asyncHttpResponseHandler, boolean waiting) {
        // JsonHttpResponseHandler implements ResponseHandlerInterface, so this cast always
        // succeeds.
        sendRequest(context, PAYMENT_BINDING_URL, params, (ResponseHandlerInterface) asyncHttpResponseHandler, waiting);
    }

    public static void bindPaymentAccountAsync(Context context, RequestParams params, JsonHttpResponseHandler asyncHttpResponseHandler, boolean waiting) {
        // Same endpoint as bindPaymentAccount, but sent through sendJsonRequest with the handler
        // passed uncast.
        sendJsonRequest(context,PAYMENT_BINDING_URL, params, asyncHttpResponseHandler, waiting);
    }

    public static void getAccountInfo(Context context, String token, Header[] headers, RequestParams params, JsonHttpResponseHandler responseHandler) {
        httpClient.addHeader("AccessToken", token);
        httpClient.get(context, ACCOUNT_URL, headers, params, responseHandler);
    }

    public static void handleOrderRequest(Context context, RequestParams params, JsonHttpResponseHandler asyncHttpResponseHandler, boolean waiting) {
        // Called by WalletModel.handleOrder; the waiting flag is passed to sendRequest unchanged.
        sendRequest(context, HANDLE_ORDER_URL, params, (ResponseHandlerInterface) asyncHttpResponseHandler, waiting);
    }
}
