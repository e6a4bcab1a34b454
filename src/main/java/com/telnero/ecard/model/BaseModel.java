/*
 * A serializable base for data models that holds a simple-name tag, the application context and
 * the current user's id, which it takes from the stored login account when construction begins.
 */
package com.telnero.ecard.model;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.model.login.LoginModel;

import java.io.Serializable;

/**
 * 数据模型的基类
 */
public abstract class BaseModel implements Serializable {
    public String tag = getClass().getSimpleName();
    protected String userId;
    /**
     * Transient, so it is null after deserialization; it is set to the application context, not to
     * the context that was passed.
     */
    protected transient Context appContext;

    /**
     * 默认构造
     *
     * @param context Context
     */
    public BaseModel(Context context) {
        if (context != null) {
            appContext = BaseApplication.getAppContext();
        }
        // No initializer sets userId before this line, so the logged-in account's user name is
        // always read here.
        if (TextUtils.isEmpty(userId)) {
            userId = LoginModel.getAccountInfo(BaseApplication.getAppContext())
                    .getMUserName();
        }
    }

}
