/*
 * Callback for function card replies, either with a parsed ErrorInfo or with an untyped tag object
 * in place of the error.
 */
package com.telnero.ecard.model.functioncards.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;

import org.json.JSONObject;

/**
 * 功能卡操作/结果回调
 */
public interface FuncCardResponseCallback {

    void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error, JSONObject response);

    void onResponseWithTag(int statusCode, JSONObject response, Object tag);
}
