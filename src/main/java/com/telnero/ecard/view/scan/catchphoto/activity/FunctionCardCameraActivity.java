/*
 * Runs a full-screen card capture screen that finds a card outline in live camera frames and takes
 * a photo when the user taps the shutter or, automatically, once a large card has been detected
 * several times while the lens is focused and the device has stayed still. Each preview frame goes
 * from onFrame through handler message 7 to a BusinessCardRecognizeTask, whose result comes back
 * in onRecognized and may queue message 2, which calls takePicture2. The shot arrives in
 * onPictureTaken; a worker thread saves it, runs native card extraction and updates the shared
 * AppStateCache, then message 3 opens FunctionCardPreviewActivity, whose return in
 * onActivityResult either finishes with a result or allows another capture. An accelerometer
 * listener and a once-per-second tick (message 8) share flag and counter fields with these paths
 * to gate focus, capture and a background-interference warning.
 */
package com.telnero.ecard.view.scan.catchphoto.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.catchphoto.jni.BusinessCardJni;
import com.catchphoto.jni.CardPoint;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.activity.CameraCardTypeChoiceActivity;
import com.telnero.ecard.view.functioncards.activity.TemplateCardTypeChoiceActivity;
import com.telnero.ecard.view.myself.util.ActivityStack;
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
import com.umeng.analytics.MobclickAgent;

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
 * 拍照
 */
