/*
 * Base handler for asynchronous JSON HTTP replies: it copies head.status, head.error.errorcode,
 * head.error.description and body into a map and sends the reply to handleSuccess when the status
 * is 0 and to handleFailure otherwise. Subclasses override handleSuccess and handleError. Failures
 * and cancels end in notifyListener(false), while handleSuccess is empty here, so a subclass must
 * call notifyListener(true) itself. The update listener is static, so every handler shares one.
 */
package com.telnero.ecard.framework.net;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class JsonResponseHandler extends JsonHttpResponseHandler {

    public static interface FinishListener {
        public void onFinished(boolean success);
    }

    /**
     * Optional, may be null; notifyListener then does nothing.
     */
    private final FinishListener listener;

    /**
     * The app-wide listener for a server request to check the app version or the login again;
     * one for all handlers (CoreService registers itself).
     */
    public static interface OraUpdateListener {
        public void updateMessage();

        public void checkLoginStatus();
    }

    /**
     * Static: setting it through any instance replaces it for all handlers.
     */
    private static OraUpdateListener updateListener;

    public void setORAUpdateListener(OraUpdateListener listener) {
        updateListener = listener;
    }

    public JsonResponseHandler() {
        this(null);
    }

    public JsonResponseHandler(FinishListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * A missing head or status, a non-integer status or a null json all give 0, so for example
     * {"body":{}} counts as success, while {"head":{"status":3}} gives 3 and fails.
     */
    public static int parseStatus(JSONObject json) {
        int status = 0;
        try {
            status = json.getJSONObject("head").getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure leaves the status at 0
        }
        return status;
    }

    /**
     * Gives null only for null input; a non-JSONObject gives an empty map, and a JSONException
     * keeps the keys already copied.
     */
    protected HashMap<String, Object> parseResponse(Object response) {
        HashMap<String, Object> resp = new HashMap<String, Object>();
        if (response == null) {
            return null;
        }
        try {
            if (response instanceof JSONObject) {
                JSONObject responseObj = ((JSONObject) response);
                if (responseObj.has("head")) {
                    JSONObject head = responseObj.getJSONObject("head");
                    if (head.has("status")) {
                        resp.put("status", head.get("status"));
                    }
                    if (head.has("error")) {
                        JSONObject error = head.getJSONObject("error");
                        if (error.has("errorcode")) {
                            resp.put("errorcode", error.get("errorcode"));
                        }
                        if (error.has("description")) {
                            resp.put("description", error.get("description"));
                        }
                    }
                }
                if (responseObj.has("body")) {
                    resp.put("body", responseObj.get("body"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;
    }

    @Override
    public void onCancel() {
        // The listener is told of the failure before the parent handles the cancel.
        notifyListener(false);
        super.onCancel();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
        super.onFailure(statusCode, headers, responseBody, e);
        // This overload has no JSON reply to parse, so handleFailure gets null and reports code 0
        // with "Unknown error!".
        handleFailure(statusCode, (HashMap<String, Object>) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject e) {
        super.onFailure(statusCode, headers, throwable, e);
        handleFailure(statusCode, parseResponse(e));
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
        super.onSuccess(statusCode, headers, json);
        final HashMap<String, Object> responseResult = parseResponse(json);
        // The status is read from the raw json again instead of from the map, so a missing status
        // still counts as success.
        if (parseStatus(json) == 0) {
            handleSuccess(statusCode, responseResult);
        } else {
            handleFailure(statusCode, responseResult);
        }
    }

    public void handleSuccess(int statusCode, HashMap<String, Object> result) {
    }

    public void handleFailure(int statusCode, HashMap<String, Object> result) {
        if (result != null) {
            int errorcode = 0;
            String description = "";
            if (result.containsKey("errorcode")) {
                // The casts need errorcode to arrive as a JSON integer and description as a JSON
                // string; absent keys keep 0 and "".
                errorcode = (Integer) result.get("errorcode");
            }
            if (result.containsKey("description")) {
                description = (String) result.get("description");
            }
            handleError(errorcode, description);
        } else {
            handleError(0, "Unknown error!");
        }
    }

    /**
     * The default only signals failure; an override that skips super leaves the FinishListener
     * uninformed.
     */
    public void handleError(int errorCode, String description) {
        notifyListener(false);
    }

    public void notifyListener(boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
