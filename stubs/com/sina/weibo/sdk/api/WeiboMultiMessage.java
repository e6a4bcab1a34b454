/* Stand-in for the Weibo share SDK's WeiboMultiMessage: text, picture and web page shared together. */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public WebpageObject mediaObject;
}
