/*
 * Receives the outcome of a request: a result with its error info, or an error code with data.
 */
package com.telnero.ecard.model.cards.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;

public interface ResultCallback {
	public void onResult(int direct, JsonResponseUtil.ErrorInfo errorInfo, Object result);

	public void onError(int code, Object data);

}
