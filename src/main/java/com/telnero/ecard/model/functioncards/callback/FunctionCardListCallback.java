/*
 * Callback for loading function cards and verify questions. It has a start hook, the raw reply
 * plus its parsed ErrorInfo, and typed results as one FunctionCardBean, one VerifyInfo.Question or
 * a list of them.
 */
package com.telnero.ecard.model.functioncards.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.functioncards.VerifyInfo;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 功能卡列表/详情获取结果回调
 */
public interface FunctionCardListCallback {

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

    void onCardLoaded(FunctionCardBean cardBean);

    void onQuestionLoaded(VerifyInfo.Question question);

    void onQuestionsLoaded(ArrayList<VerifyInfo.Question> questions);
}
