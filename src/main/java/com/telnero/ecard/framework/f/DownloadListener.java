/*
 * Handles FileDownloader callbacks for one APK download: progress becomes notifications and bus
 * events, and the finished file is opened for installation. The first pending callback registers a
 * NetChangeReceiver bound to the task, which pauses and restarts the download as connectivity
 * changes; completed unregisters it. A 30-second watchdog, rescheduled by every progress callback,
 * calls the receiver's reset to restart a stalled task, and errors other than HTTP or out-of-space
 * restart it at once. In forced-update mode, progress and completion are also posted as
 * SettingsEvent values.
 */
package com.telnero.ecard.framework.f;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.exception.FileDownloadHttpException;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.model.update.constants.Constants;
import com.telnero.ecard.model.config.SettingsEvent;
import com.telnero.ecard.model.event.BusProvider;

import java.io.File;

public class DownloadListener extends FileDownloadListener{

    private Context context;
    private NotificationManager notificationManager;

    // local storage
    private File downloadDir;
    private String fileName;

    private Handler handler;
    private NetChangeReceiver netReceiver;
    /**
     * Prevents a second registration if pending fires again after a restart, and lets completed
     * unregister only when a registration happened.
     */
    private boolean netReceiverRegistered;

    private int mode;

    /**
     * Fires only after 30 seconds without a progress callback; it relies on netReceiver having
     * been set in pending.
     */
    private Runnable resetRunnable = new Runnable() {
        public void run() {
            Logger.error("OraDownloadListener","reset runnable");
            netReceiver.reset();
        }
    };

    public DownloadListener(Context c, String fn, int mode){
        context = c;
        fileName = fn;
        this.mode = mode;
        notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        downloadDir = Environment.getExternalStorageDirectory();
        // The watchdog is posted to the main looper, so it runs on the UI thread whatever thread
        // delivers the callbacks.
        handler = new Handler(Looper.getMainLooper());
    }

    private void showNotification(int id, CharSequence text, PendingIntent intent, int flags) {
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.ora_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher);
        if (intent != null) {
            builder.setContentIntent(intent);
        }
        Notification notification;
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        if (flags > 0) {
            notification.flags = flags;
        }

        notificationManager.notify(id, notification);
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        Logger.error("OraDownloadListener","pending");
        if(!netReceiverRegistered) {
            netReceiver = new NetChangeReceiver(task);
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(netReceiver, intentFilter);
            netReceiverRegistered = true;
            Logger.error("OraDownloadListener","register net receiver.");
        }
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        Logger.error("OraDownloadListener", "e:" + e);
        // HTTP and out-of-space errors are not retried: the watchdog is cancelled so the task
        // stays failed. Any other error restarts the task through reset right away.
        if (e instanceof FileDownloadHttpException || e instanceof FileDownloadOutOfSpaceException) {
            handler.removeCallbacks(resetRunnable);
        } else if (netReceiver != null) {
            netReceiver.reset();
        }
    }

    @Override
    protected void retry(BaseDownloadTask task, Throwable e, int count, int soFarBytes) {
        super.retry(task, e, count, soFarBytes);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        handler.removeCallbacks(resetRunnable);
        // Each progress call pushes the watchdog 30 seconds further out, so reset runs only after
        // a silent stretch.
        handler.postDelayed(resetRunnable, 30000);
        // An unknown length (zero or negative) skips the percentage and avoids dividing by zero;
        // the watchdog has already been rescheduled.
        if (totalBytes <= 0) {
            return;
        }
        float jindu = (soFarBytes * 1.0F) / totalBytes;
        // For example, 2,500 of 10,000 bytes gives 0.25 and then 25.
        int progress = (int)(jindu * 100);
        Logger.error("installApkFF", "progress:"+jindu);
        if(mode == Constants.COMPEL_UPDATE){
            BusProvider.getBus().post(new SettingsEvent(progress,fileName));
        }
        // Id 0 is reused, so each call replaces the same progress notification; -1 keeps the
        // default flags.
        showNotification(0, String.format(context.getResources().getString(R.string.download_apk_now), progress), null, -1);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        handler.removeCallbacks(resetRunnable);
        // The download is over, so the exit flag set by ApkDownloader is cleared.
        ActivityStack.getInstance(context).setExitFlag(false);
        // install
        File apkFile = new File(downloadDir, fileName);
        Logger.error("OraDownloadListener" , "apkFileExists:"+fileName+"  "+apkFile.exists());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // Before API 24 a file URI is used. From 24 on, the system rejects file URIs passed to
        // other apps, so a FileProvider content URI with a read grant is used instead.
        if (Build.VERSION.SDK_INT < 24) {
            data = Uri.fromFile(apkFile);
        } else {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(context, "com.telnero.ecard.fileProvider", apkFile);
        }

        intent.setDataAndType(data, "application/vnd.android.package-archive");

        // The tap action on the success notification opens the installer again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        int notificationId = 0;
        showNotification(notificationId, context.getResources().getString(R.string.download_apk_success), pendingIntent, -1);

        // Added only for the direct launch, which needs a new task because the context may not be
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if(mode == Constants.COMPEL_UPDATE){
            BusProvider.getBus().post(new SettingsEvent(100,fileName));
        }

        // Unregisters the connectivity receiver once the file is installed, so connectivity
        // changes no longer restart the finished task.
        if(netReceiverRegistered){
            Logger.error("OraDownloadListener","unregister net receiver.");
            context.unregisterReceiver(netReceiver);
            netReceiverRegistered = false;
        }
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        Logger.error("OraDownloadListener", "paused");
    }

    @Override
    protected void warn(BaseDownloadTask task) {
        Logger.error("OraDownloadListener","warn");
    }
}
