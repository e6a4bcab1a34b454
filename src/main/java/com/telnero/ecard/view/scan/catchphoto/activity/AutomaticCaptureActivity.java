/*
 * Drives a camera screen that watches live preview frames for a business card outline and takes
 * the photo itself once the card fills enough of the screen, the lens is focused and the device
 * has been held still; a shutter button, an album picker and a flash toggle cover manual use.
 * Preview frames go from onFrame through CaptureHandler message 7 into a background recognition
 * task, whose result comes back to onRecognized. After three large-enough detections it posts
 * message 2, which checks focus, stillness and the photo limit before calling takePicture2.
 * onPictureTaken writes the JPEG, a worker thread processes and pads it, and message 3 opens the
 * preview screen. The accelerometer listener and a once-a-second statistics tick share counters
 * with the handler, and all of them work against the app-wide AppStateCache and ScanStateMachine
 * singletons, which onDestroy clears.
 */
package com.telnero.ecard.view.scan.catchphoto.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.catchphoto.jni.BusinessCardJni;
import com.catchphoto.jni.CardPoint;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.base.EventBusActivity;
import com.telnero.ecard.framework.map.LocationInfo;
import com.telnero.ecard.framework.map.MapManager;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.util.ImageUtil;
import com.telnero.ecard.framework.util.Logger;
import com.telnero.ecard.framework.util.PermissionUtils;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.card.CardInfo;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.cards.utils.CardUtils;
import com.telnero.ecard.view.home.MainTabActivity;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.scan.activity.PreviewActivity;
import com.telnero.ecard.view.scan.catchphoto.BusinessCardRecognizeTask;
import com.telnero.ecard.view.scan.catchphoto.CameraSurfacePreview;
import com.telnero.ecard.view.scan.catchphoto.CardCallbacks;
import com.telnero.ecard.view.scan.catchphoto.ImageUtils;
import com.telnero.ecard.view.scan.catchphoto.util.CardUtil;
import com.telnero.ecard.view.scan.catchphoto.view.CardOverlayView;
import com.telnero.ecard.view.scan.utils.AppStateCache;
import com.telnero.ecard.view.scan.utils.ScanStateMachine;
import com.telnero.ecard.view.scan.utils.ScanUtils;
import com.telnero.ecard.view.settings.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 相机预览界面，识别名片区域并自动拍摄
 */
