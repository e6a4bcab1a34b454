package com.telnero.ecard.model.message.netservice.callback;

/** 
 * @ClassName: ResultCallback 
 * @Description: 响应结果接口
 */

public interface ResultCallback {
	/**
	 * 响应结果(成功或者失败)回调响应结果
	 * @param success 是否成功
	 * @param value 响应数据
	 */
	public void onResult(boolean success, Object value);
}
