package com.telnero.ecard.framework.net.api;

import com.telnero.ecard.framework.net.response.BodyResponse;
import com.telnero.ecard.framework.net.response.FunctionCardSyncListItem;
import com.telnero.ecard.framework.net.response.ListBody;
import com.telnero.ecard.framework.net.response.ListsBody;
import com.telnero.ecard.model.bean.FunctionCardBean;

import e.c.c_2;
import e.c.e_2;
import e.c.f;
import e.c.o;
import e.c.t;

import io.reactivex.Flowable;

public interface FunctionCardApi {
    /**
     * Counts are sent as strings, so callers format rows themselves. Check isSucceeded before
     * reading the lists body.
     */
    @f(a = "/cardpackage/funccard/get")
    Flowable<BodyResponse<ListsBody<FunctionCardBean>>> getFunctionCards(
            @t(a = "cardid") String cardId,
            @t(a = "rows") String rows);

    /**
     * modifytime is sent as a string here, while each returned item carries it as a long.
     */
    @o(a = "/common/apistore/sync")
    @e_2
    Flowable<BodyResponse<ListBody<FunctionCardSyncListItem>>> syncFunctionCards(
            @c_2(a = "module") String module,
            @c_2(a = "modifytime") String modifyTime,
            @c_2(a = "rows") String rows);
}
