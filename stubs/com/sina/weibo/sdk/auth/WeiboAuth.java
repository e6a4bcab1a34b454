/* Stand-in for the Weibo SDK's WeiboAuth (sign-in with Weibo): it keeps nothing, as Weibo is not installed here. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
    }
}
