/*
 * Turns an account reply into a UserInfo by reading the first entry of body.users and copying each
 * known field it finds onto the bean. Fields absent from the reply are left as the new UserInfo
 * holds them. Any parse error ends the copying early, but the bean filled so far is still
 * returned.
 */
package com.telnero.ecard.model.profile.api;

import android.text.TextUtils;

import com.telnero.ecard.model.bean.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoParser {

    /**
     * obj must not be null, because has runs outside the try. A reply without body returns an
     * empty UserInfo.
     */
    public static UserInfo parseUserInfo(JSONObject obj) {
        UserInfo user = new UserInfo();

        if (obj.has("body")) {
            try {
                JSONObject bodyObj = obj.getJSONObject("body");
                if (bodyObj.has("users")) {
                    JSONArray usersObj = bodyObj.getJSONArray("users");
                    // Only index 0 is read; an empty users array throws here, and the user comes
                    // back with no fields set.
                    JSONObject userObj = usersObj.getJSONObject(0);

                    if (userObj.has("clientid")) {
                        String accountId = userObj.getString("clientid");
                        user.setAccountId(accountId);
                    }
                    if (userObj.has("avatar")) {
                        String avatarPath = userObj.getString("avatar");
                        user.setAvatarPath(avatarPath);
                    }

                    if (userObj.has("realname")) {
                        String chinesename = userObj.getString("realname");
                        user.setChineseName(chinesename);
                    }

                    // weinfo is itself a JSON text. The nickname becomes empty when that text is
                    // empty or lacks nickname, but is left unset when weinfo is missing
                    // altogether.
                    if (userObj.has("weinfo")) {
                        String weinfo = userObj.getString("weinfo");
                        String nickName = "";
                        if (!TextUtils.isEmpty(weinfo)) {
                            // Invalid weinfo text throws here, which skips every field after it,
                            // such as enname and address.
                            JSONObject weinfoObj = new JSONObject(weinfo);
                            if (weinfoObj.has("nickname")) {
                                nickName = weinfoObj.getString("nickname");
                            }
                        }
                        user.setNickName(nickName);
                    }

                    if (userObj.has("enname")) {
                        String englishname = userObj.getString("enname");
                        user.setEnglishName(englishname);
                    }

                    if (userObj.has("title")) {
                        String jobTitle = userObj.getString("title");
                        user.setJobTitle(jobTitle);
                    }

                    if (userObj.has("cellphone")) {
                        String mobile = userObj.getString("cellphone");
                        user.setMobile(mobile);
                    }

                    if (userObj.has("telephone")) {
                        String phone = userObj.getString("telephone");
                        user.setPhone(phone);
                    }

                    if (userObj.has("email1")) {
                        String email = userObj.getString("email1");
                        user.setEmail(email);
                    }

                    if (userObj.has("company")) {
                        String companyName = userObj.getString("company");
                        user.setCompanyName(companyName);
                    }

                    if (userObj.has("url")) {
                        String url = userObj.getString("url");
                        user.setUrl(url);
                    }

                    if (userObj.has("address")) {
                        String address = userObj.getString("address");
                        user.setAddress(address);
                    }
                }
            } catch (Exception e) {
                // Catches any Exception, including a body that is not an object or a field of the
                // wrong type, so errors inside the try never escape the method.
                e.printStackTrace();
            }
        }
        return user;
    }
}
