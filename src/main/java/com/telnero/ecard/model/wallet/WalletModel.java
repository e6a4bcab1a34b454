/*
 * Turns wallet operations (order handling, recharge rules, account info, and Alipay and WeChat Pay
 * orders and trade numbers) into WalletApi requests and parses the JSON replies into callbacks.
 * Each public method fills a RequestParams, pairs it with a JsonHttpResponseHandler (an anonymous
 * one or one of the static nested handlers) and returns at once; results arrive later through the
 * callback interface it was given. The stored Context is the only instance state, and it is passed
 * to every request. Every callback argument may be null, and each handler checks for that before
 * notifying.
 */
package com.telnero.ecard.model.wallet;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.card2.CardExtras;
import com.telnero.ecard.model.card2.RechargeRule;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletModel {

    /**
     * Set once by the constructor and passed to every WalletApi call.
     */
    private Context context;

    public WalletModel(Context context) {
        this.context = context;
    }

    /**
     * onDataLoaded receives a List<RechargeRule> from loadRechargeRules and a CardExtras from
     * loadAccountInfo, so callers cast according to the method they called.
     */
    public interface DataCallback {
        void onDataLoaded(Object data);

        /**
         * Takes no argument, so the caller cannot tell a transport failure from a reply that
         * lacked the expected body.
         */
        void onDataFailed();
    }

    /**
     * onTradeLoaded receives the trade number as a String. It is empty when the reply status is not 0
     * or the body carries no tradeno.
     */
    public interface TradeCallback {
        void onTradeLoaded(Object data);

        /**
         * Fired on a transport failure, or when the success reply lacks head or body and parsing
         * throws JSONException.
         */
        void onTradeFailed();
    }

    //处理订单统一接口
    public void handleOrder(String reason, int action, String orderid, boolean progressDialog, final SimpleCallback callback) {
        // The request carries action as a decimal string, orderid and reason. The callback is
        // notified only from onSuccess with a JSON object; the onFailure override does nothing
        // beyond super.
        RequestParams requestParams = new RequestParams();
        requestParams.add("action", String.valueOf(action));
        requestParams.add("orderid", orderid);
        requestParams.add("reason", reason);
        Logger.error("TAG", "reason  " + reason);
        WalletApi.handleOrderRequest(context, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (callback != null) {
                    // onComplete gets no reply data, and the reply's status is not inspected.
                    callback.onComplete();
                }
            }
        }, progressDialog);
    }

    //获取充值金额列表
    public void loadRechargeRules(String token,  final DataCallback callback, boolean progressDialog) {
        // No request fields are added; the request relies on the token header alone.
        RequestParams requestParams = new RequestParams();
        WalletApi.getRechargeRules(context, token, null, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The list starts empty, so onDataLoaded always receives a list. It stays empty
                // when the body is null, lacks "list" or holds an empty array. If the third of
                // three items is not an object, getJSONObject throws and the first two items are
                // delivered.
                List<RechargeRule> rechargeItemList = new ArrayList<>();

                try {
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null) {
                        if (body.has("list")) {
                            JSONArray goodsArray = body.getJSONArray("list");
                            if (goodsArray.length() > 0) {
                                for (int i = 0; i < goodsArray.length(); i++) {
                                    JSONObject goodItem = goodsArray.getJSONObject(i);
                                    rechargeItemList.add(parseGoodsItem(goodItem));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // The exception is swallowed, and control falls through to onDataLoaded with
                    // whatever was parsed.
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.onDataLoaded(rechargeItemList);
                }
            }

            // The three onFailure overloads differ only in the error body type: text, JSON object
            // or JSON array. Each reports onDataFailed, so the caller hears of a failure whatever
            // shape came back.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                Log.e("WalletModel", "get price failure: throwable2:" + throwable + " responseString:" + responseString);
                if (callback != null) {
                    callback.onDataFailed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Log.e("WalletModel", "get price failure: throwable1:" + throwable + " errorResponse:" + errorResponse);
                if (callback != null) {
                    callback.onDataFailed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                Log.e("WalletModel", "get price failure: throwable3:" + throwable + " errorResponse:" + errorResponse);
                if (callback != null) {
                    callback.onDataFailed();
                }
            }
        }, progressDialog);
    }

    /**
     * Sends payment "2" plus the item's id and price; item must be non-null because it is
     * dereferenced. The reply goes to AlipayTradeOrderHandler, which reports through
     * OrderCallback.
     */
    public void createAlipayOrder(String token, RechargeRule item, String uid, String appContent,
                                  String subject, final OrderCallback callback, boolean progressDialog) {
        RequestParams requestParams = new RequestParams();
        // The "type" field takes the uid argument.
        requestParams.add("type", uid);
        requestParams.add("payment", "2");
        requestParams.add("goodsid", String.valueOf(item.getId()));
        // The double is sent in Java's String.valueOf form: a price of 30 goes as "30.0" and 0.1
        // as "0.1".
        requestParams.add("price", String.valueOf(item.getPrice()));
        requestParams.add("appcontent", appContent);
        requestParams.add("subject", subject);

        AlipayTradeOrderHandler handler = new AlipayTradeOrderHandler(callback);
        WalletApi.createOrder(context, token, null, requestParams, handler);
    }

    /**
     * Sends only the order id; AlipayTradeNoHandler turns the reply into a trade number string for
     * the callback.
     */
    public void fetchAlipayTradeNo(String token, String orderId, final TradeCallback callback, boolean progressDialog) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("orderid", orderId);

        AlipayTradeNoHandler handler = new AlipayTradeNoHandler(callback);
        WalletApi.getAlipayTradeNo(context, token, null, requestParams, handler, progressDialog);
    }

    /**
     * Same fields as createAlipayOrder, but with payment "3" and a PayCallback. Note that subject
     * is the first parameter here rather than following appContent.
     */
    public void createWechatOrder(String subject, String token, RechargeRule item, String uid, String appContent,
                                  final PayCallback callback, boolean progressDialog) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("type", uid);
        requestParams.add("payment", "3");
        requestParams.add("goodsid", String.valueOf(item.getId()));
        requestParams.add("price", String.valueOf(item.getPrice()));
        requestParams.add("appcontent", appContent);
        requestParams.add("subject", subject);

        WechatTradeOrderHandler handler = new WechatTradeOrderHandler(callback);
        WalletApi.createOrder(context, token, null, requestParams, handler);
    }

    /**
     * Sends clientid and mobile. getAccountInfo takes no progress flag, so none is passed.
     */
    public void loadAccountInfo(String clientId, String phoneNumber, String token, final DataCallback callback) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("clientid", clientId);
        requestParams.add("mobile", phoneNumber);
        WalletApi.getAccountInfo(context, token, null, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The log line is inside the null check, so nothing is logged when callback is
                // null.
                if (callback != null) {
                    Log.e("WalletModel", "throwable1:" + throwable + " errorResponse:" + errorResponse);
                    callback.onDataFailed();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (callback != null) {
                    Log.e("WalletModel", "throwable2:" + throwable + " responseString:" + responseString);
                    callback.onDataFailed();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // Built before parsing, so a JSONException part way through still delivers a
                // partly filled object. An empty users array makes getJSONObject(0) throw, and an
                // empty CardExtras is delivered.
                CardExtras accountItem = new CardExtras();

                Logger.error("WalletModel", "getAccountDate response is " + response.toString());
                // Only a reply with no "body" key leads to onDataFailed. Once body exists,
                // onDataLoaded fires even if "users" is absent.
                if (response.has("body")) {
                    try {
                        JSONObject body = response.getJSONObject("body");
                        if (body.has("users")) {
                            JSONArray jArray = body.getJSONArray("users");
                            // Only the first user in the array is read.
                            JSONObject jObject = jArray.getJSONObject(0);

                            // Reply keys are stored in CardExtras fields with other names:
                            // overdays goes to title, consumenum to subtitle, profitnum to
                            // sortOrder, cardcapacity to nickname, expirydate to company, imid to
                            // phone and vcardid to email.
                            if (jObject.has("overdays")) {
                                accountItem.setTitle(jObject.getString("overdays"));
                            }
                            if (jObject.has("consumenum")) {
                                accountItem.setSubtitle(jObject.getString("consumenum"));
                            }
                            if (jObject.has("profitnum")) {
                                // Read as an int, so a numeric value such as 7.9 is truncated to
                                // 7.
                                accountItem.setSortOrder(jObject.getInt("profitnum"));
                            }
                            if (jObject.has("cardcapacity")) {
                                accountItem.setNickname(jObject.getString("cardcapacity"));
                            }
                            if (jObject.has("expirydate")) {
                                accountItem.setCompany(jObject.getString("expirydate"));
                            }
                            if (jObject.has("imid")) {
                                accountItem.setPhone(jObject.getString("imid"));
                            }
                            if (jObject.has("vcardid")) {
                                accountItem.setEmail(jObject.getString("vcardid"));
                            }
                        }
                    } catch (JSONException e) {
                        // The fields after the failing key are left unset, and the callback below
                        // still runs.
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onDataLoaded(accountItem);
                    }
                } else if (callback != null) {
                    callback.onDataFailed();
                }
            }
        });
    }

    /**
     * Same shape as fetchAlipayTradeNo, with the trade endpoint and handler for WeChat Pay.
     */
    public void fetchWechatTradeNo(String token, String orderId, final TradeCallback callback, boolean progressDialog) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("orderid", orderId);

        WxpayTradeNoHandler handler = new WxpayTradeNoHandler(callback);
        WalletApi.getWxpayTradeNo(context, token, null, requestParams, handler, progressDialog);
    }

    public interface OrderCallback {
        /**
         * Each string is empty when the reply body lacks that key.
         */
        void onOrderCreated(String orderId, String notifyUrl, String timestamp, String sign);
        /**
         * Fired only from the transport-failure overloads, with the throwable they receive.
         */
        void onOrderFailed(int statusCode, Throwable throwable);
    }

    /**
     * onPayOrderFailed gets a null throwable when a reply was received but held no usable prepayinfo.
     */
    public interface PayCallback {
        /**
         * orderId is empty when the reply body has no orderid.
         */
        void onPayOrderCreated(String orderId, PayReq payReq);
        void onPayOrderFailed(int statusCode, Throwable throwable);
    }

    public interface SimpleCallback {
        /**
         * Fired by handleOrder only after a successful JSON reply.
         */
        void onComplete();
    }

    //处理JsonObject实体
    private static RechargeRule parseGoodsItem(JSONObject jsonObj) throws JSONException {
        // Keys absent from the item leave the rule's fields as RechargeRule initializes them. A
        // present but non-numeric id, type, num or price such as "abc" throws JSONException, which
        // ends the loadRechargeRules loop.
        RechargeRule rule = new RechargeRule();
        if (jsonObj.has("id")) {
            rule.setId(jsonObj.getInt("id"));
        }
        if (jsonObj.has("type")) {
            rule.setType(jsonObj.getInt("type"));
        }
        if (jsonObj.has("num")) {
            rule.setNum(jsonObj.getInt("num"));
        }
        if (jsonObj.has("price")) {
            rule.setPrice(jsonObj.getDouble("price"));
        }
        if (jsonObj.has("title")) {
            rule.setTitle(jsonObj.getString("title"));
        }
        return rule;
    }

    /**
     * Reads the createWechatOrder reply's prepayinfo into a PayReq for PayCallback. Every failure
     * overload passes the status and throwable it received.
     */
    private static class WechatTradeOrderHandler extends JsonHttpResponseHandler {
        private PayCallback callback;
        WechatTradeOrderHandler(PayCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Logger.error("WalletModel", "WechatTradeOrderResponseHandler success ---> getTradeOrder headers is " + Arrays.toString(headers) + "response is " + response.toString());
            // invoked ensures exactly one callback per reply. onPayOrderCreated fires once prepayinfo is
            // found. Otherwise onPayOrderFailed fires with a null throwable, including when parsing
            // throws.
            boolean invoked = false;

            try {
                // Keys missing from prepayinfo leave the matching PayReq field as PayReq
                // initializes it.
                PayReq req = new PayReq();
                // orderid is optional; without it onPayOrderCreated receives an empty string.
                String orderId = "";
                JSONObject body = JsonResponseUtil.getBody(response);
                if (body != null) {
                    if (body.has("orderid")) {
                        orderId = body.getString("orderid");
                    }
                    if (body.has("prepayinfo")) {
                        // A prepayinfo that is not an object throws JSONException here, which
                        // leads to onPayOrderFailed with a null throwable.
                        JSONObject prepayinfoJSONObject = body.getJSONObject("prepayinfo");
                        if (prepayinfoJSONObject != null) {
                            if (prepayinfoJSONObject.has("appid")) {
                                req.appId = prepayinfoJSONObject.getString("appid");
                            }
                            if (prepayinfoJSONObject.has("noncestr")) {
                                req.nonceStr = prepayinfoJSONObject.getString("noncestr");
                            }
                            // The reply key "package" fills PayReq.packageValue.
                            if (prepayinfoJSONObject.has("package")) {
                                req.packageValue = prepayinfoJSONObject.getString("package");
                            }
                            if (prepayinfoJSONObject.has("partnerid")) {
                                req.partnerId = prepayinfoJSONObject.getString("partnerid");
                            }
                            if (prepayinfoJSONObject.has("prepayid")) {
                                req.prepayId = prepayinfoJSONObject.getString("prepayid");
                            }
                            if (prepayinfoJSONObject.has("timestamp")) {
                                req.timeStamp = prepayinfoJSONObject.getString("timestamp");
                            }
                            if (prepayinfoJSONObject.has("sign")) {
                                req.sign = prepayinfoJSONObject.getString("sign");
                            }
                            // With a null callback, invoked stays false, but the final check also
                            // requires a callback, so nothing fires.
                            if (callback != null) {
                                callback.onPayOrderCreated(orderId, req);
                                invoked = true;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!invoked && callback != null) {
                // statusCode here is the success code, such as 200, so callers must use the null
                // throwable to recognise an unusable reply.
                callback.onPayOrderFailed(statusCode, null);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Logger.error("WalletModel", "WechatTradeOrderResponseHandler onFailure333 response：" + responseString + " throwable:" + throwable);
            if (callback != null) {
                callback.onPayOrderFailed(statusCode, throwable);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // The log reads throwable before super runs.
            Logger.error("WalletModel", "WechatTradeOrderResponseHandler onFailure111 ---> " + Arrays.toString(headers) + "throwable is " + throwable.toString() + " errorResponse:" + errorResponse);
            super.onFailure(statusCode, headers, throwable, errorResponse);
            if (callback != null) {
                callback.onPayOrderFailed(statusCode, throwable);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            Logger.error("WalletModel", "WechatTradeOrderResponseHandler onFailure222 ---> " + Arrays.toString(headers) + "throwable is " + throwable.toString() + " errorResponse:" + errorResponse);
            super.onFailure(statusCode, headers, throwable, errorResponse);
            if (callback != null) {
                callback.onPayOrderFailed(statusCode, throwable);
            }
        }
    }

    /**
     * Reads the createAlipayOrder reply into the four values passed to onOrderCreated.
     */
    private static class AlipayTradeOrderHandler extends JsonHttpResponseHandler {
        private OrderCallback callback;
        public AlipayTradeOrderHandler(OrderCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            Logger.error("WalletModel", "AlipayTradeOrderResonseHandler success the response is " + response.toString());
            // Missing keys stay as empty strings rather than null.
            String orderId = "";
            String notifyUrl = "";
            String timestamp = "";
            String sign = "";

            // Only status 200 is parsed. Any other success code, such as 201 or 204, ends here
            // with no callback at all.
            if (200 == statusCode) {
                try {
                    JSONObject body = JsonResponseUtil.getBody(response);
                    if (body != null) {
                        if (body.has("orderid")) {
                            orderId = body.getString("orderid");
                        }
                        if (body.has("notifyurl")) {
                            notifyUrl = body.getString("notifyurl");
                        }
                        if (body.has("timestamp")) {
                            timestamp = body.getString("timestamp");
                        }
                        if (body.has("sign")) {
                            sign = body.getString("sign");
                        }
                    }
                    // The callback runs inside the try after every read, so a JSONException before
                    // this point means neither onOrderCreated nor onOrderFailed fires.
                    if (callback != null) {
                        callback.onOrderCreated(orderId, notifyUrl, timestamp, sign);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            Logger.error("WalletModel", "AlipayTradeOrderResponseHandler onFailure response333：" + responseString + " throwable:" + throwable);
            if (callback != null) {
                callback.onOrderFailed(statusCode, throwable);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            // The callback runs before the log line, and the log line then reads whichever of
            // errorResponse or throwable is available.
            if (callback != null) {
                callback.onOrderFailed(statusCode, throwable);
            }
            if (errorResponse != null) {
                Logger.error("WalletModel", "AlipayTradeOrderResponseHandler failure errorResponse111: " + errorResponse.toString());
            } else {
                Logger.error("WalletModel", "AlipayTradeOrderResponseHandler failure errorResponse222: " + throwable);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            Logger.error("WalletModel", "AlipayTradeOrderResponseHandler onFailure errorResponse444：" + errorResponse + " throwable:" + throwable);
            if (callback != null) {
                callback.onOrderFailed(statusCode, throwable);
            }
        }
    }

    /**
     * Turns the fetchAlipayTradeNo reply into a trade number. The head must be an object and its
     * status decides whether the body is read.
     */
    private static class AlipayTradeNoHandler extends JsonHttpResponseHandler {
        private TradeCallback callback;

        public AlipayTradeNoHandler(TradeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            if (callback != null) {
                callback.onTradeFailed();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            if (callback != null) {
                callback.onTradeFailed();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            try {
                // A reply without a "head" object throws JSONException and ends in onTradeFailed.
                JSONObject head = response.getJSONObject("head");
                String tradeno = "";
                JSONObject body = null;
                // A non-zero status still reaches onTradeLoaded, with an empty trade number.
                if (Integer.parseInt(head.getString("status")) == 0) {
                    // A missing body throws JSONException, which leads to onTradeFailed; the value
                    // must be a JSON object for the cast to hold.
                    body = (JSONObject) response.get("body");
                    if (body != null) {
                        if (body.has("tradeno")) {
                            tradeno = body.getString("tradeno");
                        }
                    }
                }
                if (callback != null) {
                    callback.onTradeLoaded(tradeno);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onTradeFailed();
                }
            }
        }
    }

    /**
     * Parses the fetchWechatTradeNo reply with the same rules as AlipayTradeNoHandler. A status of
     * 0 reads tradeno from the body, any other integer delivers an empty string, and a missing
     * head or body ends in onTradeFailed.
     */
    private static class WxpayTradeNoHandler extends JsonHttpResponseHandler {
        private TradeCallback callback;

        public WxpayTradeNoHandler(TradeCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            JSONObject head;
            try {
                head = response.getJSONObject("head");
                JSONObject body;
                String tradeno = "";
                // As in AlipayTradeNoHandler, a non-numeric status raises NumberFormatException,
                // which is not the JSONException caught below.
                if (Integer.parseInt(head.getString("status")) == 0) {
                    body = (JSONObject) response.get("body");
                    if (body != null) {
                        if (body.has("tradeno")) {
                            tradeno = body.getString("tradeno");
                        }
                    }
                }
                if (callback != null) {
                    callback.onTradeLoaded(tradeno);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // onTradeFailed fires in place of onTradeLoaded, so each parsed reply yields
                // exactly one of the two.
                if (callback != null) {
                    callback.onTradeFailed();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            super.onFailure(statusCode, headers, throwable, errorResponse);
            if (callback != null) {
                callback.onTradeFailed();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            if (callback != null) {
                callback.onTradeFailed();
            }
        }
    }
}
