/* Stand-in for the Weibo share SDK's TextObject (the Weibo SDK is served by no registry here): the text of a share. */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String title;
    public String text;
}
