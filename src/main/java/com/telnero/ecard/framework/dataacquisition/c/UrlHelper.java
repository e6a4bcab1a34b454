/*
 * Builds the upload URL from host, port and path, and hand-assembles the request JSON: a fixed
 * head object, then a body object holding device fields read from CommonInfoPrefs, the row's
 * client id, and an action array into which each row's stored data is copied as is.
 * buildSingleJson takes one UserAction and buildBatchJson a list. buildUrl also records its result
 * in the static lastUrl.
 */
package com.telnero.ecard.framework.dataacquisition.c;

import android.content.Context;

import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.dataacquisition.database.UserAction;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.StringUtils2;

import java.util.List;

/**
 * 拼接url地址
 *
 */

public class UrlHelper {
    private static String tag = "UrlHelper";
    /**
     * Overwritten by each buildUrl call, so it holds the latest URL built; empty until the first
     * call.
     */
    public static String lastUrl = "";

    private String host = null;
    private String port = null;
    private String path = null;

    /**
     * A null or empty port becomes ":443" when the host text starts with "https" and stays empty
     * otherwise; a given port is used verbatim, so it must already carry its leading colon because
     * buildUrl joins the parts without separators.
     */
    UrlHelper( String host, String port, String path) {
        this.host = host;
        if (port == null || port.equals("")) {
            if (!StringUtils2.isBlank(this.host) && this.host.startsWith("https")) {
                this.port = ":443";
            } else {
                this.port = "";
            }
        } else {
            this.port = port;
        }
        this.path = path;
    }

    /**
     *生成单条Json
     * @param context
     * @param data 一个UserAction对象
     * @return
     */
    public static String buildSingleJson(Context context, UserAction data) {
        String jsonStr = "{";
        jsonStr += headerJson();
        jsonStr += bodyJson(context,data);
        jsonStr += "}";
        return jsonStr;
    }

    /**
     * 生成多条Json
     * @param context
     * @param logDataList 一个UserAction列表
     * @return
     */
    public static String buildBatchJson(Context context, List<UserAction> logDataList) {
        String jsonStr = "{";
        jsonStr += headerJson();
        jsonStr += batchBodyJson(context, logDataList);
        jsonStr += "}";
        return jsonStr;
    }

    /**
     * Quotes key and value exactly as given: keyValue("type", "1") yields "type" : "1", and a null
     * value is written as the text null inside the quotes.
     */
    private static String keyValue(String key, String value) {
        return "\"" + key + "\" : \"" + value +"\"";
    }

    /**
     * Yields "head" : {"version" : "1.1","type" : "1"} , with a trailing comma, so the body text
     * must follow it directly inside the outer braces.
     */
    private static String headerJson() {
        String headerJson = "\"head\" : {";
        headerJson += keyValue("version","1.1");
        headerJson += "," + keyValue("type","1");
        headerJson += "} ,";
        return headerJson;
    }

    /**
     * Fields are written in a fixed order, every value from CommonInfoPrefs except userId, which
     * comes from the row's client id. The row's data is inserted unchanged as the only array
     * element, so it must be valid JSON by itself.
     */
    private static String bodyJson(Context context, UserAction data) {
        String bodyJson = "\"body\":{";
        String  value = CommonInfoPrefs.getString(context, "channel");
        bodyJson += keyValue("channel", value);
        value = CommonInfoPrefs.getString(context, "platform");
        bodyJson += "," + keyValue("platform", value);
        value = CommonInfoPrefs.getString(context, "sysVersion");
        bodyJson += "," + keyValue("sysVersion", value);
        value = CommonInfoPrefs.getString(context, "proVersion");
        bodyJson += "," + keyValue("proVersion", value);
        value = CommonInfoPrefs.getString(context, "brand");
        bodyJson += "," + keyValue("brand", value);
        value = CommonInfoPrefs.getString(context, "model");
        bodyJson += "," + keyValue("model", value);
        value = CommonInfoPrefs.getString(context, "deviceId");
        bodyJson += "," + keyValue("deviceId", value);
        value = data.getClientId();
        bodyJson += "," + keyValue("userId", value);
        value = CommonInfoPrefs.getString(context, "language");
        bodyJson += "," + keyValue("language", value);
        bodyJson += ",";

        bodyJson += "\"action\" : [";
        bodyJson += data.getData();
        bodyJson += "] }";

        return bodyJson;

    }

    /**
     * Same fields as bodyJson, but userId is taken from the first row only, so every row in the
     * list is reported under that client id; doBatchSend builds each list from a single client id
     * query. An empty list throws at get(0).
     */
    private static String batchBodyJson(Context context, List<UserAction> logDataList) {

        String value = null;
        StringBuffer bdBodyJson = new StringBuffer();
        bdBodyJson.append("\"");
        bdBodyJson.append("body");
        bdBodyJson.append("\"");
        bdBodyJson.append(":");
        bdBodyJson.append("{");
        value = CommonInfoPrefs.getString(context, "channel");
        bdBodyJson.append(keyValue("channel", value));
        bdBodyJson.append(",");
        value = CommonInfoPrefs.getString(context, "platform");
        bdBodyJson.append(keyValue("platform", value));
        bdBodyJson.append(",");
        value = CommonInfoPrefs.getString(context, "sysVersion");
        bdBodyJson.append(keyValue("sysVersion", value));
        bdBodyJson.append(",");
        value = CommonInfoPrefs.getString(context, "proVersion");
        bdBodyJson.append(keyValue("proVersion", value));
        bdBodyJson.append(",");
        value = CommonInfoPrefs.getString(context, "brand");
        bdBodyJson.append(keyValue("brand", value));
        bdBodyJson.append(",");
        value = CommonInfoPrefs.getString(context, "model");
        bdBodyJson.append(keyValue("model", value));
        bdBodyJson.append(",");
        value = CommonInfoPrefs.getString(context, "deviceId");
        bdBodyJson.append(keyValue("deviceId", value));
        bdBodyJson.append(",");
        value = logDataList.get(0).getClientId();
        bdBodyJson.append(keyValue("userId", value));
        bdBodyJson.append(",");
        value = CommonInfoPrefs.getString(context, "language");
        bdBodyJson.append(keyValue("language", value));
        bdBodyJson.append(",");


        bdBodyJson.append("\"action\" : [");
        int count = 0;
        int listSize = logDataList.size();
        // Commas go between elements but not after the last, so three rows give [d1,d2,d3].
        for (UserAction d:logDataList) {
            bdBodyJson.append(d.getData());
            count++;
            if (count < listSize)
                bdBodyJson.append(",");
        }
        bdBodyJson.append("] }");
        return bdBodyJson.toString();

    }

    public String buildUrl() {
        String ret = host + port + path;

        Logger.info(tag, "joint url is: " +  ret);
        lastUrl = ret;
        return ret;
    }
}
