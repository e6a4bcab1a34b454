/*
 * Callback for a long-running operation: start, progress as location out of total, a result or an
 * error, and pause or cancel notices.
 */
package com.telnero.ecard.model.cards.callback;

import com.telnero.ecard.framework.util.JsonResponseUtil;

public interface ProgressCallback {

	public void start();

	public void onProgress(long location, long total);

	public void onResult(int direct, JsonResponseUtil.ErrorInfo errorInfo, Object result);

	public void onError(int code, Object data);

	public void pause();

	public void cancel();
}
