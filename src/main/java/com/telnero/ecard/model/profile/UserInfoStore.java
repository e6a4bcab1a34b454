/*
 * Persists one profile per account in a preferences file named "UserInfo_" plus the account id.
 * getCurrentUser resolves the logged-in account id through LoginModel and loads that file;
 * loadUserInfo fills each field with the stored string or "" when absent, and saveUserInfo writes
 * the fields back under the same keys. Several keys map to properties with other names, for
 * example website to swapFax and nickname to swapDepartment, so a new field must use the same key
 * in both methods.
 */
package com.telnero.ecard.model.profile;

import android.content.Context;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.PreferencesHelper;
import com.telnero.ecard.model.bean.UserInfo;
import com.telnero.ecard.model.login.LoginModel;

public class UserInfoStore {

    /**
     *  user info key
     */
    private static final String KEY_USERID = "clientId";
    private static final String KEY_PHOTO = "avatar";
    private static final String KEY_FIRST_NAME = "name";
    private static final String KEY_LAST_NAME = "enname";
    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_HOME = "telephone";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_TITLE = "title";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_WEBSITE = "website";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_EMPLOYEE_ID = "nickname";

    /**
     * The result follows loadUserInfo, so it is non-null for a non-null context even when nothing
     * was ever saved for this account.
     */
    public static UserInfo getCurrentUser(Context cx) {
        String accountId = LoginModel.getAccountInfo(cx).getClientId();
        return loadUserInfo(cx, accountId);
    }

    /**
     * Returns null only for a null context; otherwise a filled object, with "" for every absent
     * key.
     */
    public static UserInfo loadUserInfo(Context cx, String userId) {
        UserInfo userInfo = new UserInfo();

        if (null == cx) {
            userInfo = null;
        } else {
            // A null userId is concatenated as "null", giving the file "UserInfo_null".
            PreferencesHelper helper = new PreferencesHelper(cx, "UserInfo_" + userId);


            // user info
            String photo = helper.getString(KEY_PHOTO, "");
            // Every read defaults to "", so an account that was never saved yields a profile of
            // empty strings rather than nulls.
            String fullNameCn = helper.getString(KEY_FIRST_NAME, "");
            String fullNameEn = helper.getString(KEY_LAST_NAME, "");
            String mobile = helper.getString(KEY_MOBILE, "");
            String home = helper.getString(KEY_HOME, "");
            String email = helper.getString(KEY_EMAIL, "");
            String position = helper.getString(KEY_TITLE, "");
            String company = helper.getString(KEY_COMPANY, "");
            String website = helper.getString(KEY_WEBSITE, "");
            String address = helper.getString(KEY_ADDRESS, "");
            String employeeCode = helper.getString(KEY_EMPLOYEE_ID,"");

            // The account id is taken from the argument, not read back from the stored clientId
            // key.
            userInfo.setAccountId(userId);
            userInfo.setAvatarPath(photo);
            userInfo.setName(fullNameCn);
            userInfo.setEnName(fullNameEn);
            userInfo.setMobile(mobile);
            userInfo.setSwapEmail(home);
            userInfo.setEmail(email);
            userInfo.setTitle(position);
            userInfo.setCompany(company);
            userInfo.setSwapFax(website);
            userInfo.setAddress(address);
            userInfo.setSwapDepartment(employeeCode);
        }
        return userInfo;
    }

    public static void saveUserInfo(Context cx, UserInfo userInfo) {
        // The file name and the stored KEY_USERID both come from the account id. loadUserInfo must
        // get that same value to read this file.
        PreferencesHelper helper = new PreferencesHelper(cx, "UserInfo_" + userInfo.getAccountId());
        helper.putString(KEY_USERID, userInfo.getAccountId());
        // An empty avatar path is not written, so a previously stored path survives; every other
        // key is overwritten with whatever its getter returns.
        if (!TextUtils.isEmpty(userInfo.getAvatarPath())) {
            helper.putString(KEY_PHOTO, userInfo.getAvatarPath());
        }
        helper.putString(KEY_FIRST_NAME, userInfo.getName());
        helper.putString(KEY_LAST_NAME, userInfo.getEnName());
        helper.putString(KEY_MOBILE, userInfo.getSwapPhone());
        helper.putString(KEY_HOME, userInfo.getSwapEmail());
        helper.putString(KEY_EMAIL, userInfo.getEmail());
        helper.putString(KEY_TITLE, userInfo.getTitle());
        helper.putString(KEY_COMPANY, userInfo.getCompany());
        helper.putString(KEY_WEBSITE, userInfo.getSwapFax());
        helper.putString(KEY_ADDRESS, userInfo.getAddress());
        helper.putString(KEY_EMPLOYEE_ID, userInfo.getSwapDepartment());
    }
}
