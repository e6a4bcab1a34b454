package com.unionpay.tsmservice.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;

/**
 * Result of a function-card call (local store or server): type tells which call answered.
 */
public interface TsmCallback {

    void onSuccess(int type, Object data);

    void onFailure(int type, JsonResponseUtil.ErrorInfo error, Object data);
}
