package com.telnero.ecard.model.schedule.remote;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.net.ApiClient;

/**
 * Schedule calls that ApiEndpoints has no helper for.
 */
public class ScheduleRemote extends ApiClient {

    /**
     * Asks the server to set up the account's schedules (POST /contact/schedule/init). The shared
     * client sends the current access token, the same one the caller fetched.
     */
    public static void initSchedule(Context context, String accessToken, RequestParams params,
                                    JsonHttpResponseHandler handler) {
        sendPost(context, scheduleInitUrl, params, handler);
    }
}
