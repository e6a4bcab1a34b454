package com.telnero.ecard.framework.datamanager.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The head of a server reply, read from its JSON text: status and error (errorcode, description).
 */
public class ErrorResponse extends ResponseHeader {

    /** Null when the text is not a JSON object with a head. */
    public static ErrorResponse parse(String body) {
        if (body == null) {
            return null;
        }
        try {
            JSONObject head = new JSONObject(body).optJSONObject("head");
            if (head == null) {
                return null;
            }
            ErrorResponse response = new ErrorResponse();
            response.setStatus(head.optInt("status", 0));
            JSONObject error = head.optJSONObject("error");
            if (error != null) {
                Error e = new Error();
                e.setErrorcode(error.optInt("errorcode"));
                e.setDescription(error.optString("description", null));
                response.setError(e);
            }
            return response;
        } catch (JSONException e) {
            return null;
        }
    }
}
