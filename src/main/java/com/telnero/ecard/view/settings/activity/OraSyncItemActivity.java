/*
 * Runs the sync settings screen: a switch turns automatic sync on or off, two rows pick the
 * network mode it may use, and a row starts a manual sync. Each choice is written to SettingsStore
 * at once, and onCreate reads the saved values back to set the switch, the network rows and the
 * last sync time. A manual sync either starts at once or, on the other network type, first fetches
 * the data size and asks the user to confirm in a dialog. Completion arrives as an
 * AutoSyncSwitchEvent on RxBus. That event is posted to the main thread, where the spinner is
 * stopped, the result is toasted and the time label is refreshed.
 */
package com.telnero.ecard.view.settings.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.datamanager.setting.SettingsStore;
import com.telnero.ecard.framework.datamanager.sync.SyncCallback;
import com.telnero.ecard.framework.datamanager.sync.SyncLauncher;
import com.telnero.ecard.framework.datamanager.sync.SyncUtils;
import com.telnero.ecard.framework.util.ActivityStack;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.NetworkUtils;
import com.telnero.ecard.framework.view.SlideButton;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.framework.view.titlebar.SimpleTitleBar;
import com.telnero.ecard.model.event.AutoSyncSwitchEvent;
import com.telnero.ecard.model.event.CardChangeEvent;
import com.telnero.ecard.model.event.RxBus;
import com.telnero.ecard.model.profile.api.ContactSyncApi;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.text.DecimalFormat;

/**
 * {@link OraSyncItemActivity} 同步设置页面
 *
 */
public class OraSyncItemActivity extends SettingsBaseActivity implements View.OnClickListener {

    private static final String TAG = "OraSyncItemActivity";

    private Context context;

    private LinearLayout networkSettingLayout;
    private ImageView wifiSwitchIcon;
    private ImageView networkSwitchIcon;
    private SlideButton syncSwitch;
    private RelativeLayout manualSyncRow;
    private RelativeLayout wifiRow;
    private RelativeLayout networkRow;

    private LinearLayout manualSyncLayout;

    /**
     * Shared activity stack; this screen adds itself in onCreate and removes itself in onDestroy,
     * so both calls must stay paired.
     */
    private ActivityStack eventRegistry;

    private TextView updateTimeText;

    //自动同步状态
    private int autoSyncState = 1;

    private ImageView manualImage;

    //旋转动画
    private Animation rotateAnimation;

    //同步类型（WiFi/移动网络）
    private int syncType = 1;

    private Dialog loadingDialog;
    private OraDialog.Builder syncDialog;

    /**
     * Subscription to AutoSyncSwitchEvent made in onCreate; onDestroy disposes it so events stop
     * reaching a destroyed screen.
     */
    private Disposable syncSubscription;
    /**
     * Created in onCreate on the main thread, so posts to it run on that thread; event handling
     * goes through it before any view is touched.
     */
    private Handler mainHandler;

    private SimpleTitleBar titleBar = null;

