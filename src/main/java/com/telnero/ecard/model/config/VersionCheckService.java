/*
 * Asks the server whether a newer app version exists and hands the answer to an UpdateListener.
 * checkNewVersion sends the device name "android" and the version number from AppUtil through
 * ApiClient.requestUpdate, then parses the JSON reply in the callback. Only a head status of 0
 * together with a body yields ready=true with the body's fields. Every other path reports
 * ready=false with forceUpdate 0, null strings and bForce false. That includes transport failure
 * and JSONException. On success, the caller's bForce flag is passed back unchanged.
 */
package com.telnero.ecard.model.config;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.Logger;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckService {



    /**
     * ready says whether the other arguments carry data. When it is false, forceUpdate is 0, every
     * string is null and bForce is false.
     */
    public interface UpdateListener{
        public void onUpdateResult(boolean ready,int forceUpdate,String message,String leftButton,String apkPath,
                                   String rightButton,String datetime,String versions,boolean bForce);
    }

    /**
     * Asks the server for a newer app version; obj must be an UpdateListener.
     */
    public static void checkNewVersion(Object obj,boolean bForce){
        Logger.info("login", "checkNewVersion()");

        // The cast runs before any request is built, so an argument that is not an UpdateListener
        // fails at once with ClassCastException.
        final UpdateListener listener = (UpdateListener)obj;
        // This copy is final so the anonymous handler below can read it.
        final boolean mbForce = bForce;

        Logger.info("SettingsCheckNewVersion", "force update updateMessage...");
        RequestParams requestParams = new RequestParams();
        requestParams.put("device", "android");
        requestParams.put("versionnumber", AppUtil.getAppVersion2());

        // The request runs asynchronously, so the handler's callbacks fire after checkNewVersion
        // has already returned.
        ApiClient.requestUpdate(BaseApplication.getAppContext(), null, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                Logger.info("login", "checkNewVersion() statusCode = " + statusCode);
                Logger.info("login", "checkNewVersion() errorResponse = " + errorResponse);
                super.onFailure(statusCode, headers, throwable, errorResponse);


                // A failed request gives no usable update data, so ready is false whatever
                // errorResponse holds.
                listener.onUpdateResult(false,0,null,null,null,null,null,null,false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.error("SettingsCheckNewVersion" , "response:" + response);
                try {

                    // Without a head, or with a head of status 0 but no body, a false result
                    // is reported.
                    if (response.has("head")) {
                        JSONObject head = response.getJSONObject("head");
                        String status = head.getString("status");
                        Logger.debug("SettingsCheckNewVersion", "status= " + status);

                        // Status 0 counts as success. Any other number goes to the error branch
                        // below.
                        if (Integer.parseInt(status) == 0) {
                            if (response.has("body")) {
                                JSONObject body = (JSONObject) response.get("body");
                                // Each field keeps its initial value when its key is missing. For
                                // example, a body of {"update_install":1} reports ready=true and
                                // forceUpdate 1, with every string still at the value set here.
                                int update_install = 0;
                                String strApkExplain = "", apkPath = "", datetime = "", versions = "", leftButton = "", rightButton = "";

                                // The listener receives the app_id value as its versions argument.
                                if (body.has("app_id")) {
                                    versions = body.getString("app_id");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage versions = (" + versions + ")");
                                }
                                if (body.has("update_install")) {
                                    update_install = body.getInt("update_install");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage update_install = (" + update_install + ")");
                                }
                                if (body.has("update_log")) {
                                    String update_log = body.getString("update_log");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage update_log = (" + update_log + ")");
                                }
                                if (body.has("datetime")) {
                                    datetime = body.getString("datetime");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage datetime = (" + datetime + ")");
                                }
                                // load_path becomes apkPath, message becomes the message argument,
                                // and leftbutton and rightbutton become the two button labels.
                                if (body.has("load_path")) {
                                    apkPath = body.getString("load_path");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage apkPath = (" + apkPath + ")");
                                }
                                if (body.has("message")) {
                                    strApkExplain = body.getString("message");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage apkExplain = (" + strApkExplain + ")");
                                }
                                if (body.has("leftbutton")) {
                                    leftButton = body.getString("leftbutton");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage leftbutton = (" + leftButton + ")");
                                }
                                if (body.has("rightbutton")) {
                                    rightButton = body.getString("rightbutton");
                                    Logger.debug("SettingsCheckNewVersion", "updateMessage rightbutton = (" + rightButton + ")");
                                }
                                // The argument order follows UpdateListener's signature, with
                                // apkPath placed between leftButton and rightButton rather than in
                                // the order the keys were read.
                                listener.onUpdateResult(true,update_install,strApkExplain,leftButton,apkPath,rightButton,datetime,versions,mbForce);

                            } else {
                                listener.onUpdateResult(false,0,null,null,null,null,null,null,false);
                            }
                        } else {
                            // The error object is optional here and is only logged. Either way,
                            // the listener gets false.
                            if (head.has("error")) {
                                JSONObject error = head.getJSONObject("error");
                                String errorcode = error.getString("errorcode");
                                Logger.debug("SettingsCheckNewVersion", "error= " + error);
                                Logger.debug("SettingsCheckNewVersion", "errorcode= " + errorcode);
                            }
                            listener.onUpdateResult(false,0,null,null,null,null,null,null,false);
                        }
                    } else {
                        listener.onUpdateResult(false,0,null,null,null,null,null,null,false);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    listener.onUpdateResult(false,0,null,null,null,null,null,null,false);
                }

            }


        });
    }

}
