/*
 * Holds full addresses of web pages built from ApiClient's HOST and PATH_PREFIX.
 * EXCHANGE_DETAIL_URL ends in "?q=", so callers append the query value.
 */
package com.telnero.ecard.view.myself.util;

import com.telnero.ecard.framework.net.ApiClient;

public class WebUrls extends ApiClient {


    public final static String ACTIVITY_RULE_URL = HOST+PATH_PREFIX+"/h5/imora/activityRule.html";
    public final static String EXCHANGE_RULE_URL = HOST+PATH_PREFIX+"/h5/imora/exchangeRule.html";
    public final static String EXCHANGE_DETAIL_URL = HOST+PATH_PREFIX+"/h5/exchange/id.html?q=";
    public final static String INVOICE_RULE_URL = HOST+PATH_PREFIX+"/h5/imora/invoiceRule.html";





}
