/*
 * Static helpers for the settings screen: a logout confirmation dialog, a clean-cache dialog and
 * WebView teardown. Confirming logout runs updateLogOut. It marks the local login row, notifies
 * CoreService, asks the server to log out, clears the token, opens login and resets the card
 * cache. Confirming cleaning runs three steps: CacheCleanTask in the background behind a progress
 * dialog, a DirDeleteThread on the two download folders, and a flag saved in preferences.
 */
package com.telnero.ecard.view.settings.utils;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.api.TokenServiceManager;
import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.AppUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.account.LoginDataReader;
import com.telnero.ecard.model.cards.ContactCardsCache;
import com.telnero.ecard.model.config.LogoutService;
import com.telnero.ecard.model.config.SettingsEvent;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.model.profile.MyselfModel;

import java.io.File;

/**
 * @Deacription 设置工具类
 *
 *
 */

public class SettingUtils {

    private final static String tag="SettingUtils";
    /**
     * Static and overwritten by each clearCache call, so it refers only to the latest progress
     * dialog.
     */
    private static Dialog progressDialog;

    public static void showLogoutDialog(final Context context, final ActivityStack activityHelper) {
        // The client id is read when the dialog opens, not when the user confirms.
        final String accountId = LoginDataReader.loadLoginData(context).getClientId();
        OraDialog.Builder dialog = new OraDialog.Builder(context,R.style.OraDialogDefault);
        dialog.setTitle(R.string.setting_logout);
        // 自定义镶嵌布局
        View view = View.inflate(context, R.layout.clean_memory_dialog, null);
        TextView dialogText = (TextView) view.findViewById(R.id.et_dialog_message);
        dialogText.setText(R.string.ora_logout_tips);

        dialog.setCustomView(view);
        String btnText_left = context.getResources().getString(R.string.ora_cancel);
        String btnText_right = context.getResources().getString(R.string.ora_ok);

        dialog.setNegativeButton(btnText_left,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setPositiveTextColor(R.color.public_blue);
        dialog.setPositiveButton(btnText_right,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The analytics event is sent after the logout steps have been started.
                        SettingUtils.updateLogOut(context, accountId, activityHelper);
                        MobclickAgent.onEvent(context,"ST01101");
                    }
                });
        dialog.create(true).show();
    }


    public static void showCleanMemoryDialog(final Context context, final CleanCallback callback){
        final OraDialog.Builder dialog = new OraDialog.Builder(context,R.style.OraDialogDefault);
        Context contextOra = context;
        // 自定义镶嵌布局
        View view = View.inflate(context, R.layout.clean_memory_dialog, null);
        dialog.setCustomView(view);
        dialog.setTitle(R.string.clean_memory);
        String btnText_left = contextOra.getResources().getString(R.string.ora_cancel);
        String btnText_right = contextOra.getResources().getString(R.string.ora_ok);

        dialog.setNegativeButton(btnText_left,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.setPositiveButton(btnText_right,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the background clean task and shows its progress dialog; the
                        // steps below run at once, without waiting for it.
                        SettingUtils.clearCache(context, context.getCacheDir(), callback);

                        // Example: a files dir of <data>/files gives <data>/downloads, a sibling
                        // of files.
                        String downloadsDir = context.getFilesDir().getParent() + "/downloads";
                        String externalDownloadsDir = BaseApplication.getAppContext().getExternalFilesDir(null).getParentFile() + "/downloads";
                        Logger.error("OraShow", "str1: " + downloadsDir);
                        Logger.error("OraShow", "str2: " + externalDownloadsDir);
                        // The folders are deleted on their own thread, so the click returns at
                        // once; this runs alongside CacheCleanTask.
                        DirDeleteThread dirDeleteThread = new DirDeleteThread(downloadsDir, externalDownloadsDir);
                        dirDeleteThread.start();

                        SharedPreferences sp = context.getSharedPreferences("orashow", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        // Stores "1" under "clearcach" in the "orashow" preferences; commit writes
                        // synchronously.
                        editor.putString("clearcach", "1");
                        editor.commit();
                        MobclickAgent.onEvent(context,"ST01091");
                    }
                });
        dialog.create(true).show();
    }

    static class DirDeleteThread extends Thread {
        private String dirPath;
        private String externalDirPath;
        public DirDeleteThread (String path, String externalPath) {
            dirPath = path;
            externalDirPath = externalPath;
        }
        @Override
        public void run() {
            FileUtils.deleteRecursively(dirPath);
            FileUtils.deleteRecursively(externalDirPath);
        }
    }

    public interface CleanCallback {
        public abstract void onCleaned();
    }

    private static void clearCache(Context context,File file, CleanCallback callback)
    {
        progressDialog = LoadingDialogs.showLoading(context,context.getResources().getString(R.string.clean_cache_tips));
        CacheCleanTask cacheCleanTask = new CacheCleanTask(context, callback ,progressDialog);
        progressDialog.show();
        cacheCleanTask.execute();
    }

    /**
     * doInBackground runs the CacheCleaner off the main thread. onPostExecute runs on the main
     * thread: it calls the callback, posts a SettingsEvent, dismisses the dialog and shows the
     * done toast, in that order.
     */
    static class CacheCleanTask extends AsyncTask {

        CleanCallback callback;
        AnimationDrawable animation;
        Context context;
        Dialog dialog;
        String cleanResult = "";

        public CacheCleanTask(Context context, CleanCallback callback, Dialog dialog) {
            this.context = context;
            this.callback = callback;
            this.dialog = dialog;
            this.animation = animation;
        }
        @Override
        protected Object doInBackground(Object[] params) {
            CacheCleaner cleaner = new CacheCleaner();
            cleaner.cleanCache(context);
            try {
                // If getResult throws, the stack trace is printed and cleanResult keeps its empty
                // default.
                cleanResult = cleaner.getResult(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (callback != null) {
                callback.onCleaned();
            }
            BusProvider.getBus().post(new SettingsEvent(true));
            if (dialog != null) {
                dialog.dismiss();
            }

            ToastUtils.showToast(context,context.getResources().getString(R.string.clean_cache_ok));
        }
    }


    /**
     * Teardown order: history and cache are cleared, about:blank replaces the content, then the
     * view is paused and its children removed. destroy comes last because the WebView must not be
     * used after it. A null argument is ignored.
     */
    public static void destroyWebView(WebView webView) {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();

            webView.destroy();
        }
    }

    /**
     * 注销操作
     */
    private static void updateLogOut(Context context, String clientID, ActivityStack activityStack) {
        Logger.debug("OraSettingActivity", "logOutUpdata  clientID = " + clientID);
        // The local database update and the CoreService notice run only for a non-empty client id.
        // The server logout, token clearing and login launch run in every case.
        if (!TextUtils.isEmpty(clientID)) {
            //注销操作：采用单机，更新本地数据库。
            ContentResolver resolver = context.getContentResolver();
            Uri uri = LoginDataReader.LOGIN_URI;
            ContentValues values = new ContentValues();
            // Sets Login_status to 1 on the row whose ClientID matches.
            values.put("Login_status", Integer.valueOf(1));
            resolver.update(uri, values, "ClientID=?", new String[]{clientID});
            MyselfModel myselfModel = new MyselfModel(context);
            myselfModel.verifyBinding();

            Intent intent = new Intent(context, CoreService.class);
            intent.putExtra("key_event", "com.telnero.ecard.action.ACTION_LOGIN_OUT_SUCCESS");
            intent.putExtra("clientID_event", clientID);
            context.startService(intent);
        }

        // 注销操作，服务器状态主动变为离线。
        LogoutService logoutLogic = new LogoutService();

        // The server result is only logged; nothing below depends on it.
        logoutLogic.logOut(context, TokenServiceManager.getAccessToken(), new LogoutService.LogoutListener() {
            @Override
            public void onLogOutResult(boolean isLogOut) {
                Logger.debug(tag, "isLogOut =" + isLogOut);
            }
        });

        // 清除本地token.
        TokenServiceManager.clearToken();

        // 进入到自动登录.
        AppUtil.startLogin(BaseApplication.getAppContext());
        // Location status is set to 1 and the contact card cache is reset, so the next account
        // starts fresh.
        SettingsStore.setPosLocationStatus(context, 1);
        ContactCardsCache.getInstance().reset();
    }


}
