/*
 * Reads a response made of a head, holding a status and an error, plus a body. Status 0 means
 * success, and getBody returns the body only in that case. A missing head or status reads as 1, so
 * getBody then returns null.
 */
package com.telnero.ecard.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json返回的工具类
 */
public class JsonResponseUtil {


    /**
     * Returns null when there is no "head". getStatus and parseError treat
     * that like a head with no "status" or "error".
     */
    public static JSONObject getHead(JSONObject response) throws JSONException {
        JSONObject head = response.has("head")?response.getJSONObject("head"):null;
        return head;
    }

    public static int getStatus(JSONObject response) throws JSONException {
        JSONObject head = getHead(response);
        // Example: {"head":{"status":0}} gives 0, while {} or a head without a status gives 1.
        int status = head!=null&&head.has("status")?head.getInt("status"):1;
        return status;
    }

    public static JSONObject getBody(JSONObject response) throws JSONException {
        int status = getStatus(response);
        JSONObject body = null;
        if(status==0&&response.has("body")){
            body = response.getJSONObject("body");
        }
        return body;
    }

    public static ErrorInfo parseError(JSONObject response){
        ErrorInfo errorInfo = new ErrorInfo();

        try {
            JSONObject head = getHead(response);
            // Absent fields keep their defaults, errorCode 0 and description null. A
            // JSONException, such as an error value that is not an object, is printed and the
            // partly filled result is returned, so this method never returns null.
            if(head!=null&&head.has("error")){
                JSONObject error = head.getJSONObject("error");
                if(error.has("errorcode")){
                    errorInfo.errorCode = error.getInt("errorcode");
                }
                if(error.has("description")){
                    errorInfo.description = error.getString("description");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errorInfo;
    }

    public static class ErrorInfo{
        public int errorCode;
        public String description;

        public ErrorInfo(){}

        public ErrorInfo(int errorCode,String description){
            this.errorCode = errorCode;
            this.description = description;
        }


    }




}
