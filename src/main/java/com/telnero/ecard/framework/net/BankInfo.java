package com.telnero.ecard.framework.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Map;

/**
 * The one shared loopj client behind ApiEndpoints and ApiClient. The overloads that take a token
 * send it in the accesstoken header; the others send none. isAli is passed by the callers but
 * changes nothing in the request.
 */
public class BankInfo extends AsyncHttpClient {
    public static final String HEADER_TOKEN = "accesstoken";

    private static BankInfo instance;

    public static synchronized BankInfo getInstance() {
        if (instance == null) {
            instance = new BankInfo();
        }
        return instance;
    }

    private void setToken(String token) {
        if (token != null) {
            addHeader(HEADER_TOKEN, token);
        } else {
            removeHeader(HEADER_TOKEN);
        }
    }

    private static RequestParams toParams(Map<String, String> data) {
        return data == null ? new RequestParams() : new RequestParams(data);
    }

    public void get(Context context, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(null);
        get(context, url, toParams(data), handler);
    }

    public void get(Context context, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        get(context, url, data, handler);
    }

    public void get(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(token);
        get(context, url, toParams(data), handler);
    }

    public void get(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        get(context, token, url, data, handler);
    }

    public void post(Context context, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(null);
        post(context, url, toParams(data), handler);
    }

    public void post(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(token);
        post(context, url, toParams(data), handler);
    }

    public void post(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        post(context, token, url, data, handler);
    }

    public void put(Context context, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(null);
        put(context, url, toParams(data), handler);
    }

    public void put(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(token);
        put(context, url, toParams(data), handler);
    }

    public void put(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        put(context, token, url, data, handler);
    }

    public void delete(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        setToken(token);
        delete(context, url, null, toParams(data), handler);
    }
}
