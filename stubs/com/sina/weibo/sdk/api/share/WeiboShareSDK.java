/* Stand-in for the Weibo share SDK's WeiboShareSDK: the Weibo app is never installed here, so registering and sending fail and isWeiboAppInstalled says no. */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return false;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return false;
            }

            @Override
            public boolean sendRequest(BaseRequest request) {
                return false;
            }
        };
    }
}
