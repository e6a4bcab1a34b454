/*
 * Runs the app-update flow inside a dialog-styled activity. The launching intent's extras choose a
 * forced prompt, an optional prompt or a download-progress dialog, and accepting a prompt starts
 * CoreService with the download path once write-storage permission is held. Progress arrives as
 * SettingsEvent messages on the Otto bus and is moved to the main thread through a Handler. Each
 * value drives the progress text, the failure exit or, at 100, the package installer. The fields
 * written by handleIntent and the file name taken from each event are shared by the dialog
 * callbacks, the permission callback and the installer step, so handleIntent must run before any
 * button can be pressed.
 */
package com.telnero.ecard.view.settings.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.dataacquisition.database.CommonInfoPrefs;
import com.telnero.ecard.framework.services.CoreService;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.model.config.SettingsEvent;
import com.telnero.ecard.model.update.constants.Constants;
import com.telnero.ecard.model.event.BusProvider;
import com.telnero.ecard.view.myself.util.SpUtils;
import com.squareup.otto.Subscribe;

import java.io.File;

public class DownloadDialogActivity extends Activity {

    private ActivityStack downloadManager;
    /**
     * Non-null while an update prompt is up, so showUpdateDialog returns early and repeated
     * intents do not stack prompts. dismissUpdateDialog sets it back to null so the prompt can be
     * shown again.
     */
    private OraDialog.Builder updateDialog;
    /**
     * Set to 1 the first time the progress dialog is built and never reset, so onDestroy can tell
     * that a download had been under way and raise ActivityStack's restart flag.
     */
    private int progressDialogState = -1;
    private OraDialog.Builder progressDialog;
    private String updatePath;
    private Handler handler;
    /**
     * Taken from every progress event before the handler runs, so installApk at 100 resolves the
     * file named by the latest event, relative to the external storage root.
     */
    private String apkFileName;
    private TextView progressText;

    /**
     * Button labels for the prompts: index 1 is the negative label and index 2 the positive one,
     * so the array needs at least three entries.
     */
    private String[] updateDates;
    private String updateMessage;
    private String updateVersion;


    /**
     * 参数在此初始化
     */
    private void handleIntent(Intent data) {
        Logger.error("showCompleUpdate", "initData stackTrace:" + Logger.getStackTraceString(new Throwable()));

        // A missing type reads as 0, and a value matching none of the three constants leaves the
        // activity without any dialog.
        int updateType = data.getIntExtra("ora_compel_update", 0);
        updatePath = data.getStringExtra("ora_compel_update_path");
        updateMessage = data.getStringExtra("ora_compel_update_message");
        updateDates = data.getStringArrayExtra("extra_compel_update_date");
        updateVersion = data.getStringExtra("extra_compel_update_version");

        if (updateType == Constants.COMPEL_UPDATE || updateType == Constants.NORMAL_UPDATE)
            showUpdateDialog(updateType);
        else if (updateType == Constants.SHOW_PROGRESS)
            showProgressDialog();
    }

    private void showProgressDialog(){
        progressDialogState = 1;
        // The previous progress dialog is dismissed before the builder is replaced, since after
        // reassignment nothing would reference it to close it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new OraDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.dialog_progress_view, null);
        progressDialog.setCustomView(dialogView);
        progressText = (TextView) dialogView.findViewById(R.id.tv_dialog_progress);
        // Skips showing when the activity is already finishing, because showing a dialog for an
        // activity on its way out can fail.
        if (!isFinishing()) {
            progressDialog.create(false).show();
        }
    }


