/*
 * Holds app-wide helpers for reading the installed version name, checking connectivity, service
 * and keyboard state, starting the login or home screen by intent action, and reading the status
 * bar height and channel meta-data. checkEdition combines several of them. It sends the version
 * from getAppVersion2 with an access token to the edition-check endpoint. On a reply with status 0
 * that carries isshow, it stores that flag through SpUtils, but only when the flag differs from
 * the stored value.
 */
package com.telnero.ecard.framework.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.net.ApiEndpoints;
import com.telnero.ecard.view.myself.util.SpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {
    /**
     * These directory names are mutable public statics, so a change by any caller is seen by every
     * other user of the class.
     */
    public static String appShareDir = "app_share";
    public static String downloadDir = "download";
    public static String imagesDir = "images";
    public static String filesDir = "files";
    public static String cacheDir = "cache";
    public static String dbDir = "db";
    public static List<String[]> pairList;

    /**
     * 获取application版本号
     */
    public static String getAppVersion2() {
        // Stays empty when the package lookup throws, so a failed lookup yields "" instead of an
        // exception.
        String version = "";
        Context context = BaseApplication.getAppContext();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Starts the login screen as a new, cleared task and passes the phone number with is_register
     * set to true. NEW_TASK lets a non-activity context start it, and CLEAR_TASK removes the
     * activities already in that task.
     */
    public static void startLoginWithPhone(Context context, String phoneNumber) {
        Intent i = new Intent("com.telnero.action.ORALOGIN");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("is_register", true);
        i.putExtra("PHONENUMBER", phoneNumber);
        context.startActivity(i);
    }
    public static boolean isNetworkConnected(Context context) {
        boolean ret = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Both isConnected and the CONNECTED state are required; any exception, such as a
                // missing permission, is printed and counts as not connected.
                if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    public static DisplayMetrics getDisplayMetrics2(Context context) {
        // A null context falls back to the system resources, which gives display metrics without
        // the app's own configuration.
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics;
    }

    public static void checkEdition() {
        RequestParams params = new RequestParams();
        params.put("devicetype", "android");
        params.put("version", AppUtil.getAppVersion2());
        Logger.debug("LoginCheckEdition", "LoginCheckEdition getAppVersion() = " + AppUtil.getAppVersion2());
        // The device type and version go into this map, which is what requestCheckEdition receives
        // together with the access token.
        final Map<String, String> tokenPrams = new HashMap<String, String>();
        tokenPrams.put("devicetype", "android");
        tokenPrams.put("version", AppUtil.getAppVersion2());
        ApiEndpoints.requestCheckEdition(BaseApplication.getAppContext(), TokenServiceManager.fetchAccessToken(true),
                tokenPrams, new JsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Logger.debug("LoginCheckEdition", "LoginCheckEdition() responseString = " + responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Logger.debug("LoginCheckEdition", "LoginCheckEdition() errorResponse = " + errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        Logger.debug("LoginCheckEdition", "LoginCheckEdition response= " + response.toString());
                        try {
                            // The reply is read as head.status followed by body.isshow. A missing
                            // head, body or isshow, or a non-zero status, leaves storage
                            // untouched.
                            if (response.has("head")) {
                                org.json.JSONObject objectHead = response.getJSONObject("head");
                                String status = objectHead.getString("status");
                                Logger.debug("LoginCheckEdition", "LoginCheckEdition status= " + status);
                                int statusInt = Integer.parseInt(status);
                                if (statusInt == 0) {
                                    if (response.has("body")) {
                                        org.json.JSONObject objectBody = response.getJSONObject("body");
                                        if(objectBody.has("isshow")){
                                            int show = objectBody.getInt("isshow");
                                            Logger.debug("LoginCheckEdition", "LoginCheckEdition show= " + show);
                                            int version = SpUtils.getMyOraIsShow(BaseApplication.getAppContext());
                                            // Writes only on a change; for example, a stored 0 and
                                            // a received 1 store 1.
                                            if (show != version)
                                                SpUtils.setMyOraIsShow(BaseApplication.getAppContext(), show);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        boolean isRunning = false;
        // At most 100 running services are fetched, and each is compared by its fully qualified
        // class name, so a service beyond the returned list is not seen.
        final int MAX_TASK_COUNT = 100;
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(MAX_TASK_COUNT);
        if (serviceList.size() > 0) {
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(serviceClassName)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    public static void hideSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The context must be an Activity because of the casts; nothing happens when no view has
        // focus.
        if (imm != null && ((Activity) context).getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Same login launch as startLoginWithPhone, but without the phone and register extras.
     */
    public static void startLogin(Context context) {
        Intent i = new Intent("com.telnero.action.ORALOGIN");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    public static void startHome(Context context) {
        Intent i = new Intent("com.telnero.ecard.HOME");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    /**
     * Same as startHome, with the extra Login_first set to true so the home screen can tell it
     * follows a login.
     */
    public static void startHomeAfterLogin(Context context) {
        Intent i = new Intent("com.telnero.ecard.HOME");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("Login_first", true);
        context.startActivity(i);
    }

    public static int getStatusBarHeight(Context context) {
        // This raw pixel value is returned only when the platform's status_bar_height dimension
        // cannot be found by name.
        int statusBarHeight = 50;//无法获取时默认返回50
        // Resolves the framework's status_bar_height resource by name at runtime; a result of 0
        // means it was not found.
        int resourceId = context.getResources().getIdentifier(
            "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
                return context.getResources()
                    .getDimensionPixelSize(resourceId);
            }else{
                return statusBarHeight;
            }

    }

    /**
     * 获取应用市场
     */
    public static String getUmengChannel(Context mContext) {
        String channel = "";
        if (mContext != null) {
            try {
                ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
                        mContext.getPackageName(), PackageManager.GET_META_DATA);
                // Drops the first three characters of the UMENG_CHANNEL meta-data value; for
                // example, "abcstore" becomes "store".
                channel = info.metaData.getString("UMENG_CHANNEL").substring(3, info.metaData.getString("UMENG_CHANNEL").length());
                Logger.error("getAppChannel", "channel is " + channel);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("getAppChannel", "init get channel failed");
            }
        }
        return channel;
    }

}
