/*
 * Static wrappers for card-group requests. Create, list, edit and delete all target groupUrl and
 * differ by which inherited ApiClient helper sends them: requestFriend for create,
 * requestFriendRequest for list, requestMergeCard for edit, and requestCustom with null headers
 * for delete. Sync goes through requestFriend to groupSyncUrl, and member listing uses
 * vcardExchangeUrl from ApiClient. Each method passes the caller's isInput unchanged.
 */
package com.telnero.ecard.model.cards.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

public class GroupApi extends ApiClient {
    public static final String groupUrl = apiScheme + apiHost + "/contact/vcard/group";
    /**
     * This is groupUrl with "/sync" appended; only syncGroup sends to it.
     */
    private static final String groupSyncUrl = apiScheme + apiHost + "/contact/vcard/group/sync";


    /**
     * 同步分组
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void syncGroup(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestFriend(context, groupSyncUrl, parentParams, finishListener, isInput);
    }

    public static void listGroup(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestFriendRequest(context, groupUrl, parentParams, finishListener, isInput);
    }


    /**
     * 创建分组
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void createGroup(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestFriend(context, groupUrl, parentParams, finishListener, isInput);
    }

    /**
     * 编辑分组
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void updateGroup(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        // Editing reaches groupUrl through requestMergeCard, the same helper
        // RemarkApi.updateRemark uses.
        requestMergeCard(context, groupUrl, parentParams, finishListener, isInput);
    }


    /**
     * 删除分组
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void deleteGroup(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        // Deletion goes to groupUrl, the same URL used for creating and editing.
        requestCustom(context, groupUrl, null, parentParams, finishListener, isInput);// without headers
    }

    public static void listGroupMembers(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        // Members come from vcardExchangeUrl, inherited from ApiClient, not from a group URL, so
        // any group selection has to travel in parentParams.
        requestFriendRequest(context, vcardExchangeUrl, parentParams, finishListener, isInput);
    }


}