@SuppressLint("SimpleDateFormat")
public class FunctionCardCameraActivity extends Activity implements
        Camera.PictureCallback, View.OnClickListener, CardCallbacks.RecognizeCallback,
        CardCallbacks.PreviewFrameCallback, CardCallbacks.OrientationCallback, CameraSurfacePreview.CameraStateListener {
    private String TAG = "CS-FunctionCardCamera";

    /**
     * Created in initCameraView, which runs from a message posted in onCreate, so it is still null
     * during the first onStart; lifecycle and permission code check for null before using it.
     */
    private CameraSurfacePreview cameraPreview = null;

    /**
     * Drawn above the preview in the same container; every failed or discarded detection calls
     * resetPoints so stale corners are not left on screen.
     */
    private CardOverlayView cardOverlayView = null;

    private ImageView shutterButton = null;

    /**
     * Set by onFrame when a frame is handed to detection and cleared once the result, the capture
     * attempt or the preview hand-off is done; while true, onFrame drops every new frame.
     */
    private boolean isProcessing = false;

    private FrameLayout previewContainer;

    private Context context;

    private Dialog loadingDialog;

    /**
     * Native detection singleton used both for quad detection on manual shots and for card
     * extraction on automatic shots.
     */
    private BusinessCardJni businessCardJni = BusinessCardJni.getInstance();

    /**
     * Overwritten by getCardImage in processPicture on the automatic path; handler message 4
     * passes it to onRecognized as a success.
     */
    private CardPoint cardResult = CardPoint.getinstance();

    private FunctionCardBean functionCardBean;
    /**
     * Counts consecutive successful detections whose card is smaller than half the screen in both
     * directions; the third one shows a move-closer toast and the count starts over.
     */
    private int smallCardCount = 0;

    /**
     * True from onFrame until onRecognized arrives; together with isProcessing it keeps at most
     * one frame in detection at a time.
     */
    private boolean isDetecting = false;

    /**
     * Guards the check-and-replace of cardDetectTask in message 7 so the task status read and the
     * new assignment happen together.
     */
    private final Object taskLock = new Object();

    private BusinessCardRecognizeTask cardDetectTask;

    /**
     * Clone of the last successful detection's corners; processPicture does nothing and returns 0
     * while this is null.
     */
    private CardPoint cardPointCamera;

    /**
     * Second clone of the same corners, used for the size test, the overlay and the box measured
     * on Samsung devices.
     */
    private CardPoint cardPointView;

    /**
     * Screen size taken from the default display in initCameraView; onRecognized compares the card
     * box against it.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * Size of the most recent preview frame, stored by onFrame and passed to the recognize task
     * and to getCardImage.
     */
    private int previewWidth;

    private int previewHeight;

    /**
     * Latest preview frame; message 7 hands it either to a running task or to a new one.
     */
    private byte[] pictureData;

    /**
     * True only for a manual shutter tap; it picks the quad branch in processPicture, becomes the
     * "isHand" extra, and is cleared on the worker thread after each shot.
     */
    private boolean isTakingPicture = false;

    /**
     * 镜头被调整到合适位置，可以拍照
     */
    private boolean isFocused = false;

    /**
     * 自动对焦的锁，防止多次触发
     */
    private boolean autoFocusEnabled = true;

    private Point screenPoint = null;

    /**
     * 相册
     */
    private TextView galleryButton = null;

    /**
     * 开关
     */
    private ImageView flashButton = null;

    /**
     * 退出
     */
    private TextView exitButton = null;

    /**
     * 导入模板
     */
    private TextView importButton = null;

    /**
     * Only touched in onPause, where any running animation on it is cleared.
     */
    private ImageView focusAnimView = null;

    /**
     * Process-wide session singleton holding captured cards, start mode, temp image path and
     * reset/back/cancel flags; onDestroy clears it.
     */
    private AppStateCache cardSession = null;

    /**
     * Shared scan state machine; its idle state decides whether a shot starts a new card (front)
     * or completes the last one (back). onDestroy resets it.
     */
    private ScanStateMachine scanStateManager = null;
    /**
     * Set only on Samsung devices in onPictureTaken from the detected box; getImageRotation
     * compares the two to choose 0 or 180 degrees.
     */
    private int imageHeight;
    private int imageWidth;
    /**
     * 标识界面更新,防止快速点击拍摄两次
     */
    private boolean isShutterPressed = false;

    /**
     * Equals the intent's start mode when that extra is present and 0 otherwise; it picks file
     * names, result keys and which activity follows a capture.
     */
    private int startMode = 0;
    /**
     * 启动模式
     */
    private int intentStartMode = 0;
    /**
     * 功能卡类型
     */
    private int functionCardType = 0;

    /**last x-axis value*/
    private float lastX;
    /**last y-axis value*/
    private float lastY;
    /**last z-axis value*/
    private float lastZ;
    /**
     * Accelerometer from the application context's sensor service; the listener is registered in
     * onResume and removed in onPause.
     */
    private Sensor accelerometer;
    private SensorManager sensorManager;
    private MotionSensorListener sensorListener;

    //file to save the picture
    private File pictureFile;
    /**
     * Names the cache subdirectory holding a card's images: a fresh random UUID for a new card, or
     * the last card's scan name when a back side is being captured.
     */
    private String photoUuid;
    /**
     * Count of processed sensor samples (each at least 100 ms apart) with low movement since the
     * last jolt; automatic capture needs it to reach 20, roughly two seconds of stillness or more.
     */
    private int moveCount = 0;

    /**
     * Written by the sensor listener on every processed sample, so the handler's 10-second test in
     * message 2 passes only when no sample has updated it for that long.
     */
    private long lastMotionCheckTime;

    /**
     * Kept so showErrorDialog can tell whether a dialog is already up; a new builder is made each
     * time none is showing.
     */
    private OraDialog.Builder errorDialog;

    /**
     * Static, so its value is shared by and survives across instances of this activity; it counts
     * consecutive large detections before an automatic capture is queued.
     */
    private static int focusRetryCount = 0;
    /**
     * Sliding window of per-second counts keyed 1 to 5, filled by message 8 from the two counters
     * below.
     */
    private HashMap<Integer, Integer> noBorderCounts = new HashMap<>();
    private HashMap<Integer, Integer> frameCounts = new HashMap<>();
    /**
     * Per-second counters bumped in onRecognized: noBorderCount for "not_borer" results,
     * frameCount for those and for successful detections.
     */
    private int noBorderCount = 0;
    private int frameCount = 0;
    /**
     * Every message code used in this class (2 to 8 and -3) goes through this handler on the main
     * thread.
     */
    private CaptureHandler handler = new CaptureHandler(this);

    /**
     * The weak reference lets a finished activity be collected while messages are still queued;
     * messages that arrive after that are ignored.
     */
    private static class CaptureHandler extends Handler {
        private WeakReference<FunctionCardCameraActivity> activity;

        public CaptureHandler(FunctionCardCameraActivity activity) {
            this.activity = new WeakReference<FunctionCardCameraActivity>(activity);
        }

        /**
         * Dispatches on message codes: 2 automatic capture, 3 preview hand-off, 4/5 success or
         * failure, 6 camera setup, 7 frame detection, 8 one-second sampling, -3 interference
         * warning.
         */
        @Override
        public void handleMessage(Message msg) {
            final FunctionCardCameraActivity activity = this.activity.get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {

                case HANDLE_TAKE_PICURE: {

                    Log.d(activity.TAG," HANDLE_TAKE_PICURE");
                    Log.i(activity.TAG, "mCount= " + activity.focusRetryCount);
                    Log.d(activity.TAG, "mIsFocus= " + activity.isFocused);
                    Log.d(activity.TAG, "activity.mIsShutter= " + activity.isShutterPressed);
                    // The automatic shot proceeds only after a successful autofocus and while no
                    // capture is in progress; otherwise isProcessing is cleared so the next frame
                    // can be analysed.
                    if (activity.isFocused && !activity.isShutterPressed) {

                        // Resets the detection cadence so a later automatic capture again needs a
                        // fresh run of large detections.
                        activity.focusRetryCount = 0;
                        //限制一张
                        activity.cardSession.setTakePicMaxNum(1);

                        // When retaking (reset state) one extra card is tolerated because
                        // removeLastCard below drops it; e.g. one stored card: 1 >= 2 is false, so
                        // the retake goes ahead.
                        int picNum = 1;
                        if (activity.cardSession.isResetState()) {
                            picNum = 2;
                        }
                        // The limit applies only in the idle (front side) state; otherwise the
                        // stored card is being completed with its back side and the shot must be
                        // allowed.
                        if ((activity.cardSession.getCardData().size() >= picNum && activity.scanStateManager
                                .isIdle())) {
                            ToastUtils
                                    .showToast(
                                            activity,
                                            String.format(
                                                    activity.getResources()
                                                            .getString(
                                                                    R.string.cs_camera_num_limit),
                                                    picNum));
                            activity.isShutterPressed = false;
                            break;
                        }

                        Log.d(activity.TAG, "activity.mMoveCount= " + activity.moveCount);
                        // Fallback when motion data is stale: if at least 10 s have passed since
                        // the last sensor check and fewer than 5 still samples were counted,
                        // moveCount is forced to 20 so capture does not wait forever.
                        long curTime = System.currentTimeMillis();
                        long timeInterval = curTime - activity.lastMotionCheckTime;
                        Log.d(activity.TAG, "timeInterval= " + timeInterval);
                        if (timeInterval >= 10000&&activity.moveCount<5) {
                            activity.moveCount = 20;
                            activity.lastMotionCheckTime = curTime;
                        }
                        // Requires no manual shot in progress, at least 20 still samples and focus
                        // still held, since the sensor listener can clear isFocused between the
                        // earlier check and here.
                        if (!activity.isTakingPicture&&activity.moveCount >= 20&&activity.isFocused) {
                            // 处理情况：重新拍摄
                            if (activity.cardSession.isResetState()) {
                                activity.removeLastCard();
                            }
                            // Setting this before takePicture2 makes onClick ignore taps and stops
                            // new autofocus requests until onStart, onActivityResult or
                            // recoverFromSaveFailure clears it.
                            activity.isShutterPressed = true;
                            activity.cardSession.setBackState(false);
                            activity.cardSession.setCancelState(false);
                            activity.findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
                            activity.cameraPreview.takePicture2(activity);
                        }
                    } else {
                        activity.isProcessing = false;
                    }
                    break;
                }
                case HANDLE_CARD_IMAGE2:{
                    // Sent by the worker thread in onPictureTaken once the picture has been
                    // processed and the card list updated.
                    if (activity.loadingDialog != null) {
                        activity.loadingDialog.dismiss();
                    }
                    String imagePath = (String) msg.obj;
                    Log.v(activity.TAG, "catch  photo ------------path----" + imagePath);
                    // A non-empty path is stored as the temp image and opened for preview with
                    // request code 1, handled in onActivityResult; an empty path is reported as a
                    // failed recognition.
                    if (!TextUtils.isEmpty(imagePath)) {
                        /**
                         * 用于预览
                         */
                        activity.cardSession.setTempImagePath(imagePath);
                        Intent intent = new Intent(activity,
                                FunctionCardPreviewActivity.class);
                        // Carries whether this was a manual shot so the preview screen receives
                        // it.
                        intent.putExtra("isHand", msg.getData().getBoolean("isHand"));
                        intent.putExtra("function_card_start_mode", activity.startMode);
                        activity.startActivityForResult(intent, 1);
                    } else {
                        activity.onRecognized("failure", null);
                    }
                    activity.isProcessing = false;
                    break;
                }
                // Message 4 reports the last native card result as a success and 5 reports a
                // failure, both through onRecognized.
                case 4: {

                    activity.onRecognized("success", activity.cardResult);
                    break;
                }
                case 5: {
                    activity.onRecognized("failure", null);

                    break;
                }
                // Posted from onCreate so the preview views are built after onCreate has returned.
                case HANDLE_INIT_CAMERA: {
                    activity.initCameraView();
                    break;
                }

                case HANDLE_FRAME_TIMER: {
                    // A running task simply receives the newest frame and the handler returns
                    // without starting another; a pending task is cancelled and replaced; a
                    // finished one is replaced.
                    synchronized(activity.taskLock) {
                        if (activity.cardDetectTask != null) {
                            switch (activity.cardDetectTask.getStatus()) {
                                case RUNNING:
                                    activity.cardDetectTask.setFrameData(activity.pictureData);
                                    return;
                                case PENDING:
                                    activity.cardDetectTask.cancel(false);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The new task gets the frame and its size, the screen size and the
                        // surface view size so it can map detected corners between frame and view
                        // coordinates.
                        activity.cardDetectTask = new BusinessCardRecognizeTask(
                                activity.context, activity.pictureData, activity.previewWidth, activity.previewHeight,
                                activity.screenWidth, activity.screenHeight, activity.cameraPreview.getSurfaceViewWidth(),
                                activity.cameraPreview.getSurfaceViewHeight());
                        activity.cardDetectTask.execute("start");
                        activity.cardDetectTask.setCallback(activity);
                        // Registers this activity for orientation updates, which rotate the
                        // shutter icon in onOrientationChanged.
                        activity.cameraPreview.setPreviewRotation(activity);
                    }
                    break;
                }
                case 8:
                    // Each tick stores the last second's counters under key size+1 (the first tick
                    // stores under 1), zeroes the counters and reschedules itself in 1000 ms.
                    // removeMessages first keeps a single timer pending.
                    int sizes = activity.frameCounts.size();
                    activity.frameCounts.put(sizes + 1, activity.frameCount);
                    activity.noBorderCounts.put(sizes + 1, activity.noBorderCount);
                    activity.frameCount = 0;
                    activity.noBorderCount = 0;
                    activity.handler.removeMessages(8);
                    activity.handler.sendEmptyMessageDelayed(8, 1000);
                    // After five one-second samples the share of no-border frames is checked; e.g.
                    // no-border 4,3,5,2,4 = 18 over frames 6,5,6,4,6 = 27 gives 0.67 >= 0.6, so
                    // the window is cleared and the interference toast is posted.
                    if (activity.frameCounts.size() == 5) {
                        int nonBCardCount = 0;
                        int totalBorderCount = 0;
                        for (Map.Entry<Integer, Integer> item : activity.noBorderCounts.entrySet()) {
                            nonBCardCount = item.getValue() + nonBCardCount;
                        }
                        for (Map.Entry<Integer, Integer> item : activity.frameCounts.entrySet()) {
                            totalBorderCount = item.getValue() + totalBorderCount;
                        }
                        // With no counted frames 0/0 gives NaN, the comparison below is false and
                        // the window just slides.
                        float count = (float) nonBCardCount / (float) totalBorderCount;
                        if (count >= 0.6) {
                            // Zeroing moveCount and the detection cadence keeps automatic capture
                            // off until the device is still again and fresh detections arrive.
                            activity.moveCount = 0;
                            activity.focusRetryCount = 0;
                            activity.frameCounts.clear();
                            activity.noBorderCounts.clear();
                            activity.handler.sendEmptyMessage(-3);

                        } else {
                            //2
                            activity.frameCounts.remove(1);
                            activity.frameCounts.put(1, activity.frameCounts.get(2));
                            activity.frameCounts.remove(2);
                            //3
                            activity.frameCounts.put(2, activity.frameCounts.get(3));
                            activity.frameCounts.remove(3);
                            //4
                            activity.frameCounts.put(3, activity.frameCounts.get(4));
                            activity.frameCounts.remove(4);
                            //5
                            activity.frameCounts.put(4, activity.frameCounts.get(5));
                            activity.frameCounts.remove(5);

                            //2
                            activity.noBorderCounts.remove(1);
                            activity.noBorderCounts.put(1, activity.noBorderCounts.get(2));
                            activity.noBorderCounts.remove(2);
                            //3
                            activity.noBorderCounts.put(2, activity.noBorderCounts.get(3));
                            activity.noBorderCounts.remove(3);
                            //4
                            activity.noBorderCounts.put(3, activity.noBorderCounts.get(4));
                            activity.noBorderCounts.remove(4);
                            //5
                            activity.noBorderCounts.put(4, activity.noBorderCounts.get(5));
                            activity.noBorderCounts.remove(5);
                        }
                    }

                    break;

                case -3:
                    // Only shows the background-interference toast; onRecognized changes no state
                    // for this result.
                    activity.onRecognized("interfere", null);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An empty grant array, as from a cancelled request, leaves everything untouched, including
     * the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults != null && grantResults.length > 0) {
            switch (requestCode){

                // Request 1 is the camera permission asked for in onStart; on grant it performs
                // the same start-up as onStart's else branch, starting preview, clearing stale
                // corners and restarting the one-second tick.
                case 1:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (cameraPreview != null) {
                            cameraPreview.startPreview(cameraPreview.getHolder());
                            cameraPreview.setPreviewFrame(this);
                        }
                        if (cardOverlayView != null) {
                            cardOverlayView.resetPoints();
                        }

                        isProcessing = false;
                        if(handler != null){
                            handler.removeMessages(8);
                            handler.sendEmptyMessageDelayed(8,1000);
                        }

                    } else {
                        // 无效
                        showErrorDialog(getResources().getString(R.string.cs_camera_start_error2));
                    }
                    break;
                // Request 2 opens the Bluetooth settings screen once its permission is granted.
                case 2:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                    break;

            }
        }
    }

    /**
     * Turns accelerometer readings into a stillness measure and drives periodic autofocus; it runs
     * only once the camera preview exists.
     */
    public class MotionSensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (cameraPreview != null) {
                float cX = event.values[0];
                float cY = event.values[1];
                float cZ = event.values[2];

                // The first event seeds the stored axes so its own delta is zero rather than a
                // jump from 0.
                if (!sensorInitialized) {
                    lastX = cX; // Store x 's initial data
                    lastY = cY; // Store y 's initial data
                    lastZ = cZ; // Store z 's initial data
                    sensorInitialized = !sensorInitialized ? true : false;
                }

                // The stored axes change only on processed samples, so these deltas cover the
                // whole time since the last processed sample.
                float deltaX = Math.abs(lastX - cX);
                float deltaY = Math.abs(lastY - cY);
                float deltaZ = Math.abs(lastZ - cZ);

                long curTime = System.currentTimeMillis();

                long timeInterval = curTime - lastMotionCheckTime;
                // Samples are evaluated at most every 100 ms. Speed is the delta magnitude per ms
                // scaled by 10000; e.g. 0.05 over 100 ms gives 5 (still, moveCount grows) while
                // 0.6 over 100 ms gives 60 (moving).
                if (timeInterval >= 100) {
                    lastMotionCheckTime = curTime;
                    double totalDelta = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                    double speed = totalDelta / timeInterval * 10000;
                    if (speed >= 50) {
                        Log.i(TAG, "onSensorChanged   speed = " + speed);
                        // A jolt clears stillness, the detection cadence and focus, so an
                        // automatic shot must start over.
                        moveCount = 0;
                        focusRetryCount = 0;
                        isFocused = false;
                    } else {
                        moveCount++;
                    }
                    sensorFrameCount++;
                    Log.e(TAG, "onSensorChanged   mIsFocus = " + isFocused);
                    // Autofocus is requested every 30th processed sample or whenever focus is
                    // lost, but only when no focus request is in flight and no capture is running.
                    if (autoFocusEnabled && !isShutterPressed && (sensorFrameCount % 30 == 0 || !isFocused)) {
                        Log.i(TAG, "onSensorChanged   autoFocus ");
                        // Cleared here and set again by the autofocus callback in initCameraView,
                        // so a single focus request is outstanding at a time.
                        autoFocusEnabled = false;
                        requestAutoFocus();
                    }
                    lastX = cX;
                    lastY = cY;
                    lastZ = cZ;
                }

            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Counts processed sensor samples; onStart resets it and the listener uses it for the
     * every-30th autofocus.
     */
    private int sensorFrameCount = 0;
    /**
     * Never reset after the first event, so later registrations keep comparing against the last
     * stored axes.
     */
    private boolean sensorInitialized = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return from a child screen re-enables the shutter and automatic capture.
        isShutterPressed = false;
        // Request 2 is the gallery picker; each chosen non-GIF image is copied into this
        // activity's cache layout so it is handled like a camera shot.
        if (requestCode == 2 && data != null) {
            @SuppressWarnings("unchecked")
            List<ImageItem> imageItemList = (ArrayList<ImageItem>) data.getExtras().get(
                    "selectedBitmapPath");
            List<ScanResult2> cardList = cardSession.getCardData();
            if (cardSession.isResetState()) {
                removeLastCard();
            }
            // Reuses the first stored card if there is one, otherwise starts a new cell; the cell
            // is appended only when it is not already that first element.
            ScanResult2 scanCell;
            if (cardList.size() > 0) {
                scanCell = cardList.get(0);
            } else {
                scanCell = new ScanResult2();
            }
            for (int i = 0; i < imageItemList.size(); i++) {
                ImageItem item = imageItemList.get(i);
                if (!TextUtils.isEmpty(item.getImagePath())) {
                    if (!item.getImagePath().endsWith(".gif")) {
                        // createOutputFile picks the directory and front/back name from the
                        // current start mode and scan state, and sets photoUuid used just below.
                        String filePath = createOutputFile().toString();
                        FileUtils.copySingleFile(item.getImagePath(), filePath);

                        scanCell.setScanName(photoUuid);
                        // The copied path is stored through setScanType when the cell has no front
                        // path yet, and through setScanTime otherwise.
                        if (TextUtils.isEmpty(scanCell.getFrontPath())) {
                            scanCell.setScanType(filePath);
                        } else {
                            scanCell.setScanTime(filePath);
                        }
                        if (cardList.isEmpty() || cardList.get(0) != scanCell) {
                            cardList.add(scanCell);
                        }
                    }
                }
            }

            handleScanResult(cardList);
        } else if (requestCode == 1) {//额外抓拍后的返回

            if (galleryButton == null) {
                galleryButton = (TextView) findViewById(R.id.iv_cs_gallery);
            }
            if (importButton == null) {
                importButton = (TextView) findViewById(R.id.iv_function_card_import);
            }
            if (cardSession.getCardData().size() == 0) {
                galleryButton.setVisibility(View.VISIBLE);
                importButton.setVisibility(View.VISIBLE);
            } else {
                galleryButton.setVisibility(View.VISIBLE);
                importButton.setVisibility(View.GONE);
            }

            if (scanStateManager.isDecoding() && cardSession.getCardData().size() > 0) {
                handleScanResult(cardSession.getCardData());
            } else if (scanStateManager.isLocked()) {
                finish();
            }
        }
    }

    /**
     * Always ends with finish(), even for null or empty data, in which case no result is set.
     */
    private void handleScanResult(List<ScanResult2> data) {
        if (data != null && data.size() > 0) {
            ScanResult2 scanCell = data.get(0);
            // Start modes 0 and -1 pass both stored image paths. Outside credit and debit card
            // types, mode 0 opens the card type choice screen instead of returning a result; mode
            // -1 and those two types return RESULT_OK to the caller.
            if (startMode == 0 || startMode == -1) {
                Intent intent = new Intent();
                intent.putExtra("function_card_type", cardSession.getFunctionCardType());
                if (!TextUtils.isEmpty(scanCell.getFrontPath()))
                    intent.putExtra("function_card_front", scanCell.getFrontPath());
                if (!TextUtils.isEmpty(scanCell.getBackPath()))
                    intent.putExtra("function_card_back", scanCell.getBackPath());
                if(functionCardType!=FunctionCardType.CREDIT_CARD.toInt()&&functionCardType!=FunctionCardType.DEBIT_CARD.toInt()&&startMode!=-1){
                    intent.setClass(FunctionCardCameraActivity.this,
                            CameraCardTypeChoiceActivity.class);
                    startActivity(intent);
                }else {
                    setResult(RESULT_OK, intent);
                }
            } else {
                // Other modes return a single image: modes 1 and 3 under the back key, mode 2
                // under the front key, preferring the front path and falling back to the back
                // path. Any other mode returns only the card type.
                Intent intent = new Intent();
                intent.putExtra("function_card_type", cardSession.getFunctionCardType());
                if (intentStartMode == 1) {
                    if (!TextUtils.isEmpty(scanCell.getFrontPath())) {
                        intent.putExtra("function_card_back", scanCell.getFrontPath());
                    } else if (!TextUtils.isEmpty(scanCell.getBackPath())) {
                        intent.putExtra("function_card_back", scanCell.getBackPath());
                    }
                } else if (intentStartMode == 3) {
                    if (!TextUtils.isEmpty(scanCell.getFrontPath())) {
                        intent.putExtra("function_card_back", scanCell.getFrontPath());
                    } else if (!TextUtils.isEmpty(scanCell.getBackPath())) {
                        intent.putExtra("function_card_back", scanCell.getBackPath());
                    }
                } else if (intentStartMode == 2) {
                    if (!TextUtils.isEmpty(scanCell.getFrontPath())) {
                        intent.putExtra("function_card_front", scanCell.getFrontPath());
                    } else if (!TextUtils.isEmpty(scanCell.getBackPath())) {
                        intent.putExtra("function_card_front", scanCell.getBackPath());
                    }
                }
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    /**
     * Builds a new dialog only when no dialog from this builder is showing, so repeated errors do
     * not stack dialogs.
     */
    private void showErrorDialog(String errorMessage) {
        if (errorDialog == null || !errorDialog.isShowing()) {
            errorDialog = new OraDialog.Builder(this);
            View view = View.inflate(this,
                    R.layout.fujitsu_scanner_err_dialog_default, null);
            TextView msgView = (TextView) view
                    .findViewById(R.id.dialog_message);
            msgView.setText(errorMessage);
            view.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
            view.findViewById(R.id.message_img).setVisibility(View.GONE);
            errorDialog.setCustomView(view);
            errorDialog.setPositiveButton(
                    R.string.relation_map_gps_alert_button_open,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            DeviceUtil.openSettings(FunctionCardCameraActivity.this);
                        }
                    }
            );
            errorDialog.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog mNfcDialog = errorDialog.create(true);
            // Touches outside do not dismiss it; the user must choose open-settings or cancel.
            mNfcDialog.setCanceledOnTouchOutside(false);
            mNfcDialog.show();
        }
    }

    /**
     * Only looks up the sensor and builds the listener; registration is left to onResume so it
     * pairs with the unregister in onPause.
     */
    private void initSensor(){
        sensorManager = (SensorManager) BaseApplication.getAppContext().getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        sensorListener = this.new MotionSensorListener();
    }

    /**
     * Keeps the dialog so onPictureTaken can show it and message 3, processPicture and onStop can
     * dismiss it.
     */
    private void showLoadingDialog(String loadingText) {
        loadingDialog = LoadingDialogs.showLoading(this, loadingText);
    }


    /**
     * Runs on the worker thread from onPictureTaken and returns the native result, or 0 when no
     * corners were recorded.
     */
    private int processPicture(String photoPath, int p_nWidth, int p_nHeight, int  nCamNum) {
        int nRet = 0;
        if (cardPointCamera != null) {
            Log.d(TAG, "processPictureImag = " + cardPointCamera.toString());
            // Manual shot: the saved image's real size goes to the native layer before quad
            // detection; any result other than 1 closes the loading dialog.
            if (isTakingPicture) {
                int[] outImageSize = ImageUtils.getImageSize(photoPath);//获取评估图片的具体尺寸
                BusinessCardJni.getInstance().setImageWH(outImageSize[0], outImageSize[1]);
                nRet = businessCardJni.getBCardQuad(photoPath);
                if (nRet != 1)
                    loadingDialog.dismiss();
            } else {
                // Automatic shot: the card is extracted using the preview size, the detected
                // corners and the rotation passed in nCamNum, and the whole result is kept in
                // cardResult.
                cardResult = businessCardJni.getCardImage(previewWidth,
                        previewHeight, photoPath, cardPointCamera, nCamNum);
                nRet = cardResult.result;
            }
        }
        return nRet;
    }

    /**
     * Stacks the preview and the corner overlay in one container, wires frame, focus, touch and
     * button callbacks, and restores the flash icon from the saved mode.
     */
    private void initCameraView() {
        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        cameraPreview = new CameraSurfacePreview(this);
        cardOverlayView = new CardOverlayView(context);
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        previewContainer.addView(cameraPreview);
        previewContainer.addView(cardOverlayView);
        cameraPreview.setPreviewFrame(this);
        // The focus callback re-enables focus requests and records whether focus succeeded, which
        // gates automatic capture in message 2.
        cameraPreview.setAutoFocus(new CardCallbacks.AutoFocusCallback() {

            @Override
            public void onFocusResult(boolean issuccess) {
                Log.i(TAG, "autoFocusCallback, issuccess="
                        + issuccess);
                autoFocusEnabled = true;
                isFocused = issuccess;
            }
        });
        cameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
        // A touch down starts autofocus when none is in flight and no capture is running;
        // returning false leaves the event unconsumed.
        cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (autoFocusEnabled && !isShutterPressed) {
                            autoFocusEnabled = false;
                            cameraPreview.startAutoFocus();
                        }
                        break;
                }

                return false;
            }
        });
        shutterButton = (ImageView) findViewById(R.id.iv_cs_shutter);
        shutterButton.setOnClickListener(this);

        galleryButton = (TextView) findViewById(R.id.iv_cs_gallery);
        exitButton = (TextView) findViewById(R.id.iv_cs_exit);
        importButton = (TextView) findViewById(R.id.iv_function_card_import);
        flashButton = (ImageView) findViewById(R.id.iv_cs_choose_flash);
        galleryButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        importButton.setOnClickListener(this);

        String flashMode = ScanUtils.getFlashMode(this
                .getApplicationContext());
        Log.d(TAG, "OnClickListener, flashMode=" + flashMode);
        // Only "off" and "torch" change the icon; any other stored mode leaves the layout's
        // default.
        if ("off".equals(flashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ca_icon_close_flash_default));
        } else if ("torch".equals(flashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ca_icon_flash_default));
        }

        // Template import is offered only for start mode 0, which is also the value when no mode
        // extra was given.
        if (intentStartMode==0) {
            importButton.setVisibility(View.VISIBLE);
        } else {
            importButton.setVisibility(View.GONE);
        }

    }

    private final static int HANDLE_FRAME_TIMER = 7;

    /**
     * Drops frames while one is in detection, otherwise records its size and buffer and schedules
     * message 7 after 150 ms.
     */
    @Override
    public void onFrame(byte[] data, int cameraWidth, int cameraHeight) {
        if (isProcessing || isDetecting)
            return;

        previewWidth = cameraWidth;
        previewHeight = cameraHeight;
        isProcessing = true;
        isDetecting = true;
        pictureData = data;
        handler.sendEmptyMessageDelayed(HANDLE_FRAME_TIMER, 150);

    }

    /**
     * A success counts only while a frame is in processing and the preview exists; any other
     * result falls through to the string checks below.
     */
    @Override
    public void onRecognized(String result, CardPoint cardPoint) {
        Log.i(TAG, " notifyResult result = " + result);
        isDetecting = false;
        if (isProcessing && "success".equals(result) && cameraPreview != null) {
            shutterButton.setClickable(true);
            try {
                // Two separate clones keep the camera-side and view-side corner sets independent;
                // a clone failure is logged and leaves the previous value.
                cardPointCamera = (CardPoint) cardPoint.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            try {
                cardPointView = (CardPoint) cardPoint.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "catch  photo ---cardPointView---->" + cardPointView);
            if (cardPointView != null) {
                // Box size is estimated from three corners; e.g. on a 1080 wide screen a width of
                // 600 gives 0.56 >= 0.5, so the card counts as large enough.
                float dxWidth = cardPointView.leftupX - cardPointView.leftdownX;
                float dxHeight = cardPointView.rightupY - cardPointView.leftupY;

                if (dxWidth / screenWidth >= 0.5 || dxHeight / screenHeight >= 0.5) {

                    // Large detections step the cadence 0 to 1 to 2; only at an even non-zero
                    // value (the third in a row) is the overlay updated and message 2 queued after
                    // 5 ms.
                    if (focusRetryCount % 2 == 0 && focusRetryCount != 0) {
                        cardOverlayView.setCardPointCamera(cardPointView);
                        handler.sendEmptyMessageDelayed(HANDLE_TAKE_PICURE, 5);
                    } else {
                        focusRetryCount++;
                    }
                    // Clearing isProcessing lets the next frame in, so consecutive detections keep
                    // arriving until a capture starts.
                    isProcessing = false;
                    smallCardCount = 0;
                } else {
                    // Small cards reset the capture cadence; the third in a row also clears
                    // stillness so no automatic shot fires.
                    smallCardCount++;
                    if (smallCardCount >= 3) {
                        smallCardCount = 0;
                        moveCount = 0;
                        ToastUtils.showToast(context, R.string.cs_ocr_nearby_prompt_confirm);
                    }
                    focusRetryCount = 0;
                    isProcessing = false;
                    if (cardOverlayView != null) {
                        cardOverlayView.resetPoints();
                    }
                }

            }
            // Successful detections count toward the per-second total used by the interference
            // check.
            frameCount++;

        } else if ("interfere".equals(result)) {
            ToastUtils.showToast(context, R.string.cs_ocr_background_prompt_confirm);
        } else if ("not_borer".equals(result)) {
            isProcessing = false;
            if (cardOverlayView != null) {
                cardOverlayView.resetPoints();
            }
            noBorderCount++;
            frameCount++;
            smallCardCount = 0;
        } else {
            focusRetryCount = 0;
            smallCardCount = 0;
            isProcessing = false;
            if (cardOverlayView != null) {
                cardOverlayView.resetPoints();
            }

        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onOrientationChanged(int angle) {
        if (shutterButton != null) {
            shutterButton.setRotation(angle);
        }
    }

    /**
     * Saves the raw picture bytes, restores the shutter, then does the heavy work on a new thread
     * and returns to the main thread through message 3.
     */
    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        Log.d(TAG, "onPictureTaken, isSelectedTakePic = " + isTakingPicture);
        pictureFile = createOutputFile();
        Log.e(TAG, "onPictureTaken, pictureFile = " + pictureFile);
        if (pictureFile == null) {
            Log.d(TAG, "Error creating media file, check storage permissions: ");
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
            // On a failed write the flags are cleared and preview restarted so the user can shoot
            // again; no message 3 is sent.
            Log.d(TAG, "File not found: " + e.getMessage());
            recoverFromSaveFailure();
            return;
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
            recoverFromSaveFailure();
            return;
        }
        // On Samsung devices the detected box size is recorded here for getImageRotation to read
        // on the worker thread.
        if(Build.MANUFACTURER.toLowerCase().contains("samsung")&&cardPointView!=null){
            imageHeight = (int) (cardPointView.rightdownY - cardPointView.leftdownY);
            imageWidth = (int) (cardPointView.leftupX - cardPointView.leftdownX);
        }

        if (cardOverlayView != null) {
            cardOverlayView.resetPoints();
        }

        shutterButton.setClickable(true);
        shutterButton.setBackgroundResource(R.drawable.cs_camera_shutter);
        // Picture size is read on the main thread, before the worker starts, and passed along in
        // the message.
        Camera.Size size = camera.getParameters().getPictureSize();
        final int width = size.width;
        final int height = size.height;

        if (loadingDialog != null) {
            loadingDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG,"catch  photo ------------start---->");
                int degree = getImageRotation(pictureFile.getPath());
                Log.v(TAG,"catch  photo ------------degree---->" + degree);
                int result = processPicture(pictureFile.getPath(), width,
                        height, degree);
                Log.v(TAG, "catch  photo ------------end----result->" + result);
                Message msg = handler.obtainMessage();

                // The first flag marks this shot as a new card: start mode is neither 1 nor 3 and
                // the scan is idle; otherwise the picture completes the last card.
                CardUtil.updateCardList(
                        startMode != 3 && startMode != 1 && scanStateManager.isIdle(),
                        cardSession, pictureFile.getPath(),
                        photoUuid);
                msg.what = HANDLE_CARD_IMAGE2;
                msg.obj = pictureFile.getPath();
                msg.arg1 = width;
                msg.arg2 = height;
                msg.getData().putBoolean("isHand", isTakingPicture);

                // Cleared after its value has been copied into the message so the next shot starts
                // as automatic unless the shutter is tapped.
                isTakingPicture = false;
                handler.sendMessageDelayed(msg, 5);
            }
        }).start();
    }

    /**
     * Restores the state a failed save leaves behind, so detection and both capture paths work
     * again.
     */
    private void recoverFromSaveFailure() {
        isTakingPicture = false;
        isShutterPressed = false;
        isProcessing = false;
        if (cardOverlayView != null) {
            cardOverlayView.resetPoints();
        }
        cameraPreview.startPreview(cameraPreview.getHolder());
        cameraPreview.setPreviewFrame(this);
    }

    /**
     * 删除最后一次拍摄的功能卡图片信息
     */
    private void removeLastCard() {
        // Idle state means the last card has only a front image, so that file is deleted and the
        // card dropped. Otherwise only the back image file is deleted and the card stays last in
        // the list.
        List<ScanResult2> cards = cardSession.getCardData();
        if (cards.size() > 0) {
            if (scanStateManager.isIdle()) {
                if (cards.get(cards.size() - 1).getFrontPath() != null) {
                    File file = new File(cards.get(cards.size() - 1).getFrontPath());
                    if (file.exists())
                        file.delete();
                }
                cards.remove(cards.size() - 1);
                cardSession.setCardData(cards);
            } else {
                ScanResult2 cell = cards.get(cards.size() - 1);
                if (cell.getBackPath() != null) {
                    File file = new File(cell.getBackPath());
                    if (file.exists())
                        file.delete();
                }
                cards.remove(cards.size() - 1);
                cards.add(cell);
                cardSession.setCardData(cards);
            }
        }
    }

    // 根据图片上下左右顺序，获得图片的角度
    public int getImageRotation(String file) {
        // Maps EXIF orientation to 90, 180 or 270, and anything else, including an unreadable file
        // or missing tag, to 0.
        int exifOritation = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file);
        } catch (IOException e) {

        }
        if (exif != null) {
            exifOritation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, -1);
            if (exifOritation != -1) {
                switch (exifOritation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        exifOritation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        exifOritation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        exifOritation = 270;
                        break;
                    default:
                        exifOritation = 0;
                        break;
                }
            } else {
                exifOritation = 0;
            }

        }
        Log.v(TAG, "catch  photo ---degree---->" + exifOritation);
        Log.v(TAG, "catch  photo ---Build.MANUFACTURER.toLowerCase()---->" + Build.MANUFACTURER.toLowerCase());
        // Samsung devices ignore EXIF: a box at least as tall as wide gives 0, a wider one gives
        // 180; e.g. width 500, height 300 gives 180.
        if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            Log.v(TAG, "catch  photo ---width---->" + imageWidth);
            Log.v(TAG, "catch  photo ---height---->" + imageHeight);
            Log.v(TAG, "catch  photo ---(width-height)---->" + (imageWidth-imageHeight));
            if (imageWidth <= imageHeight) {
                exifOritation = 0;
            } else {
                exifOritation = 180;
            }
        }
        return exifOritation;
    }

    /**
     * Modes 1 and 3 always write a back image and mode 2 a front image, each under a new UUID.
     * Other modes write a front image for a new card when idle, else a back image in the last
     * card's directory.
     */
    private File createOutputFile() {
        String fileName = "front.png";
        if (startMode == 1) {
            photoUuid = UUID.randomUUID().toString();
            fileName = "back.png";
        } else if (startMode == 2) {
            photoUuid = UUID.randomUUID().toString();
            fileName = "front.png";
        } else if (startMode == 3) {
            photoUuid = UUID.randomUUID().toString();
            fileName = "back.png";
        } else {
            Log.e(TAG, "getOutputMediaFile, mSM.isRecoFront() = " + scanStateManager.isIdle());
            if (scanStateManager.isIdle()) {
                photoUuid = UUID.randomUUID().toString();
            } else {
                // Outside the idle state the card list must not be empty, since the last element's
                // scan name is read.
                int index = cardSession.getCardData().size();
                photoUuid = cardSession.getCardData().get(index - 1).getScanName();
                fileName = "back.png";
            }
        }
        // Creates the directory but not the file; callers open or copy into the returned path.
        String photoDir = FileUtils2.getExternalCacheDir2() + photoUuid;
        FileUtils.makeDirectory(photoDir);
        String filePath = photoDir + File.separator + fileName;
        return new File(filePath);
    }

    /**
     * With cards stored, leaving goes through the preview screen when retaking a single card or
     * when a temp image exists, so the user can confirm. With no cards it closes unless the state
     * machine is focusing.
     */
    public void exitScan() {
        if (cardSession.getCardData().size() > 0) {
            if (cardSession.getCardData().size() == 1 && cardSession.isResetState()) {
                Intent intent = new Intent(getApplicationContext(), FunctionCardPreviewActivity.class);
                intent.putExtra("back", true);
                intent.putExtra("function_card_start_mode", startMode);
                startActivityForResult(intent, 1);
            } else if (!TextUtils.isEmpty(cardSession.getTempImagePath())) {
                // Outside the idle state the back-side step is abandoned before the preview opens.
                if (!scanStateManager.isIdle()) {
                    cardSession.setBackState(false);
                    scanStateManager.transition(4104);
                }
                Intent intent = new Intent(getApplicationContext(), FunctionCardPreviewActivity.class);
                intent.putExtra("back", true);
                intent.putExtra("function_card_start_mode", startMode);
                startActivityForResult(intent, 1);
            } else {
                finish();
            }
        } else {
            if (!scanStateManager.isFocusing()) {
                cardSession.getCardData().clear();
                finish();
            }
        }
    }

    /**
     * Messages are shown only up to API 22, where no runtime permission request was made in
     * onStart. On every level the one-second tick stops and the shutter is disabled.
     */
    @Override
    public void onError(int error) {
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (error == 1) {
                ToastUtils.showToast(this, R.string.cs_camera_open_error);
            } else if (error == 2) {
                showErrorDialog(getResources().getString(
                        R.string.cs_camera_start_error2));
            }
        }
        if(handler!=null)
            handler.removeMessages(8);
        shutterButton.setClickable(false);
    }



    /**
     * Copies intent extras into fields and into the shared session; a missing start mode leaves
     * startMode at 0.
     */
    private void initIntentData() {
        Intent intent = getIntent();

        if (intent.hasExtra("function_card_start_mode")) {
            intentStartMode = intent.getIntExtra("function_card_start_mode", -1);
            Log.i(TAG, "initData, mStartMode = " + intentStartMode);
            startMode = intentStartMode;
        } else {
            startMode = 0;
        }

        if (intent.hasExtra("function_card_type")) {
            functionCardType = intent.getIntExtra("function_card_type", 0);
            Log.i(TAG, "initData, mFunctionCardType = " + functionCardType);
            cardSession.setFunctionCardType(functionCardType);
        }

        cardSession.setStartMode(startMode);

        if (intent.hasExtra("function_card_bean")) {
            functionCardBean = (FunctionCardBean) intent.getSerializableExtra("function_card_bean");
            cardSession.setFunctionCard(functionCardBean);
        }
        // 是否 保存反面
        cardSession.setSaveFunctionCard(intent.getBooleanExtra("is_save_back", false));
    }

    /**
     * Called before a focus starts: focus is marked lost and further requests blocked until the
     * focus callback sets autoFocusEnabled again.
     */
    @Override
    public void prepareFocus(boolean focus) {
        if (focus) {
            isFocused = false;
            autoFocusEnabled = false;
        }
    }

    private static final int HANDLE_CARD_IMAGE2 = 3;
    private static final int HANDLE_TAKE_PICURE = 2;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While a capture is running every button is ignored, exit included.
        if (isShutterPressed) {
            // 防止多次点击
            return;
        }
        switch (id) {

            case R.id.iv_cs_exit:
                exitScan();
                break;

            case R.id.iv_function_card_import: {
                Intent intent = new Intent();
                intent.setClass(this, TemplateCardTypeChoiceActivity.class);
                startActivity(intent);
                finish();
                // 打点
                MobclickAgent.onEvent(this, "MM0203");
                break;
            }

            // Toggles the stored flash mode between off and torch and swaps the icon; any other
            // stored mode is left unchanged.
            case R.id.iv_cs_choose_flash: {
                Log.d(TAG, "OnClickListener, iv_cs_choose_flash");
                String flashMode = ScanUtils.getFlashMode(getApplicationContext());
                Log.d(TAG, "OnClickListener, flashMode=" + flashMode);
                if ("off".equals(flashMode)) {
                    flashButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ca_icon_flash_default));
                    ScanUtils.saveFlashMode("torch", getApplicationContext());
                    break;
                }
                if ("torch".equals(flashMode)) {
                    flashButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ca_icon_close_flash_default));
                    ScanUtils.saveFlashMode("off", getApplicationContext());
                }
                break;
            }

            // Manual shot: a retake first drops the last card, then in the idle state a stored
            // card blocks the shot with the one-card limit toast.
            case R.id.iv_cs_shutter: {
                Log.d(TAG, "OnClickListener, iv_cs_shutter");
                cardSession.setTakePicMaxNum(1);
                if (cardSession.isResetState()) {
                    removeLastCard();
                }
                cardSession.setBackState(false);

                cardSession.setCancelState(false);

                if ((cardSession.getCardData().size() >= 1 && scanStateManager.isIdle())) {

                    ToastUtils
                            .showToast(
                                    this,
                                    String.format(
                                            getResources()
                                                    .getString(
                                                            R.string.cs_camera_num_limit),
                                            1));
                } else {
                    // Marks this as a manual shot so onPictureTaken uses the quad branch and
                    // reports it as taken by hand.
                    isTakingPicture = true;
                    Log.d(TAG, "OnClickListener, iv_cs_shutter isSelectedTakePic = " + isTakingPicture);
                    if (isTakingPicture) {
                        shutterButton.setClickable(true);
                        isShutterPressed = true;
                        findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
                        cameraPreview.takePicture2(this);
                    }
                }
                // 打点
                MobclickAgent.onEvent(this, "MM0201");
                break;
            }

            // Opens the album for a single image with request code 2, handled in onActivityResult.
            case R.id.iv_cs_gallery: {
                ImageSelector.setMaxCount(1);
                Intent intent = new Intent();
                intent.setClass(this, AlbumActivity.class);
                intent.putExtra("isScan", true);
                if (cardSession.isSaveFunctionCard()) {
                    intent.putExtra("isAutomaticCapture", true);
                }
                startActivityForResult(intent, 2);
                // 打点
                MobclickAgent.onEvent(this, "MM0202");
                break;
            }

            default:
                break;
        }
    }

    /**
     * Fullscreen is applied before the layout is set; the activity is recorded in ActivityStack
     * and removed again in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera_leaf);
        ActivityStack.activities.add(FunctionCardCameraActivity.this);
        context = this;
        cardSession = AppStateCache.getInstance(this);
        scanStateManager = ScanStateMachine.getInstance();
        initIntentData();
        initSensor();
        // Camera setup is posted rather than run here, so it happens after onCreate (and the first
        // onStart) on the main thread via message 6.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HANDLE_INIT_CAMERA);
            }
        });

    }

    private final static int HANDLE_INIT_CAMERA = 6;

    /**
     * The picture and orientation callbacks are detached before the task is cancelled so no late
     * result reaches this activity; the shared session and state machine are then reset for the
     * next scan.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.activities.remove(FunctionCardCameraActivity.this);
        cameraPreview.takePicture2(null);
        cameraPreview.surfaceDestroyed(null);

        if (cardDetectTask != null) {
            cardDetectTask.setCallback(null);
            cameraPreview.setPreviewRotation(null);
            cardDetectTask.cancel(true);
        }
        cardSession.clear();
        scanStateManager.reset();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only the first back-key event goes to exitScan and is consumed; repeats and other keys
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exitScan();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("MM02");
        MobclickAgent.onPause(this);

        // Without sensor updates, stillness counting and sensor-driven autofocus stop until
        // onResume registers the listener again.
        sensorManager.unregisterListener(sensorListener);
        if (focusAnimView != null) {
            focusAnimView.clearAnimation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("MM02");
        MobclickAgent.onResume(this);

        // The boolean only says whether the accelerometer listener was registered; it is just
        // logged.
        boolean registerResult = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        Log.i("----->", registerResult+"");

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start clears focus, shutter, stillness and the sampling window so no stale state
        // triggers an automatic shot.
        isFocused = false;
        isShutterPressed = false;

        moveCount = 0;
        sensorFrameCount = 0;
        frameCounts.clear();
        noBorderCounts.clear();

        if (cardOverlayView != null) {
            cardOverlayView.resetPoints();
        }
        isProcessing = false;
        // A new loading dialog is shown on every start; onStop dismisses it if still showing.
        showLoadingDialog(getResources().getString(
                R.string.settings_loading_h5));

        // From API 23 the camera permission is requested when missing and start-up continues in
        // onRequestPermissionsResult; otherwise preview, shutter and the one-second tick start
        // here.
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);

        }else {
            if (cameraPreview != null) {
                Log.d(TAG, "onStart() 1");
                cameraPreview.startPreview(cameraPreview.getHolder());
                cameraPreview.setPreviewFrame(this);
            }
            if (shutterButton != null) {
                shutterButton.setClickable(true);
            }
            if(handler!=null){
                handler.removeMessages(8);
                handler.sendEmptyMessageDelayed(8, 1000);
            }
            // Resetting the motion clock here keeps the handler's 10-second fallback from firing
            // at once after a restart.
            lastMotionCheckTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
        // Releases the preview surface; onStart restarts preview through startPreview.
        cameraPreview.surfaceDestroyed(null);

        // Removing every message stops the one-second tick and drops any queued detection or
        // capture.
        handler.removeCallbacksAndMessages(null);
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    /**
     * Starts focus only while no capture is running, marking focus as lost until the callback
     * reports the result.
     */
    private void requestAutoFocus(){
        if (!isShutterPressed){
            isFocused = false;

            cameraPreview.startAutoFocus();
            Log.i(TAG, "autoFocusCallback, issuccess=autoFocus --------->");
        }
    }
}
