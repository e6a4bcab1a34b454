/*
 * Returns the current user's id, taken from the account info that LoginModel.getAccountInfo gives
 * for the passed context.
 */
package com.telnero.ecard.framework.datamanager.lock;

import android.content.Context;
import android.net.Uri;

import com.telnero.ecard.model.login.LoginModel;

public class UserInfoHelper {

    private static Uri USER_INFO_URI = Uri.parse("content://com.telnero.ecard.messaging.provider/user_infos");


    /**
     * 获取当前用户Id
     */
    public static String getUserId(Context context) {
        return LoginModel.getAccountInfo(context).getUserId();
    }
}
