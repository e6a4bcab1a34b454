package com.telnero.ecard.view.scan.catchphoto.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.catchphoto.jni.BusinessCardJni;
import com.catchphoto.jni.CardPoint;
import com.telnero.ecard.R;
import com.telnero.ecard.framework.BaseApplication;
import com.telnero.ecard.framework.selectPicture.AlbumActivity;
import com.telnero.ecard.framework.selectPicture.ImageItem;
import com.telnero.ecard.framework.selectPicture.ImageSelector;
import com.telnero.ecard.framework.util.DeviceUtil;
import com.telnero.ecard.framework.util.DimenUtil;
import com.telnero.ecard.framework.util.FileUtils;
import com.telnero.ecard.framework.util.FileUtils2;
import com.telnero.ecard.framework.view.dialog.OraDialog;
import com.telnero.ecard.framework.view.dialog2.LoadingDialogs;
import com.telnero.ecard.model.bean.FunctionCardBean;
import com.telnero.ecard.model.scan.ScanResult2;
import com.telnero.ecard.view.functioncards.Utils.FunctionCardType;
import com.telnero.ecard.view.functioncards.activity.IDCardEditActivity;
import com.telnero.ecard.view.myself.util.ActivityStack;
import com.telnero.ecard.view.scan.catchphoto.BusinessCardRecognizeTask;
import com.telnero.ecard.view.scan.catchphoto.CameraSurfacePreview;
import com.telnero.ecard.view.scan.catchphoto.CardCallbacks;
import com.telnero.ecard.view.scan.catchphoto.ImageUtils;
import com.telnero.ecard.view.scan.catchphoto.util.CardUtil;
import com.telnero.ecard.view.scan.catchphoto.view.CardOverlayView;
import com.telnero.ecard.view.scan.catchphoto.view.CornerFrameView;
import com.telnero.ecard.view.scan.catchphoto.view.OraPickView;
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
 * Besides the camera picture callback, this activity implements the recognizer, frame, orientation
 * and camera-state callbacks, so the preview and the recognition task call straight back into it.
 */