    private void showUpdateDialog(final int updateType) {

        if (updateDialog != null) {
            Logger.error("showCompleUpdate", "mDownloadDialog is showing, return");
            return;
        } else {
            updateDialog = new OraDialog.Builder(this, R.style.OraDialogDefault);
        }

        Logger.error("showCompleUpdate", "updateType:" + updateType + " stackTrace:" + Logger.getStackTraceString(new Throwable()));

        // Both labels are read before the branch; the forced prompt uses only the positive one,
        // the optional prompt uses both.
        String positiveButtonString = updateDates[2];
        String negativeButtonString = updateDates[1];
        if (updateType == Constants.COMPEL_UPDATE) {
            View compelUpdateLayoutView = View.inflate(this, R.layout.compel_update_layout, null);
            updateDialog.setCustomView(compelUpdateLayoutView);
            TextView tvDialogTitle = (TextView) compelUpdateLayoutView.findViewById(R.id.tv_dialog_title);
            TextView tvDialogMsg = (TextView) compelUpdateLayoutView.findViewById(R.id.tv_dialog_msg);
            TextView tvDialogButton = (TextView) compelUpdateLayoutView.findViewById(R.id.dialog_button);
            tvDialogTitle.setText(R.string.ora_compel_update_title);
            tvDialogMsg.setText(updateMessage);
            tvDialogButton.setText(positiveButtonString);
            // The forced prompt has a single button and no cancel path, and the activity stays
            // open after the download starts so it can show progress.
            tvDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.error("showCompleUpdate", "compel update onclick");
                    // True means the download can start now. Otherwise the grant is reported to
                    // onRequestPermissionsResult, with the request code doubling as the update
                    // type, and this prompt stays on screen until then.
                    if (PermissionUtils.requestWriteStoragePermission(DownloadDialogActivity.this, Constants.COMPEL_UPDATE)) {
                        startUpdateService(updateType);
                        MobclickAgent.onEvent(DownloadDialogActivity.this, "SJ01011");
                        dismissUpdateDialog();
                    }
                }
            });

        } else if (updateType == Constants.NORMAL_UPDATE) {
            updateDialog.setTitle(getString(R.string.ora_compel_update_title));
            updateDialog.setMessage(updateMessage);
            updateDialog.setNegativeButton(negativeButtonString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.error("showCompleUpdate", "normal update onclick cancel");
                    dismissUpdateDialog();
                    // Declining closes the activity and stores the current time and the offered
                    // version through SpUtils.
                    finish();
                    overridePendingTransition(R.anim.ora_activity_anim, R.anim.dialog_exit_anim); //对话框出场动画
                    SpUtils.setLastVersionCheckTime(getApplicationContext(), System.currentTimeMillis());
                    SpUtils.setLastVersionCheckVersion(getApplicationContext(), updateVersion);
                }
            });
            updateDialog.setPositiveButton(positiveButtonString, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logger.error("showCompleUpdate", "normal update onclick download");
                    // Unlike the forced case, the prompt is dismissed before the permission check.
                    // If permission is then refused, onRequestPermissionsResult can show it again
                    // because updateDialog is already null.
                    dismissUpdateDialog();
                    if (PermissionUtils.requestWriteStoragePermission(DownloadDialogActivity.this, Constants.NORMAL_UPDATE)) {
                        startUpdateService(updateType);
                        MobclickAgent.onEvent(DownloadDialogActivity.this, "SJ01012");
                        finish();
                        overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
                    }
                }
            });
        }
        updateDialog.create(false).show();
    }
    private void showOtherDeviceLoginDialog() {
        // Called right after finish(): when the stored login status is 1, the other-device login
        // notice is opened with NEW_TASK as this activity goes away.
        if (CommonInfoPrefs.getLoginStatus(this) == 1) {
            Intent intent = new Intent(this, TelneroDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("LOGIN_OTHER_DEVICE", true);
            startActivity(intent);

        }
    }

    /**
     * 启动服务下载
     *
     * updateType == Constants.COMPEL_UPDATE ：强制升级
     */
    private void startUpdateService(int updateType) {

        // The service receives the event key, the update type and the path captured by
        // handleIntent; the extra names here have to match the ones the service reads.
        Intent intent = new Intent(this, CoreService.class);
        intent.putExtra("key_event", "ora_compel_update");
        intent.putExtra("ora_update_ype", updateType);
        intent.putExtra("ora_compel_update_path", updatePath);
        intent.putExtra("ora_apk_md5", "md5");
        startService(intent);
    }

    private void dismissUpdateDialog() {
        // The null check lets this run from both button handlers, the permission callback and
        // onDestroy without a second dismiss.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    /**
     * 安装apk
     */
    public void installApk() {
        File sdCard = Environment.getExternalStorageDirectory();

        File file = new File(sdCard, apkFileName);
        Logger.info("installApk", "installUpdateApk file.exists() = " + file.exists());
        // When the file is missing, nothing is launched and the exit flag is left as it was.
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = null;
            //7.0及以上版本通过FileProvider获取Uri
            if (Build.VERSION.SDK_INT < 24) {
                fileUri = Uri.fromFile(file);
            } else {
                // setFlags replaces any existing flags, so the read grant is set first and
                // NEW_TASK is added afterwards with addFlags. The authority string must match the
                // FileProvider authority declared for the app.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileUri = FileProvider.getUriForFile(this, "com.telnero.ecard.fileProvider", file);
            }
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            downloadManager.setExitFlag(false);
        }
    }

    /**
     * 根据下载进度更新提示框
     *
     * @param progress 进度
     */
    public void updateDownloadProgress(int progress) {
        Logger.info("DownloadDialogActivity", "setDownLoadProgress progress = " + progress);
        // -1 marks a failed download: the update status goes back to 0, ActivityStack is asked to
        // restart, and the activity closes.
        if (progress == -1) {
            CommonInfoPrefs.setUpdateStatus(this, 0);
            downloadManager.setRestartFlag(true);
            finish();
            showOtherDeviceLoginDialog();
        } else if (progress == 100) {//通知下载完成
            CommonInfoPrefs.setUpdateStatus(this, 0);
            installApk();
            progressDialog.dismiss();
            finish();
            showOtherDeviceLoginDialog();
        } else {//刷新进度
            // Any other value, for example 42, sets status 1, rebuilds the progress dialog if none
            // is showing, and formats 42 into the download_progress string.
            CommonInfoPrefs.setUpdateStatus(this, 1);

            if (progressDialog == null || !progressDialog.isShowing()) {
                showProgressDialog();
            }
            progressText.setText(getResources().getString(R.string.download_progress, progress));
        }
    }

    /**
     * 订阅事件
     */
    @Subscribe
    public void getApkDownLoadingProgress(SettingsEvent settingsEvent) {
        // Otto calls this on the thread that posted the event; the Handler, created on the main
        // thread in onCreate, moves the view work onto that thread. The file name is stored before
        // posting so the queued update sees it.
        final int progress = settingsEvent.getProgress();
        apkFileName = settingsEvent.getApkName();
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateDownloadProgress(progress);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ora_dialog_activity);
        downloadManager = ActivityStack.getInstance(this);
        // Registering with ActivityStack and the bus before handleIntent lets progress events
        // reach this instance once a download starts.
        downloadManager.addActivity(this);
        BusProvider.getBus().register(this);
        handler = new Handler();
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        dismissUpdateDialog();
        // Both dialogs are closed before the bus unregister, which pairs with the register in
        // onCreate.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (progressDialogState == 1) {//提示框显示
            downloadManager.setRestartFlag(true);
        }
        downloadManager.removeActivity(this);
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent on the running instance goes through the same dispatch, and a prompt
        // already showing makes showUpdateDialog return early.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is the update type given to requestWriteStoragePermission, so it is
        // passed on as the type. After a grant the optional flow closes the activity, while the
        // forced flow only drops its prompt and stays for progress.
        if (PermissionUtils.verifyPermissions(grantResults)) {
            startUpdateService(requestCode);//拿到权限后才进行下载
            if(requestCode == Constants.NORMAL_UPDATE){
                finish();
                overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
            } else {
                dismissUpdateDialog();
            }
        } else if (requestCode == Constants.NORMAL_UPDATE) {
            // A refusal re-shows only the optional prompt; the forced prompt was never dismissed
            // and is still on screen.
            showUpdateDialog(requestCode);//未授权时重新显示升级提示
        }
    }
}
