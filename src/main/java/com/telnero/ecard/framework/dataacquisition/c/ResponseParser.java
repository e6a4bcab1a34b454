/*
 * Pulls the string at body.result out of a reply such as {"body":{"result":"0"}}; the senders
 * compare it with "0" to decide whether to delete what they sent, and a JSONException, such as a
 * missing key, is logged and returns null.
 */
package com.telnero.ecard.framework.dataacquisition.c;

import com.telnero.ecard.framework.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *解析server返回的数据
 */
public class ResponseParser {
    private static String tag = "PaseData";

    public static String parseResult(String userCardJson) {
        String status = null;
        JSONTokener jsonParser = new JSONTokener(userCardJson);
        try {
            JSONObject jsonObj = (JSONObject) jsonParser.nextValue();
            JSONObject bodyObj = jsonObj.getJSONObject("body");
            status = bodyObj.getString("result");
        } catch (JSONException e) {
            Logger.info(tag, "json exception is " + e);
            e.printStackTrace();
        }
        return status;
    }

}
