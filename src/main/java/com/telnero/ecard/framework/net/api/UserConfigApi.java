/*
 * Reads and writes one named user setting. The GET returns matching name/value items in a
 * ListBody, and the POST stores a value and returns only a header, which HeadResponse.isSuccessful
 * checks.
 */
package com.telnero.ecard.framework.net.api;

import com.telnero.ecard.framework.net.response.BodyResponse;
import com.telnero.ecard.framework.net.response.HeadResponse;
import com.telnero.ecard.framework.net.response.ListBody;
import com.telnero.ecard.framework.net.response.UserConfigListItem;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import io.reactivex.Flowable;

public interface UserConfigApi {
    @GET("/account/apistore/userconfig")
    Flowable<BodyResponse<ListBody<UserConfigListItem>>> getUserConfig(
            @Query("optname") String optName);

    /**
     * Same path as getUserConfig, only the HTTP method differs. optname and optvalue go in the
     * form body.
     */
    @POST("/account/apistore/userconfig")
    @FormUrlEncoded
    Flowable<HeadResponse> setUserConfig(
            @Field("optname") String optName,
            @Field("optvalue") String optValue);
}
