/*
 * Static wrappers for card remark requests. Most methods hand remarkUrl, the caller's params and
 * handler, and isInput to an inherited ApiClient helper. The helper picked is what sets the
 * operations apart: add uses requestFriend, add without headers uses requestCustom with null, edit
 * uses requestMergeCard and delete uses requestFriendRequest. getRemark instead sends a GET itself
 * on the inherited secondHttpClient with an explicit token and headers.
 */
package com.telnero.ecard.model.cards.api;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

import org.apache.http.Header;

public class RemarkApi extends ApiClient {
    private static final String relatedPersonUrl = apiScheme + apiHost + "/contact/relatedperson";
    /**
     * Not final, so it can be reassigned; syncRemark reads it on every call.
     */
    private static String syncRemarkUrl = apiScheme + apiHost + "/contact/common/syncremark";
    private static final String remarkUrl = apiScheme + apiHost + "/contact/remark";
    /**
     * Same name as CardExtensionApi.uploadUrl but a different path, so code that uses both must
     * qualify each with its class name.
     */
    public static final String uploadUrl = apiScheme + apiHost + "/upload";

    public static void syncRemark(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestFriendRequest(context, syncRemarkUrl, parentParams, finishListener, isInput);
    }

    /**
     * 增加备注
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void addRemark(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestFriend(context, remarkUrl, parentParams, finishListener, isInput);
    }


    /**
     * 增加备注 without headers
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void addRemarkNoHeaders(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestCustom(context, remarkUrl, null, parentParams, finishListener, isInput);
    }


    /**
     * 编辑备注
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void updateRemark(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestMergeCard(context, remarkUrl, parentParams, finishListener, isInput);
    }

    /**
     * 删除备注
     *
     * @param context
     * @param parentParams
     * @param finishListener
     */
    public static void deleteRemark(Context context, RequestParams parentParams, JsonHttpResponseHandler finishListener, boolean isInput) {
        // Deletion goes to remarkUrl through requestFriendRequest, the same helper syncRemark
        // uses.
        requestFriendRequest(context, remarkUrl, parentParams, finishListener, isInput);
    }



    /**
     * Sends to this class's uploadUrl, not the CardExtensionApi one, through requestFriend.
     */
    public static void uploadRemarkFile(Context context, RequestParams params, JsonHttpResponseHandler finishListener, boolean isInput) {
        requestFriend(context, uploadUrl, params, finishListener, isInput);
    }


    /**
     * Sets the token on secondHttpClient rather than httpClient, so the client used by the other
     * token calls is not touched; params become the query string of the GET.
     */
    public static void getRemark(Context context, String accessToken, Header[] headers, RequestParams params, JsonHttpResponseHandler finishListener) {
        secondHttpClient.addHeader("AccessToken", accessToken);
        secondHttpClient.get(context, remarkUrl, headers, params, finishListener);
    }
}
