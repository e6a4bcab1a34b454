/*
 * Static wrappers that send card-sync requests by handing a URL, the caller's params and handler,
 * and a boolean to request helpers inherited from ApiClient. Recommendation letters and card-ID
 * changes each come as a pair of methods that differ only in that boolean. Of the URLs declared
 * here, the methods send to recommendLetterUrl, searchUrl and changeCardIdUrl.
 */
package com.telnero.ecard.model.cards.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

public class CardSyncClient extends ApiClient {
    private static final String relationPermissionUrl = apiScheme + apiHost + "/contact/common/relationpermission";
    private static final String recommendLetterUrl = apiScheme + apiHost + "/contact/common/recommendletter";
    private static final String handleLetterUrl = apiScheme + apiHost + "/contact/common/handleletter";
    private static final String mutualFriendUrl = apiScheme + apiHost + "/account/apistore/mutualfriend";
    private static final String checkAccountUrl = apiScheme + apiHost + "/oauth/apistore/checkaccount";
    private static final String friendUrl = apiScheme + apiHost + "/account/friend";
    private static final String relationContactUrl = apiScheme + apiHost + "/relation/apistore/relationcontact";
    public static final String cardDynamicUrl = apiScheme + apiHost + "/contact/common/carddynamic";
    public static final String changeCardIdUrl = apiScheme + apiHost + "/contact/common/changecardid";
    /**
     * Not final, unlike the other URLs, so it can be reassigned; search reads its current value on
     * every call.
     */
    private static String searchUrl = apiScheme + apiHost + "/contact/common/getsearch";


    /**
     * Sends a recommendation letter (cards of one user to another); moveFriends blocks until the
     * handler has run, moveFriendsAsync returns at once.
     */
    public static void moveFriends(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener) {
        requestFriend(context, recommendLetterUrl, parentParams, finishListener, true);
    }

    public static void moveFriendsAsync(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener) {
        requestFriend(context, recommendLetterUrl, parentParams, finishListener, false);
    }

    /**
     * Goes through requestFriendRequest rather than requestFriend, passing the caller's isInput
     * through unchanged.
     */
    public static void search(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestFriendRequest(context, searchUrl, parentParams, finishListener, isInput);
    }

    /**
     * enableChangeCardId and disableChangeCardId send to the same URL with the same params.
     * Nothing here tells them apart except true or false as the last argument to requestFriend.
     */
    public static void enableChangeCardId(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener) {
        requestFriend(context, changeCardIdUrl, parentParams, finishListener, true);
    }

    public static void disableChangeCardId(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener) {
        requestFriend(context, changeCardIdUrl, parentParams, finishListener, false);
    }


}
