package com.telnero.ecard.framework.net.api;

import com.telnero.ecard.framework.net.response.BodyResponse;
import com.telnero.ecard.framework.net.response.HeadResponse;
import com.telnero.ecard.framework.net.response.ListBody;
import com.telnero.ecard.framework.net.response.UserConfigListItem;

import e.c.c_2;
import e.c.e_2;
import e.c.f;
import e.c.o;
import e.c.t;

import io.reactivex.Flowable;

public interface UserConfigApi {
    /**
     * Reading and writing share one path, and optname selects the setting in both.
     */
    @f(a = "/account/apistore/userconfig")
    Flowable<BodyResponse<ListBody<UserConfigListItem>>> getUserConfig(
            @t(a = "optname") String optName);

    /**
     * Only a header comes back, so test the result with HeadResponse.isSuccessful.
     */
    @o(a = "/account/apistore/userconfig")
    @e_2
    Flowable<HeadResponse> setUserConfig(
            @c_2(a = "optname") String optName,
            @c_2(a = "optvalue") String optValue);
}
