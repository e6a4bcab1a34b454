package com.telnero.ecard.model.functioncards.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;

import org.json.JSONObject;

/**
 * 功能卡操作/结果回调
 */
public interface FuncCardCallback {

    void onStart();
    /**
     * 获取结果后，将结果返回给调用者
     *
     * @param statusCode 错误代码
     * @param error      错误信息
     * @param response   返回体
     */
    void onResponse(int statusCode, JsonResponseUtil.ErrorInfo error,
                    JSONObject response);

    /**
     * Delivers a count apart from onResponse, so implementers handle both paths.
     */
    void onCountResult(int size);
}
