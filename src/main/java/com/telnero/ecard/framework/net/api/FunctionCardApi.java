/*
 * Retrofit endpoints for function cards. Each call returns an RxJava Flowable that wraps the
 * parsed reply in a BodyResponse, and callers check isSucceeded before reading the body.
 */
package com.telnero.ecard.framework.net.api;

import com.telnero.ecard.framework.net.response.BodyResponse;
import com.telnero.ecard.framework.net.response.FunctionCardSyncListItem;
import com.telnero.ecard.framework.net.response.ListBody;
import com.telnero.ecard.framework.net.response.ListsBody;
import com.telnero.ecard.model.bean.FunctionCardBean;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import io.reactivex.Flowable;

public interface FunctionCardApi {
    /**
     * Both query values travel in the URL. The reply is parsed into ListsBody, whose list field is
     * named lists, not into ListBody.
     */
    @GET("/cardpackage/funccard/get")
    Flowable<BodyResponse<ListsBody<FunctionCardBean>>> getFunctionCards(
            @Query("cardid") String cardId,
            @Query("rows") String rows);

    /**
     * The fields are sent as a form body, and rows and modifytime go as strings. Each returned
     * FunctionCardSyncListItem holds its modify time as a long.
     */
    @POST("/common/apistore/sync")
    @FormUrlEncoded
    Flowable<BodyResponse<ListBody<FunctionCardSyncListItem>>> syncFunctionCards(
            @Field("module") String module,
            @Field("modifytime") String modifyTime,
            @Field("rows") String rows);
}
