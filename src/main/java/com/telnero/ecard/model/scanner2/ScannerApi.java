/*
 * Sends the scanner-management requests to the contact/scanner endpoints: fetching a sid from a QR
 * code, listing, adding, editing and deleting scanners, and editing the scan type. Every method
 * creates its own AsyncHttpClient and sets the caller's token as an AccessToken header. It applies
 * a 30-second timeout, starts the request and returns at once. Results arrive only through the
 * caller's JsonHttpResponseHandler. None of these methods touch the shared httpClient inherited
 * from ApiClient.
 */
package com.telnero.ecard.model.scanner2;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

public class ScannerApi extends ApiClient {


    /**
     * Each URL is built once, at class initialisation, from ApiClient's serverUrl and apiPath. The
     * URLs differ only in their last path segment.
     */
    public static final String GET_SID_BY_QR_URL = serverUrl + apiPath + "/contact/scanner/getsidbyqrcode";
    public static final String ADD_SCANNER_URL = serverUrl + apiPath + "/contact/scanner/addscanner";
    public static final String GET_SCANNER_URL = serverUrl + apiPath + "/contact/scanner/getscanner";
    public static final String EDIT_SCANNER_URL = serverUrl + apiPath + "/contact/scanner/editscanner";
    public static final String DELETE_SCANNER_URL = serverUrl + apiPath + "/contact/scanner/delscanner";
    public static final String EDIT_SCAN_TYPE_URL = serverUrl + apiPath + "/contact/scanner/editscantype";

    /**
     * Each call builds its own AsyncHttpClient, so the AccessToken header set here stays on that
     * instance and does not carry into any other request.
     */
    public static void getSidByQrCode(Context context,String access_token,RequestParams requestParams,JsonHttpResponseHandler handler){
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.addHeader("AccessToken", access_token);
        // The timeout is in milliseconds, so 30000 is 30 seconds, and it applies only to this one
        // client.
        cl.setTimeout(30000);
        cl.get(context,GET_SID_BY_QR_URL,requestParams,handler);

    }

    public static void getScanner(Context context,String access_token,RequestParams requestParams,JsonHttpResponseHandler handler){
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.addHeader("AccessToken", access_token);
        cl.setTimeout(30000);
        cl.get(context,GET_SCANNER_URL,requestParams,handler);

    }
    /**
     * add, edit, delete and editScanType go through cl.post, while getSidByQrCode and getScanner use
     * cl.get; keep that pairing when adding an endpoint.
     */
    public static void addScanner(Context context,String access_token,RequestParams requestParams,JsonHttpResponseHandler handler){
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.addHeader("AccessToken", access_token);
        cl.setTimeout(30000);
        // In this library, post sends the RequestParams in the request body, while get appends
        // them to the URL as a query string.
        cl.post(context,ADD_SCANNER_URL,requestParams, handler);

    }
    public static void editScanner(Context context,String access_token,RequestParams requestParams,JsonHttpResponseHandler handler){
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.addHeader("AccessToken", access_token);
        cl.setTimeout(30000);
        cl.post(context, EDIT_SCANNER_URL, requestParams, handler);

    }

    public static void deleteScanner(Context context,String access_token,RequestParams requestParams,JsonHttpResponseHandler handler){
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.addHeader("AccessToken", access_token);
        // This logs straight to Android's logcat through Log.i rather than through the app's
        // Logger.
        Log.i("Network","deleteScanner");
        cl.setTimeout(30000);
        cl.post(context, DELETE_SCANNER_URL, requestParams, handler);

    }
    public static void editScanType(Context context,String access_token,RequestParams requestParams,JsonHttpResponseHandler handler){
        AsyncHttpClient cl = new AsyncHttpClient();
        cl.addHeader("AccessToken", access_token);
        cl.setTimeout(30000);
        cl.post(context, EDIT_SCAN_TYPE_URL, requestParams, handler);

    }



}
