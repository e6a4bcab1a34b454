/*
 * Response callback with two overloads: the status and raw JSON reply alone, or those plus a
 * parsed ErrorInfo.
 */
package com.telnero.ecard.model.profile.api;

import com.telnero.ecard.framework.util.JsonResponseUtil;

import org.json.JSONObject;

public interface ResponseCallback {

    void onResponse(int statusCode, JSONObject response);

    void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response);
}
