/*
 * Same shape as ResultCallback, but both methods name their first argument category.
 */
package com.telnero.ecard.model.cards.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;

public interface ResultListener {
	void onResult(int category, JsonResponseUtil.ErrorInfo errorInfo, Object result);

	void onError(int category, Object message);

}
