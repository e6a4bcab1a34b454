/*
 * Reads the account row whose Login_status is "0" from the account content provider into an
 * ItemEntity. Only the first matching row is used. Text columns are copied only when non-empty,
 * while numeric and invite or expiry columns are copied as read. When no row matches or the query
 * yields no cursor, a blank entity comes back, never null.
 */
package com.telnero.ecard.model.account;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.model.bean.ItemEntity;

public class LoginDataReader {
    public final static Uri LOGIN_URI = Uri.parse("content://com.telnero.ecard.myaccount/RegisterData");

    /**
     * Callers get a new entity on every call; fields whose columns are empty keep the ItemEntity
     * defaults.
     */
    public static ItemEntity loadLoginData(Context context) {
        ItemEntity entity = new ItemEntity();
        Uri uri = LoginDataReader.LOGIN_URI;
        Cursor cursor = null;
        String selection = "Login_status=?";
        String[] selectionArgs = new String[]{"0"};
        String sortOrder = null;
        try {
            ContentResolver contentResolver= context.getContentResolver();
            // A provider that is missing or throws is caught, leaving cursor null, which skips all
            // reading below.
            cursor = contentResolver.query(uri, null, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            if (null != cursor) {
                cursor.close();
            }
        }
        if (null != cursor) {
            // This loop body runs at most once: moveToFirst selects the first row and the break
            // after the last field leaves; an empty cursor makes moveToFirst false, so nothing is
            // read.
            while (cursor.moveToFirst()) {
                String passWord = cursor.getString(cursor.getColumnIndex("Password"));
                if (!TextUtils.isEmpty(passWord)) {
                    // The stored value is passed through DeviceUtil.encodeString only when it has
                    // at most 18 characters; for example a 10-character value is encoded, while a
                    // 24-character value is stored unchanged.
                    if (passWord.length() <= 18) {
                        entity.setPassWord(DeviceUtil.encodeString(passWord));
                    } else {
                        entity.setPassWord(passWord);
                    }
                }

                String userName = cursor.getString(cursor.getColumnIndex("UserName_string"));
                if (!TextUtils.isEmpty(userName)) {
                    entity.setUserName(userName);
                }

                String clientId = cursor.getString(cursor.getColumnIndex("ClientID"));
                if (!TextUtils.isEmpty(clientId)) {
                    entity.setClientId(clientId);
                }

                String token = cursor.getString(cursor.getColumnIndex("Token_string"));
                if (!TextUtils.isEmpty(token)) {
                    entity.setToken(token);
                }
                // getInt returns the stored number with no emptiness check, so an absent value is
                // not skipped the way the text columns are.
                int expired = cursor.getInt(cursor.getColumnIndex("Token_expired"));
                entity.setExpired(expired);

                String mobilePhone = cursor.getString(cursor.getColumnIndex("MobilePhone"));
                if (!TextUtils.isEmpty(mobilePhone)) {
                    entity.setMPhone(mobilePhone);
                }

                String email = cursor.getString(cursor.getColumnIndex("Email"));
                if (!TextUtils.isEmpty(email)) {
                    entity.setEmail(email);
                }

                String country = cursor.getString(cursor.getColumnIndex("Country"));
                if (!TextUtils.isEmpty(country)) {
                    entity.setCountry(country);
                }

                String loginTime = cursor.getString(cursor.getColumnIndex("Login_Time"));
                if (!TextUtils.isEmpty(loginTime)) {
                    entity.setLoginTime(loginTime);
                }
                int imid = cursor.getInt(cursor.getColumnIndex("imid"));
                entity.setImid(imid);

                // Unlike the columns above, these three text values are set even when null or
                // empty.
                String inviteCode = cursor.getString(cursor.getColumnIndex("Invitecode"));
                entity.setInviteCode(inviteCode);

                String expiryDate = cursor.getString(cursor.getColumnIndex("Expirydate"));
                entity.setExpiryDate(expiryDate);

                String overDays = cursor.getString(cursor.getColumnIndex("Overdays"));
                entity.setOverDays(overDays);

                int passed = cursor.getInt(cursor.getColumnIndex("passed"));
                entity.setPassed(passed);

                int loginStatus = cursor.getInt(cursor.getColumnIndex("Login_status"));
                entity.setLoginStatus(loginStatus);
                break;

            }
            // Closed only after a successful query; reached for both empty and filled cursors.
            cursor.close();
        }

        return entity;
    }
}
