package com.telnero.ecard.framework.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.util.Map;

/**
 * The one shared loopj client behind ApiEndpoints and ApiClient. The overloads that take a token
 * send it in the accesstoken header; the others send none. isAli is passed by the callers but
 * changes nothing in the request.
 */
public class BankInfo extends AsyncHttpClient {
    public static final String HEADER_TOKEN = "AccessToken";

    private static BankInfo instance;

    /** The token that the last addHeader set; each request takes it when it is sent. */
    private volatile String token;

    public static synchronized BankInfo getInstance() {
        if (instance == null) {
            instance = new BankInfo();
        }
        return instance;
    }

    /**
     * A handler made on a thread without a Looper (the sync managers' and CoreService's worker
     * threads) is synchronous: such a request runs in place, as SyncHttpClient runs it, and the
     * caller reads its result right after the call.
     */
    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                        String contentType, ResponseHandlerInterface responseHandler, Context context) {
        // each request keeps its connection and route in its own context (the shared one still
        // serves cookies and credentials), so concurrent requests don't read each other's connection
        httpContext = new BasicHttpContext(httpContext);
        String token = this.token;
        if (token != null && !uriRequest.containsHeader(HEADER_TOKEN)) {
            uriRequest.addHeader(HEADER_TOKEN, token);
        }
        if (!responseHandler.getUseSynchronousMode()) {
            // loopj walks its per-context request list unlocked; callers on several Looper threads
            // (main, CoreService's) share this client
            synchronized (this) {
                return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
            }
        }
        if (contentType != null) {
            uriRequest.addHeader(HEADER_CONTENT_TYPE, contentType);
        }
        newAsyncHttpRequest(client, httpContext, uriRequest, contentType, responseHandler, context).run();
        return new RequestHandle(null);
    }

    /**
     * The token header is held here and not in the client's headers, which loopj reads only when
     * a request runs: a request sent in the meantime would change or drop the earlier one's token.
     */
    @Override
    public void addHeader(String header, String value) {
        if (HEADER_TOKEN.equals(header)) {
            token = value;
        } else {
            super.addHeader(header, value);
        }
    }

    @Override
    public void removeHeader(String header) {
        if (HEADER_TOKEN.equals(header)) {
            token = null;
        } else {
            super.removeHeader(header);
        }
    }

    private void setToken(String token) {
        if (token != null) {
            addHeader(HEADER_TOKEN, token);
        } else {
            removeHeader(HEADER_TOKEN);
        }
    }

    private static Header[] tokenHeaders(String token) {
        return token == null ? null : new Header[]{new BasicHeader(HEADER_TOKEN, token)};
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
        setToken(null);
        get(context, url, tokenHeaders(token), toParams(data), handler);
    }

    public void get(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        get(context, token, url, data, handler);
    }

    public void post(Context context, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(null);
        post(context, url, toParams(data), handler);
    }

    public void post(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(null);
        post(context, url, tokenHeaders(token), toParams(data), null, handler);
    }

    public void post(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        post(context, token, url, data, handler);
    }

    public void put(Context context, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(null);
        put(context, url, toParams(data), handler);
    }

    public void put(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler) {
        setToken(null);
        HttpEntity entity = null;
        try {
            entity = toParams(data).getEntity(handler);
        } catch (IOException e) {
            handler.sendFailureMessage(0, null, null, e);
            return;
        }
        put(context, url, tokenHeaders(token), entity, null, handler);
    }

    public void put(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        put(context, token, url, data, handler);
    }

    public void delete(Context context, String token, String url, Map<String, String> data, ResponseHandlerInterface handler, boolean isAli) {
        setToken(null);
        delete(context, url, tokenHeaders(token), toParams(data), handler);
    }
}
