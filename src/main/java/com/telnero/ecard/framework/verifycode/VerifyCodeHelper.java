/*
 * Asks a server to send a verification code to a phone number and later checks the code the user
 * typed. Both requests go through ApiClient with JSON response handlers that report back through
 * VerifyCallback. checkVerifyCode needs the message id, so a caller first waits for onMessageId
 * and then passes on the id it received. Both request methods return a static field as it stands
 * when they return, which holds an earlier value unless the handler has already run, so results
 * should be read from the callbacks.
 */
package com.telnero.ecard.framework.verifycode;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.net.ApiClient;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 对验证码的请求和验证工具类
 */
public class VerifyCodeHelper {

    /**
     * Last verification outcome, written on every reporting path of checkVerifyCode's handler and
     * returned by checkVerifyCode.
     */
    static boolean success;
    /**
     * Listener of the latest requestVerifyCode call; a second request replaces it, so a
     * still-pending first request reports to the newer listener.
     */
    static VerifyCallback callback;

    /**
     * 获取验证码后服务端返回的消息ID
     */
    static String messageId = null;

    /**
     * 获取本地IPv4地址，找不到时返回默认地址
     */
    public static String getLocalIp(){

        try {

            // Walks each interface and each of its addresses in enumeration order and returns the
            // first IPv4 address that is not loopback, skipping IPv6. If getNetworkInterfaces
            // returns null, the resulting NullPointerException is caught like any other exception.
            for(Enumeration<NetworkInterface> en=NetworkInterface.getNetworkInterfaces();
                en.hasMoreElements();){

                NetworkInterface intf=en.nextElement();

                for(Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();
                    enumIpAddr.hasMoreElements();){

                    InetAddress inetAddress=enumIpAddr.nextElement();

                    if(!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address){

                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch(Exception e){

            e.printStackTrace();
        }

        // Reached when no interface has a non-loopback IPv4 address or the lookup threw.
        return "192.168.1.1";
    }
    /**
     * 获取验证码的请求
     */
    public static String requestVerifyCode(Object listener,final Context context,final String phone,final String module,final String countryCode){
        // Sends the phone, module and country code as given, plus the local IPv4 address.
        RequestParams params = new RequestParams();
        params.put("mobile", phone);
        params.put("module", module);
        params.put("mcode", countryCode);
        params.put("ip", getLocalIp());

        // listener must implement VerifyCallback or this cast throws ClassCastException; a null
        // listener passes the cast, and every callback is then skipped.
        callback = (VerifyCallback) listener;

        ApiClient.getVerifyCode(BaseApplication.getAppContext(), null, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.debug("VerifyCodeInfo", "getVerifCode()  responseString = " + responseString);

                // This failure path shows the generic code-error message, while the JSON failure
                // path below shows the network message; both clear messageId and report null.
                showToast(context, BaseApplication.getAppContext().getResources().getString(R.string.get_verifcode_error));
                messageId = null;
                if (callback != null) {
                    callback.onMessageId(messageId);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showToast(context, BaseApplication.getAppContext().getResources().getString(R.string.ora_on_network));
                Logger.debug("VerifyCodeInfo", "--------- statusCode = " + statusCode);
                Logger.debug("VerifyCodeInfo", "--------- errorResponse = " + errorResponse);
                messageId = null;
                if (callback != null) {
                    callback.onMessageId(messageId);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    // Only a response with head, a status that parses to 0 and body.messageid
                    // stores an id and calls onMessageId. A 0 status without body or messageid, or
                    // a response without head, ends with no callback and no toast.
                    if(responseJson.has("head")){
                        JSONObject headJson = responseJson.getJSONObject("head");
                        // status is read as a string and parsed, so a non-numeric value throws
                        // NumberFormatException, which the catch below handles.
                        if(Integer.parseInt(headJson.getString("status")) == 0){
                            if(responseJson.has("body")){
                                JSONObject bodyJson = responseJson.getJSONObject("body");

                                if(bodyJson.has("messageid")){
                                    messageId = bodyJson.getString("messageid");
                                    Logger.debug("VerifyCodeInfo", "--------- messageid = " + messageId);
                                    if (callback != null) {
                                        callback.onMessageId(messageId);
                                    }
                                    showToast(context,context.getResources().getString(R.string.get_verifcode_ok));
                                }
                            }
                        }else{
                            JSONObject errorJson = headJson.getJSONObject("error");
                            String errorcode = errorJson.getString("errorcode");

                            Logger.debug("jdoe", "--------- errorcode = "+errorcode);
                            Logger.debug("jdoe", "--------- errorcode.equals(\"999999\") = "+errorcode.equals("999999"));
                            // Error code 999999 suppresses the toast, but the callback still
                            // receives null.
                            if (!errorcode.equals("999999")) {
                                showToast(context, BaseApplication.getAppContext().getResources().getString(R.string.get_verifcode_error));
                            }
                            messageId = null;
                            if (callback != null) {
                                callback.onMessageId(messageId);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or parse error, including a missing head.error or errorcode, ends
                    // here with the error toast and a null id.
                    Logger.debug("VerifyCodeInfo", "--------- e = " + e);

                    showToast(context,
                            BaseApplication.getAppContext().getResources().getString(R.string.get_verifcode_error));
                    messageId = null;
                    if (callback != null) {
                        callback.onMessageId(messageId);
                    }
                }
            }

        });

        // Returns messageId as it is now, which is an earlier request's value or null unless the
        // handler already ran.
        return messageId;
    }

    /**
     * 调用Toast显示提示框
     */
    public static void showToast(Context context,String flag){
        ToastUtils.showToast(context, flag);
    }

    /**
     * 校验验证码
     */
    public static boolean checkVerifyCode(Object listener,final Context context,final String phone,final String verifyCode,final String messageId) {
        // Sends the phone, the message id delivered by onMessageId and the typed code, plus the
        // local IPv4 address.
        RequestParams params = new RequestParams();

        params.put("mobile", phone);
        params.put("messageid", messageId);
        params.put("code", verifyCode);
        params.put("ip", getLocalIp());

        Logger.debug("VerifyCodeInfo", "--------- phonenumber = " + phone);
        Logger.debug("VerifyCodeInfo", "--------- i_messageid = " + messageId);
        // The typed code is logged only as a mask.
        Logger.debug("VerifyCodeInfo", "--------- verif = ***");

        // This local callback shadows the static field, so each check reports to its own listener
        // and leaves requestVerifyCode's listener alone.
        final VerifyCallback callback = (VerifyCallback) listener;

        ApiClient.checkVerifyCode(context, null, null, params, new JsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure overloads set success to false and report it before passing on to
                // the superclass.
                success = false;
                Logger.debug("VerifyCodeInfo", "-----onFailure--- responseString = " + responseString);
                if (callback != null) {
                    callback.onVerifyResult(success);
                }
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                success = false;
                Logger.debug("VerifyCodeInfo", "-----onFailure--- e = ");
                if (callback != null) {
                    callback.onVerifyResult(success);
                }
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    // A response without head ends with no callback, and success keeps its
                    // previous value.
                    if(responseJson.has("head")){
                        JSONObject headJson = responseJson.getJSONObject("head");
                        String status = headJson.getString("status");

                        // A status that parses to 0 is enough for success; the params block is
                        // read only for logging, and leaving it out does not change the outcome.
                        if(Integer.parseInt(status) == 0){
                            if(responseJson.has("params")){
                                JSONObject paramsJson = responseJson.getJSONObject("params");

                                if(paramsJson.has("mobile")){
                                    String mobile = paramsJson.getString("mobile");
                                    Logger.debug("VerifyCodeInfo", "--------- mobile = " + mobile);
                                }

                                if(paramsJson.has("code")){
                                    Logger.debug("VerifyCodeInfo", "--------- verifcode = ***");
                                }

                                if(paramsJson.has("messageid")){
                                    String messageid = paramsJson.getString("messageid");
                                    Logger.debug("VerifyCodeInfo", "--------- messageid = " + messageid);
                                }
                            }
                            success = true;
                            if (callback != null) {
                                Logger.debug("VerifyCodeInfo", "--------- issuccess = " + success);
                                callback.onVerifyResult(success);
                            }
                        }else{
                            success = false;
                            JSONObject errorJson = headJson.getJSONObject("error");
                            String errorcode = errorJson.getString("errorcode");

                            Logger.debug("VerifyCodeInfo", "isUserNameExist  errorcode = (" + errorcode + ")");
                            // 999010 selects the expired-code message; any other error code shows
                            // the generic wrong-code message with a short duration.
                            if (errorcode.equals("999010")) {
                                showToast(context, BaseApplication.getAppContext().getResources()
                                        .getString(R.string.verification_code_expired));
                            } else {
                                ToastUtils.showToast(context, context.getResources()
                                        .getString(R.string.verification_code_error), Toast.LENGTH_SHORT);
                            }

                            if (callback != null) {
                                Logger.debug("VerifyCodeInfo", "--------- status = " + status);
                                callback.onVerifyResult(success);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reached on a non-numeric status or a missing error or errorcode; false is
                    // reported with no toast.
                    success = false;

                    Logger.debug("VerifyCodeInfo", "--------- e = " + e);
                    if (callback != null) {
                        callback.onVerifyResult(success);
                    }
                }
            }
        });

        // Returns the static success as it is now, which is the previous check's outcome (false
        // before any check) unless the handler already ran.
        return success;
    }

    /**
     * onMessageId receives the server's id on success and null on reported failures;
     * onVerifyResult receives true only when head.status parses to 0.
     */
    public interface VerifyCallback {
        public void onVerifyResult(boolean result);
        public void onMessageId(String messageId);
    }
}