@SuppressLint("SimpleDateFormat")
public class IDCardCameraActivity extends Activity implements Camera.PictureCallback,View.OnClickListener, CardCallbacks.RecognizeCallback,
        CardCallbacks.PreviewFrameCallback,
        CardCallbacks.OrientationCallback,CameraSurfacePreview.CameraStateListener{

    private Context context;
    /**
     * Used by every log call here, including the static handler, which reads it through the
     * activity reference.
     */
    private String logTag = "CS-" + IDCardCameraActivity.class.getSimpleName();
    private CameraSurfacePreview cameraPreview = null;
    private CardOverlayView focusView = null;
    private ImageView shutterButton = null;
    /**
     * Set when onFrame accepts a frame and cleared once its result or a failed capture is handled;
     * while it is set, onFrame drops new frames.
     */
    private boolean isProcessing = false;
    /**
     * Set together with isProcessing in onFrame but cleared only at the start of onRecognized, so
     * a new frame is accepted only after the recognizer has answered.
     */
    private boolean isBusy = false;
    /**
     * Newest accepted preview frame; the handler either starts a recognition task with it or
     * pushes it into the task already running.
     */
    private byte[] pictureData;
    private BusinessCardJni cardJni= BusinessCardJni.getInstance();
    /**
     * Current recognition task; it is read and replaced only under lock, and it is detached and
     * cancelled in onDestroy.
     */
    private BusinessCardRecognizeTask decodeTask;
    /**
     * Static, so the count of qualifying detections survives across instances of this activity;
     * onRecognized posts a capture once it reaches a nonzero even value.
     */
    private static int takeCount=0;
    private FrameLayout previewLayout;
    /**
     * Holds the crop result that processPicture gets back from the native call for automatic
     * captures; HANDLE_RECOGNIZE_SUCCESS passes it to onRecognized.
     */
    private CardPoint cardResult = CardPoint.getinstance();
    private int screenWidth;
    private int screenHeight;
    /**
     * Copy of the last successful detection; processPicture hands its corners to the crop call.
     */
    private CardPoint cardPoint;
    /**
     * Second copy of the same detection, used for the size check, for drawing the corners and for
     * the card extents in onPictureTaken.
     */
    private CardPoint cardPointView;
    /**
     * Guards decodeTask while the handler decides whether to reuse, cancel or replace it.
     */
    private final Object lock = new Object();
    /**
     * Size of the frame last accepted; it goes to each recognition task and to the crop call in
     * processPicture.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Card extents in preview terms; only the manufacturer-specific branch of onPictureTaken sets
     * them, and getImageDegree reads them to choose between 0 and 180 degrees.
     */
    private int pictureWidth;
    private int pictureHeight;
    /**
     * Counts successful detections in a row whose card looked too small; three in a row show the
     * move-closer prompt.
     */
    private int matchCount = 0;

    /**
     * Target of the current capture; the worker thread started in onPictureTaken reads its path.
     */
    private File pictureFile;
    /**
     * True only while a shutter-button capture is in flight. It makes processPicture run
     * whole-image detection, and it is passed to the preview screen as "isHand".
     */
    private boolean takePicSelected=false;
    private OraDialog.Builder alertBuilder;

    /**
     * Result of the last autofocus. It is cleared on shake, on a card-type change and before each
     * new focus request, and HANDLE_TAKE_PICTURE requires it.
     */
    private boolean isFocus=false;
    /**
     * Keeps autofocus requests from overlapping: a request clears it and only the autofocus
     * callback set in initViews sets it again.
     */
    private boolean canAutoFocus=true;
    /**
     * Guide frame drawn over the preview; updateOverlay sets its size from computePreviewSize.
     */
    private CornerFrameView overlayView;
    //frame to draw focus
    private FrameLayout previewMaskLayout;
    private Point lastPoint=null;

    private TextView galleryText=null;
    private ImageView flashButton=null;
    private TextView exitText=null;
    private OraPickView pickView;
    private ImageView animView=null;

    /**
     * Cross-screen store for captured card entries, modes and flags, also used by the preview
     * activity; onDestroy clears it.
     */
    private AppStateCache cardManager=null;
    /**
     * Singleton scan state; its idle, decoding, locked and other states decide whether a capture
     * is a front or a back image and how results return.
     */
    private ScanStateMachine scanState=null;
    /**
     * Set while a picture is being taken; onStart, onActivityResult and recoverFromSaveFailure
     * clear it. While it is set, clicks, focus requests and new captures are ignored.
     */
    private boolean isShutterBusy=false;

    /**
     * Start mode from the intent, or 0 when the extra is absent; it picks file names in
     * createOutputFile and the return path in finishWithCards.
     */
    private int currentMode=0;
    private int startMode=0;
    /**
     * Folder name for the current card; createOutputFile sets it as a side effect, and later steps
     * reuse it as the name of the card entry.
     */
    private String imageId;
    /**
     * Loading dialog created in onStart; it is shown during a capture and dismissed by the pick
     * handler, by a save failure or by onStop.
     */
    private Dialog loadingDialog;

    private int functionCardType = 0;
    /**
     * Index of the selected item in the card-type bar; index 1 gets a shorter guide frame than
     * indices 0, 2, 3 and 4.
     */
    private int idCardType;
    private int initIdCardType;
    private FunctionCardBean cardBean;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private MotionSensorListener sensorListener;
    private boolean hasSensorBaseline = false;//是否是第一次初始化
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * HANDLE_TAKE_PICTURE reads it too and forces the still count when ten seconds pass with
     * little stillness recorded.
     */
    private long lastSpeedTime;//保存上一次检测晃动的时间
    private int moveCount=0; // 未晃动计数
    private int frameCounter=0;//传感器检测计数
    /**
     * Per-second counts of "not_borer" results, keyed 1 to 5 in step with matchRecord, for the
     * five-second interference check.
     */
    private HashMap<Integer,Integer> interfereRecord=new HashMap<Integer,Integer>();
    /**
     * Per-second counts of detections that were either successes or "not_borer" results, keyed 1
     * to 5 with 1 the oldest second.
     */
    private HashMap<Integer,Integer> matchRecord=new HashMap<Integer,Integer>();
    /**
     * Counters for the current second; each HANDLE_BRIGHT_SCREEN tick moves them into the records
     * and resets them to zero.
     */
    private int notBorderCount=0;
    private int matchPerTick=0;

    private float touchX;
    private float touchDownX;
    /**
     * Horizontal travel in pixels a touch must reach before it counts as a swipe on the card-type
     * bar rather than a tap.
     */
    private int scrollThreshold = 30;
    private boolean isClick = false;

    /**
     * Looks up the accelerometer through the application context. The listener is only created
     * here; onResume registers it and onPause unregisters it.
     */
    private void initSensor() {
        sensorManager = (SensorManager) BaseApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);//获取传感器管理服务
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);// 获取的是加速度传感器
        sensorListener = new MotionSensorListener();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示 隐藏消息栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_id_card_camera);
        // Added to the shared ActivityStack list; onDestroy removes it again.
        ActivityStack.activities.add(this);
        context=this;
        cardManager=AppStateCache.getInstance(this);
        scanState= ScanStateMachine.getInstance();
        // initData runs before the views exist, because the card-type bar's first item and the
        // guide frame size come from the intent values it stores.
        initData();

        // 创建监听器对象
        initSensor();
        // Posting to the decor view delays view setup until the window is attached. onStart runs
        // before this on the first start and finds cameraPreview still null.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(HANDLE_INIT_VIEWS);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.activities.remove(this);
        // The preview is given a null picture callback and its surface is torn down before any
        // decode task is detached.
        cameraPreview.takePicture2(null);
        cameraPreview.surfaceDestroyed(null);
        // The task's callback is cleared before it is cancelled, so a late result cannot reach
        // this destroyed activity.
        if(decodeTask!=null){
            decodeTask.setCallback(null);
            cameraPreview.setPreviewRotation(null);
            decodeTask.cancel(true);
        }
        // Clears the shared card store and resets the scan state machine so the next session
        // starts empty.
        cardManager.clear();
        scanState.reset();
    }

    private void initViews() {
        previewLayout = (FrameLayout)findViewById(R.id.camera_preview);
        previewMaskLayout = (FrameLayout)findViewById(R.id.preview_frame_mask);
        // The camera preview and the CardOverlayView share one frame layout, with the overlay
        // drawn on top of the camera image.
        cameraPreview = new CameraSurfacePreview(this);

        focusView = new CardOverlayView(context);

        focusView.setPointColor(R.color.translucent);
        focusView.setRectPaintColor(R.color.translucent);

        // The display size becomes screenWidth and screenHeight, which the card size check and
        // every recognition task use.
        Display dis= this.getWindowManager().getDefaultDisplay();
        screenWidth=dis.getWidth();
        screenHeight=dis.getHeight();
        previewLayout.addView(cameraPreview);
        previewLayout.addView(focusView);

        // The CornerFrameView in the mask layout starts at full-screen size; the card-type bar's
        // first layout later resizes it.
        overlayView = new CornerFrameView(this);
        overlayView.setPreviewSize(screenWidth,screenHeight);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        previewMaskLayout.addView(overlayView, param);

        // Registering this activity as the frame callback starts the onFrame, handler and
        // recognizer loop.
        cameraPreview.setPreviewFrame(this);
        // The autofocus result allows the next focus request and is stored in isFocus, which
        // automatic capture requires.
        cameraPreview.setAutoFocus(new CardCallbacks.AutoFocusCallback() {
            @Override
            public void onFocusResult(boolean isSuccess) {
                Log.i(logTag, "autoFocusCallback, issuccess=" + isSuccess);
                canAutoFocus=true;
                isFocus=isSuccess;
            }
        });
        cameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);

        // A touch on the preview works both as tap-to-focus and as a horizontal swipe that scrolls
        // the card-type bar.
        cameraPreview.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e(logTag, "onTouchEvent: ACTION_DOWN");
                        touchDownX = touchX;
                        isClick = true;
                        // A tap starts focusing only if no focus request is running and no capture
                        // is in flight.
                        if (canAutoFocus && !isShutterBusy) {
                            canAutoFocus = false;
                            cameraPreview.startAutoFocus();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dX = touchDownX - touchX;

                        Log.e(logTag, "onTouchEvent: ACTION_MOVE ");
                        // A move becomes a swipe once the finger has travelled 30 px or more from
                        // the anchor; after that every move scrolls. Example: a touch down at
                        // x=200 that moves to x=165 gives dX=35, so the bar scrolls by 35 and the
                        // anchor resets to 165, which makes later moves incremental.
                        if (!isClick || (-scrollThreshold >= dX || dX >= scrollThreshold)) {
                            if (pickView != null) {
                                isClick = false;

                                pickView.moveChildView(dX, 0);

                                touchDownX = touchX;
                            }

                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a swipe settles the bar, by selecting the item under its centre; a
                        // tap has already done its work by starting focus on ACTION_DOWN.
                        if (isClick) {
                            Log.e(logTag, "onTouchEvent: ACTION_UP clickEvent ");
                        } else {
                            Log.e(logTag, "onTouchEvent: ACTION_UP scrollEvent ");
                            if (pickView != null) {
                                pickView.selectItemAtPosition(pickView.centerOffset
                                        + pickView.getScrollX());
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        pickView = (OraPickView) findViewById(R.id.left_choose_bar);

        shutterButton = (ImageView) findViewById(R.id.iv_cs_shutter);
        shutterButton.setOnClickListener(this);
        galleryText = (TextView)this.findViewById(R.id.iv_cs_gallery); ;
        exitText = (TextView)this.findViewById(R.id.iv_cs_exit);
        flashButton = (ImageView)this.findViewById(R.id.iv_cs_choose_flash);
        galleryText.setOnClickListener(this);
        exitText.setOnClickListener(this);
        flashButton.setOnClickListener(this);


        pickView.setSelectChangeListener(selectChangeListener);

        // Restores the flash icon from the saved mode; any value other than "off" or "torch" keeps
        // the icon from the layout.
        String savedFlashMode = ScanUtils.getFlashMode(getApplicationContext());
        Log.d(logTag, "OnClickListener, flashMode=" + savedFlashMode);
        if ("off".equals(savedFlashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_close_flash_default));
        } else if ("torch".equals(savedFlashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_flash_default));
        }

        // Waits for the bar's first layout before applying the default item and the guide frame
        // size. The listener then removes itself, so this runs once; that removal call needs API
        // level 16.
        pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                pickView.setDefaultItemIndex(initIdCardType);
                Point previewSize = computePreviewSize(idCardType);
                updateOverlay(previewSize);

                pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Hide the selection
        if (startMode == 1 || startMode == 3) {
            pickView.setVisibility(View.INVISIBLE);
        } else {
            pickView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 配置icon工具条change监听
     */
    private OraPickView.OnSelectChangeListener selectChangeListener = new OraPickView.OnSelectChangeListener() {
        @Override
        public void onItemSelected( int index) {
            Log.d(logTag, "onSelectChange: index " + index);
            // Reset the guard to be safety
            moveCount = 0;
            takeCount = 0;
            isFocus = false;
            frameCounter = 0;

            idCardType = index;
            cardManager.setIdCardType(idCardType);
            Point previewSize = computePreviewSize(index);

            updateOverlay(previewSize);

            // Sends an analytics event for the card-type change.
            com.umeng.analytics.MobclickAgent.onEvent(IDCardCameraActivity.this, "ID0103");
        }
    };

    /**
     * The frame width is the screen width less a 45 dp margin on each side. Example: on a 1080 px
     * wide screen where 45 dp converts to 135 px, the width is 1080 - 135 - 135 = 810.
     */
    private int computeWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Log.i(logTag, "====metrics.widthPixels = " + metrics.widthPixels);
        int leftRightMargin = (int) DimenUtil.dpToPx(this, 45);
        int width = metrics.widthPixels - leftRightMargin
                - leftRightMargin;
        Log.i(logTag, "====width = " + width);
        return width;
    }

    /**
     * The height is the width times 1.585 for indices 0, 2, 3 and 4 and times 1.47 for index 1,
     * truncated to an int; any other index leaves the height at 0. With the 810 px width, index 0
     * gives 1283 and index 1 gives 1190.
     */
    private Point computePreviewSize  ( int index) {
        Point previewSize = new Point();

        int width = computeWidth();
        int height = 0;
        if (index == 0 || index == 2 || index == 3 || index == 4) {
            height = (int) (width * 1.585f);

        } else if (index == 1) {
            height = (int) (width * 1.47f);
        }
        Log.i(logTag, "====height = " + height);
        previewSize.x = width;
        previewSize.y = height;
        return previewSize;
    }

    /**
     * The null checks cover calls made before initViews has created the overlay.
     */
    private void updateOverlay(Point previewSize) {
        if (overlayView !=null && previewSize != null) {
            int width = previewSize.x;
            int height = previewSize.y;
            overlayView.setPreviewSizeWithOffset(width, height);
        }
    }

    /**
     * Created while the activity is constructed, so its messages run on the main thread; it holds
     * the activity only through a weak reference.
     */
    private ActivityHandler handler=new ActivityHandler(this);
    private static final int HANDLE_RECOGNIZE_SUCCESS=4;
    private static final int HANDLE_RECOGNIZE_FAILURE=5;
    private static final int HANDLE_PREVIEW_FRAME=7;
    private static final int HANDLE_TAKE_PICTURE=2;
    private static final int  HANDLE_PICK_PICTURE=3;
    private static final int HANDLE_BRIGHT_SCREEN = 8;
    private static final int HANDLE_INIT_VIEWS = 6;
    private static final int HANDLE_DETECT_INTERFERE=-3;

    /**
     * A static handler with a weak reference, so queued and delayed messages do not keep a
     * finished activity alive; once the activity is collected, each message is dropped.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<IDCardCameraActivity> activityRef ;

        public ActivityHandler(IDCardCameraActivity dcActivity) {
            activityRef = new WeakReference<IDCardCameraActivity>(dcActivity);
        }

        @Override
        public void handleMessage(Message message) {
            IDCardCameraActivity activity=activityRef.get();
            if (activity == null) {
                return ;
            }
            switch (message.what) {
                // Automatic capture request from onRecognized. Without focus, or while a capture
                // is running, the request is dropped and frame processing resumes.
                case HANDLE_TAKE_PICTURE:{
                    Log.d(activity.logTag,  " HANDLE_TAKE_PICURE");

                    Log.i(activity.logTag, "mCount= " + takeCount);
                    Log.d(activity.logTag, "mIsFocus= " + activity.isFocus);
                    Log.d(activity.logTag, "activity.mIsShutter= " + activity.isShutterBusy);
                    if (!activity.isFocus || activity.isShutterBusy) {
                        activity.isProcessing = false;
                        return;
                    }
                    // Reset so that the next capture needs a fresh run of qualifying detections.
                    takeCount = 0;
                    activity.cardManager.setTakePicMaxNum(1);
                    // One card may be held, or two when the store is in reset state. Reaching that
                    // limit while the scan state is idle shows the limit toast instead of
                    // capturing.
                    int limit = activity.cardManager.isResetState() ? 2 : 1;
                    if (activity.cardManager.getCardData().size() >= limit && activity.scanState.isIdle()) {
                        ToastUtils.showToast(activity, String.format(
                                activity.getResources().getString(R.string.cs_camera_num_limit), limit));
                        activity.isShutterBusy = false;
                        return;
                    }
                    Log.d(activity.logTag, "activity.mMoveCount= " + activity.moveCount);
                    long currentMillis = System.currentTimeMillis();
                    long timeInterval = currentMillis - activity.lastSpeedTime;
                    Log.d(activity.logTag, "timeInterval= " + timeInterval);
                    // Ten seconds after lastSpeedTime with fewer than five still checks, the still
                    // count is forced to 20, which meets the stillness condition below. The sensor
                    // listener refreshes lastSpeedTime every 100 ms while events arrive, so this
                    // mainly applies when no accelerometer events come in.
                    if(timeInterval>=10000&&activity.moveCount<5){
                        activity.moveCount=20;
                        activity.lastSpeedTime=currentMillis;
                    }
                    //  非手动快门 + 未晃动计数>=20 + 对焦状态
                    if (!activity.takePicSelected && activity.moveCount >= 20 && activity.isFocus) {
                        // In reset state the previous image is discarded first, so the new capture
                        // takes its place.
                        if (activity.cardManager.isResetState()){
                            activity.deleteLastImage();
                        }
                        // Set before takePicture2 so that clicks, focus requests and further
                        // automatic captures are ignored until isShutterBusy is cleared again.
                        activity.isShutterBusy = true;
                        activity.cardManager.setBackState(false);
                        activity.cardManager.setCancelState(false);
                        activity.findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
                        activity.cameraPreview.takePicture2(activity);
                    }
                    break;
                }
                // Passes the shared cardResult to onRecognized as a success.
                case HANDLE_RECOGNIZE_SUCCESS:{
                    activity.onRecognized("success",activity.cardResult);
                    break;
                }
                // Under the lock, a task that has not started is cancelled and replaced, a running
                // task just gets the newest frame, and a finished task is replaced. Each new task
                // gets the frame, screen and surface sizes along with the frame data.
                case HANDLE_PREVIEW_FRAME:{
                    synchronized (activity.lock) {
                        if (activity.decodeTask != null) {
                            switch (activity.decodeTask.getStatus()) {
                                case PENDING:
                                    // Cancel previous task
                                    activity.decodeTask.cancel(false);
                                    break;
                                case RUNNING:
                                    // Update frame
                                    activity.decodeTask.setFrameData(activity.pictureData);
                                    return;
                                default:
                                    break;
                            }
                        }
                        // Start new task
                        activity.decodeTask = new BusinessCardRecognizeTask(activity.context,activity.pictureData,
                                activity.frameWidth,activity.frameHeight,activity.screenWidth,activity.screenHeight,activity.cameraPreview.getSurfaceViewWidth(),activity.cameraPreview.getSurfaceViewHeight());
                        activity.decodeTask.execute("start");
                        activity.decodeTask.setCallback(activity);
                        activity.cameraPreview.setPreviewRotation(activity);
                    }
                    break;
                }
                case HANDLE_RECOGNIZE_FAILURE:{
                    activity.onRecognized("failure",null);
                    break;
                }
                // The save thread in onPictureTaken posts this with the saved file path. A
                // non-empty path is stored as the temp image and opens IDCardPreviewActivity with
                // request code 1, which onActivityResult answers; an empty path counts as a failed
                // recognition.
                case HANDLE_PICK_PICTURE:{
                    if(activity.loadingDialog!=null){
                        activity.loadingDialog.dismiss();
                    }
                    String tempPath = (String)message.obj;
                    Log.v(activity.logTag,"catch  photo ------------path----"+tempPath);

                    if (!TextUtils.isEmpty(tempPath)) {
                        activity.cardManager.setTempImagePath(tempPath);
                        Intent intent = new Intent(activity, IDCardPreviewActivity.class);
                        intent.putExtra("isHand", activity.takePicSelected);
                        intent.putExtra("function_card_start_mode", activity.currentMode);
                        activity.startActivityForResult(intent, 1);

                    }else{
                        activity.onRecognized("failure",null);
                    }
                    // Frame processing is re-enabled in both cases; isShutterBusy stays set until
                    // onActivityResult.
                    activity.isProcessing = false;
                    break;
                }
                // Background prompt raised by the five-second check below.
                case HANDLE_DETECT_INTERFERE:{
                    activity.onRecognized("interfere",null);
                    break;
                }
                // Deferred view setup, posted from onCreate.
                case HANDLE_INIT_VIEWS:{
                    activity.initViews();
                    break;
                }
                // Once-per-second tick: it stores this second's counts under the next key and
                // posts itself again 1000 ms later. Pending copies are removed first so that only
                // one tick is queued.
                case HANDLE_BRIGHT_SCREEN:{
                    int border = activity.matchRecord.size();
                    activity.matchRecord.put(border+1,activity.matchPerTick);
                    activity.interfereRecord.put(border+1,activity.notBorderCount);

                    activity.matchPerTick=0;
                    activity.notBorderCount=0;

                    activity.handler.removeMessages(HANDLE_BRIGHT_SCREEN);
                    activity.handler.sendEmptyMessageDelayed(HANDLE_BRIGHT_SCREEN,1000);

                    // Once five seconds are recorded, a no-border share of 0.6 or more resets
                    // stillness and detection progress, clears the window and posts the background
                    // prompt. Example: detection counts totalling 20 with no-border counts
                    // totalling 12 give exactly 0.6 and trigger it; a no-border total of 11 gives
                    // 0.55 and the window slides instead. If every count is zero, 0/0 gives NaN,
                    // the comparison fails and the window slides.
                    if(activity.matchRecord.size()==5){
                        int matchNum = 0;
                        for(Map.Entry<Integer,Integer> entry:activity.interfereRecord.entrySet()){
                            matchNum = matchNum+entry.getValue();
                        }
                        int count = 0;
                        for(Map.Entry<Integer,Integer> entry:activity.matchRecord.entrySet()){
                            count = count+entry.getValue();
                        }
                        float rate = (float)matchNum/count;
                        if(rate>=0.6){
                            activity.moveCount=0;
                            takeCount=0;
                            activity.matchRecord.clear();
                            activity.interfereRecord.clear();
                            activity.handler.sendEmptyMessage(HANDLE_DETECT_INTERFERE);
                        }else {
                            // Slides the window by one second: keys 2 to 5 move down to 1 to 4 and
                            // key 5 is freed, so the next tick writes key 5 again and the check
                            // repeats every second.
                            activity.matchRecord.remove(1);
                            activity.matchRecord.put(1,activity.matchRecord.get(2));
                            activity.matchRecord.remove(2);
                            activity.matchRecord.put(2,activity.matchRecord.get(3));
                            activity.matchRecord.remove(3);
                            activity.matchRecord.put(3,activity.matchRecord.get(4));
                            activity.matchRecord.remove(4);
                            activity.matchRecord.put(4,activity.matchRecord.get(5));
                            activity.matchRecord.remove(5);

                            activity.interfereRecord.remove(1);
                            activity.interfereRecord.put(1,activity.interfereRecord.get(2));
                            activity.interfereRecord.remove(2);
                            activity.interfereRecord.put(2,activity.interfereRecord.get(3));
                            activity.interfereRecord.remove(3);
                            activity.interfereRecord.put(3,activity.interfereRecord.get(4));
                            activity.interfereRecord.remove(4);
                            activity.interfereRecord.put(4,activity.interfereRecord.get(5));
                            activity.interfereRecord.remove(5);
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Follows the device orientation by rotating only the shutter icon.
     */
    @SuppressLint("NewApi")
    @Override
    public void onOrientationChanged(int orientation) {
        if(shutterButton!=null){
            shutterButton.setRotation(orientation);
        }
    }

    /**
     * A frame is accepted only when no earlier frame is waiting for or in recognition. The
     * accepted frame goes to the handler after 150 ms, so at most one frame is in flight and later
     * frames are dropped rather than queued.
     */
    @Override
    public void onFrame(byte[] data, int previewWidth, int previewHeight) {
        if(isProcessing||isBusy){
            return;
        }
        frameWidth=previewWidth;
        frameHeight=previewHeight;
        isProcessing=true;
        isBusy=true;
        pictureData=data;
        handler.sendEmptyMessageDelayed(HANDLE_PREVIEW_FRAME,150);

    }

    /**
     * Handles the verdict of the recognition task and the handler's replays. isBusy is cleared
     * first, so the next frame can be accepted once isProcessing is also cleared.
     */
    @Override
    public void onRecognized(String result, CardPoint point) {
        Log.i(logTag," notifyResult result = "+result);
        isBusy=false;

        // A success counts only while a frame is in process. The point is cloned twice: cardPoint
        // for cropping, cardPointView for the size check and drawing.
        if(isProcessing && "success".equals(result) && cameraPreview!=null){

            shutterButton.setClickable(true);
            try {
                cardPoint = (CardPoint)point.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            //备份cardPoint
            try {
                cardPointView = (CardPoint)point.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            Log.e(logTag,"catch  photo ---cardPointView---->"+cardPointView);

            if(cardPointView!=null){
                // The card is close enough when its width or its height covers at least half the
                // matching screen size. Example: on a 1080 x 1920 screen, a width of 600 gives
                // 0.56 and passes, while a width of 500 and a height of 900 give 0.46 and 0.47 and
                // fail.
                float CARD_WIDTH = cardPointView.leftupX-cardPointView.leftdownX;
                float CARD_HEIGHT = cardPointView.rightupY-cardPointView.leftupY;

                if ((CARD_WIDTH / screenWidth) >= 0.5 || (CARD_HEIGHT / screenHeight) >= 0.5) {
                    // Update match count
                    if(takeCount%2==0&&takeCount!=0) {
                        focusView.setCardPointCamera(cardPointView);
                        handler.sendEmptyMessageDelayed(HANDLE_TAKE_PICTURE,5);
                    } else {
                        takeCount++;
                    }

                    isProcessing = false;
                    matchCount = 0;
                } else {
                    // After three too-small cards in a row, the still count is also reset and the
                    // move-closer toast appears.
                    matchCount++;
                    if (matchCount >= 3) {
                        matchCount = 0;
                        moveCount = 0;
                        ToastUtils.showToast(context, R.string.cs_ocr_nearby_prompt_confirm);
                    }

                    takeCount = 0;
                    isProcessing = false;
                    if (focusView != null) {
                        focusView.resetPoints();
                    }
                }
            }
            // Counts toward this second's detections in the interference window.
            matchPerTick++;
        } else if ("interfere".equals(result)) {
            ToastUtils.showToast(context, R.string.cs_ocr_background_prompt_confirm);
        } else if ("not_borer".equals(result)) {
            isProcessing = false;
            if (focusView != null) {
                focusView.resetPoints();
            }
            notBorderCount++;
            matchPerTick++;
            matchCount = 0;
        } else {
            takeCount = 0;
            matchCount = 0;
            isProcessing = false;
            if (focusView != null) {
                focusView.resetPoints();
            }
        }
    }
    /**
     * When the flag is true, the camera is marked unfocused and new autofocus requests are blocked
     * until the focus callback from initViews sets canAutoFocus again.
     */
    @Override
    public void prepareFocus(boolean isFocusSuccess) {
        if(isFocusSuccess){
            isFocus=false;
            canAutoFocus=false;
        }
    }

    /**
     * On API level 22 and below, code 1 shows a toast and code 2 a dialog that leads to the
     * settings screen. On every level the one-second tick stops and the shutter is disabled.
     */
    @Override
    public void onError(int requestCode) {
        if(Build.VERSION.SDK_INT<=22) {
            if (requestCode == 1) {
                ToastUtils.showToast(this, R.string.cs_camera_open_error);
            } else if (requestCode == 2) {
                showErrorDialog(getResources().getString(
                        R.string.cs_camera_start_error2));
            }
        }
        if (handler != null) {
            handler.removeMessages(HANDLE_BRIGHT_SCREEN);
        }
        shutterButton.setClickable(false);
    }

    /**
     * 显示错误Dialog
     */
    private void showErrorDialog(String errorMsg) {
        // A new dialog is built only when none is showing, so repeated errors do not stack
        // dialogs. Its positive button opens the device settings, and touches outside it do not
        // dismiss it.
        if (this.alertBuilder == null || !this.alertBuilder.isShowing()) {
            this.alertBuilder = new OraDialog.Builder(this);
            View customView = View.inflate(this, R.layout.fujitsu_scanner_err_dialog_default, null);
            ((TextView) customView.findViewById(R.id.dialog_message)).setText(errorMsg);
            customView.findViewById(R.id.message_view_top).setVisibility(View.VISIBLE);
            customView.findViewById(R.id.message_img).setVisibility(View.GONE);
            this.alertBuilder.setCustomView(customView);
            this.alertBuilder.setPositiveButton(R.string.relation_map_gps_alert_button_open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    DeviceUtil.openSettings(IDCardCameraActivity.this);
                }
            });
            this.alertBuilder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            Dialog alertDialog = this.alertBuilder.create(true);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from either child screen frees the shutter; request code 2 is the album picker
        // and request code 1 is the preview screen.
        isShutterBusy=false;
        if (requestCode == 2) {
            // Each selected non-GIF image is copied into a new file from createOutputFile and
            // recorded on a single ScanResult2, taken from the store or newly made. The first path
            // goes into scanType and later ones into scanTime, then the list goes to
            // finishWithCards.
            if (data != null) {
                ArrayList<ImageItem> selectedCacheList = (ArrayList<ImageItem>) data.getExtras().get("selectedBitmapPath");
                List<ScanResult2> resultList = cardManager.getCardData();
                if(cardManager.isResetState()){
                    deleteLastImage();
                }
                ScanResult2 scanResult2 = null;
                if (resultList.size()>0) {
                    scanResult2 = resultList.get(0);
                } else {
                    scanResult2 = new ScanResult2();
                }
                for(int i =0;i<selectedCacheList.size();i++){
                    ImageItem imageItem = selectedCacheList.get(i);
                    if (!TextUtils.isEmpty(imageItem.getImagePath()) && !imageItem.getImagePath().endsWith(".gif")) {
                        String tempPath = createOutputFile().toString();
                        FileUtils.copySingleFile(imageItem.getImagePath(),tempPath);
                        // createOutputFile has just set imageId, so the entry's name matches the
                        // folder that holds the copy.
                        scanResult2.setScanName(imageId);

                        if (TextUtils.isEmpty(scanResult2.getScanType())) {
                            scanResult2.setScanType(tempPath);
                        } else {
                            scanResult2.setScanTime(tempPath);
                        }
                        resultList.add(scanResult2);
                    }
                }
                finishWithCards(resultList);
            }
        } else if (requestCode == 1) {
            // Looked up directly in case initViews has not run yet.
            if (galleryText == null) {
                galleryText = (TextView)this.findViewById(R.id.iv_cs_gallery); ;
            }

            if (pickView == null) {
                pickView = (OraPickView) findViewById(R.id.left_choose_bar);
            }

            // With no card yet, the gallery button and the type bar are shown. With cards, the bar
            // stays visible only outside modes 1 and 3, when the scan state is idle and the store
            // is in reset state.
            if (cardManager.getCardData().size() == 0) {
                galleryText.setVisibility(View.VISIBLE);
                pickView.setVisibility(View.VISIBLE);
            } else {
                galleryText.setVisibility(View.VISIBLE);
                if (!(startMode == 1 || startMode == 3)) {
                    if (scanState.isIdle() && cardManager.isResetState()) {
                        pickView.setVisibility(View.VISIBLE);
                    } else {
                        pickView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    pickView.setVisibility(View.INVISIBLE);
                }
            }

            // A decoding scan state with cards returns the result, a locked one closes the screen,
            // and otherwise capturing continues.
            if (scanState.isDecoding() && cardManager.getCardData().size() > 0) {
                finishWithCards(cardManager.getCardData());
            } else if (scanState.isLocked()) {
                finish();
            }
        }
    }

    /**
     * Clears isFocus before starting focus, so automatic capture waits for the new result; does
     * nothing while a capture is in flight.
     */
    private void triggerAutoFocus() {
        if (!isShutterBusy) {
            isFocus = false;
            cameraPreview.startAutoFocus();
            Log.i(logTag, "autoFocusCallback, issuccess=autoFocus --------->");
        }
    }

    // 自动对焦加晃动条件
    public class MotionSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
        /**
         * Each event is compared with the values stored at the last 100 ms check; the first event
         * only stores that baseline. The listener counts still checks in moveCount and decides
         * when to request autofocus.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            //如果图像预览为空返回，不执行任何方法
            if (cameraPreview == null){
                return;
            }
            // 获取当前时间x, y, z轴的坐标值
            float newX = event.values[0];
            float newY = event.values[1];
            float newZ = event.values[2];
            // 第一次时记录基准数值
            if (!hasSensorBaseline) {
                lastX = newX;
                lastY = newY;
                lastZ = newZ;
                hasSensorBaseline = !hasSensorBaseline;
            }
            // 计算当前坐标和上次记录坐标的偏移量
            float deltaX = Math.abs(lastX - newX);
            float deltaY = Math.abs(lastY - newY);
            float deltaZ = Math.abs(lastZ - newZ);
            // 获取系统当前时间毫秒
            long currentTimeMillis = System.currentTimeMillis();
            //在预设时间间格隔内进行晃动检测
            long deltaTimes = currentTimeMillis - lastSpeedTime;
            // Runs only when 100 ms or more have passed. Speed is the length of the change vector
            // divided by the elapsed milliseconds, times 10000; a speed of 50 or more counts as a
            // shake and resets stillness, detection progress and focus. Example: a change of 0.05
            // on each axis over 100 ms gives about 0.0866 / 100 x 10000 = 8.7, which counts as
            // still, while 0.5 on one axis over 100 ms gives exactly 50, a shake.
            if (deltaTimes >= 100) {
                lastSpeedTime = currentTimeMillis;
                double speed = Math.sqrt(deltaX*deltaX+deltaY*deltaY+deltaZ*deltaZ)/deltaTimes * 10000;
                if(speed>=50){
                    Log.i(logTag, "onSensorChanged   speed = " + speed);
                    moveCount = 0;
                    takeCount =0;
                    isFocus = false;
                }else {
                    // A moveCount of 20, about two seconds of still checks, is what
                    // HANDLE_TAKE_PICTURE requires.
                    moveCount++;
                }
                frameCounter++;

                Log.e(logTag, "onSensorChanged   mIsFocus = " + isFocus);
                // Focus is requested every 30th check, or at once after focus was lost, but only
                // if no focus request is running and no capture is in flight.
                if (canAutoFocus && !isShutterBusy && (frameCounter % 30 == 0 || !isFocus)) {
                    Log.i(logTag, "onSensorChanged   autoFocus ");
                    canAutoFocus = false;
                    //开启对焦
                    triggerAutoFocus();

                }
                // 将当前坐标设置为旧坐标
                lastX = newX;
                lastY = newY;
                lastZ = newZ;

            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every button is ignored while a capture is in flight.
        if (!isShutterBusy) {
            switch (id) {
                case R.id.iv_cs_exit: {
                    handleExit();
                    break;
                }
                // Switches the saved flash mode between "off" and "torch" and swaps the icon; any
                // other saved value is left as it is.
                case R.id.iv_cs_choose_flash: {
                    Log.d(logTag, "OnClickListener, iv_cs_choose_flash");
                    String flashMode = ScanUtils.getFlashMode(getApplicationContext());
                    Log.d(logTag, "OnClickListener, flashMode=" + flashMode);
                    if ("off".equals(flashMode)) {
                        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_flash_default));
                        ScanUtils.saveFlashMode("torch", getApplicationContext());
                    } else if ("torch".equals(flashMode)) {
                        flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ca_icon_close_flash_default));
                        ScanUtils.saveFlashMode("off", getApplicationContext());
                    }
                    break;
                }
                case R.id.iv_cs_shutter: {
                    Log.d(logTag, "OnClickListener, iv_cs_shutter");
                    // A manual capture allows one card. The reset-state image is discarded first,
                    // and if a card is still held while the state is idle, the limit toast appears
                    // instead.
                    cardManager.setTakePicMaxNum(1);
                    if (cardManager.isResetState()) {
                        deleteLastImage();
                    }
                    cardManager.setBackState(false);
                    cardManager.setCancelState(false);
                    if (cardManager.getCardData().size() >= 1 && scanState.isIdle()) {
                        ToastUtils.showToast(this, String.format(getResources().getString(R.string.cs_camera_num_limit), 1));
                    } else {
                        // This flag makes processPicture run whole-image detection instead of
                        // cropping with the last preview corners.
                        takePicSelected = true;
                        Log.d(logTag, "OnClickListener, iv_cs_shutter isSelectedTakePic = " + takePicSelected);
                        if (takePicSelected) {
                            shutterButton.setClickable(true);
                            isShutterBusy = true;
                            findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
                            cameraPreview.takePicture2(this);
                        }
                    }
                    com.umeng.analytics.MobclickAgent.onEvent(this, "ID0104");
                    break;
                }
                case R.id.iv_cs_gallery: {
	                // Opens the album picker limited to one image; onActivityResult answers it
	                // under request code 2.
	                ImageSelector.setMaxCount(1);
                    Intent intent = new Intent();
                    intent.setClass(this, AlbumActivity.class);
                    intent.putExtra("isScan", true);
                    if (cardManager.isSaveFunctionCard()) {
                        intent.putExtra("isAutomaticCapture", true);
                    }
                    startActivityForResult(intent, 2);

                    com.umeng.analytics.MobclickAgent.onEvent(this, "ID0101");
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Copies the launch extras into fields and into the shared store. A missing start mode means
     * mode 0 and a missing card type means the identification card type; without "id_card_type",
     * both type fields keep 0.
     */
    private void initData() {
        Intent receivedIntent = getIntent();
        if (receivedIntent.hasExtra("function_card_start_mode")) {
            startMode = receivedIntent.getIntExtra("function_card_start_mode", -1);
            Log.i(logTag, "initData, mStartMode = " + startMode);
            currentMode = startMode;

        } else {
            currentMode = 0;

        }

        if (receivedIntent.hasExtra("function_card_type")) {
            functionCardType = receivedIntent.getIntExtra("function_card_type", 0);
            Log.i(logTag, "initData, mFunctionCardType = " + functionCardType);
        } else {
            functionCardType = FunctionCardType.IDENTIFICATION_CARD.toInt();
        }
        cardManager.setFunctionCardType(functionCardType);
        if (receivedIntent.hasExtra("id_card_type")) {
            idCardType = receivedIntent.getIntExtra("id_card_type", 0);
            initIdCardType = idCardType;
            Log.i(logTag, "initData, mInitDCardType = " + initIdCardType);
            cardManager.setIdCardType(initIdCardType);
        }

        cardManager.setStartMode(currentMode);

        if (receivedIntent.hasExtra("function_card_bean")) {
            cardBean = (FunctionCardBean) receivedIntent.getSerializableExtra("function_card_bean");

            cardManager.setFunctionCard(cardBean);
        }
        // The "is_save_back" flag later decides whether the album picker is opened with
        // "isAutomaticCapture".
        cardManager.setSaveFunctionCard(receivedIntent.getBooleanExtra("is_save_back", false));
    }

    /**
     * Removes the newest capture. While idle, the last entry and the file at its scanType path are
     * removed. Otherwise only the file at its scanTime path is deleted, and the same entry is put
     * back at the end, so the entry and its scanType path remain. An empty list is left unchanged.
     */
    private void deleteLastImage() {
        List<ScanResult2> list = cardManager.getCardData();
        if(list.size()>0){
            if (scanState.isIdle()) {
                if(list.get(list.size()-1).getScanType()!=null){
                    File temp = new File(list.get(list.size()-1).getScanType());
                    if(temp.exists()){
                        temp.delete();
                    }
                }
                list.remove(list.size()-1);
                // Written back so that the shared store sees the change.
                cardManager.setCardData(list);
            } else {
                ScanResult2 temp = list.get(list.size()-1);
                if (temp.getScanTime()!=null) {
                    File backImageFile = new File(temp.getScanTime());
                    if (backImageFile.exists()) {
                        backImageFile.delete();
                    }
                }
                list.remove(list.size()-1);
                list.add(temp);
                cardManager.setCardData(list);
            }
        }
    }

    /** Create a File for saving an image */
    private File createOutputFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        String filepath = null;
        // Chooses the file name and the folder id for a new image. Modes 1 and 3 save "back.png"
        // and mode 2 saves "front.png", each under a new random id. In other modes an idle scan
        // starts a new card with "front.png", while any other state reuses the last entry's
        // scanName as the folder for "back.png", which needs at least one entry in the store.
        if (currentMode == 1) {
            imageId = UUID.randomUUID().toString();
            filepath = "back.png";
        } else if (currentMode == 2) {
            imageId = UUID.randomUUID().toString();
            filepath = "front.png";
        } else if (currentMode == 3) {
            imageId = UUID.randomUUID().toString();
            filepath = "back.png";
        } else   {
            Log.e(logTag, "getOutputMediaFile, mSM.isRecoFront() = " + scanState.isIdle());
            if (scanState.isIdle()) {
                imageId = UUID.randomUUID().toString();
                filepath = "front.png";
            } else {
                int index = cardManager.getCardData().size();
                imageId = cardManager.getCardData().get(index-1).getScanName();
                filepath = "back.png";
            }
        }

        // The folder path is the cache directory from FileUtils2 joined directly with the id, and
        // the folder is created; the image file itself is not created here.
        String path = (FileUtils2.getExternalCacheDir2()) + imageId;
        FileUtils.makeDirectory(path);
        String tempPath = path + File.separator + filepath;
        File mediaFile = new File(tempPath);
        return mediaFile;
    }

    /**
     * Only the first entry is read. Modes 0 and -1 pass its scanType path as the front and its
     * scanTime path as the back; mode -1 returns them to the caller and mode 0 opens
     * IDCardEditActivity. Start modes 1 and 3 return the first non-empty path as the back, and
     * mode 2 returns it as the front. The screen closes in every case, including a null or empty
     * list.
     */
    private void finishWithCards(List<ScanResult2> cardDatas) {
        if (cardDatas != null&&cardDatas.size()>0) {
            ScanResult2 cardData = cardDatas.get(0);
            if (currentMode == 0 || currentMode == -1) {
                Intent intent = new Intent();
                intent.putExtra("function_card_type", cardManager.getFunctionCardType());

                if(!TextUtils.isEmpty(cardData.getScanType())){
                    intent.putExtra("function_card_front", cardData.getScanType());
                }

                if(!TextUtils.isEmpty(cardData.getScanTime())){
                    intent.putExtra("function_card_back", cardData.getScanTime());
                }

                intent.putExtra("fun_id_card_type", idCardType);

                if (currentMode == -1) {
                    setResult(RESULT_OK, intent);
                } else {
                    intent.setClass(IDCardCameraActivity.this.context, IDCardEditActivity.class);
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.putExtra("function_card_type", cardManager.getFunctionCardType());

                if (startMode == 1) {
                    if(!TextUtils.isEmpty(cardData.getScanType())){
                        intent.putExtra("function_card_back", cardData.getScanType());
                    } else if(!TextUtils.isEmpty(cardData.getScanTime())){
                        intent.putExtra("function_card_back", cardData.getScanTime());
                    }
                } else if (startMode == 3) {
                    if(!TextUtils.isEmpty(cardData.getScanType())){
                        intent.putExtra("function_card_back", cardData.getScanType());
                    } else if(!TextUtils.isEmpty(cardData.getScanTime())){
                        intent.putExtra("function_card_back", cardData.getScanTime());
                    }

                } else if (startMode == 2) {
                    if(!TextUtils.isEmpty(cardData.getScanType())){
                        intent.putExtra("function_card_front", cardData.getScanType());
                    } else if(!TextUtils.isEmpty(cardData.getScanTime())){
                        intent.putExtra("function_card_front", cardData.getScanTime());
                    }
                }
                setResult(RESULT_OK, intent);
            }
        }
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, not an auto-repeat, goes through handleExit instead of closing
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount( ) == 0) {
            handleExit( );
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With one card held in reset state, or with a saved temp image, the preview screen opens
     * again with "back" set. With cards but no temp image, the screen closes. With no cards, the
     * store is cleared and the screen closes unless the scan state is focusing.
     */
    public void handleExit( ) {
        if (cardManager.getCardData().size()>0) {
            if(cardManager.getCardData().size()==1&&cardManager.isResetState()){
                Intent intent = new Intent(getApplicationContext(),IDCardPreviewActivity.class);
                intent.putExtra("back",true);
                intent.putExtra("function_card_start_mode", currentMode);
                this.startActivityForResult(intent,1);
            }else {
                if (!TextUtils.isEmpty(cardManager.getTempImagePath())){
                    if (!scanState.isIdle() && !scanState.isCapturing()) {
                        cardManager.setBackState(false);
                        scanState.transition(4104);
                    }
                    Intent intent = new Intent(getApplicationContext(), IDCardPreviewActivity.class);
                    intent.putExtra("back",true);
                    intent.putExtra("function_card_start_mode", currentMode);
                    this.startActivityForResult(intent,1);
                }else {
                    finish();
                }

            }
        } else {
            if (!scanState.isFocusing()) {
                cardManager.getCardData().clear();
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("ID01");
        com.umeng.analytics.MobclickAgent.onPause(this);

        // Stops accelerometer updates while the screen is hidden; onResume registers the listener
        // again.
        sensorManager.unregisterListener(sensorListener);//注销传感器监听器

        if(animView!=null){
            animView.clearAnimation();
        }
    }

    @Override
    public void onPictureTaken(byte[] data,  Camera camera) {
        // Writes the raw picture bytes to the file from createOutputFile, then finishes on a
        // worker thread. The loading dialog covers the save and stays up until the pick handler or
        // a failure dismisses it.
        Log.d(logTag, "onPictureTaken, isSelectedTakePic = " + takePicSelected);

        pictureFile= createOutputFile();
        Log.e(logTag, "onPictureTaken, pictureFile = " + pictureFile);
        if (pictureFile == null){
            Log.d(logTag, "Error creating media file, check storage permissions: " );
            return;

        } else {
            if(loadingDialog!=null){
                loadingDialog.show();
            }
            try  {

                FileOutputStream fos = new FileOutputStream(pictureFile);

                // The inner finally closes the stream even when the write fails; either failure
                // restarts scanning through recoverFromSaveFailure.
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }

            } catch (FileNotFoundException e) {

                Log.d(logTag, "File not found: " + e.getMessage());
                recoverFromSaveFailure();
                return;

            } catch (IOException e) {

                Log.d(logTag, "Error accessing file: " + e.getMessage());
                recoverFromSaveFailure();
                return;

            }

            // On the manufacturer checked here, the card's extents are kept so that getImageDegree
            // can choose a rotation from its shape.
            if(Build.MANUFACTURER.toLowerCase().contains("samsung")){
                if(cardPointView!=null){
                    pictureHeight = (int) (cardPointView.rightdownY-cardPointView.leftdownY);
                    pictureWidth = (int) (cardPointView.leftupX-cardPointView.leftdownX);

                }
            }

            if (focusView != null) {
                focusView.resetPoints();
            }
            shutterButton.setClickable(true);
            shutterButton.setBackgroundResource(R.drawable.cs_camera_shutter);


            // The camera's configured picture size is read here and passed to the worker as final
            // copies.
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = params.getPictureSize();
            final int width= size.width;
            final int height = size.height;

            // Orientation, card processing and the card-list update run off the main thread; the
            // result is posted back through the handler 5 ms later, so the preview screen opens on
            // the main thread.
            new  Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(logTag, "catch  photo ------------start---->");
                    int degree = getImageDegree(pictureFile.getPath());
                    Log.v(logTag,"catch  photo ------------degree---->"+degree);
                    int result = processPicture(pictureFile.getPath(),width, height,degree);
                    Log.v(logTag,"catch  photo ------------end----result->"+result);
                    Message message = handler.obtainMessage();
                    //保存名片信息
                    CardUtil.updateCardList(!(currentMode == 3 || currentMode == 1) && scanState.isIdle(),cardManager,pictureFile.getPath(),imageId);
                    message.what =HANDLE_PICK_PICTURE;
                    message.obj = pictureFile.getPath();
                    message.arg1 = width;
                    message.arg2 = height;
                    // Cleared only after processPicture has read it on this thread.
                    takePicSelected = false;

                    handler.sendMessageDelayed(message, 5);
                }
            }).start();
        }
    }

    /**
     * Undoes the capture state after a failed write: the flags are cleared, the drawn corners
     * removed, and the preview and frame callback restarted so scanning resumes.
     */
    private void recoverFromSaveFailure() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        takePicSelected = false;
        isShutterBusy = false;
        isProcessing = false;
        if (focusView != null) {
            focusView.resetPoints();
        }
        if (cameraPreview != null) {
            cameraPreview.startPreview(cameraPreview.getHolder());
            cameraPreview.setPreviewFrame(this);
        }
    }

    /**
     * Manual captures give the native library the full image size and search the whole image for
     * the card quad; any result other than 1 dismisses the loading dialog here. Automatic captures
     * pass the frame size, the file, the last detected corners and the EXIF degree to the crop
     * call and keep the outcome in cardResult. Without any earlier detection nothing runs and 0 is
     * returned.
     */
    private int processPicture(String fileName, int directoryWidth, int directoryHeight,int degree) {
        int result = 0;
        if (cardPoint != null) {
            Log.d(logTag, "processPictureImag = " + cardPoint.toString());

            String filepath = fileName; /* 用户传入的图片路径 */

            if (takePicSelected) {
                int[] imageWH = ImageUtils.getImageSize(filepath); /* 待矫正图片的宽, 高 */

                BusinessCardJni.getInstance().setImageWH(imageWH[0], imageWH[1]); /* 设置待矫正图片的宽, 高 */
                result = cardJni.getBCardQuad(filepath);
                if(result!=1){
                    loadingDialog.dismiss();
                }
            } else {
                cardResult =  cardJni.getCardImage( frameWidth,frameHeight, filepath,cardPoint,degree);
                result= cardResult.result;
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results are ignored. Request 1 is the camera permission from onStart; request 2
        // opens the Bluetooth settings when granted.
        if (grantResults != null && grantResults.length > 0) {
            switch (requestCode) {
                case 1:{
                    // When granted, the preview, the frame callback and the one-second tick start
                    // as onStart would have done; a denial shows the settings dialog.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // onStart方法之外 重新开启摄像头预览

                        if (cameraPreview != null) {
                            cameraPreview.startPreview(cameraPreview.getHolder());
                            cameraPreview.setPreviewFrame(this);
                        }
                        if (focusView != null) {
                            focusView.resetPoints();
                        }
                        isProcessing = false;
                        if (handler != null) {
                            handler.removeMessages(HANDLE_BRIGHT_SCREEN);
                            handler.sendEmptyMessageDelayed(HANDLE_BRIGHT_SCREEN, 1000);
                        }
                        return;
                    } else {
                        showErrorDialog(getResources().getString(
                                R.string.cs_camera_start_error2));
                    }
                    break;
                }
                case 2:{
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(intent);
                    }
                    break;
                }
                default: {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("ID01");
        com.umeng.analytics.MobclickAgent.onResume(this);
        // Starts accelerometer updates at the normal rate; the returned flag is only logged.
        boolean success = sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        Log.i("----->",""+success);

    }

    @Override
    protected void onStart() {
        // Each start resets focus, stillness, the detection window and the drawn corners, and
        // shows a new loading dialog. On API level 23 and above without camera permission, the
        // preview waits for onRequestPermissionsResult. Otherwise the preview, the one-second tick
        // and the stillness clock start here, with null checks for views not yet built.
        super.onStart();
        isFocus=false;
        isShutterBusy=false;
        moveCount=0;
        frameCounter=0;
        matchRecord.clear();
        interfereRecord.clear();
        if (focusView != null) {
            focusView.resetPoints();
        }
        isProcessing = false;
        showLoading(getResources().getString(R.string.settings_loading_h5));

        if (Build.VERSION.SDK_INT > 22 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {

            if(cameraPreview != null) {
                Log.d(logTag, "onStart() 1");

                cameraPreview.startPreview(cameraPreview.getHolder());
                cameraPreview.setPreviewFrame(this);
            }
            if(shutterButton != null) {
                shutterButton.setClickable(true);
            }

            if (handler != null) {
                handler.removeMessages(HANDLE_BRIGHT_SCREEN);
                handler.sendEmptyMessageDelayed(HANDLE_BRIGHT_SCREEN,1000);
            }

            lastSpeedTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStop() {
        // Stops the preview surface and drops every queued message, including the one-second tick
        // and pending frames; onStart posts the tick again.
        super.onStop();
        findViewById(R.id.cs_ocr_prompt).setVisibility(View.GONE);
        cameraPreview.surfaceDestroyed(null);
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    /**
     * Replaces loadingDialog with a newly shown dialog, which is the one later shown and dismissed
     * around captures.
     */
    private void showLoading(String msg) {
        loadingDialog = LoadingDialogs.showLoading(this,msg);
    }

    /**
     * Maps the EXIF orientation to 90, 180 or 270 degrees; any other value, or a file whose EXIF
     * cannot be read, gives 0.
     */
    public int getImageDegree(String path) {
        ExifInterface exif = null;
        int degree = 0;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {

        }
        if (exif != null) {

            // 读取图片中相机方向信息

            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,

                    -1);

            switch (ori) {

                case ExifInterface.ORIENTATION_ROTATE_90:

                    degree = 90;

                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:

                    degree = 180;

                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:

                    degree = 270;

                    break;

            }

        }
        Log.v(logTag,"catch  photo ---degree---->"+degree);
        Log.v(logTag,"catch  photo ---Build.MANUFACTURER.toLowerCase()---->"+Build.MANUFACTURER.toLowerCase());



        // On this manufacturer the EXIF value is replaced: 180 when the card's extents were wider
        // than tall, otherwise 0. Example: extents of 700 by 450 give 180, and equal extents give
        // 0.
        if(Build.MANUFACTURER.toLowerCase().contains("samsung")){
            Log.v(logTag,"catch  photo ---width---->"+pictureWidth);
            Log.v(logTag,"catch  photo ---height---->"+pictureHeight);
            Log.v(logTag,"catch  photo ---(width-height)---->"+(pictureWidth-pictureHeight));

            if (pictureWidth>pictureHeight){
                degree = 180;
            }else {
                degree = 0;
            }


        }

        return degree;

    }


}
