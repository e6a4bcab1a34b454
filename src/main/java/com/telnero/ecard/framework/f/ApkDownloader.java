/*
 * Starts the download of an update APK and reports any failure to start. startDownload sets the
 * ActivityStack exit flag and checks the URL and external storage. It then shows a start
 * notification, which also serves as FileDownloader's foreground notification, and hands the task
 * to a DownloadListener that shares the same file name and mode. On an empty URL or unmounted
 * storage it clears the exit flag again and, in forced-update mode, posts a SettingsEvent with
 * progress -1.
 */
package com.telnero.ecard.framework.f;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.liulishuo.filedownloader.FileDownloader;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.update.constants.Constants;
import com.telnero.ecard.model.config.SettingsEvent;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;

public class ApkDownloader {

    private Context context;

    private NotificationManager notificationManager;
    /**
     * Set by showNotification and read by startDownload, which passes it to startForeground, so
     * showNotification has to run first.
     */
    private Notification notification;

    // local storage
    private File downloadDir;
    private String fileName;

    public ApkDownloader(Context c){
        context = c;
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // DownloadListener computes this same directory on its own, so the path written here and
        // the path it installs from match only while both use the external storage root.
        downloadDir = Environment.getExternalStorageDirectory();
    }

    private void showNotification(int id, CharSequence text, PendingIntent intent, int flags) {
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.ora_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // A non-positive value keeps the builder's default flags; a positive one replaces them
        // entirely.
        if (flags > 0) {
            notification.flags = flags;
        }

        notificationManager.notify(id, notification);
    }

    public void startDownload(String url, String name, final int mode){
        ActivityStack as = ActivityStack.getInstance(context);
        as.setExitFlag(true);
        as.setRestartFlag(false);
        if(!TextUtils.isEmpty(url)) {
            Logger.debug("OraCompelUpdate", " onStartCommand= "+url);
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                int notificationId = 1001561;
                showNotification(notificationId, context.getResources().getString(R.string.download_apk_now_start), null, Notification.FLAG_AUTO_CANCEL);


                // The current time in milliseconds is prefixed to keep names distinct across
                // downloads: a URL ending in /app.apk at time 1700000000000 gives
                // 1700000000000app.apk. A URL without a slash gives lastIndexOf -1 and so uses the
                // whole URL.
                fileName = System.currentTimeMillis() + url.substring(url.lastIndexOf('/')+1);
                FileDownloader fileDownloader = FileDownloader.getImpl();
                // Uses the notification just built by showNotification with the same id.
                fileDownloader.startForeground(notificationId, notification);
                fileDownloader.create(url)
                        .setPath(new File(downloadDir, fileName).getAbsolutePath())
                        .setListener(new DownloadListener(context, fileName, mode))
                        .start();
            }else{
                // Nothing is downloading, so the exit flag set above is cleared again.
                as.setExitFlag(false);
                Logger.error("OraCompelUpdate","sdcard error");
                if(mode == Constants.COMPEL_UPDATE){
                    // A progress of -1 marks failure for forced-update listeners, alongside the
                    // percentages DownloadListener posts while downloading and on completion.
                    BusProvider.getBus().post(new SettingsEvent(-1,fileName));
                }
            }
        }else{
            ToastUtils.showToast(context,context.getResources().getString(R.string.download_apk_error));
            if(mode == Constants.COMPEL_UPDATE){
                BusProvider.getBus().post(new SettingsEvent(-1,fileName));
            }
            as.setExitFlag(false);
        }
    }

}