    /**
     * Asks the user to confirm a sync of allSize, formatted with two decimals, so 1.5 becomes
     * "1.50". The loading dialog from the size request is closed first in every case, and a size
     * of zero or less shows nothing and starts no sync.
     */
    private void showMobileSyncDialog(float allSize) {

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        if (allSize <= 0.0f) {
            return;
        }

        syncDialog = new OraDialog.Builder(this, R.style.OraDialogDefault);

        DecimalFormat df = new DecimalFormat("0.00");
        String msgText = df.format(allSize);
        syncDialog.setMessage(getString(R.string.manual_sync_mobile_message, msgText));


        String negativeButton = getResources().getString(R.string.ora_cancel);
        String positiveButton = getResources().getString(R.string.sync_cards_now);


        syncDialog.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        syncDialog.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                // Status is read again on confirm because a sync may have begun while the dialog
                // was open; status 0 is handled as a sync already running, so only a toast is
                // shown.
                int manualSyncStatus = SyncUtils.getManualSyncStatus(context);
                if (manualSyncStatus == 0) {
                    String str = getResources().getString(R.string.sync_now_data);
                    ToastUtils.showToast(OraSyncItemActivity.this, str);
                } else {
                    startManualSync();
                }
            }
        });

        syncDialog.create(true).show();
    }

    /**
     * 初始化页面控件
     */
    private void initViews() {

        manualSyncRow = (RelativeLayout) findViewById(R.id.relayout_manual);
        manualSyncRow.setOnClickListener(this);

        syncSwitch = (SlideButton) findViewById(R.id.Sync_switch);
        // The switch saves 1 (on) or 0 (off) as the auto-sync frequency and shows or hides the
        // network rows to match; updateNetworkSwitchState then re-reads the saved net mode to mark
        // the current row.
        syncSwitch.setOnSlideButtonClickListener(new SlideButton.OnSlideButtonClickListener() {
            @Override
            public void onSlideButtonClick(boolean state) {
                if (state) {
                    autoSyncState = 1;
                    networkSettingLayout.setVisibility(View.VISIBLE);
                    SettingsStore.setAutoSyncFrequency( context, autoSyncState);
                } else if (!state) {
                    autoSyncState = 0;
                    networkSettingLayout.setVisibility(View.GONE);
                    SettingsStore.setAutoSyncFrequency( context, autoSyncState);
                }

                // Analytics event for the auto-sync switch, sent on both on and off.
                MobclickAgent.onEvent(OraSyncItemActivity.this, "ST1201");
                updateNetworkSwitchState();
            }
        });

        manualImage = (ImageView) findViewById(R.id.image_manual);

        manualSyncLayout = (LinearLayout) findViewById(R.id.linearlayout_manual);

        updateTimeText = (TextView) findViewById(R.id.update_time);

        networkSettingLayout = (LinearLayout) findViewById(R.id.relayout_network_setting);

        wifiRow = (RelativeLayout) findViewById(R.id.relayout_wifi);
        wifiRow.setOnClickListener(this);

        networkRow = (RelativeLayout) findViewById(R.id.relayout_network);
        networkRow.setOnClickListener(this);

        wifiSwitchIcon = (ImageView) findViewById(R.id.wifi_switch);
        networkSwitchIcon = (ImageView) findViewById(R.id.network_switch);
    }

    /**
     * Handles the completion event: stops the spinner and hides the progress row, then reads the
     * stored status. Only 1 counts as success and also posts a CardChangeEvent; any other value
     * shows the failure toast. refreshSyncStatus then redraws the time label.
     */
    private void onManualSyncFinished() {
        if (null != rotateAnimation) {
            manualImage.clearAnimation();
        }
        manualSyncLayout.setVisibility(View.GONE);
        int manualSyncStatus = SyncUtils.getManualSyncStatus(OraSyncItemActivity.this);
        String str = null;
        if (manualSyncStatus == 1) {
            RxBus.getInstance().post(new CardChangeEvent(0L, 1, "manual"));
            str = getResources().getString(R.string.sync_data_ok);
        } else {
            str = getResources().getString(R.string.sync_data_fail);
        }

        ToastUtils.showToast(OraSyncItemActivity.this, str);
        refreshSyncStatus();
    }

    /**
     * 更新同步网络按钮状态
     */
    private void updateNetworkSwitchState() {
        // Net mode 0 marks the WiFi row and 1 the mobile row; any other value leaves both icons as
        // they were. When auto sync is off only the container is hidden and the icons are
        // untouched.
        syncType = SettingsStore.getNetMode( context);

        if (autoSyncState == 1) {
            networkSettingLayout.setVisibility(View.VISIBLE);
            if (syncType == 0) {
                wifiSwitchIcon.setVisibility(View.VISIBLE);
                networkSwitchIcon.setVisibility(View.GONE);
            } else if (syncType == 1) {
                wifiSwitchIcon.setVisibility(View.GONE);
                networkSwitchIcon.setVisibility(View.VISIBLE);
            }

        } else if (autoSyncState == 0) {
            networkSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化已保存过的同步设置值
     */
    private void loadAutoSyncState() {
        // Loads the saved frequency; any value other than 1 leaves the switch off and hides the
        // network rows.
        autoSyncState = SettingsStore.getAutoSyncFrequency( context);
        Logger.debug(TAG, "====  mAutoSyncItem = " + autoSyncState);
        applyAutoSyncState();
    }

    /**
     * 根据状态值确定界面显示
     */
    private void applyAutoSyncState() {
        syncSwitch.setChecked((autoSyncState == 1) ? true : false);
        if (autoSyncState == 1) {
            networkSettingLayout.setVisibility(View.VISIBLE);
        } else {
            networkSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears any running rotation before starting it again so the spinner restarts cleanly.
     * SyncLauncher.startSync only launches the work; the result comes back through the RxBus
     * subscription set up in onCreate.
     */
    private void startManualSync() {
        if (null != rotateAnimation) {
            manualImage.clearAnimation();
        }
        manualSyncLayout.setVisibility(View.VISIBLE);
        //开始手动同步
        SyncLauncher.startSync(context);
        if (null != rotateAnimation) {
            manualImage.startAnimation(rotateAnimation);
        }
    }

    /**
     * Rebuilds the progress row and time label from the stored manual sync status and time. Status
     * 0 shows the spinner and anything else hides it. After that, a stored time of 0 leaves the
     * label empty, while any other time is shown as year.month.day hour:minute and hides the
     * progress row again, whatever the status was.
     */
    private void refreshSyncStatus() {
        int manualSyncStatus = SyncUtils.getManualSyncStatus(OraSyncItemActivity.this);
        long manualSyncTime = SyncUtils.getManualSyncTime(OraSyncItemActivity.this);
        Time t = new Time();
        t.set(manualSyncTime);
        String timeToString = t.format("%Y.%m.%d %H:%M");

        Logger.debug(TAG, " manualSyncStatus= " + manualSyncStatus);
        Logger.debug(TAG, " timeString= " + timeToString);

        if (manualSyncStatus == 0) {
            if (null != rotateAnimation) {
                manualImage.startAnimation(rotateAnimation);
            }
            manualSyncLayout.setVisibility(View.VISIBLE);
        } else {
            if (null != rotateAnimation) {
                manualImage.clearAnimation();
            }
            manualSyncLayout.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(timeToString) || manualSyncTime == 0) {
            updateTimeText.setText("");
        } else {
            updateTimeText.setText(timeToString);
            if (null != rotateAnimation) {
                manualImage.clearAnimation();
            }
            manualSyncLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the loading dialog once and reuses it on later taps; the size callbacks and
     * showMobileSyncDialog dismiss it.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialogs.showLoading(this, "");
        }
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {

        // Ignores taps that DimenUtil reports as too fast, so one quick double tap cannot launch
        // two syncs or two size requests.
        if (DimenUtil.isFastClick(v)) {
            return;
        }

        switch (v.getId()) {
            case R.id.relayout_manual: {
                // Network type 1 starts the sync directly. Type 0 first fetches the sync size and
                // confirms it in a dialog. Any other type shows the no-network toast. In the first
                // two cases a status of 0 means a sync is running and the tap does nothing.
                int networkType = NetworkUtils.getNetworkType(this);
                if (networkType == 1) {
                    int manualSyncStatus = SyncUtils.getManualSyncStatus(OraSyncItemActivity.this);
                    if (manualSyncStatus != 0) {
                        startManualSync();
                    }
                } else if (networkType == 0) {
                    int manualSyncStatus = SyncUtils.getManualSyncStatus(context);
                    if (manualSyncStatus != 0) {
                        showLoading();
                        ContactSyncApi.fetchSyncSize(context, new SyncCallback() {
                            @Override
                            public void onFailure2(int errCode, String message) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                String str = getResources().getString(R.string.err_no_network_wait);
                                ToastUtils.showToast(OraSyncItemActivity.this, str);
                            }

                            @Override
                            public void onSuccess2(Object data) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }
                                // The success payload must be a Float; it is unboxed straight into
                                // allSize.
                                float allSize = (Float) data;
                                showMobileSyncDialog(allSize);
                            }
                        });
                    }
                } else {
                    String str = getResources().getString(R.string.err_no_network_wait);
                    ToastUtils.showToast(OraSyncItemActivity.this, str);
                }

                //手动同步
                MobclickAgent.onEvent(this, "ST1203");
                break;
            }

            case R.id.relayout_wifi:
                wifiSwitchIcon.setVisibility(View.VISIBLE);
                networkSwitchIcon.setVisibility(View.GONE);
                // Net mode 0 is stored for the WiFi row and 1 for the mobile row;
                // updateNetworkSwitchState reads the same value back.
                SettingsStore.setNetMode( context, 0);
                break;

            case R.id.relayout_network:
                wifiSwitchIcon.setVisibility(View.GONE);
                networkSwitchIcon.setVisibility(View.VISIBLE);
                SettingsStore.setNetMode( context, 1);
                break;
        }
    }

    /**
     * Order matters: context is set before loadAutoSyncState and updateNetworkSwitchState, which
     * read SettingsStore with it. The animation is loaded before refreshSyncStatus may start it,
     * and initViews runs before any refresh touches the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_syncitem_activity);
        mainHandler = new Handler();
        titleBar = (SimpleTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitleTextColor(getResources().getColor(R.color.titlebar_text));

        titleBar.setLeftClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        context = this;
        eventRegistry = ActivityStack.getInstance((Context) this);
        eventRegistry.addActivity(this);

        //旋转动画的设置
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_settings_tip);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);

        initViews();
        refreshSyncStatus();

        loadAutoSyncState();

        updateNetworkSwitchState();

        // Every AutoSyncSwitchEvent is treated as the end of a manual sync and runs
        // onManualSyncFinished through the main handler. The empty error consumer keeps a stream
        // error from surfacing as an unhandled RxJava error.
        syncSubscription = RxBus.getInstance().ofType(AutoSyncSwitchEvent.class).subscribe(new Consumer<AutoSyncSwitchEvent>() {

            @Override
            public void accept(AutoSyncSwitchEvent response) throws Exception {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onManualSyncFinished();
                    }
                });
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });

    }

    /**
     * Removes the screen from the activity stack and disposes the event subscription before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        eventRegistry.removeActivity(this);
        if (!syncSubscription.isDisposed()) {
            syncSubscription.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");

        // Page tracking for ST12 is paired: it ends here and starts again in onResume.
        MobclickAgent.onPageEnd("ST12");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();

        MobclickAgent.onPageStart("ST12");
        MobclickAgent.onResume(this);
    }
}
