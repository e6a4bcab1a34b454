/* Stand-in for the Weibo share SDK's IWeiboShareAPI: the app's link to the Weibo app. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean sendRequest(BaseRequest request);
}