@SuppressLint("SimpleDateFormat")
public class AutomaticCaptureActivity extends EventBusActivity implements Camera.PictureCallback, View.OnClickListener,
        CardCallbacks.RecognizeCallback, CardCallbacks.PreviewFrameCallback, CameraSurfacePreview.CameraStateListener {

    /**
     * Static, so every instance shares it. onRecognized counts qualifying detections in it, and
     * the sensor listener, the failure paths and message 2 reset it to zero.
     */
    private static int focusCount = 0;

    private String TAG = "CS-CameraLeafActivity";

    private CameraSurfacePreview cameraPreview = null;

    private FrameLayout cameraContainer;

    private CardOverlayView overlayView = null;

    private ImageView shutterButton = null;

    /**
     * Set when a preview frame is handed to recognition and cleared when its result or a failure
     * comes back; while it is true, onFrame drops new frames.
     */
    private boolean isProcessing = false;

    private BusinessCardJni mBCardJni = BusinessCardJni.getInstance();

    private CardPoint cps = CardPoint.getinstance();

    /**
     * Counts consecutive detections whose outline was too small; at three the user gets a
     * move-closer toast and the count starts again.
     */
    private int detect_num = 0;

    /**
     * Second frame gate beside isProcessing: onFrame sets both, and onRecognized clears this one
     * first for every result.
     */
    private boolean shutter_process = false;

    /**
     * Serialises the status check and replacement of bcardTask in message 7.
     */
    private final Object lockObj = new Object();
    /**
     * True from a shutter-button press until message 3 finishes; it makes processCardImage detect
     * on the full photo instead of reusing preview points, and it stops message 2 from shooting
     * automatically.
     */
    private boolean isHandTakePic = false;
    /**
     * Last autofocus outcome; message 2 refuses to shoot while it is false, and a sudden movement
     * in the sensor listener clears it.
     */
    private boolean mIsFocus = false;
    /**
     * True while no autofocus is in flight; code that starts focusing sets it false first, and the
     * focus callback installed in initViews sets it back to true.
     */
    private boolean canAutoFocus = true;

    /**
     * 0 while visible, 1 after onStop, 2 after an album pick; onStart resets it to 0 unless it is
     * 2, and the interference toast only shows at 0.
     */
    private int resumeState = 0;
    private int mCardShowType = -1;

    private Point cameraPoint = null;
    private TextView galleryButton = null;
    private ImageView flashButton = null;
    private TextView exitButton = null;
    private ImageView animView = null;

    /**
     * Process-wide cache of captured results and launch options, also read by the preview flow and
     * by finishWithResult.
     */
    private AppStateCache cardManager = null;
    private ScanStateMachine scanManager = null;
    /**
     * Photo limit taken from the "max" extra; zero means the default of 20 in onClick and message
     * 2.
     */
    private int maxCount = 0;
    /**
     * True while a picture is being taken; it blocks clicks, touch focus, sensor focus and
     * automatic shots, and onStart, onActivityResult and a failed save clear it.
     */
    private boolean isShutter = false;
    /**
     * Start mode after mapping a raw 3 to 0; a missing extra also gives 0.
     */
    private int mStartMode = -1;
    private int mRawStartMode = -1;
    private int customMode = -1;//定制的标识符
    /**
     * When true, the capture is the back side of the card passed in card_bean.
     */
    private boolean startModeBack = false;
    private boolean homepage = false;
    private boolean isWalletPage = false;
    private boolean fullOfLimit = false;
    private boolean addMycard = false;
    /**
     * Location of the shot; 0.0 in both fields means no fix yet and lets handleIntent request one.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int mCardSorting = -1;

    /**
     * Display size read in initViews; onRecognized divides the detected outline size by it, and
     * message 7 passes it to the recognition task.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Size of the last detected outline, recorded in onPictureTaken only for the one manufacturer
     * getPictureRotation special-cases, where it chooses between 0 and 180 degrees.
     */
    private int mCardWidth;
    private int mCardHeight;

    /**
     * False until the first accelerometer event seeds lastX, lastY and lastZ, so the first delta
     * is zero rather than measured against 0.
     */
    private boolean hasSensorSample = false;
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Shared by the sensor listener, which advances it at most every 100 ms, by onStart and by the
     * ten-second rule in message 2.
     */
    private long lastSampleTime; //记录上次采样的时间

    /**
     * Number of consecutive still accelerometer samples; any fast movement resets it, and message
     * 2 needs at least 20 to shoot automatically.
     */
    private int moveCount = 0;

    /**
     * Total accepted samples; every thirtieth one forces a refocus in the sensor listener.
     */
    private int sampleCount = 0;

    /**
     * Sliding windows of per-second counts keyed 1 to 5, kept by message 8: the miss map holds
     * frames with no border found, and the hit map holds all frames counted in that second.
     */
    private HashMap<Integer, Integer> mFocusMissMap = new HashMap<>();
    private HashMap<Integer, Integer> mFocusHitMap = new HashMap<>();
    /**
     * Running counts for the current second; onRecognized raises them, and message 8 moves them
     * into the maps and zeroes them.
     */
    private int noBorderCount = 0;
    private int allCount = 0;

    /**
     * Copy of the last successful preview detection; processCardImage does nothing unless it is
     * set.
     */
    private CardPoint cpsImage = null;

    /**
     * Recognition task for preview frames; at most one is kept, it is replaced in message 7 and
     * cancelled in onDestroy.
     */
    private BusinessCardRecognizeTask bcardTask = null;
    private int previewWidth;
    private int previewHeight;
    /**
     * Latest frame stored by onFrame and read 150 ms later by message 7.
     */
    private byte[] previewData;
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private SensorListener listener;
    private Context mContext;
    /**
     * Target file of the current capture, read later by the worker thread started in
     * onPictureTaken.
     */
    private File pictureFile;
    private Dialog progressDialog;
    private CardInfo cardBean;
    /**
     * Directory name chosen by getOutputMediaFile and passed to CardUtil.updateCardList with the
     * photo path.
     */
    private String imgName;
    private OraDialog.Builder errorDialog;
    /**
     * Second copy of the last successful detection, used for the size check, the overlay drawing
     * and the outline size recorded in onPictureTaken.
     */
    private CardPoint cardpoint;

    /**
     * 对焦到指定点
     */
    private Runnable autoFocusCallback = new Runnable() {
        @Override
        public void run() {
            Logger.info(TAG, "autoFocusCallback, issuccess=onCameraFocus --start------->");
            // Focuses on the point only while no focus result has come back and no picture is
            // being taken; a successful start keeps canAutoFocus false, so only the focus callback
            // re-enables it.
            if (!canAutoFocus && !isShutter) {
                if (cameraPreview.focusOnPoint(cameraPoint)) {
                    canAutoFocus = false;
                }
            }
        }
    };
    /**
     * Holds this activity only weakly; every timed step of the capture flow is a message to it.
     */
    private CaptureHandler handler = new CaptureHandler(this);

    /**
     * A new dialog is built only when no earlier builder exists or the earlier one is not showing,
     * so repeated errors do not stack dialogs. The positive button opens the app settings through
     * DeviceUtil.
     */
    private void showErrorDialog(String msg) {
        if (errorDialog == null || !errorDialog.isShowing()) {
            errorDialog = new OraDialog.Builder(this);
            View view = View.inflate(this, R.layout.fujitsu_scanner_err_dialog_default, null);
            ((TextView) view.findViewById(R.id.dialog_message)).setText(msg);
            view.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
            view.findViewById(R.id.message_img).setVisibility(View.GONE);
            errorDialog.setCustomView(view);
            errorDialog.setPositiveButton(R.string.relation_map_gps_alert_button_open,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            dialog.dismiss();
                            DeviceUtil.openSettings(AutomaticCaptureActivity.this);
                        }
                    });
            errorDialog.setNegativeButton(R.string.cancel_btn, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            Dialog mNetErrorDialog = errorDialog.create(true);
            // Outside touches do not close it, so the user must pick settings or cancel.
            mNetErrorDialog.setCanceledOnTouchOutside(false);
            mNetErrorDialog.show();
        }
    }

    /**
     * Kept in a field so onPictureTaken can show it again and message 3 and onStop can dismiss it.
     */
    private void showLoadingDialog(String msg) {
        progressDialog = LoadingDialogs.showLoading(this, msg);
    }

    /**
     * Runs on the worker thread from onPictureTaken and returns the native result code, or 0 when
     * there is no preview detection. Manual shots tell the native side the saved photo's pixel
     * size and detect the card quad on the whole file. Automatic shots pass the preview outline in
     * cpsImage with the preview size and rotation, and cps is replaced by the result. Either way
     * the file is then padded to the standard card ratio with the non-standard background colour.
     * cameraRequestW and cameraRequestH are only logged.
     */
    private int processCardImage(String pathName, int cameraRequestW, int cameraRequestH, int orientation) {
        int result = 0;
        if (cpsImage != null) {
            //单张图的宽高
            Logger.error("ImageUtils", "width000:" + cameraRequestW + "  height000:" + cameraRequestH);
            Logger.debug(TAG, "processPictureImag = " + cpsImage.toString());
            if (isHandTakePic) {
                //手动点击拍摄名片
                int[] imageWH = ImageUtils.getImageSize(pathName);
                BusinessCardJni.getInstance().setImageWH(imageWH[0], imageWH[1]);
                result = mBCardJni.getBCardQuad(pathName);
            } else {
                //名片预处理
                cps = mBCardJni.getCardImage(previewWidth, previewHeight, pathName, cpsImage, orientation);
                result = cps.result;
            }
            // 按照标准名片尺寸对图片适当pad
            ImageUtil.padFileToRatio(pathName, getResources().getColor(R.color.nonstandard_card_bg_color));
        }
        return result;
    }

    /**
     * Only looks up the accelerometer and builds the listener; registration happens in onResume
     * and removal in onPause.
     */
    private void initSensor() {
        // 获取加速度传感器
        mSensorManager = (SensorManager) BaseApplication.getAppContext().getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listener = new SensorListener();
    }

    /**
     * Runs from message 6, after the window's first layout, not directly in onCreate. It stacks
     * the camera surface and the outline overlay in the container, routes preview frames to
     * onFrame and focus results into canAutoFocus and mIsFocus, and restores the flash icon from
     * the saved mode.
     */
    private void initViews() {
        cameraContainer = (FrameLayout) findViewById(R.id.camera_preview);

        cameraPreview = new CameraSurfacePreview(this);
        overlayView = new CardOverlayView(mContext);

        Display display = getWindowManager().getDefaultDisplay();
        // Screen size from the Display getters, used as the denominator of the size check in
        // onRecognized.
        mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();
        // The overlay is added second, so it draws above the camera surface.
        cameraContainer.addView(cameraPreview);
        cameraContainer.addView(overlayView);
        cameraPreview.setPreviewFrame(this);
        cameraPreview.setAutoFocus(new CardCallbacks.AutoFocusCallback() {
            @Override
            public void onFocusResult(boolean success) {
                Logger.info(TAG, "autoFocusCallback, issuccess=" + success);
                canAutoFocus = true;
                mIsFocus = success;
            }
        });

        cameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);

        cameraPreview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A touch starts a focus only when none is running and no shot is in progress.
                    // The listener returns false, so it does not consume the event.
                    case MotionEvent.ACTION_DOWN:
                        if (canAutoFocus && !isShutter) {
                            canAutoFocus = false;
                            cameraPreview.startAutoFocus();
                        }
                    default:
                        break;
                }
                return false;
            }
        });
        shutterButton = (ImageView) findViewById(R.id.iv_cs_shutter);
        shutterButton.setOnClickListener(this);
        galleryButton = (TextView) findViewById(R.id.iv_cs_gallery);
        exitButton = (TextView) findViewById(R.id.iv_cs_exit);
        flashButton = (ImageView) findViewById(R.id.iv_cs_choose_flash);
        galleryButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        // 获取保存的闪光灯状态
        String flashMode = ScanUtils.getFlashMode(getApplicationContext());
        Logger.debug(TAG, "OnClickListener, flashMode=" + flashMode);
        // Only "off" and "torch" change the icon; any other saved value leaves the icon from the
        // layout.
        if ("off".equals(flashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_close_flash_default));
        } else if ("torch".equals(flashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_flash_default));
        }
    }

    /**
     * 自动聚焦
     */
    private void startAutoFocus() {
        // Clears mIsFocus first, so automatic shots wait for the new result; callers set
        // canAutoFocus false before calling.
        if (!isShutter) {
            mIsFocus = false;
            cameraPreview.startAutoFocus();
            Logger.info(TAG, "autoFocusCallback, issuccess=autoFocus --------->");
        }
    }

    /**
     * Copies launch extras into fields and into cardManager. On API 23 and above, if camera or
     * fine location is missing, it requests them and returns early, and onRequestPermissionsResult
     * does the location step. With permissions in place it reuses the coordinates cached on
     * BaseApplication or starts a location request.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        fullOfLimit = intent.getBooleanExtra("create_new_my_frist_card", false);
        homepage = intent.getBooleanExtra("is_home_page", false);
        isWalletPage = intent.getBooleanExtra("is_wallet_page", false);
        addMycard = intent.getBooleanExtra("is_mycard", false);
        mCardShowType = intent.getIntExtra("card_show_type", -1);

        //获取客户自定义的标识符
        if (intent.hasExtra("take_custom_mode")) {
            customMode = intent.getIntExtra("take_custom_mode", -1);
            cardManager.setTakeCustomMode(customMode);
        }

        startModeBack = intent.getBooleanExtra("start_mode_back", false);
        if (intent.hasExtra("card_bean")) {
            cardBean = (CardInfo) intent.getSerializableExtra("card_bean");
            // Back-side and custom captures store the passed card as front data, which
            // finishWithResult returns. Other captures store it with setECardBean, which onClick
            // reads to limit the album to one picture.
            if (startModeBack || customMode > 0) {
                cardManager.setFrontCardData(cardBean);
            } else {
                cardManager.setECardBean(cardBean);
            }
        }

        if (intent.hasExtra("max")) {
            maxCount = intent.getIntExtra("max", 0);
        }

        if (intent.hasExtra("card_bean_sorting")) {
            mCardSorting = intent.getIntExtra("card_bean_sorting", -1);
            cardManager.setCardSorting(mCardSorting);
        }

        cardManager.setStartFromMyself(addMycard);
        if (intent.hasExtra("start_mode")) {
            mRawStartMode = intent.getIntExtra("start_mode", -1);
            Logger.debug(TAG, "mStartMode, mStartMode = " + mRawStartMode);
            // A raw mode of 3 is treated as mode 0 everywhere downstream; the raw value is only
            // logged.
            if (mRawStartMode == 3) {
                mStartMode = 0;
            } else {
                mStartMode = mRawStartMode;
            }
        } else {
            mStartMode = 0;
        }
        cardManager.setStartMode(mStartMode);
        cardManager.setTakePicBack(startModeBack);
        cardManager.setStartFromHomepage(homepage);
        // Runtime permissions exist only above API 22, so older versions go straight to the
        // location step.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ) {
            List<String> needRequestGpsOrVoice = new ArrayList<>();
            List<String> needRequestPermission = new ArrayList<>();
            if (!PermissionUtils.addPermissionIfDenied(this, needRequestPermission, Manifest.permission.CAMERA)) {
                needRequestGpsOrVoice.add("Camera");
            }
            if (!PermissionUtils.addPermissionIfDenied(this, needRequestPermission, Manifest.permission.ACCESS_FINE_LOCATION)) {
                needRequestGpsOrVoice.add("GPS");
            }
            if (needRequestPermission.size() > 0) {
                if (needRequestGpsOrVoice.size() > 0) {
                    String permissionName = "You need to grant access to " + needRequestGpsOrVoice.get(0);
                    for (int i = 1; i < needRequestGpsOrVoice.size(); i++) {
                        permissionName += ", " + needRequestGpsOrVoice.get(i);
                    }
                    // Both permissions go in one request with code 1, whichever of the two
                    // branches runs.
                    requestPermissions(needRequestPermission.toArray(new String[needRequestPermission.size()]),
                            1);
                } else {
                    requestPermissions(needRequestPermission.toArray(new String[needRequestPermission.size()]),
                            1);
                }
                // Returning here skips the location lookup; onRequestPermissionsResult starts it
                // once fine location is granted.
                return;
            }
        }
        // A zero in either cached coordinate counts as no fix, and the local fields are checked
        // too, so a fix already received here is not requested again.
        if (BaseApplication.latitude == 0.0 || BaseApplication.longitude == 0.0) {
            if (latitude == 0.0 && longitude == 0.0) {
                //获取位置信息
                requestLocation();
            }
        } else {
            latitude = BaseApplication.latitude;
            longitude = BaseApplication.longitude;

            cardManager.setTakePicLatitude(latitude);
            cardManager.setTakePicLongitude(longitude);
        }
    }

    //获取位置信息
    private void requestLocation() {
        // Final so the callback can destroy the manager after the first non-null fix; a null
        // result leaves it running.
        final MapManager mapManager = new MapManager(AutomaticCaptureActivity.this);
        mapManager.setLocationListener(new MapManager.LocationCallback() {
            @Override
            public void onLocationResult(LocationInfo locationInfo) {
                if (locationInfo != null) {
                    latitude = locationInfo.getLatitude();
                    longitude = locationInfo.getLongitude();

                    //保存到全局Application
                    BaseApplication.latitude = latitude;
                    BaseApplication.longitude = longitude;
                    //传递给cardManager保存
                    cardManager.setTakePicLatitude(latitude);
                    cardManager.setTakePicLongitude(longitude);
                    // The fix is written to BaseApplication, so a later handleIntent reuses it
                    // instead of asking again.
                    if (mapManager != null) {
                        mapManager.onDestroy();
                    }
                }
            }
        });
    }

    /**
     * Parses the captured cards in cardManager, then picks one exit. From the home page it saves
     * all cards and either returns the id for a single card or brings MainTabActivity to the front
     * for several. Back-side or custom captures return the front card bean. Start mode 0 saves the
     * cards, with the sorting level applied to the first, and returns the id. Other modes finish
     * with no result set.
     */
    private void finishWithResult() {
        CardUtil.parseCards(cardManager, false);
        if (homepage) {
            List<CardInfo> beans = cardManager.getBasicInfoData();
            long id = CardUtils.saveScannedCards(this, false, beans, mCardShowType);
            if (beans.size() == 1) {
                Intent intent = new Intent();
                intent.putExtra("card_id", id);
                setResult(RESULT_OK, intent);
            } else {
                Intent intent = new Intent(this, MainTabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("card_id", id);
                startActivity(intent);
            }
        } else {
            if (startModeBack || customMode > 0) {
                Intent intent = new Intent();
                CardInfo bean = cardManager.getFrontCardData();
                if (bean != null) {
                    Logger.debug(TAG, "onActivityResult beanData: " + bean.toString());
                    intent.putExtra("card_bean", bean);
                    // Custom captures get the bean without the start_mode_back flag.
                    if (customMode < 0) {
                        intent.putExtra("start_mode_back", true);
                    }
                    setResult(RESULT_OK, intent);
                }
            } else if (cardManager.getStartMode() == 0) {
                List<CardInfo> beans = cardManager.getBasicInfoData();
                // Expects at least one parsed card, because the first element is written without a
                // check.
                if (mCardSorting != -1) {
                    beans.get(0).setLevel(mCardSorting);
                }
                long id = CardUtils.saveScannedCards(this, cardManager.isStartFromMyself(), beans, mCardShowType);
                Intent intent = new Intent();
                intent.putExtra("card_id", id);
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    /**
     * Undoes the last capture when cardManager is in reset state. When idle, it deletes the file
     * named by the last entry's getScanName and drops the entry. Otherwise it deletes the file
     * named by getScanTime and puts the same entry back at the end, so only that file goes and the
     * list keeps its order. An empty list does nothing.
     */
    private void deleteLastPhoto() {
        List<ScanResult2> data = cardManager.getCardData();
        if (data.size() > 0) {
            if (scanManager.isIdle()) {
                if (data.get(data.size() - 1).getScanName() != null) {
                    File tempFile = new File(data.get(data.size() - 1).getScanName());
                    if (tempFile.exists())
                        tempFile.delete();
                }
                data.remove(data.size() - 1);
                cardManager.setCardData(data);

            } else {
                ScanResult2 sr = data.get(data.size() - 1);
                if (sr.getScanTime() != null) {
                    File tempFile = new File(sr.getScanTime());
                    if (tempFile.exists())
                        tempFile.delete();
                }
                data.remove(data.size() - 1);
                data.add(sr);
                cardManager.setCardData(data);
            }
        }
    }

    /**
     * Create a File for saving an image
     */
    private File getOutputMediaFile() {
        // Each card gets its own directory under the external cache, so front.png and back.png sit
        // side by side. With a passed card the directory is its card code. Without one, an idle
        // scan gets a random UUID. When the state machine is not idle, the last captured entry's
        // getScanType value names the directory and the file is back.png; that path needs at least
        // one entry in the card data.
        String fileName;

        if (cardBean != null) {
            if (startModeBack) {
                imgName = cardBean.getCardCode();
                fileName = "back.png";
            } else if (customMode == 2) {
                imgName = cardBean.getCardCode();
                fileName = "back.png";
            } else if (scanManager.isIdle()) {
                imgName = cardBean.getCardCode();
                fileName = "front.png";
            } else {
                int size = cardManager.getCardData().size();
                imgName = cardManager.getCardData().get(size - 1).getScanType();
                fileName = "back.png";
            }
        } else {
            Logger.error(TAG, "getOutputMediaFile, mSM.isRecoFront() = "
                    + scanManager.isIdle());
            if (scanManager.isIdle()) {
                imgName = UUID.randomUUID().toString();
                fileName = "front.png";
            } else {
                int size = cardManager.getCardData().size();
                imgName = cardManager.getCardData().get(size - 1).getScanType();
                fileName = "back.png";
            }
        }
        String saveDirPath = FileUtils2.getExternalCacheDir2() + imgName;
        // The directory is created before the path is built, so onPictureTaken can open the file
        // for writing at once.
        FileUtils.makeDirectory(saveDirPath);

        String saveImagePath = saveDirPath + File.separator + fileName;
        File mediaFile = new File(saveImagePath);

        return mediaFile;
    }

    public int getPictureRotation(String filepath) {
        // Maps the EXIF rotate-90, rotate-180 and rotate-270 tags to degrees; normal, mirrored or
        // missing tags and an unreadable file give 0. For the one manufacturer checked below, the
        // EXIF value is replaced by 0 when the last outline was no wider than tall and by 180
        // otherwise. Example: mCardWidth 700 and mCardHeight 400 give 180.
        int deregree = 0;
        ExifInterface exifInterface = null;

        try {
            exifInterface = new ExifInterface(filepath);
        } catch (IOException e) {
        }

        // A failed read leaves exifInterface null, so the degree stays 0.
        if (exifInterface != null) {
            // We only recognize a subset of orientation tag values.
            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    deregree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    deregree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    deregree = 270;
                    break;
            }
        }

        Logger.verbose(TAG, "catch  photo ---degree---->" + deregree);
        Logger.verbose(TAG, "catch  photo ---Build.MANUFACTURER.toLowerCase()---->" + Build.MANUFACTURER.toLowerCase());
        if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            Logger.verbose(TAG, "catch  photo ---width---->" + mCardWidth);
            Logger.verbose(TAG, "catch  photo ---height---->" + mCardHeight);
            Logger.verbose(TAG, "catch  photo ---(width-height)---->" + (mCardWidth - mCardHeight));
            deregree = mCardWidth <= mCardHeight ? 0 : 180;
        }
        return deregree;
    }

    @Override
    public void onRecognized(String result, CardPoint cpsImg) {
        // Takes results from the recognition task and from CaptureHandler. A success counts only
        // when the outline width (leftupX minus leftdownX) is at least half the screen width or
        // its height is at least half the screen height; for example, a width of 600 on a
        // 1080-wide screen gives 0.56 and counts. focusCount goes 0, 1, 2, and the third
        // qualifying frame in a row draws the outline and posts message 2 after 5 ms.
        Logger.info(TAG, " notifyResult result = " + result);
        // Cleared for every result, so onFrame takes the next frame as soon as isProcessing also
        // drops.
        shutter_process = false;
        // A success needs isProcessing still set and a live preview; a success that arrives after
        // a save failure or onStop cleared the flag ends in the final failure branch.
        if (isProcessing && "success".equals(result) && cameraPreview != null) {
            shutterButton.setClickable(true);
            try {
                // A clone failure only logs, leaving the previous copy in place.
                cpsImage = (CardPoint)cpsImg.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            try {
                cardpoint = (CardPoint)cpsImg.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            Logger.error(TAG, "catch  photo ---cardPointView---->" + cardpoint);
            if (cardpoint != null) {
                float w = cardpoint.leftupX - cardpoint.leftdownX;
                float h = cardpoint.rightupY - cardpoint.leftupY;
                if (w / mScreenWidth >= 0.5 || h / mScreenHeight >= 0.5) {
                    if (focusCount % 2 == 0 && focusCount != 0) {
                        overlayView.setCardPointCamera(cardpoint);
                        // Message 2 makes the focus, limit and stillness checks before any shot is
                        // taken.
                        handler.sendEmptyMessageDelayed(2, 5);
                    } else {
                        focusCount++;
                    }
                    // Frees the pipeline for the next frame whether or not a shot was requested.
                    isProcessing = false;
                    detect_num = 0;
                } else {
                    detect_num++;
                    // Example: three small outlines in a row show the toast and reset both
                    // detect_num and moveCount, so the user must also hold still again.
                    if (detect_num >= 3) {
                        detect_num = 0;
                        moveCount = 0;
                        ToastUtils.showToast(mContext, R.string.cs_ocr_nearby_prompt_confirm);
                    }
                    focusCount = 0;
                    isProcessing = false;
                    if (overlayView != null)
                        overlayView.resetPoints();
                }
            }
            // allCount counts every recognised frame and is the denominator of the miss ratio in
            // message 8.
            allCount++;
        } else if ("interfere".equals(result)) {
            //界面未暂停时才提示
            if (resumeState == 0) {
                ToastUtils.showToast(mContext, R.string.cs_ocr_background_prompt_confirm);
            }
        } else if ("not_borer".equals(result)) {
            // Frames without a border count both as misses and as frames, which feeds the ratio in
            // message 8.
            isProcessing = false;
            if (overlayView != null)
                overlayView.resetPoints();
            noBorderCount++;
            allCount++;
            detect_num = 0;
        } else {
            //失败
            focusCount = 0;
            // Any other result, including a late success, resets the detection streak and clears
            // the drawn outline.
            detect_num = 0;
            isProcessing = false;
            if (overlayView != null)
                overlayView.resetPoints();
        }
    }

    @Override
    public void onFrame(byte[] data, int width, int height) {
        // Accepts a frame only when no recognition is pending. It sets both gates and hands the
        // data to message 7 after 150 ms, so at most one frame is in flight between results.
        if (isProcessing || shutter_process)
            return;
        previewWidth = width;
        previewHeight = height;

        isProcessing = true;
        shutter_process = true;

        previewData = data;
        handler.sendEmptyMessageDelayed(7, 150);
    }

    @Override
    public void prepareFocus(boolean isFocus) {
        // A true flag means a focus is starting, so the old focus result is dropped and no other
        // focus starts until the callback arrives.
        if (isFocus) {
            mIsFocus = false;
            canAutoFocus = false;
        }
    }

    @Override
    public void onError(final int errorCode) {
        // Messages are shown only up to API 22; on newer versions the permission result shows its
        // own dialog. Code 1 gives a toast and code 2 the settings dialog. Every error stops the
        // statistics tick and disables the shutter.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (errorCode == 1) {
                ToastUtils.showToast(this, R.string.cs_camera_open_error);
            } else if (errorCode == 2) {
                showErrorDialog(getResources().getString(R.string.cs_camera_start_error2));
            }
        }
        if(handler != null){
            handler.removeMessages(8);
        }
        shutterButton.setClickable(false);
    }

    public void handleBack() {
        // Both the back key and the exit button call this. With one photo in reset state, the
        // capture is dropped and the screen closes. With more data and a temp image path set, it
        // reopens PreviewActivity with request 1 in back mode. With no data it closes only when
        // the state machine is not focusing, so back does nothing during focusing.
        if (cardManager.getCardData().size() > 0) {
            // 如果只拍摄一张，而且并没有点击下一步（重置状态）的情况下，直接退出ca模块
            if (cardManager.getCardData().size() == 1
                    && cardManager.isResetState()) {

                cardManager.getCardData().clear();
                finish();
            } else {
                // 跳转预览页面
                if (!TextUtils.isEmpty(cardManager.getTempImagePath())) {
                    Intent previewIntent = new Intent(getApplicationContext(),
                            PreviewActivity.class);
                    previewIntent.putExtra("back", true);
                    previewIntent.putExtra("start_mode", mStartMode);
                    startActivityForResult(previewIntent, 1);
                } else {
                    finish();
                }
            }
        } else {
            // 没有拍摄数据时直接退出
            if (!scanManager.isFocusing()) {
                cardManager.getCardData().clear();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen enables clicks and capture again.
        isShutter = false;

        // Request 2 is the album: the chosen paths go to ShearImageActivity, and resumeState 2
        // keeps onStart from resetting the state to 0. Request 1 is the preview screen and is
        // handled only in start mode 0.
        if (requestCode == 2 && data != null) {
            resumeState = 2;


            ArrayList<String> files = (ArrayList<String>) data.getExtras().get("selectedBitmapPath");
            Intent shearIntent = new Intent(this,ShearImageActivity.class);
            shearIntent.putExtra("selectedBitmapPath", files);
            shearIntent.putExtra("card_show_type", mCardShowType);
            startActivity(shearIntent);

        } else if (requestCode == 1 && cardManager.getStartMode() == 0) {

            if (galleryButton == null) {
                galleryButton = (TextView) findViewById(R.id.iv_cs_gallery);
            }
            // The album is offered only before the first capture.
            if (cardManager.getCardData().size() == 0)
                galleryButton.setVisibility(View.VISIBLE);
            else
                galleryButton.setVisibility(View.GONE);
            // Decoding with captured data finishes with results; a locked state just closes.
            if (scanManager.isDecoding() && cardManager.getCardData().size() > 0) {
                finishWithResult();
            } else if (scanManager.isLocked()) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored while isShutter is set, so a second tap cannot start another
        // capture. limit stays 20 unless the max extra was positive.
        int viewId = v.getId();
        int limit = 20;

        if (!isShutter) {
            switch (viewId) {
                case R.id.iv_cs_choose_flash:
                    Logger.debug(TAG, "OnClickListener, iv_cs_choose_flash");
                    String flashMode = ScanUtils.getFlashMode(getApplicationContext());
                    Logger.debug(TAG, "OnClickListener, flashMode=" + flashMode);
                    // Toggles between off and torch, saves the new mode and shows the matching
                    // icon; initViews restores that icon on the next launch.
                    if ("off".equals(flashMode)) {
                        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_flash_default));
                        ScanUtils.saveFlashMode(Camera.Parameters.FLASH_MODE_TORCH, getApplicationContext());
                    } else if ("torch".equals(flashMode)) {
                        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_close_flash_default));
                        ScanUtils.saveFlashMode(Camera.Parameters.FLASH_MODE_OFF, getApplicationContext());
                    }
                    MobclickAgent.onEvent(this, "CA0101");
                    break;

                case R.id.iv_cs_shutter:
                    Logger.debug(TAG, "OnClickListener, iv_cs_shutter");
                    if (maxCount > 0)
                        limit = maxCount;
                    cardManager.setTakePicMaxNum(limit);
                    // In reset state the previous photo is deleted before counting, so a retake
                    // does not count against the limit.
                    if (cardManager.isResetState()) {
                        deleteLastPhoto();
                    }
                    cardManager.setBackState(false);
                    cardManager.setCancelState(false);

                    // The limit blocks only while idle, when a new front image would be taken; a
                    // back image for the current card is still allowed. Example: limit 20 with 20
                    // entries while idle shows the limit toast.
                    if (cardManager.getCardData().size() >= limit
                            && scanManager.isIdle()) {
                        // 达到拍摄数量上限
                        ToastUtils.showToast(this, String.format(getResources()
                                .getString(R.string.cs_camera_num_limit), limit));
                    } else {

                        // Marks the shot as manual, so message 2 skips its automatic shot and
                        // processCardImage detects on the full photo.
                        isHandTakePic = true;
                        Logger.debug(TAG, "OnClickListener, iv_cs_shutter isSelectedTakePic = " + isHandTakePic);
                        if (isHandTakePic) {
                            shutterButton.setClickable(true);
                            isShutter = true;
                            findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
                            cameraPreview.takePicture2(this);
                        }
                    }
                    MobclickAgent.onEvent(this, "CA0105");
                    break;
                case R.id.iv_cs_gallery:
                    // The album limit follows the same max rule, but a back-side capture or a
                    // passed card bean restricts it to one picture; those checks come last, so
                    // they take precedence.
                    if (maxCount > 0) {
                        ImageSelector.setMaxCount(maxCount);
                    } else {
                        ImageSelector.setMaxCount(20);
                    }
                    if (startModeBack) {
                        ImageSelector.setMaxCount(1);
                    }
                    if (cardManager.getECardBean() != null) {
                        ImageSelector.setMaxCount(1);
                    }
                    Intent intent = new Intent();
                    intent.setClass(this, AlbumActivity.class);
                    intent.putExtra("isScan", true);
                    intent.putExtra("ShowVideo", false);
                    startActivityForResult(intent, 2);
                    MobclickAgent.onEvent(this, "CA0106");
                    break;
                case R.id.iv_cs_exit:
                    handleBack();
                    MobclickAgent.onEvent(this, "CA0104");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera_leaf);
        // Registered in ActivityStack here and removed in onDestroy.
        ActivityStack.activities.add(this);
        mContext = this;
        cardManager = AppStateCache.getInstance(this);
        scanManager = ScanStateMachine.getInstance();
        // handleIntent writes into cardManager, so the singletons are fetched first.
        handleIntent();
        initSensor();
        // Views are built by message 6 from a runnable posted to the decor view, so cameraPreview
        // and overlayView can still be null in the first onStart, whose null checks then skip the
        // preview.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(6);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.activities.remove(this);
        // The task callback and the preview rotation callback are detached before cancelling, so a
        // late result cannot reach this destroyed activity.
        if (bcardTask != null) {
            bcardTask.setCallback(null);
            cameraPreview.setPreviewRotation(null);
            bcardTask.cancel(true);
        }
        if(cps != null) {
            try {
                cps.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            } finally {
                cps = null;
            }
        }
        // Clears the shared cache and resets the state machine, because both singletons outlive
        // this screen.
        cardManager.clear();
        scanManager.reset();
        if (cameraContainer != null) {
            if (cameraPreview != null) {
                cameraContainer.removeView(cameraPreview);
            }
            if (overlayView != null) {
                cameraContainer.removeView(overlayView);
            }
        }
        // An empty layout replaces the camera views after they are removed, and the view fields
        // are then nulled.
        setContentView(R.layout.activity_null_view);
        galleryButton = null;
        flashButton = null;
        exitButton = null;
        animView = null;
        cameraPreview = null;
        overlayView = null;
        shutterButton = null;
        cameraContainer = null;
        listener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only the first back-key event is handled; repeats from a held key go to the default
        // handling, and handleBack decides whether to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            handleBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CA01");
        MobclickAgent.onPause(this);
        // Stops accelerometer updates while paused; onResume registers the listener again.
        mSensorManager.unregisterListener(listener);
        if (animView != null) {
            animView.clearAnimation();
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Called with the JPEG bytes from takePicture2. On a write failure it resets the capture
        // flags and restarts the preview. Otherwise it records the outline size for the rotation
        // rule, clears the overlay and shows the loading dialog. Rotation, card processing and the
        // card-list update run on a new thread, which posts message 3 with the path and picture
        // size.
        Logger.debug(TAG, "onPictureTaken, isSelectedTakePic = "
                + isHandTakePic);
        //图片文件存放
        pictureFile = getOutputMediaFile();
        Logger.error(TAG, "onPictureTaken, pictureFile = "
                + pictureFile);
        if (pictureFile == null) {
            Logger.debug(TAG,
                    "Error creating media file, check storage permissions: ");
            return;
        }

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "File not found: " + e.getMessage());
            recoverFromSaveFailure();
            return;
        } catch (IOException e) {
            Logger.debug(TAG, "Error accessing file: " + e.getMessage());
            recoverFromSaveFailure();
            return;
        }


        //记录三星手机上解析出来的CPS 宽高数据
        if (Build.MANUFACTURER.toLowerCase().contains("samsung") && cardpoint != null) {
            // Uses the outline kept from the last successful preview detection, not the saved
            // photo.
            mCardHeight = (int) (cardpoint.rightdownY - cardpoint.leftdownY);
            mCardWidth = (int) (cardpoint.leftupX - cardpoint.leftdownX);
        }

        if (overlayView != null) {
            overlayView.resetPoints();
        }
        shutterButton.setClickable(true);
        shutterButton.setBackgroundResource(R.drawable.cs_camera_shutter);
        // The configured picture size goes to processCardImage, which only logs it, and into arg1
        // and arg2 of message 3.
        Camera.Size previewSize = camera.getParameters().getPictureSize();
        final int width = previewSize.width;
        final int height = previewSize.height;

        if (progressDialog != null)
            progressDialog.show();

        // 旋转图片及矩形识别耗时操作
        new Thread(new Runnable() {
            @Override
            public void run() {

                Logger.verbose(TAG, "catch  photo ------------start---->");
                int deregree = getPictureRotation(pictureFile.getPath());
                Logger.verbose(TAG, "catch  photo ------------degree---->" + deregree);
                final int retState = processCardImage(pictureFile.getPath(), width, height, deregree);
                Logger.verbose(TAG, "catch  photo ------------end----result->" + retState);
                Message msg = handler.obtainMessage();

                // Registers the photo with the idle flag and directory name before message 3 is
                // posted.
                CardUtil.updateCardList(scanManager.isIdle(), cardManager, pictureFile
                        .getPath(), imgName);
                msg.what = 3;
                msg.obj = pictureFile.getPath();

                msg.arg1 = width;
                msg.arg2 = height;

                // Message 3 runs on the main thread, where PreviewActivity is started.
                handler.sendMessageDelayed(msg, 5);
            }
        }).start();
    }

    private void recoverFromSaveFailure() {
        // Resets the manual, shutter and processing flags, clears the overlay and restarts the
        // preview with frame delivery, so scanning continues after a failed write.
        isHandTakePic = false;
        isShutter = false;
        isProcessing = false;
        if (overlayView != null) {
            overlayView.resetPoints();
        }
        cameraPreview.startPreview(cameraPreview.getHolder());
        cameraPreview.setPreviewFrame(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String bundle[], int[] result) {
        // Empty results are ignored. Request 1 builds a map that starts both permissions at 0, the
        // value of PERMISSION_GRANTED, and overwrites them with the actual results, so a
        // permission left out of this request counts as granted. A granted camera restarts the
        // preview, overlay and tick; a denied camera shows the settings dialog.
        if (result != null && result.length > 0) {
            switch (requestCode) {
                case 1:
                    Map<String, Integer> perms = new HashMap<String, Integer>();
                    perms.put(Manifest.permission.CAMERA, 0);
                    perms.put(Manifest.permission.ACCESS_FINE_LOCATION, 0);
                    for (int i = 0; i < bundle.length; i++) {
                        perms.put(bundle[i], result[i]);
                    }
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        requestLocation(); //请求获取经纬度
                    }
                    if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        if (cameraPreview != null) {
                            cameraPreview.startPreview(cameraPreview.getHolder());
                            cameraPreview.setPreviewFrame(this);
                        }
                        if (overlayView != null) {
                            overlayView.resetPoints();
                        }
                        isProcessing = false;
                        if(handler != null) {
                            handler.removeMessages(8);
                            // The one-second statistics tick starts again after a one-second
                            // delay, with any older tick removed first.
                            handler.sendEmptyMessageDelayed(8,1000);
                        }
                    } else {
                        showErrorDialog(getResources().getString(R.string.cs_camera_start_error2));
                    }

                    break;
                case 2:
                    // Request 2 opens the system Bluetooth settings when its first permission was
                    // granted.
                    if (result[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                    break;
                default:
                    // Other request codes go to the superclass, but only when there are results.
                    super.onRequestPermissionsResult(requestCode, bundle, result);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("CA01");
        MobclickAgent.onResume(this);
        // The registration result is only logged; without an accelerometer the still counter never
        // rises, and automatic shots rely on the ten-second rule in message 2.
        boolean isAccelerometer = mSensorManager.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        Logger.info("----->", isAccelerometer + "");

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Focus, shutter, movement and statistics are reset every time the screen becomes visible,
        // so readings from before a stop cannot trigger a shot.
        mIsFocus = false;
        isShutter = false;
        if (resumeState != 2)
            resumeState = 0;
        // 重置陀螺仪变化的参数
        moveCount = 0;
        sampleCount = 0;
        mFocusHitMap.clear();
        mFocusMissMap.clear();
        if (overlayView != null)
            overlayView.resetPoints();
        isProcessing = false;
        // A loading dialog is created on every start; message 3 and onStop dismiss it.
        showLoadingDialog(getResources().getString(R.string.settings_loading_h5));


        // Without camera permission on API 23 and above, only the request is made; the preview,
        // shutter and tick then start from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        } else {
            if (cameraPreview != null) {
                Logger.debug(TAG, "onStart() 1");
                cameraPreview.startPreview(cameraPreview.getHolder());
                cameraPreview.setPreviewFrame(this);
            }
            if (shutterButton != null)
                shutterButton.setClickable(true);
            if(handler != null) {
                handler.removeMessages(8);
                handler.sendEmptyMessageDelayed(8,1000);
            }
            // Restarts the timer that the ten-second rule in message 2 measures from.
            lastSampleTime = System.currentTimeMillis();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // resumeState 1 suppresses the interference toast while the screen is hidden.
        resumeState = 1;
        ToastUtils.cancelToast();
        findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
        // Tears down the preview through surfaceDestroyed and drops every pending handler message,
        // including the tick and any pending shot check.
        cameraPreview.surfaceDestroyed(null);
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Static nested handler that holds the activity weakly, so queued messages do not keep a
     * finished screen alive, and messages that arrive after it is collected are dropped. Codes: 2
     * checks and takes an automatic shot, 3 opens the preview for a saved photo, 4 and 5 pass a
     * success or failure to onRecognized, 6 builds the views, 7 sends a frame to recognition, 8 is
     * the per-second statistics tick, and -3 reports interference.
     */
    private static class CaptureHandler extends Handler {
        private WeakReference<AutomaticCaptureActivity> mActivity;
        public CaptureHandler(AutomaticCaptureActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AutomaticCaptureActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 3:
                    String path = (String) msg.obj;
                    Logger.verbose(activity.TAG, "catch  photo ------------path----" + path);
                    // An empty path is passed to onRecognized as a failure, which clears the
                    // overlay and the detection counters.
                    if (!TextUtils.isEmpty(path)) {

                        // Stored for handleBack, which reopens the preview only when this path is
                        // set.
                        activity.cardManager.setTempImagePath(path);

                        Intent previewIntent = new Intent(activity,
                                PreviewActivity.class);
                        previewIntent.putExtra("isHand", activity.isHandTakePic);
                        // Back-side captures open the preview in mode 4.
                        if (activity.startModeBack) {
                            previewIntent.putExtra("start_mode", 4);
                        }
                        activity.startActivityForResult(previewIntent,
                                1);
                    } else {
                        // 拍照失败
                        activity.onRecognized("failure", null);
                    }
                    if (activity.progressDialog != null) {
                        activity.progressDialog.dismiss();
                    }
                    // Clears the processing and manual flags after either outcome, so frames are
                    // accepted again.
                    activity.isProcessing = false;
                    activity.isHandTakePic = false;
                    break;
                case 4:
                    // Passes cps, the latest native result, as a success.
                    activity.onRecognized("success", activity.cps);
                    break;
                case 5:
                    activity.onRecognized("failure", null);
                    break;
                case 2:
                    Logger.debug(activity.TAG, " HANDLE_TAKE_PICURE");
                    Logger.info(activity.TAG, "mCount= " + focusCount);
                    Logger.debug(activity.TAG, "mIsFocus= " + activity.mIsFocus);
                    Logger.debug(activity.TAG, "activity.mIsShutter= " + activity.isShutter);
                    // Without a confirmed focus, or while a shot is in progress, the frame is
                    // released and focusCount keeps its value, so the next qualifying frame tries
                    // again at once.
                    if (!activity.mIsFocus || activity.isShutter) {
                        activity.isProcessing = false;
                        break;
                    }
                    focusCount = 0;
                    // 拍摄数量达到上限时直接返回
                    int limit = 20;
                    if (activity.maxCount > 0)
                        limit = activity.maxCount;
                    activity.cardManager.setTakePicMaxNum(limit);
                    // In reset state the last photo is deleted before the shot, so one extra is
                    // allowed: limit 20 with 20 entries still shoots, and deleteLastPhoto brings
                    // the count back to 20.
                    if (activity.cardManager.isResetState()) {
                        limit++;
                    }
                    if (activity.cardManager.getCardData().size() >= limit
                            && activity.scanManager.isIdle()) {
                        ToastUtils.showToast(activity, String.format(activity.getResources()
                                .getString(R.string.cs_camera_num_limit), limit));
                        activity.isShutter = false;
                        break;
                    }

                    Logger.debug(activity.TAG, "activity.mMoveCount= " + activity.moveCount);
                    // Fallback: when ten seconds have passed since lastSampleTime and there are
                    // fewer than five still samples, moveCount is forced to 20 so a shot can go
                    // ahead. The sensor listener also writes lastSampleTime, so the interval runs
                    // from the latest of those writes.
                    long sampleTime = System.currentTimeMillis();
                    long timeInterval = sampleTime - activity.lastSampleTime;
                    Logger.debug(activity.TAG, "timeInterval= " + timeInterval);
                    //间隔超过10秒且移动较少时，允许拍摄
                    if (timeInterval >= 10 * 1000 && activity.moveCount < 5) {
                        activity.moveCount = 20;
                        activity.lastSampleTime = sampleTime;
                    }
                    //满足条件时自动拍摄
                    if (!activity.isHandTakePic && activity.moveCount >= 20 && activity.mIsFocus) {
                        if (activity.cardManager.isResetState()) {
                            activity.deleteLastPhoto();
                        }
                        activity.isShutter = true;
                        activity.cardManager.setBackState(false);
                        activity.cardManager.setCancelState(false);
                        activity.findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
                        activity.cameraPreview.takePicture2(activity);
                    }
                    break;
                case 6:
                    activity.initViews();
                    break;

                case 7:
                    // The lock covers the whole check and replacement. A running task takes the
                    // newest frame and the method returns, so only one task runs at a time; a
                    // pending task is cancelled and replaced, and a finished one is replaced.
                    synchronized (activity.lockObj) {
                        if (activity.bcardTask != null) {
                            switch (activity.bcardTask.getStatus()) {
                                case RUNNING:
                                    activity.bcardTask.setFrameData(activity.previewData);
                                    return;
                                case PENDING:
                                    activity.bcardTask.cancel(false);
                                    break;
                                default:
                                    break;
                            }
                        }

                        activity.bcardTask = new BusinessCardRecognizeTask(activity.mContext,
                                activity.previewData, activity.previewWidth, activity.previewHeight,
                                activity.mScreenWidth, activity.mScreenHeight,
                                activity.cameraPreview.getSurfaceViewWidth(),
                                activity.cameraPreview.getSurfaceViewHeight());
                        // The task reports through onRecognized once its callback is set.
                        activity.bcardTask.execute("start");
                        activity.bcardTask.setCallback(activity);
                        // Each new task also reinstalls the rotation listener, which turns the
                        // shutter icon to match the device orientation.
                        activity.cameraPreview.setPreviewRotation(new CardCallbacks.OrientationCallback() {
                            @Override
                            public void onOrientationChanged(int degree) {
                                if (activity.shutterButton != null) {
                                    activity.shutterButton.setRotation(degree);
                                }
                            }
                        });
                    }
                    break;
                case 8:
                    // Runs once a second. Each tick stores the last second's frame counts under
                    // key size+1 and zeroes the counters. The first tick uses key 1, then 2, 3,
                    // 4, 5.
                    int i = activity.mFocusHitMap.size();
                    // Both maps always have the same size, so the hit map's size picks the next
                    // key for both.
                    activity.mFocusHitMap.put(i + 1, activity.allCount);
                    activity.mFocusMissMap.put(i + 1, activity.noBorderCount);
                    activity.allCount = 0;
                    activity.noBorderCount = 0;
                    // Reschedules itself before the analysis so the tick keeps running; removing
                    // first leaves a single pending tick.
                    activity.handler.removeMessages(8);
                    activity.handler.sendEmptyMessageDelayed(8, 1000);

                    //统计满5组时，计算未识别到边框的占比
                    if (activity.mFocusHitMap.size() == 5) {
                        // Example: misses 3, 4, 2, 5, 3 sum to 17 over frames 5, 6, 4, 7, 6
                        // summing to 28, a ratio of 0.61. That is at least 0.6, so the movement
                        // and detection streaks reset, the window empties and message -3 reports
                        // interference. When no frame was counted, both sums are 0, the ratio is
                        // NaN, the comparison fails and the window slides.
                        int missSum = 0;
                        for (Map.Entry<Integer, Integer> entry : activity.mFocusMissMap.entrySet()) {
                            missSum += (int) entry.getValue();
                        }
                        int hitSum = 0;
                        for (Map.Entry<Integer, Integer> entry : activity.mFocusHitMap.entrySet()) {
                            hitSum += (int) entry.getValue();
                        }

                        float missRatio = (float) missSum / hitSum;
                        if (missRatio >= 0.6) {
                            activity.moveCount = 0;
                            focusCount = 0;
                            activity.mFocusHitMap.clear();
                            activity.mFocusMissMap.clear();
                            activity.handler.sendEmptyMessage(-3);
                        } else {
                            //统计数据前移一位
                            activity.mFocusHitMap.remove(1);
                            activity.mFocusHitMap.put(1, activity.mFocusHitMap.get(2));
                            activity.mFocusHitMap.remove(2);
                            activity.mFocusHitMap.put(2, activity.mFocusHitMap.get(3));
                            activity.mFocusHitMap.remove(3);
                            activity.mFocusHitMap.put(3, activity.mFocusHitMap.get(4));
                            activity.mFocusHitMap.remove(4);
                            activity.mFocusHitMap.put(4, activity.mFocusHitMap.get(5));
                            activity.mFocusHitMap.remove(5);


                            // Applies the same shift to the miss counts, keeping both maps aligned
                            // key by key.
                            activity.mFocusMissMap.remove(1);
                            activity.mFocusMissMap.put(1, activity.mFocusMissMap.get(2));
                            activity.mFocusMissMap.remove(2);
                            activity.mFocusMissMap.put(2, activity.mFocusMissMap.get(3));
                            activity.mFocusMissMap.remove(3);
                            activity.mFocusMissMap.put(3, activity.mFocusMissMap.get(4));
                            activity.mFocusMissMap.remove(4);
                            activity.mFocusMissMap.put(4, activity.mFocusMissMap.get(5));
                            activity.mFocusMissMap.remove(5);
                        }
                    }
                    break;
                case -3:
                    // Goes through onRecognized so the toast obeys resumeState.
                    activity.onRecognized("interfere", null);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inner listener for the accelerometer. It turns the change between samples at least 100 ms
     * apart into a speed, and uses that speed to track stillness and to start refocusing.
     */
    public class SensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (cameraPreview != null) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                // The first event seeds the previous values so its delta is zero; the flag then
                // stays true.
                if (!hasSensorSample) {
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                    hasSensorSample = hasSensorSample == false;

                }
                //三个方向的差值
                float deltaX = Math.abs(lastX - x);
                float deltaY = Math.abs(lastY - y);
                float deltaZ = Math.abs(lastZ - z);

                long curTime = System.currentTimeMillis();
                long timeInterval = curTime - lastSampleTime;
                // Events less than 100 ms after lastSampleTime are skipped without storing their
                // values, so the next delta spans the whole interval.
                if (timeInterval >= 100) {
                    lastSampleTime = curTime;
                    // The magnitude of the change is divided by the milliseconds and multiplied by
                    // 10000. Example: a change of (0.3, 0.4, 0) over 100 ms gives 0.5 / 100 ×
                    // 10000 = 50, which counts as movement; (0.03, 0.04, 0) gives 5, a still
                    // sample.
                    double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;

                    if (speed >= 50) {
                        Logger.info(TAG, "onSensorChanged   speed = " + speed);
                        // Movement cancels the stillness streak, the detection streak and the
                        // focus result, so an automatic shot needs a new focus and fresh still
                        // samples.
                        moveCount = 0;
                        focusCount = 0;
                        mIsFocus = false;
                    } else {
                        moveCount++;
                    }
                    sampleCount++;
                    Logger.error(TAG, "onSensorChanged   mIsFocus = " + mIsFocus);

                    // Refocuses when no focus is running and no shot is in progress, either
                    // because mIsFocus is false or on every thirtieth sample.
                    if (canAutoFocus && !isShutter && (sampleCount % 30 == 0 || !mIsFocus)) {
                        Logger.info(TAG, "onSensorChanged   autoFocus ");
                        canAutoFocus = false;
                        startAutoFocus();
                    }
                    lastX = x;
                    lastY = y;
                    lastZ = z;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

}
