/* Stand-in for the Weibo share SDK's BaseResponse: the Weibo app's answer to a share. The stand-in never gets one, as Weibo is not installed. */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
    public String errMsg;
}
