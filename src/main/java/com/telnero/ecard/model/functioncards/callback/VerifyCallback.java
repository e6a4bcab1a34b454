/*
 * Callback for function card verification, offering a parsed VerifyInfo, the raw reply with its
 * ErrorInfo, or a result code paired with a description text.
 */
package com.telnero.ecard.model.functioncards.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.model.functioncards.VerifyInfo;

import org.json.JSONObject;

/**
 * 功能卡校验回调
 */
public interface VerifyCallback {

    void onVerified(VerifyInfo verifyInfo);

    void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error,
                    JSONObject response);

    void onResult(String resultCode, String description);
}
